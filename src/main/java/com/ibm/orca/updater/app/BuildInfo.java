package com.ibm.orca.updater.app;

/**
 * Holds the copyright notice and the build level of the updater.
 * All functionality is provided by static methods.
 */
public class BuildInfo {
	
	public static final String copyright = "Licensed Materials - Property of IBMcom.ibm.orca.updater\u00A9 Copyright IBM Corporation 2004, 2005. All Rights Reserved.Note to U.S. Government Users Restricted Rights:Use, duplication or disclosure restricted byGSA ADP Schedule Contract with IBM Corp.";
	
	/**
	 * The build ID. Must not be <code>null</code>.
	 */
	public static final String fgBuildLevel = "BUILD_LEVEL";
	
	/**
	 * Returns the build level; getWSABuildLevel below returns the same constant.
	 */
	static public String level() {
		return fgBuildLevel;
	}
	
	
	static public String getWSABuildLevel() {return fgBuildLevel;};
}
