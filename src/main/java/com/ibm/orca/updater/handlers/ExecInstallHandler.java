/*
 * Installs a feature by running a command from a data archive, and runs an optional command on
 * uninstall. completeInstall runs the base install, unzips the one non-plugin data file into a
 * temporary directory under the proxy directory and marks its contents executable. It then reads
 * the working directory and command properties with the temp path passed for the $D(temp) token,
 * runs the command and deletes the directory. uninstallInitiated does the same with the uninstall
 * property when one is set. Failures go to abortInstall or abortRollback.
 */
package com.ibm.orca.updater.handlers;

import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.update.core.IFeatureContentConsumer;

/**
 * Unzips the feature's data file to a temporary directory and runs the
 * command given by the feature's properties; on uninstall runs the
 * uninstall command, if any.
 */
public class ExecInstallHandler extends BaseInstallHandler {

	public void completeInstall(IFeatureContentConsumer cc) throws CoreException {
		File temp = null;
		try {
			super.completeInstall(cc);
			// Only one data file is supported. With none, getZipURL's next() throws, and the catch
			// aborts the install.
			if (nonPluginFiles.size() > 1) {
				throw UpdaterPlugin.newUpdaterException(Messages.get("EclipseInstallHandler.TooManyDataFiles", super.feature.getURL()));
			}
			temp = getTemp();
			String tempPath = temp.getPath();
			URL url = getZipURL();
			monitor.setTaskName(Messages.get("ZipInstallHandler.Unzipping", new File(url.getPath()).getName()));
			unzipURL(url, tempPath, false);
			// The unzipped files are made executable so the command can run them directly from the
			// temp directory.
			Utilities.chmodLinux("a+x", temp);
			String workingDir = getProperty(WORKINGDIR_PROPERTY, tempPath);
			String command = getProperty(COMMAND_PROPERTY, tempPath);
			monitor.setTaskName(Messages.get("ExecInstallHandler.Running",""));
			monitor.subTask(command);
			runCommand(command, null, new File(workingDir));		
			Utilities.deleteDir(temp);
		} catch (Throwable e) {
			if (temp != null) {
				try {
					Utilities.deleteDir(temp);
				} catch (Throwable e1) {
				}
			}
			abortInstall(e);
		}
	}
	
	public void uninstallInitiated() {
		try {
			super.uninstallInitiated();
			File temp = getTemp();
			String tempPath = temp.getPath();
			String command;
			
			// A CoreException while reading the uninstall property is treated as no command, so
			// the uninstall only deletes the temp directory.
			try {
				command = getProperty(UNINSTALL_PROPERTY, tempPath);
			} catch (CoreException e) {
				command = null;
			}
			
			if (command != null && command.length() > 0) {
				String workingDir = getProperty(WORKINGDIR_PROPERTY, tempPath);
				runCommand(command, null, new File(workingDir));		
			}
			Utilities.deleteDir(temp);
		} catch (Throwable e) {
			abortRollback(e);
		}
	}
	
	private String getProperty(String name, String tempPath) throws CoreException {
		return Utilities.expandProperty(super.getProperties().getOS(name), "$D(temp)", tempPath);
	}
	
	private URL getZipURL() {
		return (URL) nonPluginFiles.values().iterator().next();
	}

	private File getTemp() throws CoreException {
		return Utilities.getTempDir(getProxyDir());
	}
}
