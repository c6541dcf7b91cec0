package com.ibm.orca.updater.handlers;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.jface.util.Assert;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;

/**
 * Installs update using Eclipse's standalone updater app into the
 * target workbench, rather than the local, running workbench.
 */
public class EclipseInstallHandler extends BaseInstallHandler {

	private static String		SITE_PROPERTY		= "site";
	private static String		FEATURE_PROPERTY	= "feature.";
	private static String		VERSION_PROPERTY	= "version.";

	private static final String UPDATE_COMMAND[] = {
		"-Xj9", "-classpath", "startup.jar",
		"org.eclipse.core.launcher.Main",
		"-data", "@none",
		"-application", "org.eclipse.update.core.standaloneUpdate",
		"-command"
	};

	private TargetSites targetSites = null;

	public void completeInstall(IFeatureContentConsumer cc) throws CoreException {
		try {
			super.completeInstall(cc);
			// Exactly one data file is expected; with none, the iterator's next() below throws,
			// and the catch turns that into abortInstall.
			if (nonPluginFiles.size() > 1) {
				throw UpdaterPlugin.newUpdaterException(Messages.get("EclipseInstallHandler.TooManyDataFiles", super.feature.getURL()));
			}
			BackupLogicUpdate.setEclipseInstallHandInitFlag(true);
			checkPendingInitialize(monitor, false);
			URL url = (URL) nonPluginFiles.values().iterator().next();
			installAllUpdates(getTargetSite(), url);
		} catch (Throwable e) {
			abortInstall(e);
		}
	}
	
	public void uninstallInitiated() throws CoreException {
		if (uninstallingLast()) return; // Do not do anything when the last one is being uninstalled
		super.uninstallInitiated();
		BackupLogicUpdate.setEclipseInstallHandInitFlag(true);
		checkPendingInitialize(monitor, false);
		try {
			uninstallAllUpdates(getTargetSite());
		} catch (Throwable e) {
			abortRollback(e);
		}
	}

	private String getTargetSite() throws CoreException {
		String targetPath = super.getProperties().get(SITE_PROPERTY, true);
		URL targetURL;
		try {
			// The canonical form keeps the URL close to how listFeatures reports sites, so fixPath
			// can match it.
			targetURL = new File(targetPath).getCanonicalFile().toURL();
		} catch (IOException e) {
			throw UpdaterPlugin.newUpdaterException(e, Messages.get("EclipseInstallHandler.BadTargetURL", targetPath));
		}
		targetSites = TargetSites.getInstance(monitor);
		return targetSites.fixPath(targetURL.toString());
	}

	private void uninstallAllUpdates(String targetSite) throws CoreException {
		monitor.setTaskName(Messages.get("EclipseInstallHandler.UninstallingFrom", targetSite));
		IdVersion [] idVersions = getIdVersions();
		uninstallUpdates(targetSite, idVersions, idVersions.length);
	}

	private void uninstallUpdates(String targetSite, IdVersion [] idVersions, int length) throws CoreException {
		// Features are removed in reverse of install order, each disabled before it is
		// uninstalled.
		for (int i = length - 1; i >= 0; i -= 1) {
			String id = idVersions[i].id;
			String version = idVersions[i].version;
			monitor.subTask(Messages.get("EclipseInstallHandler.Feature", id, version));
			launchStandaloneUpdate("disable", targetSite, id, version);
			launchStandaloneUpdate("uninstall", targetSite, id, version);
		}
		// After removal, any older version still on the site is re-enabled, but only if the
		// removed one was newer than it.
		for (int i = 0; i < length; i += 1) {
			String id = idVersions[i].id;
			String version = idVersions[i].version;
			PluginVersionIdentifier oldVersion = targetSites.getCurrentVersion(id, targetSite);
			if (oldVersion != null) {
				PluginVersionIdentifier newVersion = new PluginVersionIdentifier(version);
				if (newVersion.isGreaterThan(oldVersion)) {
					launchStandaloneUpdate("enable", targetSite, id, oldVersion.toString());
				} 
			}               
		}
	}

