/*
 * Implements the Eclipse update install handler callbacks. On install, it stores each non-plugin
 * archive of a feature into the target feature's directory and records the stored data files by
 * identifier. The framework calls initialize, then pluginsDownloaded and nonPluginDataDownloaded,
 * then completeInstall, and finally installCompleted, which deletes the recorded files again.
 * Subclasses can reuse helpers that resolve the feature directory for the current action type, run
 * external commands with captured output, unzip archives while keeping entries inside the output
 * directory, and poll the shared progress monitor for cancel. Static state shared by all instances
 * tracks a pending workbench initialization and the remaining uninstall count, which
 * checkPendingInitialize consults before launching the product executable.
 */
package com.ibm.orca.updater.handlers;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.DiskSpace;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.Options;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;
import com.ibm.orca.updater.actions.InstallUpdates;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.util.Assert;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.IContentConsumer;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.IInstallHandler;
import org.eclipse.update.core.IInstallHandlerEntry;
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.IVerificationListener;
import org.eclipse.update.core.InstallMonitor;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.core.model.InstallAbortedException;

/**
 * Install Handler to store all non-plugin files into target feature directory.
 */
public class BaseInstallHandler implements IInstallHandler {

	/** properties */
	public static final String COMMAND_PROPERTY = "command"; //$NON-NLS-1$

	/** properties */
	public static final String UNINSTALL_PROPERTY = "uninstall.command"; //$NON-NLS-1$

	/** properties */
	public static final String PURGE_PROPERTY = "purge.command"; //$NON-NLS-1$

	/** properties */
	public static final String WORKINGDIR_PROPERTY = "workingDir"; //$NON-NLS-1$

	/** backup */
	public static final String BACKUP_DIR = "backup"; //$NON-NLS-1$

	/** from update.properties file */
	private Utilities.UpdateProperties properties;

	/** type of operation */
	protected int actionType;

	/** feature being installed */
	protected IFeature feature;

	/** target feature */
	protected IFeature targetFeature;

	/** info from feature */
	protected IInstallHandlerEntry entry;

	/** progress monitor */
	protected IProgressMonitor monitor;

	/** info from feature */
	protected IPluginEntry[] pluginEntries;

	/** info from feature */
	protected INonPluginEntry[] nonPluginEntries;

	/** map from filename to URL */
	protected Map nonPluginFiles;

	/** init */
	private boolean initialized = false;

	/** init */
	public void initialize(int type, IFeature feature, IInstallHandlerEntry entry, InstallMonitor monitor)
		throws CoreException {
		// Only the first call takes effect, so later calls with other arguments are ignored. The
		// InstallMonitor argument is never stored; every progress report and cancel check in this
		// class uses the monitor from InstallUpdates.
		if (!initialized) {
			this.actionType = type;
			this.feature = feature;
			this.entry = entry;
			// use our own monitor instead of the argument
			this.monitor = InstallUpdates.getProgressMonitor();
			this.initialized = true;
		}
	}

	/** lazy evaluation */
	protected Utilities.UpdateProperties getProperties() throws CoreException {
		// The properties are built on first use and cached. Their directory comes from
		// getProxyDir, which for install or configure needs targetFeature, and only
		// completeInstall sets that field.
		if (properties == null)
			properties = new Utilities.UpdateProperties(getProxyDir());
		return properties;
	}

	/** no op */
	public void installInitiated() throws CoreException {
	}

	public void pluginsDownloaded(IPluginEntry[] plugins) throws CoreException {
		// A null array becomes an empty one, so completeInstall can read its length without a null
		// check.
		pluginEntries = plugins != null ? plugins : new IPluginEntry[0];
	}

	public void nonPluginDataDownloaded(INonPluginEntry[] nonPluginData, IVerificationListener listener)
		throws CoreException {
		// Null is again replaced by an empty array. This array's length becomes the total work
		// units that completeInstall reports.
		nonPluginEntries = nonPluginData != null ? nonPluginData : new INonPluginEntry[0];
	}

