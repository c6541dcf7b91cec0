/*
 * Tests the main window's menus and the password prompt end to end. setUp copies the built
 * install, writes the test sites and runs the install once with -init. Each test then opens the
 * window, drives it with keystrokes through xdotool and checks files the updater wrote: the
 * exported list, workspace/installed.xml, the plug-in's preferences, or the credentials a local
 * HTTP server received. tearDown closes any window still open.
 */
package com.ibm.orca.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The window's File, Preferences and Help menus and the password prompt, chosen with
 * the keyboard as a user would.
 */
public class MenuTest {

	private Install install;
	private Sites sites;
	private Window window;

	@Before
	public void setUp() throws Exception {
		install = new Install();
		sites = new Sites(install);
		// Every test relies on this first run with -init before the window opens.
		install.run("-init");
	}

	@After
	public void tearDown() {
		// The field is null when the window was never opened or the test closed it itself.
		if (window != null) {
			window.close();
		}
	}

	private String preferences() throws Exception {
		// A missing file reads as "", so contains checks fail as assertions rather than throwing.
		File prefs = install.file("workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.ibm.orca.updater.prefs");
		return prefs.exists() ? install.read(prefs) : "";
	}

	/** Types into the text of a dialog whose text is selected, then presses OK. */
	private void enter(String title, String text) throws Exception {
		// ctrl+a selects the current text so the typed text replaces it; xdotool waits 20 ms
		// between the characters it types.
		window.keys(title, "ctrl+a");
		Install.exec(null, "xdotool", "type", "--delay", "20", text);
		window.keys(title, "Return");
	}

	@Test
	public void exportProductList() throws Exception {
		File list = new File(sites.root, "products.txt");
		window = new Window(install);
		window.keys(Window.TITLE, "alt+f", "Return");
		enter("Export Product List", list.getPath());
		Window.until(() -> list.exists());
		assertTrue(install.read(list).contains("Identifier: com.example.product"));
		// The preferences file escapes spaces in keys, so the key History File is stored as
		// History\ File.
		assertTrue(preferences().contains("History\\ File=" + list));
	}

	@Test
	public void exportToUnwritableFileShowsError() throws Exception {
		window = new Window(install);
		window.keys(Window.TITLE, "alt+f", "Return");
		// The parent folder does not exist, so saving fails and no history is recorded.
		enter("Export Product List", new File(sites.root, "missing/products.txt").getPath());
		window.waitFor("Product List Not Saved");
		assertFalse(preferences().contains("History"));
	}

	@Test
	public void updateSitesPolicyIsKeptAndRestored() throws Exception {
		File other = new File(sites.root, "other");
		File policy = new File(sites.root, "policy.xml");
		Sites.write(policy, "<update-policy><url-map pattern='com.example.product' url='" + Sites.url(other) + "'/></update-policy>");
		window = new Window(install);
		window.keys(Window.TITLE, "alt+p", "Return");
		enter("Update Sites", policy.getPath());
		// The remapped site shows up in installed.xml once the policy has been read again.
		Window.until(() -> install.read(install.file("workspace/installed.xml")).contains("updates='" + Sites.url(other) + "'"));
		// Colons are escaped in the stored value, so a URL starting "file:" appears as "file\:".
		assertTrue(preferences().contains("Update\\ Sites=" + Sites.url(policy).replace(":", "\\:")));
		window.keys(Window.TITLE, "alt+p", "Return");
		window.keys("Update Sites", "alt+d");
		// Reopening the dialog and pressing alt+d must remove the setting from the preferences.
		Window.until(() -> !preferences().contains("Update\\ Sites"));
	}

	@Test
	public void unreadablePolicyFileIsRefused() throws Exception {
		window = new Window(install);
		window.keys(Window.TITLE, "alt+p", "Return");
		enter("Update Sites", new File(sites.root, "missing.xml").getPath());
		window.waitFor("Unreadable File");
		assertFalse(preferences().contains("Update"));
	}

	@Test
	public void proxySettingsAreUsedAtTheNextStart() throws Exception {
		window = new Window(install);
		// Down moves to the second item of the Preferences menu.
		window.keys(Window.TITLE, "alt+p", "Down", "Return");
		window.keys("Proxy Settings", "alt+e", "alt+h");
		Install.exec(null, "xdotool", "type", "proxy.example");
		window.keys("Proxy Settings", "alt+p");
		Install.exec(null, "xdotool", "type", "3128");
		window.keys("Proxy Settings", "Return");
		Window.until(() -> preferences().contains("Proxy\\ Enabled=true"));
		window.close();
		window = null;
		// The next start, run with -consoleLog, prints the proxy settings it read, which
		// Install.run captures.
		String out = install.run("-list", "-consoleLog");
		assertTrue(out, out.contains("http proxy info: enabled=true proxy.example:3128"));
	}

	@Test
	public void aboutShowsTheUpdaterProduct() throws Exception {
		window = new Window(install);
		window.keys(Window.TITLE, "alt+h", "Up", "Return");
		window.waitFor("About IBM Rational Product Updater");
	}

	@Test
	public void updateSiteLogInReachesTheServer() throws Exception {
		// A one-element array lets the authenticator hand the credentials it saw back to the test
		// thread.
		final String[] login = new String[1];
		// Port 0 lets the system pick a free port, read back below with getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(sites.updates, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// Files under sites.updates are served with 200, anything else with 404; a length of
			// -1 sends no body.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator("updates") {
			public boolean checkCredentials(String user, String password) {
				login[0] = user + ":" + password;
				// Every attempt is recorded; only user and secret are accepted.
				return user.equals("user") && password.equals("secret");
			}
		});
		server.start();
		try {
			Sites.write(install.file("configuration/policy.xml"), "<update-policy><url-map pattern='com.example.product' url='http://127.0.0.1:"
				+ server.getAddress().getPort() + "/'/></update-policy>");
			window = new Window(install);
			window.keys(Window.TITLE, "alt+u", "alt+d");
			window.waitFor("Password Required");
			window.keys("Password Required", "alt+u");
			Install.exec(null, "xdotool", "type", "user");
			window.keys("Password Required", "alt+p");
			Install.exec(null, "xdotool", "type", "secret");
			window.keys("Password Required", "Return");
			// Waits until the server has received credentials from the updater.
			Window.until(() -> login[0] != null);
			assertEquals("user:secret", login[0]);
		}
		finally {
			// Stops at once, in finally, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
