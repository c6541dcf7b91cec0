/*
 * Shows the installed products, the recommended updates and the optional new features on three
 * pages of a tab folder, with a read-only details text below them in a vertical sash. Every button
 * and list reports to handleEvent, which runs one of the actions or, for a list, shows the item's
 * details and passes a check change to the model. refresh rebuilds all three lists from
 * ProductRegistry: each item carries its FeatureData, and its check mirrors the model's checked
 * state, not the widget's. The actions change the model or the install and then call refresh. The
 * static instance lets policyFileChanged reach the open view.
 */
package com.ibm.orca.updater.views;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.FeatureData;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.Options;
import com.ibm.orca.updater.ProductData;
import com.ibm.orca.updater.ProductRegistry;
import com.ibm.orca.updater.Purge;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;
import com.ibm.orca.updater.actions.FindUpdates;
import com.ibm.orca.updater.actions.InstallUpdates;
import com.ibm.orca.updater.dialogs.Authenticator;
import com.ibm.orca.updater.dialogs.BadSiteWarningDialog;
import com.ibm.orca.updater.dialogs.LicenseDialog;
import com.ibm.orca.updater.dialogs.NoticeDialog;
import com.ibm.orca.updater.dialogs.UpdateAndRestartDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.update.core.IFeature;

/**
 * The updater's main view. Its pages show the installed products with their
 * versions and patches (checked to roll back), the updates found on the products'
 * update sites and the optional features found on their discovery sites (checked
 * to install). The text below the pages holds the details of the selected one.
 */
public class ProductViewPart extends ViewPart implements Listener {

	/**
	 * Set in createPartControl and cleared in dispose, so it is null while no view is open and
	 * policyFileChanged then does nothing.
	 */
	private static ProductViewPart instance;

	private TabFolder folder;
	private Tree products;
	private Table updates;
	private Table features;
	private Text details;
	private Button rollbackButton;
	private Button purgeButton;
	private Button findUpdatesButton;
	private Button installUpdatesButton;
	private Button findFeaturesButton;
	private Button installFeaturesButton;

	public void createPartControl(Composite parent) {
		instance = this;
		Authenticator.initialize(parent.getShell());

		SashForm sash = new SashForm(parent, SWT.VERTICAL);
		// Pages are added in order: products at index 0, updates at 1, features at 2; the deferred
		// runnable below selects pages by these indexes.
		folder = new TabFolder(sash, SWT.NONE);

		Composite page = createPage("ProductViewPart.InstalledProducts");
		products = new Tree(page, SWT.CHECK | SWT.BORDER);
		rollbackButton = createButton(page, "ProductViewPart.Rollback");
		purgeButton = createButton(page, "ProductViewPart.Purge");
		setLayout(products);

		page = createPage("ProductViewPart.UpdatesPage");
		updates = new Table(page, SWT.CHECK | SWT.BORDER);
		findUpdatesButton = createButton(page, "ProductViewPart.FindUpdates");
		installUpdatesButton = createButton(page, "ProductViewPart.InstallUpdates");
		setLayout(updates);

		page = createPage("ProductViewPart.FeaturesPage");
		features = new Table(page, SWT.CHECK | SWT.BORDER);
		findFeaturesButton = createButton(page, "ProductViewPart.FindFeatures");
		installFeaturesButton = createButton(page, "ProductViewPart.InstallFeatures");
		setLayout(features);

		// The details text is the sash's second child, so the weights {3, 1} give the tab folder
		// three quarters of the height.
		details = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		sash.setWeights(new int[] { 3, 1 });
		// The lists are filled before the deferred runnable can start a search.
		refresh();

		// after a restart or in installer mode, go on with the updates or features
		parent.getDisplay().asyncExec(new Runnable() {
			public void run() {
				Utilities.checkMessages(getShell());
				// If both options are set, updates win and features are not searched.
				if (Options.selectUpdates()) {
					folder.setSelection(1);
					findUpdates();
				}
				else if (Options.selectFeatures()) {
					folder.setSelection(2);
					findFeatures();
				}
			}
		});
	}

