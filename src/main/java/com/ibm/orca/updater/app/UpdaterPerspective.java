/*
 * Lays out the updater's only perspective as one standalone view with the editor area hidden, and
 * registers shortcuts to reopen both.
 */
package com.ibm.orca.updater.app;

import com.ibm.orca.updater.Constants;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Defines perspectives in the updater
 */
public class UpdaterPerspective implements IPerspectiveFactory {
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);

		// A ratio of 1.0 against the hidden editor area gives the view the whole page, and false
		// hides its title.
		layout.addStandaloneView(Constants.ID_VIEW, false, IPageLayout.TOP, 1.0f, IPageLayout.ID_EDITOR_AREA);
		
		layout.addPerspectiveShortcut(Constants.ID_PERSPECTIVE);
		layout.addShowViewShortcut(Constants.ID_VIEW);
	}
}