	private void installAllUpdates(String targetSite, URL url) throws CoreException {
		URL fromURL = makeJarURL(url);
		monitor.setTaskName(Messages.get("EclipseInstallHandler.InstallingIn", targetSite));
		IdVersion [] idVersions = getIdVersions();
		int rollbackIndex = -1;
		try {
			checkCancel();
			for (int i = 0; i < idVersions.length; i += 1) {
				String id = idVersions[i].id;
				String version = idVersions[i].version;
				monitor.subTask(Messages.get("EclipseInstallHandler.Feature", id, version));
				// Fails before launching if any known site already has this id at the same or a
				// higher version.
				targetSites.checkFeature(id, version);
				launchStandaloneUpdate(
					new String [] {
						"install", "-from", fromURL.toString(),
						"-to", targetSite, "-featureId", id, "-version", version
				});
				rollbackIndex = i;
				checkCancel();
			}
		} catch (Throwable e) {
			// Rolls back only the features that installed before the failure. For example, if the
			// third of three fails, rollbackIndex is 1 and features 1 and 0 are removed. If the
			// first fails, the length is 0 and nothing is undone.
			uninstallUpdates(targetSite, idVersions, rollbackIndex + 1);
			throw UpdaterPlugin.toCoreException(e);
		}
	}

	private static class IdVersion {

		public final String id, version;

		public IdVersion(String id, String version) {
			this.id = id;
			this.version = version;
		}

		public String toString() {
			return id + ' ' + version;
		}
	}

	private IdVersion [] getIdVersions() throws CoreException {
		ArrayList list = new ArrayList();
		// Reads feature.1/version.1, feature.2/version.2 and so on. Numbering must be contiguous
		// from 1, because the first missing feature.n ends the list. A missing version.n falls
		// back to Constants.DEFAULT_VERSION.
		for (int n = 1;; n += 1) {
			String version = super.getProperties().get(VERSION_PROPERTY + n, false);
			String id = super.getProperties().get(FEATURE_PROPERTY + n, version != null);
			if (id == null) break;
			if (version == null) {
				version = Constants.DEFAULT_VERSION;
			}
			list.add(new IdVersion(id, version));
		}
		IdVersion[] result = new IdVersion[list.size()];
		list.toArray(result);
		return result;
	}

	private static URL makeJarURL(URL url) throws CoreException {
		// Points at the archive root, e.g. file:/u.zip becomes jar:file:/u.zip!/.
		String path = "jar:" + url + "!/";
		try {
			return new URL(path);
		} catch (MalformedURLException e) {
			throw UpdaterPlugin.newUpdaterException(Messages.get("EclipseInstallHandler.BadJarURL", path));
		}
	}

	// Launch the standalone updater

	private static void launchStandaloneUpdate(String command, String toSite, String featureId, String version) throws CoreException {
		launchStandaloneUpdate(new String[] { command, "-to", toSite, "-featureId", featureId, "-version", version });
	}

	private static void launchStandaloneUpdate(String [] command) throws CoreException {
		String [] fullCommand = javaCmd(UPDATE_COMMAND, command);
		runCommand(makeString(fullCommand), fullCommand, Utilities.getTargetWorkbenchDir());
	}

	/**
	 * Builds JVM + args1 + args2. UPDATE_COMMAND ends in "-command", so args2[0] must be the
	 * updater command name.
	 */
	private static String [] javaCmd(String [] args1, String [] args2) {
		String [] result = new String[1 + args1.length + args2.length];
		int j = 0;
		result[j ++] = Utilities.getTargetJVM();
		for (int i = 0; i < args1.length; i ++) {
			result[j ++] = args1[i];
		}
		for (int i = 0; i < args2.length; i++)
			result[j ++] = args2[i];
		Assert.isTrue(j == result.length);
		return result;
	}

	private static String makeString(String [] cmd) {
		StringBuffer result = new StringBuffer("command:");
		for (int i = 0; i < cmd.length; i++)
			result.append(' ').append(cmd[i]);
		return result.toString();
	}

	/**
	 * One instance is shared across handler calls. The site list is cached in memory and in
	 * targetSites.properties under the configuration directory, and only the monitor is replaced
	 * on each getInstance.
	 */
	private static class TargetSites {

		private static final String TARGET_SITES = "targetSites.properties";

		private static TargetSites instance = null;

		private IProgressMonitor monitor = null;

		private Properties targetSites = null;

		public static TargetSites getInstance(IProgressMonitor monitor) {
			if (instance == null) {
				instance = new TargetSites(monitor);
			}
			instance.monitor = monitor;
			return instance;
		}

		TargetSites(IProgressMonitor monitor) {
			this.monitor = monitor;
		}

		private Collection getSites() {
			init(false);
			return targetSites.values();
		}

