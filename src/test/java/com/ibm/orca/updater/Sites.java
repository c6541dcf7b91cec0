package com.ibm.orca.updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test data made from small text files: an example product installed in an
 * install, an update site with an update of it that includes a proxy, and a
 * discovery site with an optional feature.
 */
public class Sites {

	public final File root;
	public final File updates;
	public final File discovery;

	public Sites(Install install) throws IOException {
		root = Files.createTempDirectory("sites").toFile();
		updates = new File(root, "updates");
		discovery = new File(root, "discovery");
		// Every feature names the update and discovery sites in its url element, so this installed
		// 1.0.0 points the updater at both.
		write(install.file("features/com.example.product_1.0.0/feature.xml"), feature("com.example.product", "1.0.0", "primary='true'", ""));

		update(updates, "com.example.product", "1.1.0", "<includes><feature id='com.example.proxy'/></includes>");
		feature(updates, "com.example.proxy", "1.0.0", "", "");
		// site() lists the jars present when it runs, so it must come after the last feature of
		// that site.
		site(updates);

		update(discovery, "com.example.extra", "1.0.0", "");
		site(discovery);
	}

	/**
	 * Makes the proxy install the plug-in com.example.tool into a target workbench
	 * through EclipseInstallHandler, and names that workbench in install.properties.
	 * The target workbench is a copy of the Eclipse platform of the install; its
	 * JVM is a script that drops the IBM J9 option the handler passes.
	 */
	public File eclipseProxy(Install install) throws Exception {
		File target = new File(root, "target");
		Install.exec(null, "cp", "-r", install.dir.getPath(), target.getPath());
		// The versioned name must match the launcher jar in the install; the copy gives it the
		// name startup.jar.
		Install.exec(target, "cp", "plugins/org.eclipse.equinox.launcher_1.3.201.jar", "startup.jar");
		File jvm = new File(root, "j9");
		write(jvm, "#!/bin/sh\n[ \"$1\" = -Xj9 ] && shift\nexec java -Dosgi.java.profile=" + url(new File(target, "configuration/JavaSE-1.6.profile")) + " \"$@\"\n");
		jvm.setExecutable(true);
		// Replaces the whole of install.properties.
		write(install.file("configuration/install.properties"), "targetWorkbench=" + target + "\ntargetJVM=" + jvm + "\n");

		// Same jar name as the proxy written in the constructor, so the site.xml written there
		// still lists it.
		feature(updates, "com.example.proxy", "1.0.0", "",
			"<install-handler handler='com.ibm.orca.updater.EclipseInstallHandler'/><data id='update.properties'/><data id='tool.zip'/>");
		write(new File(updates, "features/com.example.proxy_1.0.0/update.properties"),
			"site=" + target + "\nfeature.1=com.example.tool\nversion.1=1.0.0\n");
		// The feature jar in tool.zip is the bytes of an inner zip.
		zip(new File(updates, "features/com.example.proxy_1.0.0/tool.zip"),
			"site.xml", "<site><feature url='features/com.example.tool_1.0.0.jar' id='com.example.tool' version='1.0.0'/></site>",
			"features/com.example.tool_1.0.0.jar", zip("feature.xml", "<feature id='com.example.tool' version='1.0.0' label='Example tool'>"
				+ "<license>Example license</license><plugin id='com.example.tool' version='1.0.0' unpack='false'/></feature>"),
			"plugins/com.example.tool_1.0.0.jar", zip("META-INF/MANIFEST.MF",
				"Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: com.example.tool\nBundle-Version: 1.0.0\n"));
		return target;
	}

	/** Maps the updater to a site that holds version 1.0.1 of it. */
	public void updaterUpdate(Install install) throws IOException {
		File self = new File(root, "self");
		feature(self, Constants.FEATURE_ID, "1.0.1", "primary='true'", "<plugin id='com.ibm.orca.updater' version='1.0.0'/>");
		site(self);
		// Maps the updater's feature id to the self site.
		write(install.file("configuration/policy.xml"),
			"<update-policy><url-map pattern='" + Constants.FEATURE_ID + "' url='" + url(self) + "'/></update-policy>");
	}

	public String feature(String id, String version, String attributes, String content) {
		// The label turns "com.example.proxy" into "Example proxy"; other ids keep their full
		// name.
		return "<feature id='" + id + "' version='" + version + "' label='" + id.replace("com.example.", "Example ") + "' " + attributes + ">"
			+ "<license>Example license</license><url><update url='" + url(updates) + "'/><discovery url='" + url(discovery) + "'/></url>" + content + "</feature>";
	}

	/** Adds a feature jar to a site. */
	public void feature(File site, String id, String version, String attributes, String content) throws IOException {
		// The id_version.jar name is what site() splits back into id and version.
		zip(new File(site, "features/" + id + "_" + version + ".jar"), "feature.xml", feature(id, version, attributes, content));
	}

	/** Adds a primary feature with an update manifest, installed by ProductInstallHandler. */
	public void update(File site, String id, String version, String manifest) throws IOException {
		feature(site, id, version, "primary='true'",
			"<install-handler handler='com.ibm.orca.updater.ProductInstallHandler'/><data id='update.xml'/>");
		// update.xml lies in a folder named like the jar without .jar.
		write(new File(site, "features/" + id + "_" + version + "/update.xml"), "<update>" + manifest + "</update>");
	}

	/** Writes the site.xml that lists the feature jars of a site. */
	public static void site(File site) throws IOException {
		StringBuffer xml = new StringBuffer("<site>");
		// list() gives null when there is no features folder, so a site needs a feature before
		// this runs.
		String[] jars = new File(site, "features").list();
		for (int i = 0; i < jars.length; i++) {
			// Skips the unpacked folders that hold update.xml.
			if (jars[i].endsWith(".jar")) {
				// "com.example.product_1.1.0.jar" gives id "com.example.product" and version
				// "1.1.0"; an id or version holding "_" would split wrongly.
				String[] idVersion = jars[i].substring(0, jars[i].length() - 4).split("_");
				xml.append("<feature url='features/" + jars[i] + "' id='" + idVersion[0] + "' version='" + idVersion[1] + "'/>");
			}
		}
		write(new File(site, "site.xml"), xml.append("</site>").toString());
	}

	public static String url(File dir) {
		return dir.toURI().toString();
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		// Overwrites any file already there.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/** Writes a zip of entries given as name, content (a String or the bytes of another zip). */
	public static void zip(File file, Object... entries) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), zip(entries));
	}

	public static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		// Entries come in name, content pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			// Content that is not a String must be a byte[], or the cast throws.
			out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
		}
		// Closing writes the zip's central directory, which the bytes need before they are taken.
		out.close();
		return bytes.toByteArray();
	}
}
