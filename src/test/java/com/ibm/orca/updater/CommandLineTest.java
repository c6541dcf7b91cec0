package com.ibm.orca.updater;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The command-line jobs, run through the launch script of the assembled install.
 */
public class CommandLineTest {

	@Test
	public void initThenListOnNewWorkspace() throws Exception {
		Install install = new Install();
		install.run("-init");
		assertTrue(install.file("workspace/proxies/eclipse/features").isDirectory());
		assertTrue(install.file("workspace/new_features/eclipse/features").isDirectory());
		String out = install.run("-list");
		assertTrue(out, out.contains("product: IBM Rational Product Updater com.ibm.orca.product.updater"));
		assertTrue(out, out.contains("+ com.ibm.orca.product.updater 1.0.0"));
	}
}
