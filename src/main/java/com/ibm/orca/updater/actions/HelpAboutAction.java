/*
 * Menu action that shows an information dialog about the updater, using the label and image of the
 * registry product with id Constants.FEATURE_ID and the registry's about text.
 */
package com.ibm.orca.updater.actions;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.ProductData;
import com.ibm.orca.updater.ProductRegistry;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.Assert;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;

public class HelpAboutAction extends Action
	implements IWorkbenchAction
{
	private IWorkbenchWindow workbenchWindow;

	public HelpAboutAction(IWorkbenchWindow window)
	{
		Assert.isTrue(window != null, "null window at constructor for HelpAboutAction"); //$NON-NLS-1$
		workbenchWindow = window;
		String title =
			Messages.get("HelpAboutAction.About") + "Example Product Updater";   //$NON-NLS-1$ //$NON-NLS-2$
		setText(title);
		setId("helpAbout"); //$NON-NLS-1$
		setActionDefinitionId("com.ibm.orca.updater.helpAboutAction"); //$NON-NLS-1$
	}

	/**
	 * Assumes ProductRegistry returns a product for FEATURE_ID; a null result would throw on
	 * pd.getLabel().
	 */
	public void run()
	{
		ProductData pd = ProductRegistry.getProduct(Constants.FEATURE_ID);
		MessageDialog dialog = new MessageDialog(workbenchWindow.getShell(),
			Messages.get("HelpAboutAction.About") + pd.getLabel(), pd.getImage(), ProductRegistry.getUpdaterAboutString(), MessageDialog.INFORMATION, new String[] {"OK"}, 0); //$NON-NLS-1$ //$NON-NLS-2$
		dialog.open();
	}

	public void dispose()
	{
		workbenchWindow = null;
	}
}