		private String matchPath(String site) {
			for (Iterator i = getSites().iterator(); i.hasNext();) {
				String targetSite = (String) i.next();
				if (site.compareToIgnoreCase(targetSite) == 0)
					return targetSite;
			}
			return null;
		}

		/**
		 * Returns the cached spelling of a case-insensitive match. If there is none, the list is
		 * re-read from the updater once, and the input is returned unchanged if it still doesn't
		 * match.
		 */
		public String fixPath(String site) {
			init(false);
			String match = matchPath(site);
			if (match != null)
				return match;
			init(true);
			String refreshedMatch = matchPath(site);
			if (refreshedMatch != null)
				return refreshedMatch;
			return site;
		}

		/**
		 * Checks every known site, not only the install target.
		 */
		public void checkFeature(String id, String version) throws CoreException {
			for (Iterator i = getSites().iterator(); i.hasNext();) {
				String targetSite = (String) i.next();
				PluginVersionIdentifier pvi = getCurrentVersion(id, targetSite);
				if (pvi != null) {
					PluginVersionIdentifier newVersion = new PluginVersionIdentifier(version);
					if (!newVersion.isGreaterThan(pvi))
						throw UpdaterPlugin.newUpdaterException(Messages.get("EclipseInstallHandler.AlreadyInstalled", id, pvi, targetSite));
				}
			}
		}

		/**
		 * Returns the highest version of id on the site, or null when the site has no such
		 * feature.
		 */
		public PluginVersionIdentifier getCurrentVersion(String id, String siteURL) throws CoreException {
			PluginVersionIdentifier result = null;
			try {
				ISite site = SiteManager.getSite(new URL(siteURL), false, null);
				ISiteFeatureReference[] refs = site.getFeatureReferences();
				for (int j = 0; j < refs.length; j++) {
					VersionedIdentifier vid = refs[j].getVersionedIdentifier();
					if (id.equals(vid.getIdentifier())) {
						PluginVersionIdentifier pvi = vid.getVersion();
						if (result == null) {
							result = pvi;
						} else if (pvi.isGreaterThan(result)) {
							result = pvi;
						}
					}
				}
			} catch (MalformedURLException e) {
				throw UpdaterPlugin.newUpdaterException(e, Messages.get("EclipseInstallHandler.BadTargetURL", siteURL));
			}
			return result;
		}

		private void init(boolean force) {
			if (!force && targetSites != null) return;
			// Set before the try so that a failure leaves an empty, non-null list. Later calls
			// then skip re-listing unless forced, and lookups see no sites.
			targetSites = new Properties();
			try {
				File targetDir = Utilities.getTargetWorkbenchDir();
				monitor.setTaskName(Messages.get("EclipseInstallHandler.FindingSites", targetDir));
				File targetSitesFile = new File(Utilities.getConfigurationDir(), TARGET_SITES);
				// The updater is run only when forced or when there is no cache file; otherwise
				// the file is loaded.
				if (force || !targetSitesFile.exists()) {
					StringBuffer cmd = new StringBuffer();
					cmd.append(Utilities.getTargetJVM());
					for (int i = 0; i < UPDATE_COMMAND.length; i ++) {
						cmd.append(' ').append(UPDATE_COMMAND[i]);
					}
					cmd.append(" listFeatures");
					String output = runCommand(cmd.toString(), null, targetDir);
					// Each "Site:" line becomes a property keyed "1", "2", and so on. Leading
					// blanks are skipped and a trailing '\r' is dropped.
					int n = 1, i = 0;
					while (true) {
						int j = output.indexOf("Site:", i);
						if (j == -1) break;
						j += "Site:".length();
						while (output.charAt(j) == ' ')
							j++; // Skip blanks
						i = output.indexOf('\n', j);
						if (i == -1) {
							i = output.length();
						} else if (output.charAt(i - 1) == '\r') {
							i--;
						}
						String x = output.substring(j, i);
						targetSites.setProperty(new Integer(n).toString(), x);
						n += 1;
					}
					FileOutputStream out = new FileOutputStream(targetSitesFile);
					try {
						targetSites.store(out, null);
					} finally {
						out.close();
					}
				} else {
					FileInputStream in = new FileInputStream(targetSitesFile);
					try {
						targetSites.load(in);
					} finally {
						in.close();
					}
				}
			} catch (CoreException e) {
				UpdaterPlugin.log(e);
			} catch (IOException e) {
				UpdaterPlugin.log(e);
			}
		}
	}
}
