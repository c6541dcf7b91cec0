/*
 * Menu action that writes the product registry's install history to a text file the user picks.
 * run() proposes a starting path: the last saved file from preferences, otherwise
 * installHistory.txt in the user's home directory. It then shows a file-choice dialog and passes
 * the chosen name to saveHistory(). saveHistory() writes the file and remembers its path, or shows
 * an error dialog if the write fails.
 */
package com.ibm.orca.updater.actions;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.ProductRegistry;
import com.ibm.orca.updater.Utilities;
import com.ibm.orca.updater.dialogs.FileChoiceDialog;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.Assert;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;

public class ExportInventoryAction extends Action	implements IWorkbenchAction
{
	private IWorkbenchWindow workbenchWindow;

	/**
	 * Fails an assertion on a null window, because run() and saveHistory() both need the window's
	 * shell to parent their dialogs.
	 */
	public ExportInventoryAction(IWorkbenchWindow window)
	{
		Assert.isTrue(window != null, "null window at constructor for ExportInventoryAction"); //$NON-NLS-1$
		workbenchWindow = window;
		setText(Messages.get("ExportInventoryAction.ExportProductList")); //$NON-NLS-1$
		setId("exportInventory"); //$NON-NLS-1$
		setActionDefinitionId("com.ibm.orca.updater.exportInventoryAction"); //$NON-NLS-1$
	}

	public void run()
	{		
		String initialFile = Utilities.getPreference(Constants.HISTORY_FILE);
		// An empty preference counts as unset, the same as a missing one.
		if (initialFile == null || initialFile.length() == 0)
		{
			try
			{
				File targetFile = new File(System.getProperty("user.home"), "installHistory.txt");		 //$NON-NLS-1$ //$NON-NLS-2$
				// getCanonicalPath can throw IOException, which is why the default path is built
				// inside a try block.
				initialFile = targetFile.getCanonicalPath();
			}
			catch(IOException e)
			{
				// If the path cannot be resolved, the dialog's field starts with a prompt message
				// instead of a file path.
				initialFile = Messages.get("ExportInventoryAction.ChooseListFile"); //$NON-NLS-1$
			}
		}
		FileChoiceDialog dialog = new FileChoiceDialog(
			workbenchWindow.getShell(),
			Messages.get("ExportInventoryAction.ExportProductList"), //$NON-NLS-1$
			Messages.get("ExportInventoryAction.ExportFile"), //$NON-NLS-1$
			initialFile,
			new String[] {"*.txt", "*.*"},		 //$NON-NLS-1$ //$NON-NLS-2$
			"com.ibm.orca.updater.updaterExportInventory");  //$NON-NLS-1$
		dialog.open();
		String fileName = dialog.getValue();
		// A null value means the user cancelled the dialog, so nothing is written.
		if (fileName == null)
			return;

		saveHistory(dialog.getValue());
	}

	private void saveHistory(String fileName)
	{
		try
		{
			Utilities.writeFile(new File(fileName), ProductRegistry.getInstallHistory());
			// The preference is stored only after writeFile succeeds, so the next export starts
			// from the last file that was actually written.
			Utilities.setPreference(Constants.HISTORY_FILE, fileName);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			MessageDialog dialog = new MessageDialog(workbenchWindow.getShell(),
			Messages.get("ExportInventoryAction.HistorySaveError"),		 //$NON-NLS-1$
				null,
				Messages.get("ExportInventoryAction.ErrorSavingHistory"), //$NON-NLS-1$
				MessageDialog.ERROR, new String[] {"OK"}, 0); //$NON-NLS-1$
			dialog.open();
		}
	}

	/**
	 * Drops the window reference; run() would then fail on the null window, so the action must not
	 * be run after disposal.
	 */
	public void dispose()
	{
		workbenchWindow = null;
	}
}
