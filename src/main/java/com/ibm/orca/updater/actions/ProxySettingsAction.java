/*
 * Menu action that opens the proxy settings dialog over the workbench window's shell.
 */
package com.ibm.orca.updater.actions;

import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.dialogs.GetProxySettingsDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.Assert;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;

public class ProxySettingsAction extends Action	implements IWorkbenchAction
{
	private IWorkbenchWindow workbenchWindow;

	public ProxySettingsAction(IWorkbenchWindow window)
	{
		Assert.isTrue(window != null, "null window at constructor for ProxySettingsAction"); //$NON-NLS-1$
		workbenchWindow = window;
		setText(Messages.get("ProxySettingsAction.ProxySettings")); //$NON-NLS-1$
		setId("proxySettings"); //$NON-NLS-1$
		setActionDefinitionId("com.ibm.orca.updater.proxySettingsAction"); //$NON-NLS-1$
	}

	/**
	 * Only opens the dialog; the dialog's result is not examined here.
	 */
	public void run()
	{
		GetProxySettingsDialog dialog = new GetProxySettingsDialog(workbenchWindow.getShell());
		dialog.open();
	}

	/**
	 * Clears the window reference, after which run() would fail on the null window.
	 */
	public void dispose()
	{
		workbenchWindow = null;
	}
}
