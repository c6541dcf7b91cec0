package com.ibm.orca.updater;

import java.io.File;
import java.io.FileOutputStream;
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

	public final File updates;
	public final File discovery;

	public Sites(Install install) throws IOException {
		File root = Files.createTempDirectory("sites").toFile();
		updates = new File(root, "updates");
		discovery = new File(root, "discovery");
		write(install.file("features/com.example.product_1.0.0/feature.xml"), feature("com.example.product", "1.0.0", "primary='true'", ""));

		update(updates, "com.example.product", "1.1.0", "<includes><feature id='com.example.proxy'/></includes>");
		feature(updates, "com.example.proxy", "1.0.0", "", "");
		site(updates);

		update(discovery, "com.example.extra", "1.0.0", "");
		site(discovery);
	}

	/** Adds a primary feature with an update manifest, installed by ProductInstallHandler. */
	public void update(File site, String id, String version, String manifest) throws IOException {
		feature(site, id, version, "primary='true'",
			"<install-handler handler='com.ibm.orca.updater.ProductInstallHandler'/><data id='update.xml'/>");
		write(new File(site, "features/" + id + "_" + version + "/update.xml"), "<update>" + manifest + "</update>");
	}

	public String feature(String id, String version, String attributes, String content) {
		return "<feature id='" + id + "' version='" + version + "' label='" + id.replace("com.example.", "Example ") + "' " + attributes + ">"
			+ "<license>Example license</license><url><update url='" + url(updates) + "'/><discovery url='" + url(discovery) + "'/></url>" + content + "</feature>";
	}

	/** Adds a feature jar to a site. */
	public void feature(File site, String id, String version, String attributes, String content) throws IOException {
		File jar = new File(site, "features/" + id + "_" + version + ".jar");
		jar.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("feature.xml"));
		out.write(feature(id, version, attributes, content).getBytes("UTF-8"));
		out.close();
	}

	/** Writes the site.xml that lists the feature jars of a site. */
	public static void site(File site) throws IOException {
		StringBuffer xml = new StringBuffer("<site>");
		String[] jars = new File(site, "features").list();
		for (int i = 0; i < jars.length; i++) {
			if (jars[i].endsWith(".jar")) {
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
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
