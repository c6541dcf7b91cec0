/*
 * Holds string constants shared by the updater, such as file and directory names, property and
 * preference keys, and IDs built from the class's own package name, plus one check that recognizes
 * the updater's feature IDs.
 */
package com.ibm.orca.updater;

/**
 * Constants
 */
public final class Constants {
	
	/**
	 * Taken from the runtime package name through a throwaway instance made by the private
	 * constructor; it is declared before PLUGIN_ID and the other derived IDs because their
	 * initializers read it.
	 */
	private static final String PACKAGE= new Constants().getClass().getPackage().getName();
	private Constants(){
	}
	
	public static final String NEWLINE= System.getProperty("line.separator");
	public static final String SPACES= "  ";
	/**
	 * NEWLINE follows the platform separator, so INDENT is a line break plus two spaces and
	 * INDENT2 a line break plus four.
	 */
	public static final String INDENT= NEWLINE+SPACES;
	public static final String INDENT2= INDENT+SPACES;
	public static final String EMPTY= "";
	
	public static final String DEFAULT= "DEFAULT";
	public static final String FEATURE_ID = "com.ibm.orca.product.updater";
	
	/**
	 * Matches exactly and case-sensitively: a null id gives false, and only the base feature ID,
	 * or that ID with ".nl1" appended, gives true.
	 */
	public static boolean isUpdaterId(String id) {
	    if (id!=null && (id.equals(FEATURE_ID) || id.equals(FEATURE_ID+".nl1"))) 
	    	return true;
	    return false;
	}
	public static final String PLUGIN_ID = PACKAGE;
	public static final String BUNDLE_NAME = PACKAGE + ".messages";
	public static final String ID_PERSPECTIVE = PACKAGE + ".app.UpdaterPerspective";
	public static final String ID_VIEW = PACKAGE + ".views.ProductView";
	
	public static String DEFAULT_VERSION = "1.0.0";
	public static String NEW_FEATURES = "new_features";
	public static String PROXIES = "proxies";
	public static String CONFIGURATION_DIR = "configuration";
	public static String POLICY_FILE = "policy.xml";	
	
	public static String INSTALL_PROPERTIES = "install.properties";
	public static String DEFAULT_JVM = "java";
	public static String TARGET_WORKBENCH_PROPERTY = "targetWorkbench";
	public static String TARGET_JVM_PROPERTY = "targetJVM";
	public static String TARGET_JRE_PROPERTY ="targetJRE";

	public static String CDI_INSTALL_PROPERTY = "cdiInstallProperties";
	
	public static final String UPDATE = "update";
	public static final String UPDATE_MANIFEST = "update.xml";
	public static final String UPDATE_PROPERTIES = "update.properties";
	
	
	/* Preferences */
	public static final String UPDATE_SITES = "Update Sites";
	public static final String HISTORY_FILE = "History File";
	public static final String PROXY_ENABLED = "Proxy Enabled";
	public static final String PROXY_HOST = "Proxy Host";
	public static final String PROXY_PORT = "Proxy Port";
	
	public static final String UPDATER_NAME = "IBM Rational Product Updater";
}
