package com.ibm.orca.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The command-line options, run through the launch script of an install that holds an
 * example product, against update sites on this machine.
 */
public class CommandLineTest {

	private Install install;
	private Sites sites;

	@Before
	public void setUp() throws Exception {
		install = new Install();
		sites = new Sites(install);
	}

	/**
	 * The path is relative to the install's directory.
	 */
	private boolean installed(String path) {
		return install.file(path).exists();
	}

	/** Another update site with version 1.2.0 of the product, which upgrades its proxy. */
	private File otherSite() throws Exception {
		// Version 1.2.0 includes the proxy and lists it under upgrades. The proxy is published on
		// the same site before the site file is written.
		File other = new File(sites.root, "other");
		sites.update(other, "com.example.product", "1.2.0",
			"<upgrades><feature id='com.example.proxy'/></upgrades><includes><feature id='com.example.proxy'/></includes>");
		sites.feature(other, "com.example.proxy", "1.0.0", "", "");
		Sites.site(other);
		return other;
	}

	@Test
	public void initThenListOnNewWorkspace() throws Exception {
		// An escaped apostrophe and ampersand in the label must come back as plain text from
		// installed.xml.
		Sites.write(install.file("features/com.example.product_1.0.0/feature.xml"), sites.feature("com.example.product", "1.0.0", "primary='true'", "")
			.replace("label='Example product'", "label='Example&apos;s R&amp;D product'"));
		install.run("-init");
		assertTrue(installed("workspace/proxies/eclipse/features"));
		assertTrue(installed("workspace/new_features/eclipse/features"));
		String out = install.run("-list");
		assertTrue(out, out.contains("product: IBM Rational Product Updater com.ibm.orca.product.updater"));
		assertTrue(out, out.contains("+ com.example.product 1.0.0"));
		Element product = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(install.file("workspace/installed.xml")).getElementsByTagName("product").item(0);
		assertEquals("Example's R&D product", product.getAttribute("label"));

		// An update.xml cut off after "<includes>" must be logged with the feature folder's URL,
		// not end the run.
		Sites.write(install.file("features/com.example.product_1.1.0/feature.xml"), sites.feature("com.example.product", "1.1.0", "primary='true'",
			"<install-handler handler='com.ibm.orca.updater.ProductInstallHandler'/><data id='update.xml'/>"));
		Sites.write(install.file("features/com.example.product_1.1.0/update.xml"), "<update><includes>");
		install.run("-list");
		assertTrue(install.read(install.file("workspace/.metadata/.log")).contains("Error parsing line 1 of " + Sites.url(install.file("features/com.example.product_1.1.0"))));
	}

	@Test
	public void generatedPolicyRedirectsProductsToOtherSites() throws Exception {
		File policy = new File(sites.root, "policy.xml");
		install.run("-genPolicy", policy.getPath());
		String xml = install.read(policy);
		assertTrue(xml, xml.contains("<url-map pattern='com.example.product'"));
		// toURI of an existing directory ends in a slash. It is dropped so the match holds whether
		// or not the policy writes one.
		assertTrue(xml, xml.contains("url='" + sites.updates.toURI().toString().replaceAll("/$", "")));

		// Pointing the product at the other site must show 1.2.0 through both -policyFile and
		// -policyURL. Without a policy the default site's 1.1.0 shows, and showing installs
		// nothing.
		Sites.write(policy, xml.replace(sites.updates.getPath(), otherSite().getPath()));
		String out = install.run("-showUpdates", "-policyFile", policy.getPath());
		assertTrue(out, out.contains("com.example.product_1.2.0"));
		out = install.run("-show", "-policyURL", Sites.url(policy));
		assertTrue(out, out.contains("com.example.product_1.2.0"));
		out = install.run("-show");
		assertTrue(out, out.contains("com.example.product_1.1.0"));
		assertFalse(installed("features/com.example.product_1.1.0"));
	}

	@Test
	public void installUpdatesThroughTheInstallHandlers() throws Exception {
		File target = sites.eclipseProxy(install);
		install.run("-init");
		String out = install.run("-installUpdates", "-noInitWorkbench");
		// -noInitWorkbench must be taken as an option, not refused.
		assertFalse(out, out.contains("Unexpected argument"));
		assertTrue(installed("features/com.example.product_1.1.0"));
		assertTrue(installed("workspace/proxies/eclipse/features/com.example.proxy_1.0.0"));
		// The proxy's plugin must land in the target workbench set up by eclipseProxy.
		assertTrue(new File(target, "plugins/com.example.tool_1.0.0.jar").exists());
		out = install.run("-history");
		assertTrue(out, out.contains("Version: 1.1.0"));
	}

