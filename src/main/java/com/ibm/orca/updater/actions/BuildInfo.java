package com.ibm.orca.updater.actions;

public class BuildInfo
{
	public static final String copyright = "Licensed Materials - Property of Example Corp" + //$NON-NLS-1$
		"com.ibm.orca.updater" + //$NON-NLS-1$
		"© Copyright Example Corporation 2004, 2005. All Rights Reserved." + //$NON-NLS-1$
		"Note to U.S. Government Users Restricted Rights:" + //$NON-NLS-1$
		"Use, duplication or disclosure restricted by" + //$NON-NLS-1$
		"GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	/**
	 * Both accessors below return this constant unchanged, so changing it changes what either one
	 * reports.
	 */
	public static final String fgBuildLevel =
		"BUILD_LEVEL"; //$NON-NLS-1$

	public static String level()
	{
		return fgBuildLevel;
	}

	public static String getWSABuildLevel()
	{
		return fgBuildLevel;
	}
}
