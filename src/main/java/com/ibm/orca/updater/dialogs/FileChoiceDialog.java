/*
 * Asks for a file path in a text field with a Browse button that opens the native file chooser.
 * Afterwards getValue gives the accepted path, or null when the dialog closed any other way. The
 * constructor asserts that the shell, title, filters and help id are non-null, and turns a null
 * initial value into an empty string. createDialogArea builds the text field before
 * createButtonsForButtonBar runs, and that method relies on it for focus and the starting text.
 */
package com.ibm.orca.updater.dialogs;

import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.Utilities;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.util.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.help.WorkbenchHelp;

public class FileChoiceDialog extends Dialog {

/**
 * The shell is kept for browse, which parents the native FileDialog on it.
 */
private Shell shell;

private String title;
private String message;
private String value = ""; //$NON-NLS-1$
private String[] filters;
private String helpId="";	//$NON-NLS-1$
private Button browseButton;
private Text text;

public FileChoiceDialog(
	Shell parentShell,
	String dialogTitle,
	String dialogMessage,
	String initialValue,
	String[] filters, String helpId) {
	super(parentShell);
	Assert.isTrue(parentShell != null, "null parentShell at constructor for FileChoiceDialog"); //$NON-NLS-1$
	this.shell = parentShell;
	Assert.isTrue(dialogTitle != null, "null dialogTitle at constructor for FileChoiceDialog"); //$NON-NLS-1$
	this.title = dialogTitle;
	this.message = dialogMessage;
	this.value = initialValue == null ? "" : initialValue;
	Assert.isTrue(filters != null, "null filters at constructor for FileChoiceDialog"); //$NON-NLS-1$
	this.filters = filters;
	Assert.isTrue(helpId != null, "null helpId at constructor for FileChoiceDialog"); //$NON-NLS-1$
	this.helpId = helpId;
}

protected void buttonPressed(int buttonId) {
	// The text is read only on OK; any other button sets value to null, so callers must check for
	// null before using the result.
	if (buttonId == IDialogConstants.OK_ID) {
		this.value = text.getText();
	}
	else {
		this.value = null;
	}
	super.buttonPressed(buttonId);
}

protected void configureShell(Shell shell) {
	super.configureShell(shell);
	shell.setText(title);
}

protected void createButtonsForButtonBar(Composite parent) {
	createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	// This relies on text having been created in createDialogArea, which Dialog runs before the
	// button bar.
	text.setFocus();
	if (this.value != null) {
		text.setText(this.value);
		// Selecting all means typing replaces the starting path instead of adding to it.
		text.selectAll();
	}
}

protected Control createDialogArea(Composite parent) {
	Composite composite = (Composite) super.createDialogArea(parent);
	WorkbenchHelp.setHelp(composite, helpId);
	if (message != null) {
		Label label = new Label(composite, SWT.WRAP);
		label.setText(message);
		GridData data =
			new GridData(
			GridData.GRAB_HORIZONTAL
			| GridData.GRAB_VERTICAL
			| GridData.HORIZONTAL_ALIGN_FILL
			| GridData.VERTICAL_ALIGN_CENTER);
		// The minimum message width makes a long message wrap rather than squeeze the label.
		data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
		label.setLayoutData(data);
		label.setFont(parent.getFont());
	}
	Composite innerBox = new Composite(composite, SWT.NULL);
	innerBox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	innerBox.setLayout(new GridLayout(2, false));
	
	text = new Text(innerBox, SWT.SINGLE | SWT.BORDER);
	text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	browseButton = new Button(innerBox, SWT.PUSH | SWT.CENTER);
	browseButton.setText(Messages.get("FileChoiceDialog.Browse")); //$NON-NLS-1$
	browseButton.addSelectionListener(new SelectionAdapter() {
		public void widgetSelected(SelectionEvent event) {
			browse();
		}
	});
	applyDialogFont(composite);
	return composite;
}

final void browse() {
	FileDialog dialog = new FileDialog(shell);
	dialog.setFilterExtensions(this.filters);
	String filterPath = Utilities.getFilterPath(text.getText(), this.value);
	if (filterPath != "") //$NON-NLS-1$
		dialog.setFilterPath(filterPath);
	else
		dialog.setFileName(this.value);
	// open returns null when the chooser is cancelled, which leaves the typed text unchanged.
	String fileName = dialog.open();
	if (fileName != null)
		this.text.setText(fileName);
}

/**
 * The result is an empty string or the initial value before any button is pressed, the typed path
 * after OK, and null after Cancel or close.
 */
public String getValue() {
	return this.value;
}

}
