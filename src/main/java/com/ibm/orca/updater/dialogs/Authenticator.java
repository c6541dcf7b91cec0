/*
 * Sets itself as the JVM-wide default network authenticator. It answers each credential request by
 * showing AuthenticationDialog over the stored shell, with a message built from the requesting
 * host and prompt. initialize must run first so that the shell is set.
 */
package com.ibm.orca.updater.dialogs;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.Messages;

import java.net.InetAddress;
import java.net.PasswordAuthentication;

import org.eclipse.swt.widgets.Shell;

public class Authenticator extends java.net.Authenticator {
	private static Shell shell;

static public void initialize(Shell shell) {
	Authenticator.shell = shell;
	java.net.Authenticator.setDefault(new Authenticator());
}

protected PasswordAuthentication getPasswordAuthentication() {
	// Build some meaningful prompts
	String host = getRequestingHost();
	// The host falls back to the requesting site's host name, then to empty, so the message never
	// shows null.
	if (host == null) {
		InetAddress address = getRequestingSite();
		if (address != null)
			host = address.getHostName();
	}
	if (host == null) host = ""; //$NON-NLS-1$
	
	String prompt = getRequestingPrompt();
	if (prompt == null) prompt = ""; //$NON-NLS-1$

	return AuthenticationDialog.askForAuthentication(shell, Messages.get("AuthenticationDialog.ConnectTo", host) + Constants.NEWLINE + Constants.NEWLINE + prompt); //$NON-NLS-1$
}
}
