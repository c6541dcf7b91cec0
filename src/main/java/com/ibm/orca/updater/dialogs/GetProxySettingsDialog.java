/*
 * Edits the HTTP proxy settings. A check box turns the proxy on or off, and host and port fields
 * prefilled from Utilities.HttpProxyInfo are enabled only while it is checked. OK writes all three
 * back through HttpProxyInfo.set with the text trimmed, and Cancel closes without saving.
 * refreshButtons keeps the fields in step with the box, both when the dialog is built and on each
 * click.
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.help.WorkbenchHelp;

public class GetProxySettingsDialog extends Dialog {

private Button enableButton;
private Text host;
private Text port;

public GetProxySettingsDialog(Shell shell) {
	super(shell);
	Assert.isTrue(shell != null, "null shell at constructor for GetProxySettingsDialog"); //$NON-NLS-1$
}

protected void buttonPressed(int buttonId) {
  // Only OK and Cancel are passed to super; any other button id is dropped, and the dialog stays
  // open.
  if (buttonId == IDialogConstants.OK_ID) {
  	
	// Host and port are trimmed so stray spaces are not stored. Their text is saved even when the
	// box is unchecked.
	Utilities.HttpProxyInfo.set(enableButton.getSelection(), host.getText().trim(), port.getText().trim());
	super.buttonPressed(buttonId);
	  
  } else if (buttonId == IDialogConstants.CANCEL_ID) {
  		super.buttonPressed(buttonId);
  }
}

protected void configureShell(Shell shell) {
	super.configureShell(shell);
	shell.setText(Messages.get("GetProxySettingsDialog.ProxySettings")); //$NON-NLS-1$
}

protected void createButtonsForButtonBar(Composite parent) {
	createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
}

protected Control createDialogArea(Composite parent) {
	Composite composite = (Composite) super.createDialogArea(parent);
	WorkbenchHelp.setHelp(composite, "com.ibm.orca.updater.updaterProxySettings"); //$NON-NLS-1$
	enableButton = new Button(composite,SWT.CHECK);
	enableButton.setText(Messages.get("GetProxySettingsDialog.Enable")); //$NON-NLS-1$
	// The box starts from the stored enabled flag.
	enableButton.setSelection(Utilities.HttpProxyInfo.getEnabled());
	enableButton.addSelectionListener(new SelectionAdapter() {
		public void widgetSelected(SelectionEvent event) {
			refreshButtons();
		}
	});

	// Create the remaining area
	GridData data =
		new GridData(
			GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL
				| GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_CENTER);
	// The minimum message width keeps the host and port fields from collapsing to a narrow column.
	data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);

	Composite innerBox = new Composite(composite, SWT.NULL);
	innerBox.setLayoutData(data);
	innerBox.setLayout(new GridLayout(2, false));

	host = createText(innerBox, Utilities.HttpProxyInfo.getHost(), Messages.get("GetProxySettingsDialog.ProxyHost")); //$NON-NLS-1$
	// The port is handled as text here, and no numeric check is done before saving.
	port = createText(
		innerBox, 
		Utilities.HttpProxyInfo.getPort(), 
		Messages.get("GetProxySettingsDialog.ProxyPort"));	 //$NON-NLS-1$
	// This must come after host and port are created, because refreshButtons uses both to set
	// their first enabled state.
	this.refreshButtons();
		
	applyDialogFont(composite);
	return composite;
}

private Text createText(Composite parent, String value, String label) {
	new Label(parent, SWT.NULL).setText(label);
	Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
	text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	if (value != null)
		text.setText(value);
	return text;
}

final void refreshButtons() {
	if (enableButton.getSelection()) {
		host.setEnabled(true);
		port.setEnabled(true);
		// Focusing and selecting the host text lets the user type a new host right after checking
		// the box.
		host.setFocus();
		this.host.selectAll();
	}
	else {
		host.setEnabled(false);
		port.setEnabled(false);
	}
}

}