	public void dispose() {
		instance = null;
		super.dispose();
	}

	public void setFocus() {
		folder.setFocus();
	}

	/**
	 * Shows the registry that was read again for another update policy.
	 */
	public static void policyFileChanged() {
		if (instance != null) {
			instance.refresh();
		}
	}

	private Composite createPage(String key) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(Messages.get(key));
		Composite page = new Composite(folder, SWT.NONE);
		// Two columns: the list on the left and the page's buttons stacked on the right.
		page.setLayout(new GridLayout(2, false));
		item.setControl(page);
		return page;
	}

	private Button createButton(Composite page, String key) {
		Button button = new Button(page, SWT.PUSH);
		button.setText(Messages.get(key));
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
		button.addListener(SWT.Selection, this);
		return button;
	}

	private void setLayout(Composite list) {
		GridData data = new GridData(GridData.FILL_BOTH);
		// Spanning two rows keeps the list beside both buttons; the same listener also sends item
		// selection and checkbox events to handleEvent.
		data.verticalSpan = 2;
		list.setLayoutData(data);
		list.addListener(SWT.Selection, this);
	}

	private Shell getShell() {
		return getSite().getShell();
	}

	/**
	 * Buttons are matched by identity; any other event comes from one of the three lists, whose
	 * items hold the FeatureData set by addItem.
	 */
	public void handleEvent(Event event) {
		if (event.widget == rollbackButton) {
			rollback();
		}
		else if (event.widget == purgeButton) {
			purge();
		}
		else if (event.widget == findUpdatesButton) {
			findUpdates();
		}
		else if (event.widget == installUpdatesButton) {
			install(updates, false);
		}
		else if (event.widget == findFeaturesButton) {
			findFeatures();
		}
		else if (event.widget == installFeaturesButton) {
			install(features, true);
		}
		else {
			// The products tree is the only list whose checks mean rollback; checks in either
			// table mean install.
			FeatureData fd = (FeatureData) event.item.getData();
			details.setText(fd.getInfo(true));
			// Detail SWT.CHECK marks a checkbox toggle; a plain selection only shows the details.
			if (event.detail == SWT.CHECK) {
				check(event.widget == products, fd, isChecked((Item) event.item));
			}
		}
	}

	private void refresh() {
		// The lists are emptied and refilled on each call, so stale items and checks never survive
		// a model change.
		products.removeAll();
		updates.removeAll();
		features.removeAll();
		details.setText("");
		for (Iterator i = ProductRegistry.getProducts().iterator(); i.hasNext();) {
			ProductData pd = (ProductData) i.next();
			// A product that is an uninstalled new feature appears on the features page only,
			// never in the tree.
			if (pd.isUninstalledNewFeature()) {
				addItem(new TableItem(features, SWT.NONE), pd.getProductFeature());
				continue;
			}
			TreeItem product = new TreeItem(products, SWT.NONE);
			addItem(product, pd.getProductFeature());
			for (Iterator j = pd.getVersions().iterator(); j.hasNext();) {
				FeatureData fd = (FeatureData) j.next();
				// The product feature is the tree node itself, so it is not repeated as a child;
				// other installed versions and patches are flat children of the product node.
				if (fd.isInstalled() && fd != pd.getProductFeature()) {
					addItem(new TreeItem(product, SWT.NONE), fd);
				}
				// fd.isInstalled() in the loop condition lists patches only under an installed
				// version and skips the loop at once otherwise.
				for (Iterator k = fd.getPatchList().iterator(); fd.isInstalled() && k.hasNext();) {
					FeatureData patch = (FeatureData) k.next();
					if (patch.isInstalled()) {
						addItem(new TreeItem(product, SWT.NONE), patch);
					}
				}
			}
			product.setExpanded(true);
		}
		for (Iterator i = ProductRegistry.getRecommendedUpdates().iterator(); i.hasNext();) {
			FeatureData fd = (FeatureData) i.next();
			// Updates that are already installed are left off the updates page.
			if (!fd.isInstalled()) {
				addItem(new TableItem(updates, SWT.NONE), fd);
			}
		}
		// Purge availability is asked again on every refresh.
		purgeButton.setEnabled(Purge.canPurge());
	}

	private void addItem(Item item, FeatureData fd) {
		// A full label "X" and version 1.1.0 give the text "X 1.1.0".
		item.setText(fd.getFullLabel() + ' ' + fd.getCurrentVersion());
		item.setData(fd);
		if (item instanceof TreeItem) {
			((TreeItem) item).setChecked(fd.isChecked());
		}
		else {
			((TableItem) item).setChecked(fd.isChecked());
		}
	}

	private static boolean isChecked(Item item) {
		// Item has no checked state of its own, so the cast depends on whether the item came from
		// the tree or a table.
		return item instanceof TreeItem ? ((TreeItem) item).getChecked() : ((TableItem) item).getChecked();
	}

	/**
	 * Checks or unchecks a feature with what depends on it, as the model says;
	 * shows the model's message.
	 */
	private void check(boolean rollback, FeatureData fd, boolean checked) {
		try {
			String msg;
			if (rollback) {
				msg = fd.setRollbackChecked(checked);
			}
			else if (checked && fd.getProduct().isUninstalledNewFeature() && fd.checkFeatureDeps() != null) {
				msg = fd.checkFeatureDeps();
			}
			else {
				msg = fd.setInstallChecked(checked, null, null);
			}
			// A null message means the model has nothing to report.
			if (msg != null) {
				MessageDialog.openInformation(getShell(), getPartName(), msg);
			}
		}
		catch (CoreException e) {
			showError(e);
		}
		// Runs even after a CoreException, so the widgets show the model's checks again, including
		// dependents the model changed.
		refresh();
	}

	private void findUpdates() {
		try {
			// Returning here skips the warnings and refresh, since the workbench is restarting.
			if (installUpdaterUpdates()) {
				Options.setRestartUpdates();
				PlatformUI.getWorkbench().restart();
				return;
			}
			FindUpdates.findUpdates();
			// This check returns its problem instead of throwing, so the list of updates is still
			// shown.
			CoreException e = ProductRegistry.checkRecommendedVersions();
			if (e != null) {
				showError(e);
			}
			// the installed versions are checked for rollback only
			for (Iterator i = ProductRegistry.getRecommendedUpdates().iterator(); i.hasNext();) {
				FeatureData fd = (FeatureData) i.next();
				// Example: a checked update that is installed ends up unchecked (true && false),
				// while a checked one that is not installed keeps its check.
				fd.setChecked(fd.isChecked() && !fd.isInstalled());
			}
		}
		catch (Throwable e) {
			showError(e);
		}
		showWarnings();
		refresh();
	}

	private void findFeatures() {
		try {
			if (installUpdaterUpdates()) {
				Options.setRestartFeatures();
				PlatformUI.getWorkbench().restart();
				return;
			}
			FindUpdates.findNewFeatures();
		}
		catch (Throwable e) {
			showError(e);
		}
		showWarnings();
		refresh();
	}

	/**
	 * Updates of the updater are installed before anything else.
	 * Returns true if they were installed and the updater must restart.
	 */
	private boolean installUpdaterUpdates() throws InvocationTargetException, InterruptedException {
		Collection updaterUpdates = FindUpdates.findUpdaterUpdates();
		// With no updater updates, no dialog is shown and the caller goes on with its search.
		if (updaterUpdates.size() == 0) {
			return false;
		}
		StringBuffer descr = new StringBuffer();
		for (Iterator i = updaterUpdates.iterator(); i.hasNext();) {
			IFeature feature = (IFeature) i.next();
			// One line per update: label, a space, version, newline.
			descr.append(FeatureData.create(feature).getFullLabel()).append(' ')
				.append(feature.getVersionedIdentifier().getVersion()).append(Constants.NEWLINE);
		}
		// Declining returns false, so the caller searches as usual without restarting.
		if (!UpdateAndRestartDialog.ask(descr.toString())) {
			return false;
		}
		// A failure here propagates to the caller's catch, which shows it and skips the restart.
		InstallUpdates.installFeatures(updaterUpdates);
		return true;
	}

	private void install(Table table, boolean newFeatures) {
		List checked = new ArrayList();
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked()) {
				checked.add(items[i].getData());
			}
		}
		// Nothing checked means a silent return with no dialogs.
		if (checked.size() == 0) {
			return;
		}
		if (Utilities.isTargetWorkbenchRunning()) {
			MessageDialog.openError(getShell(), getPartName(), Messages.get("ProductViewPart.TargetWorkbenchRunning"));
			return;
		}
		// The license dialog is shown only after the notices are accepted; declining either
		// installs nothing and leaves the checks as they are.
		if (!NoticeDialog.ask(checked) || !LicenseDialog.ask(checked)) {
			MessageDialog.openWarning(getShell(), getPartName(), UpdaterPlugin.getWarnings());
			return;
		}
		try {
			// orderUpdates gets a copy, so the list of checked items stays as collected for
			// uncheck; false asks for install order, while rollback passes true.
			Collection ordered = FeatureData.toIFeature(ProductRegistry.orderUpdates(new ArrayList(checked), false));
			if (newFeatures) {
				InstallUpdates.installNewFeatures(ordered);
			}
			else {
				InstallUpdates.installFeatures(ordered);
			}
		}
		catch (Throwable e) {
			showError(e);
		}
		// Runs after a failure too, so the checks are cleared and the registry is read again
		// anyway.
		uncheck(checked);
	}

	private void rollback() {
		List checked = new ArrayList();
		// Only two tree levels exist, and each product's children are collected before the product
		// itself; orderUpdates then orders the list for uninstalling.
		TreeItem[] items = products.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem[] children = items[i].getItems();
			for (int j = 0; j < children.length; j++) {
				if (children[j].getChecked()) {
					checked.add(children[j].getData());
				}
			}
			if (items[i].getChecked()) {
				checked.add(items[i].getData());
			}
		}
		if (checked.size() == 0) {
			return;
		}
		try {
			InstallUpdates.uninstallUpdates(ProductRegistry.orderUpdates(new ArrayList(checked), true));
		}
		catch (Throwable e) {
			showError(e);
		}
		uncheck(checked);
	}

	/**
	 * After an install or a rollback: clears the checks and shows the registry read again.
	 */
	private void uncheck(List done) {
		// The model's checks are cleared before the registry is read again.
		for (Iterator i = done.iterator(); i.hasNext();) {
			((FeatureData) i.next()).setChecked(false);
		}
		ProductRegistry.initialize();
		refresh();
	}

	private void purge() {
		try {
			// The first argument forks the work onto another thread; the second makes it
			// impossible to cancel.
			Utilities.getProgressMonitor().run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						Purge.purge(monitor);
					}
					catch (CoreException e) {
						// run may only throw InvocationTargetException, so the CoreException is
						// wrapped; the outer catch shows it.
						throw new InvocationTargetException(e);
					}
				}
			});
		}
		catch (Throwable e) {
			showError(e);
		}
		refresh();
	}

	/**
	 * Shows the problems with update sites found while they were read.
	 */
	private void showWarnings() {
		String warnings = UpdaterPlugin.getWarnings();
		// Null means no site had problems.
		if (warnings != null) {
			new BadSiteWarningDialog(getShell(), warnings).open();
		}
	}

	private void showError(Throwable e) {
		UpdaterPlugin.log(e);
		MessageDialog.openError(getShell(), getPartName(), UpdaterPlugin.toString(e));
	}
}
