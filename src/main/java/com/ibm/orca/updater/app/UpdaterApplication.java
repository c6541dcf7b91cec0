package com.ibm.orca.updater.app;

import com.ibm.orca.updater.ProductRegistry;
import com.ibm.orca.updater.Utilities;
import com.ibm.orca.updater.handlers.BackupLogicUpdate;

import java.util.ArrayList;
import java.util.Hashtable;

import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Entry point for the updater
 */
public class UpdaterApplication implements IPlatformRunnable {
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IPlatformRunnable#run(java.lang.Object)
	 */
	public Object run(Object args) throws Exception {
		// The registry is initialized before anything else in this method reads from it.
		ProductRegistry.initialize();
		ProductRegistry.logAbout();
		
		/* Check the trigger values to decide whether the clean-up code must run. */
		BackupLogicUpdate bkUpdate = new BackupLogicUpdate();
		String platformCheck = Utilities.getOS();
		
//		 Read in the trigger values used to drive the control logic
		bkUpdate.getFileTriggerValues(platformCheck);
		
		Hashtable fileValueList = BackupLogicUpdate.getFileValueList();
		
		// If no trigger values were read, every trigger defaults to "false", so the clean-up below
		// is skipped.
		if (fileValueList == null){
			fileValueList = new Hashtable();
			fileValueList.put("one", "false");
			fileValueList.put("two", "false");
			fileValueList.put("three", "false");
			fileValueList.put("four", "false");
			fileValueList.put("five", "false");
		
		}
		// Only trigger "one" is checked here. A missing key, or any value other than the exact
		// string "true", skips the clean-up.
		String cleanUpString = (String) fileValueList.get("one");
		
		if ("true".equals(cleanUpString)){						
			ArrayList proxiesToKeep = bkUpdate.installedProxies();
		
			// Clean out everything that is no longer needed, keeping the installed proxies.
			bkUpdate.cleanUpDirectories(proxiesToKeep);			
		}
		
		ProductRegistry.getUpdateSites(false);

		int returncode = Utilities.processOptions();

		// no command-line action was performed, so open the workbench
		if (returncode==Utilities.RETURN_GUI_MODE) {
			Display display = PlatformUI.createDisplay();
			try {
				// The workbench's return code replaces the GUI-mode code, so the restart check
				// below sees the workbench's result.
				returncode = PlatformUI.createAndRunWorkbench(display, new UpdaterWorkbenchAdvisor());
			} finally {
				// The display is disposed even if the workbench throws.
				display.dispose();
			}
		}

		// A return code of 1, from either the options or the workbench, restarts the platform.
		// Every other code exits normally.
		if(returncode==1) {
			return IPlatformRunnable.EXIT_RESTART;
		} else {
			return IPlatformRunnable.EXIT_OK;
		}
	}
}
