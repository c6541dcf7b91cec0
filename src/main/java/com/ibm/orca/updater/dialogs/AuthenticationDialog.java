/*
 * Prompts for a user name and password and returns them as a PasswordAuthentication, or null when
 * the dialog is not closed with OK. The constructor is private, so askForAuthentication is the
 * only way in. When called off the UI thread, it re-runs itself on that thread through syncExec.
 * It then opens the dialog, and okPressed captures both fields before the dialog closes.
 */
package com.ibm.orca.updater.dialogs;

import com.ibm.orca.updater.Messages;

import java.net.PasswordAuthentication;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AuthenticationDialog
	extends Dialog {
	private Text usernameField;
	private Text passwordField;
	private String message;
	/**
	 * This stays null unless OK is pressed, which is how callers tell a cancel from an answer.
	 */
	private PasswordAuthentication authentication = null;

/**
 * Display a dialog that prompts the user for a password.
 * Gets around the fact that this might get called on a non-UI thread
 *
 */
	public static PasswordAuthentication askForAuthentication(final Shell shell, final String message) {
		// Display.getCurrent is null off the UI thread. SWT widgets can only be made on that
		// thread, so the call is forwarded there.
		if (Display.getCurrent() == null) {
			class AskRunnable implements Runnable {
				public PasswordAuthentication authentication;
			
				public void run() {
					this.authentication = AuthenticationDialog.askForAuthentication(shell, message);
				}
			}
			AskRunnable ask = new AskRunnable();
			// syncExec blocks until the runnable has run, so the field is already filled when the
			// next line reads it.
			Display.getDefault().syncExec(ask);
			return ask.authentication;
		}
		else {
			AuthenticationDialog dialog = new AuthenticationDialog(shell, message);
			// open blocks until the dialog closes, so authentication already holds its final value
			// when it is read.
			dialog.open();
			return dialog.authentication;
		}
	}

private AuthenticationDialog(Shell shell, String message) {
	super(shell);
	this.message = message;
}

protected void configureShell(Shell newShell) {
	super.configureShell(newShell);
	newShell.setText(Messages.get("AuthenticationDialog.PasswordRequired")); //$NON-NLS-1$
}

protected void okPressed() {
	// The fields are read here, before super.okPressed closes the dialog and disposes its widgets.
	authentication = new PasswordAuthentication(this.usernameField.getText(), this.passwordField.getText().toCharArray());
	super.okPressed();
}

protected Control createDialogArea(Composite parent) {
	Composite result = new Composite(parent, SWT.NULL);
	// The area has two columns, with a label and its field on each row; the message label spans
	// both columns.
	result.setLayout(new GridLayout(2, false));
	result.setLayoutData(new GridData(GridData.FILL_BOTH));
	
	Label label = new Label(result, SWT.WRAP);
	label.setText(this.message);
	GridData data = new GridData(GridData.FILL_HORIZONTAL);
	data.horizontalSpan = 2;
	label.setLayoutData(data);
	
	this.usernameField = createField(result, Messages.get("AuthenticationDialog.UserNameLabel"), SWT.NONE); //$NON-NLS-1$
	this.passwordField = createField(result, Messages.get("AuthenticationDialog.PasswordLabel"), SWT.PASSWORD);//$NON-NLS-1$
	return result;
}

private Text createField(Composite parent, String label, int style) {
	new Label(parent, SWT.NULL).setText(label);
	Text result = new Text(parent, SWT.BORDER | style);
	GridData data = new GridData(GridData.FILL_HORIZONTAL);
	// The field is 200 dialog units wide, converted to pixels for the current font.
	data.widthHint = convertHorizontalDLUsToPixels(200);
	result.setLayoutData(data);
	return result;
}

}
