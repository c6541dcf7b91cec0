/*
 * Tests the product view end to end in the running window. setUp copies the built install, writes
 * the test sites and runs the install once with -init. Each test then opens the window, moves
 * through the view with keystrokes and clicks at fixed points, and checks the result as
 * directories and files the updater left in the install and its workspace.
 */
package com.ibm.orca.updater;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The product view in the running window (updates, features, rollback and purge): each test clicks and types
 * as a user would and reads what the updater left in its install and workspace.
 */
public class ProductViewTest {

	private Install install;
	private Sites sites;
	private Window window;

	@Before
	public void setUp() throws Exception {
		install = new Install();
		sites = new Sites(install);
		install.run("-init");
	}

	@After
	public void tearDown() {
		if (window != null) {
			window.close();
		}
	}

	private File installed(String path) {
		return install.file(path);
	}

	@Test
	public void findAndInstallUpdateThroughNoticeAndLicense() throws Exception {
		// Replaces the update manifest written by Sites with one that also has a notice, so the
		// Notices dialog comes before the license.
		Sites.write(new File(sites.updates, "features/com.example.product_1.1.0/update.xml"),
			"<update><notice>Back up your data first.</notice><includes><feature id='com.example.proxy'/></includes></update>");
		window = new Window(install);
		window.keys(Window.TITLE, "alt+u", "alt+d");
		window.keys(Window.TITLE, "alt+s");
		window.keys("Notices", "alt+c");
		window.keys("License Agreement", "alt+a", "Return");
		// The included proxy lands under workspace/proxies, and installed.xml then records version
		// 1.1.0.
		Window.until(() -> installed("workspace/proxies/eclipse/features/com.example.proxy_1.0.0").isDirectory());
		Window.until(() -> install.read(installed("workspace/installed.xml")).contains("<version number='1.1.0'"));
		assertTrue(installed("features/com.example.product_1.1.0").isDirectory());
	}

	@Test
	public void updaterUpdatesComeFirstThenTheUpdaterRestarts() throws Exception {
		// Maps the updater itself to a site holding version 1.0.1, so the search first offers it
		// and then restarts.
		sites.updaterUpdate(install);
		window = new Window(install);
		window.keys(Window.TITLE, "alt+u", "alt+d");
		window.keys("Updater Updates Required", "Return");
		// More than three pieces means at least three !SESSION markers in the log.
		Window.until(() -> install.read(installed("workspace/.metadata/.log")).split("!SESSION").length > 3);
		assertTrue(installed("features/com.ibm.orca.product.updater_1.0.1").isDirectory());
	}

	@Test
	public void declinedLicenseInstallsNothing() throws Exception {
		window = new Window(install);
		window.keys(Window.TITLE, "alt+u", "alt+d");
		window.keys(Window.TITLE, "alt+s");
		// Declines the license; the next keystrokes dismiss the warning shown under the part's
		// name.
		window.keys("License Agreement", "alt+d", "Escape");
		window.keys("Installed Products", "Return");
		window.keys(Window.TITLE, "alt+d");
		// Searching again must not report site problems.
		assertFalse(window.isOpen("Update Site Problems"));
		window.keys(Window.TITLE, "alt+s");
		// The license is asked again, so the declined update stayed checked.
		window.waitFor("License Agreement");
		assertFalse(installed("features/com.example.product_1.1.0").exists());
	}

	@Test
	public void findAndInstallOptionalFeature() throws Exception {
		window = new Window(install);
		window.keys(Window.TITLE, "alt+o", "alt+t");
		// The point depends on the window sitting at the top left of the screen with its usual
		// layout.
		window.click(24, 85);
		window.keys(Window.TITLE, "alt+l");
		window.keys("License Agreement", "alt+a", "Return");
		Window.until(() -> installed("workspace/new_features/eclipse/features/com.example.extra_1.0.0").isDirectory());
	}

	@Test
	public void rollBackInstalledUpdate() throws Exception {
		// The update is installed from the command line before the window opens.
		install.run("-installUpdates");
		assertTrue(installed("features/com.example.product_1.1.0").isDirectory());
		window = new Window(install);
		window.keys(Window.TITLE, "alt+i");
		window.click(60, 108);
		window.keys(Window.TITLE, "alt+r");
		// Rolling back removes both the product's version 1.1.0 and the proxy it included.
		Window.until(() -> !installed("features/com.example.product_1.1.0").exists());
		Window.until(() -> !installed("workspace/proxies/eclipse/features/com.example.proxy_1.0.0").exists());
	}

	@Test
	public void purgeOldVersions() throws Exception {
		install.run("-installUpdates");
		window = new Window(install);
		window.keys(Window.TITLE, "alt+i", "alt+g");
		// The purge must record version 1.1.0 in workspace/purged.properties.
		Window.until(() -> installed("workspace/purged.properties").exists()
			&& install.read(installed("workspace/purged.properties")).contains("com.example.product_1.1.0=true"));
	}

	@Test
	public void unreadableUpdateSiteShowsWarning() throws Exception {
		// Deleting the update site makes reading it fail during the search.
		Install.exec(null, "rm", "-r", sites.updates.getPath());
		window = new Window(install);
		window.keys(Window.TITLE, "alt+u", "alt+d");
		window.waitFor("Update Site Problems");
	}
}
