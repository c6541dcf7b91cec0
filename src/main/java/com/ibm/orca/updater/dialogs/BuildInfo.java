package com.ibm.orca.updater.dialogs;

public class BuildInfo {

public static final String copyright = "Licensed" +  //$NON-NLS-1$
" Materials - Property of IBMcom.ibm.orca.updater\u00A9" +  //$NON-NLS-1$
 " Copyright IBM Corporation 2004, 2005. All Rights Reserved.Note to U.S. Government Users Restricted Rights:Use, duplication or disclosure restricted byGSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

/**
 * The build ID
 */
public static final String fgBuildLevel = "BUILD_LEVEL"; //$NON-NLS-1$

/** 
 * Returns the build level.
 */
static public String level() {return fgBuildLevel;}

/**
 * This gives the same result as level(), since both return fgBuildLevel.
 */
static public String getWSABuildLevel() {return fgBuildLevel;}

}
