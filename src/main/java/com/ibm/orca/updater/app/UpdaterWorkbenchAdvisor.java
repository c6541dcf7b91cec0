/*
 * Configures the workbench that the updater runs. It names the perspective the first window opens
 * on, sizes and decorates that window, and turns on keeping workbench state between sessions. It
 * also builds a menu bar of File, Preferences and Help menus. The workbench calls these hooks
 * itself: fillActionBars hands off to fillMenuBar only when the menu bar is requested, and
 * fillMenuBar assembles the three menus from the create methods.
 */
package com.ibm.orca.updater.app;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.actions.ExportInventoryAction;
import com.ibm.orca.updater.actions.HelpAboutAction;
import com.ibm.orca.updater.actions.ProxySettingsAction;
import com.ibm.orca.updater.actions.UpdateSitesAction;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Configures the updater workbench: window properties and menus.
 */
public class UpdaterWorkbenchAdvisor extends WorkbenchAdvisor {

	public UpdaterWorkbenchAdvisor() {
		super();
	}
	
	/**
	 * The workbench opens the first window on the perspective registered under this id.
	 */
	public String getInitialWindowPerspectiveId() {
		return Constants.ID_PERSPECTIVE;
	}

	/**
	 * Sets the properties of the first opened window.
	 */
	public void preWindowOpen(IWorkbenchWindowConfigurer configurer) {
		super.preWindowOpen(configurer);

		// The window starts at 980 by 600 pixels. The cool bar stays hidden, while the status line
		// and the menu bar that fillMenuBar fills are shown.
		configurer.setInitialSize(new Point(980, 600));
		configurer.setShowCoolBar(false);
		configurer.setShowStatusLine(true);
		configurer.setShowMenuBar(true);
		
		// Set the product's title by reading from resources	
		configurer.setTitle(Messages.get("UpdaterWorkbenchAdvisor.ProductTitle"));  //$NON-NLS-1$
	}

	public void postWindowOpen(IWorkbenchWindowConfigurer configurer) {
		super.postWindowOpen(configurer);
	}
	
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// With save and restore on, the workbench keeps window state from one session to the next.
		configurer.setSaveAndRestore(true);
	}

	public void postStartup() {
		super.postStartup();
	}

	public void preStartup() {
		super.preStartup();
	}

	public void fillActionBars(IWorkbenchWindow window, IActionBarConfigurer configurer, int flags) {
		super.fillActionBars(window, configurer, flags);
		// The flags form a bit set. Testing FILL_MENU_BAR keeps menus from being added when the
		// workbench asks for only other bars to be filled.
		if ((flags & FILL_MENU_BAR) != 0) {
			fillMenuBar(window, configurer);
		}
	}
	
	/**
	 * Fills the menu bar with the File, Preferences and Help menus.
	 * 
	 * @param window the window whose actions are being configured
	 * @param configurer the action bar configurer for the window
	 */
	private void fillMenuBar(IWorkbenchWindow window, IActionBarConfigurer configurer) {
		// The order of the add calls is the left-to-right order of the menus: File, Preferences,
		// then Help.
		IMenuManager menuBar = configurer.getMenuManager();
		menuBar.add(createFileMenu(window));
		menuBar.add(createPreferencesMenu(window));
		menuBar.add(createHelpMenu(window));
	}
	
	private MenuManager createFileMenu(IWorkbenchWindow window) {
		MenuManager menu = new MenuManager(Messages.get("UpdaterWorkbenchAdvisor.File"), IWorkbenchActionConstants.M_FILE);
		menu.add(new ExportInventoryAction(window));
		// Quit is added after the export action, so it is the last File item.
		menu.add(ActionFactory.QUIT.create(window));
		return menu;
	}
	
	private MenuManager createPreferencesMenu(IWorkbenchWindow window) {
		// The Preferences menu uses a plain "preferences" id because there is no workbench
		// constant for it.
		MenuManager menu = new MenuManager(Messages.get("UpdaterWorkbenchAdvisor.Preferences"), "preferences");
		menu.add(new UpdateSitesAction(window));
		menu.add(new ProxySettingsAction(window));
		return menu;
	}
	
	private MenuManager createHelpMenu(IWorkbenchWindow window) {
		MenuManager menu = new MenuManager(Messages.get("UpdaterWorkbenchAdvisor.Help"), IWorkbenchActionConstants.M_HELP);
		menu.add(ActionFactory.HELP_CONTENTS.create(window));
		// These group markers give other contributions fixed slots between Help Contents and
		// About, and MB_ADDITIONS is the usual spot for extra items.
		menu.add(new GroupMarker(IWorkbenchActionConstants.HELP_START));
		menu.add(new GroupMarker(IWorkbenchActionConstants.HELP_END));
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menu.add(new HelpAboutAction(window));
		return menu;
	}

}
