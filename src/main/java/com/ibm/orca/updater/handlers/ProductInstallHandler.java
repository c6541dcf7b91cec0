package com.ibm.orca.updater.handlers;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.FeatureData;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.ProductRegistry;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;
import com.ibm.orca.updater.actions.InstallUpdates;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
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

/**
 * This class takes care of the installation of the product
 *
 */
public class ProductInstallHandler implements IInstallHandler {

	private IFeature feature;
	private IFeature targetFeature;
	private IProgressMonitor monitor;
	private INonPluginEntry[] nonPluginEntries;

	private boolean initialized = false;

	public void initialize(int type, IFeature feature, IInstallHandlerEntry entry, InstallMonitor installMonitor) throws CoreException {
		// Only the first call takes effect, so feature and monitor keep the values from that call.
		if (!initialized) {
			this.feature = feature;
			this.monitor = InstallUpdates.getProgressMonitor();
			initialized = true;
		}
	}

	public void installInitiated() throws CoreException {
	}

	/**
	 * Checks that no plugins are considered as part of the product feature.
	 *
	 * @param    plugins             an array of plugin
	 *
	 */
	public void pluginsDownloaded(IPluginEntry[] plugins) throws CoreException {
		if (plugins.length != 0) {
			// A product feature must carry no plugins. Only the first offending plugin is
			// reported.
			throw UpdaterPlugin.newUpdaterException(Messages.get("ProductInstallHandler.UnexpectedPlugin", plugins[0].getVersionedIdentifier(), feature.getURL()));
		}
	}

	/**
	 * Stores all non plugin data for later processing.
	 *
	 * @param    nonPluginData       an array of INonPluginEntry
	 * @param    verifier            IVerificationListener
	 *
	 */
	public void nonPluginDataDownloaded(INonPluginEntry[] nonPluginData, IVerificationListener verifier) throws CoreException {
		// A null array becomes empty so the loops need no null checks. An empty array then fails
		// checkManifest with NoManifest.
		nonPluginEntries = nonPluginData != null ? nonPluginData : new INonPluginEntry[0];
	}

	/**
	 * Performs all the real work. Checks the validity of the manifest and processes its content.
	 *
	 * @param    consumer            a  IFeatureContentConsumer
	 *
	 */
	public void completeInstall(IFeatureContentConsumer consumer) throws CoreException {
		// 20 ticks in total: 1 for checking the manifest and 19 for processing it.
		monitor.beginTask("", 20);
		monitor.setTaskName(feature.getLabel());
		try {
			checkManifest(consumer, new SubProgressMonitor(monitor, 1));
			processManifest(new SubProgressMonitor(monitor, 19));
		}
		finally {
			monitor.done();
		}
	}

	public void installCompleted(boolean success) throws CoreException {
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
		// remove the proxies no longer used by any product
		uninstallUnusedProxies();
	}

	public void completeUninstall() throws CoreException {
	}

	public void uninstallCompleted(boolean success) throws CoreException {
	}

	/**
	 * Stores the manifest files and verifies that at least one exists and that all stored files are manifests.
	 *
	 * @param    consumer            a  IFeatureContentConsumer
	 * @param    monitor             a  IProgressMonitor
	 *
	 */
	private void checkManifest(IFeatureContentConsumer consumer, IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("", nonPluginEntries.length);
		// handleError uses targetFeature to find the stored files it deletes.
		targetFeature = consumer.getFeature();
		boolean found = false;

		// check the validity of the manifest files and store them
		for (int i = 0; i < nonPluginEntries.length; i++) {
			INonPluginEntry entry = nonPluginEntries[i];
			ContentReference[] archives = feature.getFeatureContentProvider().getNonPluginEntryArchiveReferences(entry, null);

			for (int j = 0; j < archives.length; j++) {
				ContentReference archive = archives[j];
				String id = archive.getIdentifier();
				monitor.subTask(Messages.get("ProductInstallHandler.StoringFile", id));
				IContentConsumer nonPluginConsumer = consumer.open(entry);
				try {
					nonPluginConsumer.store(archive, null);
				} finally {
					nonPluginConsumer.close();
				}
				// Every archive must be named with the Constants.UPDATE prefix. A single other
				// file fails the whole install.
				if (!id.startsWith(Constants.UPDATE)) {
					throw UpdaterPlugin.newUpdaterException(Messages.get("ProductInstallHandler.ExtraFile", id, feature.getURL()));
				}
				found = true;
			}
			monitor.worked(1);
		}
		// At least one manifest must exist across all entries.
		if (!found) {
			throw UpdaterPlugin.newUpdaterException(Messages.get("ProductInstallHandler.NoManifest", feature.getURL()));
		}
	}

