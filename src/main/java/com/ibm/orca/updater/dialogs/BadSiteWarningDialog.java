/*
 * Warning box for update sites that could not be reached. A fixed title, icon and summary line sit
 * above a read-only, scrolling text that holds the detail message, and OK is the only button.
 */
package com.ibm.orca.updater.dialogs;

import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.Utilities;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BadSiteWarningDialog extends MessageDialog {

	private String message;

	public BadSiteWarningDialog(Shell parent, String message) {
		super(parent, Messages.get("BadSiteWarningDialog.UpdateSiteProblems"), Utilities.getImage("updater16.gif"), //$NON-NLS-1$ //$NON-NLS-2$
			Messages.get("BadSiteWarningDialog.ErrorContactingUpdateSite"), MessageDialog.WARNING, //$NON-NLS-1$
			new String[] { IDialogConstants.OK_LABEL }, 0);
		this.message = message;
	}

	protected Control createCustomArea(Composite parent) {
		// The read-only text can still be scrolled and copied, and the list background colour
		// keeps it from looking disabled.
		Text text = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);
		text.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// A 600 by 150 pixel hint stops a long message from stretching the dialog.
		text.setLayoutData(new GridData(600,150));
		text.setText(message);
		return text;
	}
}