	/** store the non-plugin files in the target feature */
	public void completeInstall(IFeatureContentConsumer consumer) throws CoreException {

		VersionedIdentifier vid = feature.getVersionedIdentifier();
		checkCancel();
		// There is one work unit per non-plugin entry, and each entry reports worked(1) only after
		// all of its archives are stored.
		monitor.beginTask(Messages.get("EclipseInstallHandler.Feature", vid.getIdentifier(), ""), //$NON-NLS-2$
			nonPluginEntries.length);

		// Only features made entirely of non-plugin data are accepted, and the error names the
		// first plugin entry found.
		if (pluginEntries.length != 0) {
			// sanity check
			throw UpdaterPlugin.newUpdaterException(Messages.get("BaseInstallHandler.UnexpectedPlugin", //$NON-NLS-1$
				pluginEntries[0].getVersionedIdentifier(), feature.getURL()));
		}

		// store files

		targetFeature = consumer.getFeature();
		// This is the base URL against which each archive identifier is resolved into the URL
		// recorded for that file.
		URL featureURL = Utilities.getFeatureURL(targetFeature);
		nonPluginFiles = new HashMap();

		for (int i = 0; i < nonPluginEntries.length; i++) {

			INonPluginEntry entry = nonPluginEntries[i];
			// One entry can yield several archives, and each is stored and recorded separately.
			// Null is passed to the content provider in place of a monitor.
			ContentReference[] archives = feature.getFeatureContentProvider()
				.getNonPluginEntryArchiveReferences(entry, null);

			for (int j = 0; j < archives.length; j++) {
				ContentReference archive = archives[j];

				String id = archive.getIdentifier();
				monitor.setTaskName(Messages.get("ProductInstallHandler.StoringFile", id)); // $NON-NLS-1$

				// log disk space
				DiskSpace.Info startSpace = new DiskSpace.Info();

				// copy to target
				try {
					// The content consumer is closed in finally, so it is released even when store
					// fails. A NullPointerException from opening or storing is reported as the
					// out-of-space message.
					IContentConsumer nonPluginConsumer = consumer.open(entry);
					try {
						nonPluginConsumer.store(archive, monitor);
					} finally {
						nonPluginConsumer.close();
					}
				} catch (NullPointerException e) {
					throw UpdaterPlugin.newUpdaterException(Messages.get("DiskSpaceDialog.OutOfSpace")); // $NON-NLS-1$
				}

				// log disk space
				startSpace.logDiff(id);

				// cleanup
				if (archive.isLocalReference())
					try {
						// A local copy of the archive is deleted once it is stored. An IOException
						// from asFile is ignored, and so is the result of delete.
						archive.asFile().delete();
					} catch (IOException e) {
					}

				URL url;
				try {
					// For example, a featureURL ending in "features/f_1.0/" with id "data.zip"
					// resolves to "features/f_1.0/data.zip" under the same base.
					url = new URL(featureURL, id);
				} catch (MalformedURLException e) {
					throw UpdaterPlugin.newUpdaterException(e, //
						Messages.get("BaseInstallHandler.BadTargetURL", targetFeature)); //$NON-NLS-1$
				}

				// The update properties file is stored but not recorded. As a result, removeFiles
				// leaves it in place, it does not count toward the at-least-one-file check, and
				// only abortInstall deletes it explicitly.
				if (!id.equals(Constants.UPDATE_PROPERTIES))
					nonPluginFiles.put(id, url);

				// Cancel is polled after each archive, so archives stored before a cancel stay
				// stored and recorded.
				checkCancel();
			}
			monitor.worked(1);
		}

		// at least one data file is required
		if (nonPluginFiles.size() == 0)
			throw UpdaterPlugin.newUpdaterException(Messages.get("BaseInstallHandler.NoDataFile", //$NON-NLS-1$
				feature.getURL()));

		monitor.done();
	}