	@Test
	public void execAndLanguagePackHandlersRunOnInstallAndRollback() throws Exception {
		File marker = new File(sites.root, "installed.txt");
		sites.update(sites.updates, "com.example.product", "1.1.0",
			"<includes><feature id='com.example.exec'/><feature id='com.example.nl1'/></includes>");
		sites.feature(sites.updates, "com.example.exec", "1.0.0", "",
			"<install-handler handler='com.ibm.orca.updater.ExecInstallHandler'/><data id='update.properties'/><data id='run.zip'/>");
		// The marker is written on install and removed by uninstall.command, so it shows the exec
		// handler ran both ways.
		Sites.write(new File(sites.updates, "features/com.example.exec_1.0.0/update.properties"),
			"command=sh $D(temp)/run.sh " + marker + "\nworkingDir=$D(temp)\nuninstall.command=rm " + marker + "\n");
		// The script writes 20000 lines of error output before it writes the marker, so the marker
		// appears only if that output can be written out.
		Sites.zip(new File(sites.updates, "features/com.example.exec_1.0.0/run.zip"), "run.sh", "yes warning | head -n 20000 >&2\necho ran > $1\n");
		Sites.zip(new File(sites.updates, "features/com.example.nl1_1.0.0.jar"),
			"feature.xml", sites.feature("com.example.nl1", "1.0.0", "", "<install-handler handler='com.ibm.orca.updater.NL1InstallHandler'/>"),
			"com.ibm.example.nl1_1.0.1.jar", Sites.zip("nl1.properties", "greeting=Bonjour"));
		Sites.site(sites.updates);
		install.run("-init");
		// An older language plugin folder exists before the install. Version 1.0.1 must be
		// unpacked next to it from the jar nested in the feature, and not left as a jar in the
		// feature folder.
		install.file("workspace/proxies/eclipse/plugins/com.ibm.example.nl1_1.0.0").mkdirs();
		install.run("-installUpdates");
		assertTrue(marker.exists());
		assertTrue(installed("workspace/proxies/eclipse/plugins/com.ibm.example.nl1_1.0.1/nl1.properties"));
		assertFalse(installed("workspace/proxies/eclipse/features/com.example.nl1_1.0.0/com.ibm.example.nl1_1.0.1.jar"));
		install.run("-rollback", "com.example.product");
		assertFalse(marker.exists());
	}

	@Test
	public void missingTargetWorkbenchOrUnreadableTargetSiteStopsTheInstall() throws Exception {
		File target = sites.eclipseProxy(install);
		String properties = install.read(install.file("configuration/install.properties"));
		// Only the JVM is set, so the target workbench is missing and -auto must install nothing.
		Sites.write(install.file("configuration/install.properties"), "targetJVM=java\n");
		install.run("-init");
		String out = install.run("-auto");
		assertTrue(out, out.contains("The target workbench is not set in install.properties."));
		assertFalse(installed("features/com.example.product_1.1.0"));

		Sites.write(install.file("configuration/install.properties"), properties);
		File bad = new File(sites.root, "bad");
		Sites.write(new File(bad, "site.xml"), "<site");
		// With the properties restored, one unreadable target site among good ones must still stop
		// the install.
		Sites.write(install.file("configuration/targetSites.properties"), "1=" + Sites.url(target) + "\n2=" + Sites.url(bad) + "\n");
		out = install.run("-auto");
		assertTrue(out, out.contains("Unable to access \"" + Sites.url(bad) + "\"."));
		assertFalse(installed("features/com.example.product_1.1.0"));
	}

	@Test
	public void rollbackRemovesUpdateAndUnusedProxy() throws Exception {
		File target = sites.eclipseProxy(install);
		install.run("-init");
		install.run("-auto");
		// The patch requires product 1.1.0 as a patch. Rolling it back must leave 1.1.0, and
		// rolling back the product must then remove its proxy and the tool jar, leaving 1.0.0.
		sites.feature(sites.updates, "com.example.patch", "1.1.1", "", "<install-handler handler='com.ibm.orca.updater.ProductInstallHandler'/>"
			+ "<data id='update.xml'/><requires><import feature='com.example.product' version='1.1.0' patch='true'/></requires>");
		Sites.write(new File(sites.updates, "features/com.example.patch_1.1.1/update.xml"), "<update/>");
		Sites.site(sites.updates);
		install.run("-auto");
		assertTrue(installed("features/com.example.patch_1.1.1"));
		install.run("-rollback", "com.example.patch");
		assertFalse(installed("features/com.example.patch_1.1.1"));
		assertTrue(installed("features/com.example.product_1.1.0"));
		String out = install.run("-rollback", "com.example.product");
		assertFalse(out, out.contains("Unable"));
		assertFalse(installed("features/com.example.product_1.1.0"));
		assertFalse(installed("workspace/proxies/eclipse/features/com.example.proxy_1.0.0"));
		assertFalse(new File(target, "plugins/com.example.tool_1.0.0.jar").exists());
		out = install.run("-list");
		assertTrue(out, out.contains("+ com.example.product 1.0.0"));
	}

	@Test
	public void rollbackOfUnknownIdSaysSo() throws Exception {
		String out = install.run("-rollback", "com.example.nothing");
		assertTrue(out, out.contains("No installed update, patch or proxy has the identifier com.example.nothing."));
	}

