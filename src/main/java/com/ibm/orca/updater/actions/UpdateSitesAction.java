/*
 * Lets the user edit the update policy URL through a URL dialog, then stores it in the
 * UPDATE_SITES preference and notifies three other classes. The dialog starts from the current
 * policy URL, or blank when there is none. Entering the DEFAULT constant stores null instead of
 * that text.
 */
package com.ibm.orca.updater.actions;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.FeatureData;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.ProductRegistry;
import com.ibm.orca.updater.Utilities;
import com.ibm.orca.updater.dialogs.GetURLDialog;
import com.ibm.orca.updater.views.ProductViewPart;

import java.net.URL;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.Assert;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;

/**
 * Action to edit the location of the update policy file,
 * kept in the "Update Sites" preference.
 */

public class UpdateSitesAction extends Action	implements IWorkbenchAction
{
	private IWorkbenchWindow workbenchWindow;

	public UpdateSitesAction(IWorkbenchWindow window)
	{
		Assert.isTrue(window != null, "null window at constructor for UpdateSitesAction"); //$NON-NLS-1$
		workbenchWindow = window;
		setText(Messages.get("UpdateSitesAction.UpdateSites")); //$NON-NLS-1$
		setId("updateSites"); //$NON-NLS-1$
		setActionDefinitionId("com.ibm.orca.updater.updateSitesAction"); //$NON-NLS-1$
	}

	public void run()
	{
		String initialURL = null;
		URL policyURL = Utilities.getUpdatePolicyURL();
		// An empty string instead of null gives the dialog a blank starting field when no policy
		// URL is configured.
		if (policyURL != null)
			initialURL = policyURL.toString();
		else
			initialURL = ""; //$NON-NLS-1$

		GetURLDialog dialog = new GetURLDialog(
			workbenchWindow.getShell(),
			Messages.get("UpdateSitesAction.UpdateSites"),  //$NON-NLS-1$
			Messages.get("UpdateSitesAction.EnterPolicyFile"), //$NON-NLS-1$
			initialURL,
			new String[] {"*.xml", "*.*"},  //$NON-NLS-1$ //$NON-NLS-2$
			"com.ibm.orca.updater.updaterUpdateSites");  //$NON-NLS-1$
		dialog.open();
		String urlName = dialog.getValue();
		// A null value means the dialog was cancelled, so the preference and caches are left
		// unchanged.
		if (urlName == null)
			return;

		// The DEFAULT constant is a marker rather than a URL, so it is stored as null.
		if (urlName.equals(Constants.DEFAULT))
			urlName = null;

		// The preference is written before the three policyFileChanged calls, so they run after
		// the new value is stored.
		Utilities.setPreference(Constants.UPDATE_SITES, urlName);
		FeatureData.policyFileChanged();
		ProductRegistry.policyFileChanged();
		ProductViewPart.policyFileChanged();
	}

	public void dispose()
	{
		workbenchWindow = null;
	}
}