	/** remove the stored data files */
	public void installCompleted(boolean success) throws CoreException {
		// Recorded data files are removed whether or not the install succeeded.
		removeFiles();
	}

	public void configureInitiated() throws CoreException {
	}

	public void completeConfigure() throws CoreException {
	}

	public void configureCompleted(boolean success) throws CoreException {
	}

	public void unconfigureInitiated() throws CoreException {
	}

	public void completeUnconfigure() throws CoreException {
	}

	public void unconfigureCompleted(boolean success) throws CoreException {
	}

	public void uninstallInitiated() throws CoreException {
	}

	public void completeUninstall() throws CoreException {
	}

	public void uninstallCompleted(boolean success) throws CoreException {
	}

	/** helper: directory holding the feature's data files for the current action */
	protected File getProxyDir() throws CoreException {
		// Install and configure resolve against targetFeature, which is set only inside
		// completeInstall. Unconfigure and uninstall use the feature passed to initialize.
		switch (actionType) {
		case HANDLER_ACTION_INSTALL:
		case HANDLER_ACTION_CONFIGURE:
			// target feature's directory
			return Utilities.getFeatureDir(targetFeature);

		case HANDLER_ACTION_UNCONFIGURE:
		case HANDLER_ACTION_UNINSTALL:
			// current feature's directory
			return Utilities.getFeatureDir(feature);

		default:
			// Any other action type fails this assertion.
			Assert.isTrue(false, "bad actionType: " + actionType); //$NON-NLS-1$
			return null;
		}
	}

	/** called from rollback */
	protected void abortRollback(Throwable e) {
		// The error is recorded as a warning naming the feature URL and the error text, and
		// nothing is thrown.
		UpdaterPlugin.addWarning(Messages.get( //
				"BaseInstallHandler.ErrorDuringRollback", //$NON-NLS-1$
				feature.getURL(), //
				UpdaterPlugin.toString(e)));
	}

	/** called from completeInstall */
	protected void abortInstall(Throwable e) throws CoreException {
		// The error is logged first. Then the unrecorded update properties file is deleted, then
		// every recorded file, and finally the original error is rethrown as a CoreException.
		UpdaterPlugin.logError(e);
		removeFile(Constants.UPDATE_PROPERTIES);
		removeFiles();
		throw UpdaterPlugin.toCoreException(e);
	}

	/** helper */
	private void removeFiles() throws CoreException {
		// nonPluginFiles stays null until completeInstall runs, so an earlier call deletes
		// nothing.
		if (nonPluginFiles != null) {
			Collection ids = nonPluginFiles.keySet();
			for (Iterator i = ids.iterator(); i.hasNext();) {
				String id = (String) i.next();
				removeFile(id);
			}
		}
	}

	/** helper */
	private void removeFile(String id) throws CoreException {
		// The directory is resolved through getProxyDir on every call, so it follows the current
		// action type.
		File file = new File(getProxyDir(), id);
		file.delete();
		// ignore error
	}

