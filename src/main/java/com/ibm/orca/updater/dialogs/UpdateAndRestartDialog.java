/*
 * Asks the user to confirm installing updates to the updater itself and restarting, with OK and
 * Cancel buttons. ask wraps the given description in fixed text and returns true only when OK, at
 * index 0, is pressed.
 */
package com.ibm.orca.updater.dialogs;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.Utilities;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class UpdateAndRestartDialog extends MessageDialog {

	private static final int OK_BUTTON = 0;
	private static final String[] buttons = new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };
	
	public UpdateAndRestartDialog(Shell parent, String msg) {
		super(parent, Messages.get("UpdateAndRestartDialog.UpdatesRequired"), null,
				msg, MessageDialog.QUESTION, buttons, OK_BUTTON);
	}
	
	public static boolean ask(String descr) {
		UpdateAndRestartDialog dialog = new UpdateAndRestartDialog(Utilities.getShell(), makeMessage(descr));
		int button = dialog.open();
		// open returns the index of the pressed button; Cancel or closing the dialog gives any
		// other value, which yields false.
		if (button == OK_BUTTON) return true;
		return false;
	}
	
	private static String makeMessage(String descr) {
		StringBuffer msg = new StringBuffer();
		msg.append(Messages.get("UpdateAndRestartDialog.UpdaterUpdatesFound"));
		// The description starts on a new line, but the closing text follows it with no separator,
		// so any line break before that text must come from the description or the message itself.
		msg.append(Constants.NEWLINE).append(descr);
		msg.append(Messages.get("UpdateAndRestartDialog.InstallAndRestart"));
		return msg.toString();
	}
}
