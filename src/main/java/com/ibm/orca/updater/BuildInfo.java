package com.ibm.orca.updater;

public class BuildInfo {
	
	public static final String fgBuildLevel= "BUILD_LEVEL";

	public static final String copyright =
		"Licensed Materials - Property of IBM" //$NON-NLS-1$
		+ "com.ibm.orca.updater" //$NON-NLS-1$
		+ "\u00a9 Copyright IBM Corporation 2004, 2005. All Rights Reserved." //$NON-NLS-1$
		+ "Note to U.S. Government Users Restricted Rights:" //$NON-NLS-1$
		+ "Use, duplication or disclosure restricted by" //$NON-NLS-1$
		+ "GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	public static String level() {
		return fgBuildLevel;
	}
	
	/**
	 * Returns the same value as level(), so callers can use either name.
	 */
	public static String getWSABuildLevel() {
		return fgBuildLevel;
	}    
}