	/**
	 * Run command.
	 */
	public static String runCommand(String cmd, String[] cmdList, File workingDir) throws CoreException {
		// A null cmd is rebuilt from cmdList and used for logging and error messages. When cmdList
		// is non-null, the list is what actually runs.
		if (cmd == null)
			cmd = Utilities.makeString(cmdList);
		UpdaterPlugin.logInfo("launch in: {0}\n{1}", workingDir, cmd); //$NON-NLS-1$

		String outputText = "";
		String errorText = ""; //$NON-NLS-1$
		try {
			Runtime rt = Runtime.getRuntime();
			// With a list, each element is passed as one argument, so a path containing spaces is
			// not split. The string form runs only when no list is given.
			Process child = (cmdList == null) ? rt.exec(cmd, null, workingDir) : rt.exec(cmdList, null, workingDir);

			// read output before waitFor(), else blocks
			StringBuffer error = new StringBuffer();
			// Stderr is drained on its own thread while this thread reads stdout. Reading the two
			// streams one after the other could stall once the child fills the pipe nobody is
			// reading.
			Thread errorReader = Utilities.readStreamInThread(child.getErrorStream(), error);
			outputText = Utilities.readStream(child.getInputStream());
			// The join makes sure the stderr buffer is complete before its text is read.
			errorReader.join();
			errorText = error.toString();

			int exitValue = child.waitFor();

			// On a non-zero exit, the exception detail is stdout followed directly by stderr.
			if (exitValue != 0) {
				UpdaterPlugin.logInfo("exit status: " + exitValue); //$NON-NLS-1$
				throw UpdaterPlugin.newUpdaterException(null, //
					Messages.get("EclipseInstallHandler.CommandFailed", cmd), //$NON-NLS-1$
					outputText + errorText);
			}
		} catch (IOException e) {
			throw UpdaterPlugin.newUpdaterException(e,
				Messages.get("EclipseInstallHandler.CommandFailed", cmd)); //$NON-NLS-1$
		} catch (InterruptedException e) {
			throw UpdaterPlugin.newUpdaterException(e,
				Messages.get("EclipseInstallHandler.CommandFailed", cmd)); //$NON-NLS-1$
		} finally {
			// show any output or error
			if (outputText.length() != 0 || errorText.length() == 0)
				UpdaterPlugin.logInfo("stdout: {0}", outputText); //$NON-NLS-1$
			// The finally block runs on failure too, so any output captured so far is logged.
			// Stdout is logged above when it has text or when stderr is empty; stderr is logged
			// only when it has text.
			if (errorText.length() != 0)
				UpdaterPlugin.logInfo("stderr: {0}", errorText); //$NON-NLS-1$
		}
		return outputText;
	}

	/**
	 * Tests if the given monitor has received a <code>setCanceled</code> request, and then throws cancel exception
	 * if appropriate.
	 * 
	 * @param monitor
	 *                The monitor to test
	 * @exception InstallAbortedException
	 *                    if the given monitor's cancellation flag its been set
	 */
	protected static void checkCancel(IProgressMonitor monitor) throws InstallAbortedException {
		// A null monitor never counts as cancelled.
		if (monitor != null && monitor.isCanceled())
			throw new InstallAbortedException(Messages.get("BaseInstallHandler.InstallCancelled"), null);//$NON-NLS-1$
	}

	/** use our monitor */
	protected void checkCancel() throws InstallAbortedException {
		checkCancel(monitor);
	}

	/** unzip, using the external unzip on Linux when requested */
	protected void unzipURL(URL zipURL, String outputDir, boolean useExternal) throws CoreException {
		UpdaterPlugin.logInfo("unzip {0} in {1}", zipURL, outputDir); //$NON-NLS-1$

		// The external tool is used only when requested and on Linux. Everywhere else the Java
		// unzipper runs even if useExternal is true.
		if (useExternal && Utilities.isLinux()) {
			unzipURLExternal(zipURL, outputDir);
		} else {
			try {
				unzipURLInternal(zipURL, outputDir);
			} catch (IOException e) {
				throw UpdaterPlugin.newUpdaterException(e,
					Messages.get("ZipInstallHandler.ErrorUnzipping", zipURL, outputDir)); //$NON-NLS-1$
			}
		}

		checkCancel();
	}

	/** helper: external unzip */
	private void unzipURLExternal(URL zipURL, String outputDir) throws CoreException {

		// The external path requires a file URL, because the command receives a local path.
		Assert.isTrue(zipURL.getProtocol().equals("file"));
		String zipPath = new File(zipURL.getFile()).getPath();

		// The -o flag overwrites existing files without asking. Files land in outputDir because it
		// is the child process's working directory.
		String[] cmdList = new String[] { Utilities.findLinuxExe("unzip"), "-o", zipPath }; //$NON-NLS-2$
		String cmd = Utilities.makeString(cmdList);

		monitor.subTask(cmd);

		runCommand(cmd, cmdList, new File(outputDir));
	}