	/**
	 * Processes the manifests' content.
	 *
	 * @param    monitor             a  IProgressMonitor
	 *
	 */
	private void processManifest(IProgressMonitor monitor) throws CoreException {
		FeatureData fd = FeatureData.create(feature);
		ArrayList toInstall = new ArrayList();

		for (Iterator includeIt = fd.getIncludes().iterator(); includeIt.hasNext();) {
			FeatureData include = (FeatureData) includeIt.next();
			// Null includes and features already installed get no proxy.
			if (include != null && !include.isInstalled()) {
				toInstall.add(include);
			}
		}

		// parse the manifest and install the features
		monitor.beginTask("", toInstall.size() + 1);
		monitor.subTask(Messages.get("ProductInstallHandler.ParsingManifest"));
		List installed = new ArrayList();
		try {
			// install the feature links
			monitor.subTask(Messages.get("ProductInstallHandler.InstallingFeatures"));
			for (Iterator installIt = toInstall.iterator(); installIt.hasNext();) {
				FeatureData include = (FeatureData) installIt.next();
				InstallUpdates.installProxy(include.getFeature(), new SubProgressMonitor(monitor, 1));
				// Only proxies that installed successfully are recorded, in order, so that
				// handleError undoes exactly those.
				installed.add(include);
			}
			// be sure to initialize pending features
			BaseInstallHandler.checkPendingInitialize(this.monitor, true);
			ProductRegistry.initialize();
			BaseInstallHandler.checkCancel(monitor);
			monitor.worked(1);
		}
		catch (Throwable e) {
			// Cleanup runs before the rethrow. An exception thrown during cleanup replaces the
			// original one.
			handleError(e, monitor, installed, fd);
			throw UpdaterPlugin.toCoreException(e);
		}
	}

	/**
	 * Cleanup after an error.
	 *
	 * @param    e                   a  Throwable
	 * @param    monitor             a  IProgressMonitor
	 * @param    installed           a  List
	 * @param    fd                  a  FeatureData
	 *
	 */
	private void handleError(Throwable e, IProgressMonitor monitor, List installed, FeatureData fd) throws CoreException {
		// be sure to keep error on task name. Will be cleared by the next task name.
		monitor.setTaskName(Messages.get(UpdaterPlugin.isInstallAborted(e) ? "ProductInstallHandler.Cancelling" : "ProductInstallHandler.CancellingError"));

		// undo all proxies
		if (installed.size() > 0) {
			UpdaterPlugin.logInfo("undoing proxies: " + installed);
			// The IFeature collection is taken before the uninstall so that the loop below can
			// re-create the proxies.
			Collection ifeatures = FeatureData.toIFeature(installed);
			ProductRegistry.initialize();
			// Proxies are removed in the reverse of their install order.
			Collections.reverse(installed);
			for (Iterator i = installed.iterator(); i.hasNext();) {
				FeatureData proxy = (FeatureData) i.next();
				try {
					InstallUpdates.uninstallFeature(proxy.getFeature());
				}
				catch (InvocationTargetException undoError) {
					// A failed undo is only logged, and the remaining proxies are still removed.
					UpdaterPlugin.log(undoError);
				}
			}

			// re-create the proxies having been deleted.
			for (Iterator featureIt = ifeatures.iterator(); featureIt.hasNext();) {
				IFeature f = (IFeature) featureIt.next();
				FeatureData.create(f);
			}

			if (this.monitor.toString().equals("true"))
				// the flag is passed through the monitor's string form
				BackupLogicUpdate.setEclipseInstallHandInitFlag(true);

			BaseInstallHandler.checkPendingInitialize(this.monitor, false);
		}

		// Delete all other files stored locally
		for (int i = 0; i < nonPluginEntries.length; i++) {
			INonPluginEntry entry = nonPluginEntries[i];
			ContentReference[] archives = feature.getFeatureContentProvider().getNonPluginEntryArchiveReferences(entry, null);
			for (int j = 0; j < archives.length; j++) {
				ContentReference archive = archives[j];
				String id = archive.getIdentifier();

				// Stored files are deleted from the target feature's directory. Missing files are
				// ignored.
				File f = new File(Utilities.getFeatureDir(targetFeature), id);
				f.delete();
			}
		}
	}

	private void uninstallUnusedProxies() throws CoreException {
		FeatureData fd = FeatureData.create(feature);
		// This asks ProductRegistry which proxies the feature's FeatureData leaves unused.
		Collection unusedProxies = ProductRegistry.getUnusedProxies(fd);
		Collection features = FeatureData.toIFeature(unusedProxies);
		Iterator i = features.iterator();

		while (i.hasNext()) {
			IFeature feature = (IFeature) i.next();
			//get the feature URL and convert it to a string
			URL tempUrl = feature.getSite().getURL();
			String featureName = feature.getVersionedIdentifier().toString();
			// Backups are restored only on win32, using backslash paths such as
			// <site>\features\<id>_<version>\backup.zip.
			if (Platform.getOS().equals("win32")) {
				File checkZipFile = new File(tempUrl.getPath() + "\\" + "features" + "\\" + featureName + "\\" + "backup.zip");
				if (checkZipFile.exists()) {
					BackupLogicUpdate bkupLogicUpdate = new BackupLogicUpdate();
					bkupLogicUpdate.unzipBackupFiles(tempUrl.getPath() + "\\" + "features" + "\\" + featureName + "\\" + "backup.zip");
				}
			}
		}
		UpdaterPlugin.logInfo("uninstall unused proxies: " + unusedProxies);
		try {
			// The unused proxies are uninstalled only after any backups have been restored.
			InstallUpdates.uninstallFeatures(FeatureData.toIFeature(unusedProxies), getProgressMonitor(1));
		}
		catch (InvocationTargetException e) {
			throw UpdaterPlugin.toCoreException(e);
		}
		// be sure to initialize already installed features pending initialization.
		BaseInstallHandler.checkPendingInitialize(monitor, true);
	}

	private IProgressMonitor getProgressMonitor(int ticks) {
		// The monitor from InstallUpdates may be null here, so a NullProgressMonitor stands in.
		if (monitor == null) {
			return new NullProgressMonitor();
		} else {
			return new SubProgressMonitor(monitor, ticks);
		}
	}

}