	@Test
	public void uninstallRollsBackTheProductsOfASite() throws Exception {
		install.run("-init");
		install.run("-installUpdates");
		install.run("-installFeatures");
		String out = install.run("-uninstall", install.file("features").getPath());
		String extra = "Rolling back com.example.extra";
		// The extra feature must be rolled back exactly once, although it was installed as a new
		// feature.
		assertTrue(out, out.contains(extra) && out.indexOf(extra) == out.lastIndexOf(extra));
		assertFalse(installed("features/com.example.product_1.1.0"));
		assertTrue(installed("features/com.example.product_1.0.0"));
	}

	@Test
	public void showAndInstallOptionalFeatures() throws Exception {
		install.run("-init");
		String out = install.run("-showFeatures");
		assertTrue(out, out.contains("com.example.extra_1.0.0"));
		assertFalse(installed("workspace/new_features/eclipse/features/com.example.extra_1.0.0"));
		install.run("-installFeatures");
		assertTrue(installed("workspace/new_features/eclipse/features/com.example.extra_1.0.0"));
	}

	@Test
	public void installerModeInstallsRequiredUpdates() throws Exception {
		File policy = new File(sites.root, "policy.xml");
		Sites.write(policy, "<update-policy><url-map pattern='com.example.product' url='" + Sites.url(otherSite()) + "'/></update-policy>");
		install.run("-init");
		install.run("-installUpdates");
		install.run("-install", "-policyFile", policy.getPath());
		assertTrue(installed("features/com.example.product_1.2.0"));
	}

	@Test
	public void showListsTheUpdaterUpdateThatInstallUpdatesInstallsFirst() throws Exception {
		sites.updaterUpdate(install);
		install.run("-init");
		String out = install.run("-show");
		String updater = "com.ibm.orca.product.updater_1.0.1";
		// The updater update must be listed exactly once.
		assertTrue(out, out.contains(updater) && out.indexOf(updater) == out.lastIndexOf(updater));
		assertTrue(out, out.contains("com.example.product_1.1.0"));
		assertFalse(installed("features/com.ibm.orca.product.updater_1.0.1"));
		install.run("-installUpdates");
		assertTrue(installed("features/com.ibm.orca.product.updater_1.0.1"));
		assertTrue(installed("features/com.example.product_1.1.0"));
	}

	@Test
	public void showPurgeAndPurgeOldPluginVersions() throws Exception {
		File target = sites.eclipseProxy(install);
		Sites.write(new File(target, "plugins/com.example.old_1.0.0/META-INF/MANIFEST.MF"),
			"Manifest-Version: 1.0\nBundle-SymbolicName: com.example.old\nBundle-Version: 1.0.0\n");
		Sites.write(new File(target, "plugins/com.example.old_1.0.0/old.txt"), "old");
		Sites.write(new File(target, "plugins/com.example.old_2.0.0/META-INF/MANIFEST.MF"),
			"Manifest-Version: 1.0\nBundle-SymbolicName: com.example.old\nBundle-Version: 2.0.0\n");
		String out = install.run("-showPurge");
		assertTrue(out, out.contains("com.example.old 1.0.0"));
		assertTrue(new File(target, "plugins/com.example.old_1.0.0/old.txt").exists());
		install.run("-purge");
		assertFalse(new File(target, "plugins/com.example.old_1.0.0/old.txt").exists());
		// A purged plugin keeps its manifest, marked PURGED, and loses its other files. The newer
		// version stays untouched.
		assertTrue(install.read(new File(target, "plugins/com.example.old_1.0.0/META-INF/MANIFEST.MF")).contains("PURGED"));
		assertTrue(new File(target, "plugins/com.example.old_2.0.0/META-INF/MANIFEST.MF").exists());
		out = install.run("-showPurge");
		assertFalse(out, out.contains("com.example.old 1.0.0"));
	}

	@Test
	public void everyStartRemovesUnneededProxiesAndSetsTheHttpProxy() throws Exception {
		install.run("-init");
		install.run("-installUpdates");
		// A proxy feature that nothing needs must be removed at start, while the needed one stays.
		install.file("workspace/proxies/eclipse/features/com.example.stray_1.0.0").mkdirs();
		File settings = install.file("workspace/RPU.properties");
		// A comment line in the settings file must not stop it being read.
		Sites.write(settings, "# a comment\n" + install.read(settings));
		Sites.write(install.file("configuration/httpProxy.properties"), "enabled=true\nhost=proxy.example\nport=3128\n");
		String out = install.run("-list", "-consoleLog");
		assertTrue(out, out.contains("http proxy info: enabled=true proxy.example:3128"));
		assertFalse(installed("workspace/proxies/eclipse/features/com.example.stray_1.0.0"));
		assertTrue(installed("workspace/proxies/eclipse/features/com.example.proxy_1.0.0"));
		// An emptied settings file must not lose the installed 1.1.0.
		Sites.write(settings, "");
		out = install.run("-list");
		assertTrue(out, out.contains("+ com.example.product 1.1.0"));
	}
}