	/** helper: java unzip */
	private void unzipURLInternal(URL zipURL, String outputDir) throws IOException, CoreException {
		// A single 16 KB buffer is reused for every entry.
		byte[] buffer = new byte[16384];

		// The output directory's canonical path is computed once, and every entry is compared
		// against it.
		String basePath = new File(outputDir, ".").getCanonicalPath(); //$NON-NLS-1$

		ZipInputStream in = new ZipInputStream(zipURL.openStream());
		try {
			for (;;) {
				ZipEntry ze = in.getNextEntry();
				if (ze == null) {
					break;
				}
				File outFile = new File(outputDir, ze.getName());
				// An entry such as "../x" resolves outside the base path, which aborts the whole
				// unzip with an IOException. Entries already written stay on disk.
				if (!isInside(basePath, outFile)) {
					throw new IOException("zip entry outside of " + outputDir + ": " + ze.getName()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (!ze.isDirectory()) {
					// Parent directories are created for file entries, because a zip need not
					// contain separate directory entries.
					mkdirs(outFile.getParentFile());
					OutputStream os = new FileOutputStream(outFile);
					try {
						for (;;) {
							int len = in.read(buffer);
							if (len == -1) {
								break;
							}
							os.write(buffer, 0, len);
						}
					} finally {
						os.close();
					}
				} else {
					mkdirs(outFile);
					// Only directory entries update the subtask text.
					monitor.subTask(ze.getName());
				}
				in.closeEntry();
				// Cancel is checked after every entry, whether it is a file or a directory.
				checkCancel();
			}
		} finally {
			in.close();
		}

		// This clears the per-entry subtask text once the stream is closed.
		monitor.subTask("");
	}

	/** helper: true if file resolves to basePath or a location below it */
	private static boolean isInside(String basePath, File file) throws IOException {
		String path = file.getCanonicalPath();
		// The separator is appended so that a base of "/a/out" does not match "/a/output/f"; only
		// "/a/out" itself or paths under "/a/out/" pass.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/** helper: safe */
	private void mkdirs(File dir) {
		// Missing ancestors are created top-down, and the result of mkdir is ignored. Whenever a
		// directory is created directly inside a folder named "features", that folder's timestamp
		// is refreshed.
		if (!dir.exists()) {
			File parent = dir.getParentFile();
			if (parent != null) {
				mkdirs(parent);
			}
			dir.mkdir();
			touchFeaturesDir(parent);
		}
	}

	/** updates the timestamp of a "features" directory. */
	protected static void touchFeaturesDir(File dir) {
		// Only the last name element is compared, so any directory called "features" matches.
		if (dir != null && "features".equals(dir.getName())) { //$NON-NLS-1$
			dir.setLastModified(System.currentTimeMillis());
		}
	}

	/**
	 * True if the Eclipse Install Handler has pending initialize that must be executed.
	 */
	private static boolean pendingInitialize = false;

	/**
	 * This flag is static, so every handler instance shares it.
	 */
	public static void setPendingInitialize(boolean value) {
		pendingInitialize = value;
	}

	public static boolean getPendingInitialize() {
		return pendingInitialize;
	}

	/**
	 * Number of features remaining to uninstall; 0 means the last one.
	 */
	private static int uninstalling = -1;

	private static final String INIT_CMD_WINDOWS = "rationalsdp.exe"; //$NON-NLS-1$

	private static final String INIT_CMD_LINUX = "rationalsdp.bin"; //$NON-NLS-1$

	private static final String INIT_CMD_ARGS = " -nosplash -application com.ibm.jxesupport.initialize"; //$NON-NLS-1$

	private static final String INIT_CMD_CLEAN = " -clean"; //$NON-NLS-1$

	/** true to delete platform.xml before initializing */
	private static final boolean DELETE_PLATFORM_XML = true; // must be true

	public static void setUninstalling(int remaining) {
		uninstalling = remaining;
	}

	/**
	 * The result is true only when exactly zero features remain. The initial value of -1 means no
	 * count has been set.
	 */
	public static boolean uninstallingLast() {
		if (uninstalling == 0)
			return true;
		else
			return false;
	}

	/** can be called every time something is installed or uninstalled */
	public static void checkPendingInitialize(IProgressMonitor monitor, boolean atEnd) throws CoreException {

		// On every call, the updates counter is decremented and stored back while the backup init
		// flag is clear.
		Hashtable fileValueList = BackupLogicUpdate.getFileValueList();
		int featureInstalledCounter = BackupLogicUpdate.getUpdatesCounter();

		if (!BackupLogicUpdate.isEclipseInstallHandInitFlag()) {
			featureInstalledCounter--;
			BackupLogicUpdate.setUpdatesCounter(featureInstalledCounter);
		}

		// The work runs only when an initialization is pending and this is not the last uninstall.
		// In every other case the else branch just clears the init flag.
		if (pendingInitialize && !uninstallingLast()) {

			// no command, reset flag
			if (atEnd && Options.getNoInitWorkbench()) {
				// With the no-init option at the end, the flag is cleared but pendingInitialize
				// stays true.
				BackupLogicUpdate.setEclipseInstallHandInitFlag(false);
				return;
			}

			String testingString = (String) fileValueList.get("three");
			// When this list value is "true" and the counter is positive,
			// overwrite-last-initialise is set. If the init flag is then clear, the method returns
			// with the initialization still pending. A count of exactly zero clears overwrite and
			// proceeds; a negative count changes neither.
			if (pendingInitialize && testingString.equals("true")) {
				if (featureInstalledCounter > 0) {
					BackupLogicUpdate.setOverwriteLastInitialise(true);

					if (!BackupLogicUpdate.isEclipseInstallHandInitFlag())
						return;

				} else if (featureInstalledCounter == 0) {

					BackupLogicUpdate.setOverwriteLastInitialise(false);
				}
			}

			if (DELETE_PLATFORM_XML) {
				File platformXML = Utilities.getTargetPlatformXML();
				// delete platform.xml
				if (platformXML != null)
					BackupLogicUpdate.deletePlatform(platformXML);
			}

			// pending is satisfied
			pendingInitialize = false;
			// The pending state is cleared before the command runs, so a failed launch is not
			// retried by a later call.
			BackupLogicUpdate.setEclipseInstallHandInitFlag(false);

			// bin dir
			File dir = Utilities.getTargetWorkbenchDir().getParentFile();

			String cmdFile = Utilities.isLinux() ? INIT_CMD_LINUX : INIT_CMD_WINDOWS;
			// This string form is used only for logging and error messages, because runCommand
			// executes cmdList when it is given.
			String cmd = new File(dir, cmdFile).getPath();
			cmd += INIT_CMD_CLEAN;
			cmd += INIT_CMD_ARGS; //$NON-NLS-1$
			// The leading space makes the first split element empty, and it is replaced with the
			// executable path. The list becomes the executable, -clean, -nosplash, -application
			// and the application id.
			String[] cmdList = (INIT_CMD_CLEAN + INIT_CMD_ARGS).split(" "); //$NON-NLS-1$
			cmdList[0] = new File(dir, cmdFile).getPath();

			if (monitor != null) {
				monitor.setTaskName(Messages.get("ProductInstallHandler.Initializing")); // $NON-NLS-1$
			}

			// The debug option noInitialize skips the launch, although the flags above are still
			// reset. The command runs in the executable's own directory.
			if (!UpdaterPlugin.isDebug("noInitialize")) { //$NON-NLS-1$
				runCommand(cmd, cmdList, dir);
			}

		}
		else {
			BackupLogicUpdate.setEclipseInstallHandInitFlag(false);
		}
	}

}
