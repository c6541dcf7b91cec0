/*
 * Static helpers for the updater: they resolve the target workbench, JVM and bean locations from
 * install property files, locate the update policy, create and look up the local new-feature and
 * proxy sites, and run the headless command-line modes. processOptions dispatches command-line
 * runs, and its install paths go through findRequiredUpdates, installRequiredUpdates and the
 * FindUpdates/InstallUpdates actions before reloading ProductRegistry. Shared state lives in
 * static fields: the lazily loaded install property sets, and the pending bad-site message that
 * findRequiredUpdates records during install and checkMessages shows once. saveProductRegistry and
 * generatePolicy build XML line by line with format and write it as UTF-8.
 */
package com.ibm.orca.updater;

import com.ibm.orca.updater.actions.FindUpdates;
import com.ibm.orca.updater.actions.InstallUpdates;
import com.ibm.orca.updater.dialogs.BadSiteWarningDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.help.browser.IBrowser;
import org.eclipse.help.internal.browser.BrowserManager;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.framework.msg.MessageFormat;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.internal.core.UpdateManagerUtils;
import org.eclipse.update.search.IUpdateSiteAdapter;
import org.osgi.framework.Bundle;

public class Utilities {

	/**
	 * Prevent instantiation.
	 */
	private Utilities() {
	}

	/**
	 * Platform OS strings other than win32 and linux fall back on the path separator: '/' gives
	 * linux and anything else gives win32. Callers therefore only ever see one of those two
	 * values.
	 */
	public static String getOS() {
		// Anything other than win32 or linux is mapped to one of them.
		String os = Platform.getOS();
		if (os.equals("win32") || os.equals("linux"))
			return os;
		else
			return File.separatorChar == '/' ? "linux" : "win32";// crude guess
	}

	/**
	 * Test whether OS is win32
	 * @return true if the OS is win32, false otherwise.
	 */
	public static boolean isWin32() {
		return getOS().equals("win32");
	}

	/**
	 * Test whether OS is Linux
	 * @return true if the OS is Linux, false otherwise.
	 */
	public static boolean isLinux() {
		return getOS().equals("linux");
	}

	/**
	 * Return the shell of the active workbench window.
	 */
	public static Shell getShell() {
		// Assumes the workbench is running and has an active window; no null check is made on the
		// way to the shell.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/**
	 * Create a progress monitor dialog, or a context without
	 * progress reporting if the workbench is not running.
	 * @return IRunnableContext
	 */
	public static IRunnableContext getProgressMonitor() {
		// Headless runs get an inline context that ignores fork and cancelable. It runs the task
		// synchronously on the caller's thread with a NullProgressMonitor.
		if (PlatformUI.isWorkbenchRunning())
			return new ProgressMonitorDialog(getShell());
		else
			return new IRunnableContext() {
				public void run(
					boolean fork,
					boolean cancelable,
					IRunnableWithProgress runnable)
					throws InvocationTargetException, InterruptedException {
					runnable.run(new NullProgressMonitor());
				}
			};
	}

	/**
	 * Loaded on the first get from Constants.INSTALL_PROPERTIES; a relative name resolves under
	 * getConfigurationDir, as MyProperties.getFile does.
	 */
	private static MyProperties installProperties = new MyProperties(Constants.INSTALL_PROPERTIES);
	/**
	 * Created on demand by getCdiInstallProperties from the file named by the CDI_INSTALL_PROPERTY
	 * entry of installProperties.
	 */
	private static MyProperties cdiInstallProperties = null;

	/**
	 * getRequired throws CoreException when the entry or its file is missing. The field then stays
	 * null, so the next call tries again.
	 */
	private static MyProperties getCdiInstallProperties() throws CoreException {
		if (cdiInstallProperties == null) {
			cdiInstallProperties = new MyProperties(installProperties.getRequired(Constants.CDI_INSTALL_PROPERTY));
		}
		return cdiInstallProperties;
	}

	public static String getTargetWorkbench() {
		return installProperties.get(Constants.TARGET_WORKBENCH_PROPERTY);
	}

	/**
	 * Unlike getTargetWorkbench, which may return null, this checks that the property is set and
	 * names an existing directory. It throws CoreException with a message otherwise.
	 */
	public static File getTargetWorkbenchDir() throws CoreException {
		String targetPath = getTargetWorkbench();
		if (targetPath == null)
			throw UpdaterPlugin.newUpdaterException(Messages.get("EclipseInstallHandler.NoTargetWorkbench"));
		File targetDir = new File(targetPath);
		if (!targetDir.isDirectory())
			throw UpdaterPlugin.newUpdaterException(Messages.get("EclipseInstallHandler.TargetWorkbenchNotFound", targetDir));
		return targetDir;
	}
	
	private static final String PLATFORM_XML =
		"/configuration/org.eclipse.update/platform.xml";

	/**
	 * Returns null for an unset or empty target, and does not check that the file exists. For
	 * example, a target of /opt/wb gives /opt/wb/configuration/org.eclipse.update/platform.xml.
	 */
	public static File getTargetPlatformXML() {
		String targetWorkbench = getTargetWorkbench();
		if (targetWorkbench == null || targetWorkbench.length() == 0)
			return null;
		else
			return new File(targetWorkbench + PLATFORM_XML);
	}

	private static final String RUNTIME_MANAGER =
		"/configuration/org.eclipse.core.runtime/.manager";

	/**
	 * Treats the target workbench as running when its runtime manager directory holds a file
	 * matching .tmp*.instance that counts as a live lock.
	 */
	public static boolean isTargetWorkbenchRunning() {
		String targetWorkbench = getTargetWorkbench();
		if (targetWorkbench == null || targetWorkbench.length() == 0)
			return false;
		else {
			File manager = new File(targetWorkbench + RUNTIME_MANAGER);
			String[] files = manager.list();

			// list returns null when the directory is missing or unreadable, and that counts as
			// not running.
			if (files == null)
				return false;

			for (int i = 0; i < files.length; ++i) {
				String file = files[i];
				if (file.startsWith(".tmp") && file.endsWith(".instance")) {
					File lockFile = new File(manager, file);
					// On Linux no delete is tried, so the first matching file means running. On
					// Windows only a file whose delete fails counts, and the scan continues past
					// deleted ones.
					if( isWin32() && lockFile.delete()){
						// on Windows a lock file that can be deleted is stale
						UpdaterPlugin.logInfo( "deleted old lock file: {0}", lockFile);
					} else {
						UpdaterPlugin.logInfo( "lock file: {0}", lockFile);
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Fallback order is the TARGET_JVM path if it exists, then <TARGET_JRE>/bin/<DEFAULT_JVM> if
	 * the JRE directory exists. Otherwise it returns the bare DEFAULT_JVM name, to be found on the
	 * path.
	 */
	public static String getTargetJVM() {
		String targetJVM = installProperties.get(Constants.TARGET_JVM_PROPERTY);

		if (targetJVM != null && new File(targetJVM).exists())
			return targetJVM;

		String targetJRE = installProperties.get(Constants.TARGET_JRE_PROPERTY);

		if (targetJRE != null && new File(targetJRE).isDirectory())
			return targetJRE + File.separatorChar + "bin"
				+ File.separatorChar + Constants.DEFAULT_JVM;

		return Constants.DEFAULT_JVM;
	}

	/**
	 * Replaces each $L(bean) marker with the canonical location of that bean from the CDI install
	 * properties. For example, 'x$L(db)/lib' with db.location=/opt/db gives 'x/opt/db/lib'. An
	 * unknown bean makes getBeanLocation throw CoreException.
	 */
	public static String expandProperty(String value) throws CoreException {
		if (value == null)
			return null;

		StringBuffer result = new StringBuffer();

		for (;;) {
			int i = value.indexOf("$L(");
			// The search for ')' starts at the marker; when there is no marker, i is -1 and the
			// check below returns either way.
			int j = value.indexOf(')', i);

			// A '$L(' with no closing ')' is copied to the output literally, together with the
			// rest of the string.
			if (i < 0 || j < 0)
				return result.append(value).toString();

			result.append(value.substring(0, i));
			String bean = value.substring(i + 3, j);
			// Processing continues with the text after ')', so markers inside an inserted location
			// are never expanded again.
			value = value.substring(j + 1);

			result.append(getBeanLocation(bean));
		}
	}

	/**
	 * Replaces every occurrence of from with to, scanning left to right over the unconsumed tail,
	 * so a replacement that contains from is not rescanned. For example, ('a-b-c', '-', '/') gives
	 * 'a/b/c'. from is expected to be non-empty.
	 */
	public static String expandProperty(String value, String from, String to)
		throws CoreException {

		if (value == null)
			return null;

		StringBuffer result = new StringBuffer();

		for (;;) {
			int i = value.indexOf(from);

			if (i < 0)
				return result.append(value).toString();

			result.append(value.substring(0, i));
			result.append(to);

			value = value.substring(i + from.length());
		}
	}

	/**
	 * A bean counts as installed only when its .products entry in the CDI install properties is
	 * non-blank. A missing CDI properties file also yields false rather than an exception.
	 */
	public static boolean isBeanInstalled(String bean) {
		try {
			String products =
				getCdiInstallProperties().get(bean + ".products");

			if (products == null || products.trim().length() <= 0)
				return false;

		}
		catch (CoreException e) {
			return false;
		}

		return true;
	}

	/**
	 * The .location entry is required. The path is made canonical where possible, so expanded
	 * paths carry no relative segments.
	 */
	public static String getBeanLocation(String bean) throws CoreException {
		String result = getCdiInstallProperties().getRequired(bean + ".location");

		try {
			result = new File(result).getCanonicalPath();
		}
		catch (IOException e) {
			// keep the path as configured
		}

		return result;
	}

	/**
	 * Return the URL of the update policy.  If it can't
	 * be found then return null.
	 * @return the policy URL, or null
	 */
	public static URL getUpdatePolicyURL() {

		// look for the policy file in $HOME/rpu_test

		File testFile =
			new File(new File(System.getProperty("user.home"), "rpu_test"), Constants.POLICY_FILE);

		// The first match wins. The order is a policy file in rpu_test under the user's home, then
		// the command-line policy file, then the command-line policy URL, then the UPDATE_SITES
		// preference, then the default policy file in the configuration directory.
		if (testFile.exists())
			try {
				return testFile.toURL();
			}
			catch (MalformedURLException e) {
			}

		// check the command line options

		String policyFile = Options.getPolicyFile();

		// Once a source is set, a malformed value returns null instead of falling through to the
		// later sources.
		if (policyFile != null)
			try {
				return new File(policyFile).toURL();
			}
			catch (MalformedURLException e) {
				return null;
			}

		String policyURL = Options.getPolicyUrl();

		if (policyURL != null)
			try {
				return new URL(policyURL);
			}
			catch (MalformedURLException e) {
				return null;
			}

		// An unset preference key reads as an empty string, which is why the length is checked as
		// well as null.
		String urlName = getPreference(Constants.UPDATE_SITES);

		if (urlName != null && urlName.length() > 0)
			try {
				return new URL(urlName);
			}
			catch (MalformedURLException e) {
				return null;
			}

		// check the local configuration directory

		try {
			File defaultMapFile = getDefaultUpdatePolicy();

			// Unlike the earlier sources, the default file is returned only if it exists.
			if (defaultMapFile.exists())
				return defaultMapFile.toURL();
			else
				return null;
		}
		catch (MalformedURLException e) {
			return null;
		}
		catch (IOException e) {
			return null;
		}
	}

	/*
	 * Use the user input to init a filter path.
	 * Either use the user input (as a path or URL) as a directory,
	 * or use the directory containing the user input.
	 * If that fails, then return the fallback.
	 */
	public static String getFilterPath(String userInput, String fallback) {
		// For example, '/tmp/a.zip' with /tmp present gives '/tmp'. 'file:/tmp/a.zip' has no such
		// local parent, so it is retried as a URL and gives /tmp through url.getFile().
		File file = new File(userInput);

		if (file.isDirectory())
			return userInput;

		try {
			// getParentFile is null for a bare name, and the resulting exception is swallowed so
			// the URL attempt runs next.
			if (file.getParentFile().isDirectory())
				return file.getParent();
		} catch( Throwable e) {}
		
		try {
			// Input that is not a URL throws MalformedURLException here; it is swallowed and leads
			// to the fallback.
			URL url = new URL(userInput);
			
			file = new File(url.getFile());
			if( file.isDirectory())
				return file.toString();
			try {
				if( file.getParentFile().isDirectory()){
					return file.getParent();
				}
			} catch( Throwable t){}
		} catch( Throwable t){}
		
		return fallback;
	}

	private static File getDefaultUpdatePolicy() throws IOException {
		return new File(getConfigurationDir(), Constants.POLICY_FILE);
	}

	public static String getPreference(String key) {
		Preferences prefs = UpdaterPlugin.getDefault().getPluginPreferences();
		return prefs.getString(key);
	}

	public static void setPreference(String key, String value) {
		Preferences prefs = UpdaterPlugin.getDefault().getPluginPreferences();
		// A null value resets the key to its default instead of storing null. The plugin
		// preferences are saved right after every change.
		if (value == null)
			prefs.setToDefault(key);
		else
			prefs.setValue(key, value);
		UpdaterPlugin.getDefault().savePluginPreferences();
	}

	public static File getConfigurationDir() throws IOException {
		return new File(getWorkbenchInstallDir(), Constants.CONFIGURATION_DIR);
	}

	public static File getWorkbenchInstallDir() throws IOException {
		// Two levels above the plugin install location are used: <root>/plugins/<plugin>/ gives
		// <root>. If that directory is named workspace, its parent is used instead.
		File result =
			new File(getPluginInstallURL().getPath()).getParentFile().getParentFile();
		
		if( result.getName().equals("workspace")){
			result = result.getParentFile();
		}

		return result.getCanonicalFile();
	}
	
	public static File getWorkspaceDir() {
		return Platform.getLocation().toFile();
	}

	public static Image getImage(String fileName) {
		try {
			// Any failure, such as a missing icon, returns null. The returned SWT Image holds an
			// OS resource that the caller must dispose.
			URL url = new URL( getPluginInstallURL(), "icons/" + fileName);
			ImageDescriptor id = ImageDescriptor.createFromURL(url);
			return new Image(Display.getCurrent(), id.getImageData());
		} catch( Throwable t){
			return null;
		}
	}
	
	public static URL getPluginInstallURL() throws IOException {
		return getPluginInstallURL("/");
	}

	public static URL getPluginInstallURL(String path) throws IOException {
		Bundle bundle = UpdaterPlugin.getDefault().getBundle();
		// path is relative to the bundle root. resolve turns the bundle entry URL into one the
		// platform can read directly.
		URL url = bundle.getEntry( path);
		return Platform.resolve(url);
	}

	public static IConfiguredSite getNewFeaturesSite() {
		return getSite(getNewFeaturesDir());
	}

  public static IConfiguredSite getProxySite() {
    return getSite(getProxyDir());
  }
  
  /**
   * Every failure returns null; getNewFeaturesSiteChecked turns that null into an exception.
   */
  private static IConfiguredSite getSite( File siteDir) {

		try {
			ISite site = SiteManager.getSite(siteDir.toURL(), null);
			if (site == null)
				return null;
			return site.getCurrentConfiguredSite();
		}
		catch (MalformedURLException e) {
			return null;
		}
		catch (CoreException e) {
			return null;
		}
	}

	/**
	 * Get the site for new features. If the site is not registered,
	 * or it is not updatable, then throw an exception.
	 */
	public static IConfiguredSite getNewFeaturesSiteChecked() throws CoreException {
		IConfiguredSite result = getNewFeaturesSite();
		
		if( result == null){
		  throw UpdaterPlugin.newUpdaterException(
		    Messages.get("Utilities.NewFeatureSiteNotFound", 
		        getNewFeaturesDir()));
		}
		// A registered site can still be read-only. verifyUpdatableStatus reports that case, and
		// it is rejected here before anything installs into it.
		if( !result.verifyUpdatableStatus().isOK()){
      throw UpdaterPlugin.newUpdaterException(
        Messages.get("Utilities.NewFeatureSiteNotUpdatable", 
          getNewFeaturesDir()));
		}
		
		return result;
	}

	public static IPreferenceStore getStore() {
		return UpdaterPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Blocks until the stream ends, decoding bytes with the default charset.
	 */
	public static String readStream(InputStream in) throws IOException {
		int nbytes;
		byte[] buffer = new byte[1024];
		StringBuffer result = new StringBuffer();

		while ((nbytes = in.read(buffer)) > 0)
			result.append(new String(buffer, 0, nbytes));

		return result.toString();
	}

	/** reads a stream into result in a thread of its own, so that a process writing to both its pipes never blocks */
	public static Thread readStreamInThread(final InputStream in, final StringBuffer result) {
		// The caller must join the returned thread before reading result, as runCommand does.
		Thread reader = new Thread() {
			public void run() {
				try {
					result.append(readStream(in));
				}
				catch (IOException e) {
					// the pipe was closed
				}
			}
		};
		reader.start();
		return reader;
	}

	public static void initialize() {
		// Used by the init command-line option. Both site directories are created and registered
		// first, and the local site is saved after both so the new configuration persists.
		createSite(getNewFeaturesDir());
    createSite(getProxyDir());

		try {
			// Save failures are logged and printed but do not stop the metadata step below.
			SiteManager.getLocalSite().save();
		}
		catch (CoreException e) {
			UpdaterPlugin.log(e);
			System.err.println(e.getMessage());
		}
		
		makeMetadataWritable();
	}
	
	/**
	 * Any failure is logged and printed to stderr, so initialize carries on with the next site.
	 */
	private static void createSite( File siteDir){
	  try {
			// create the eclipse/features and eclipse/plugins layout of the site
	    
			File eclipseDir = new File(siteDir, "eclipse");
			new File(eclipseDir, "features").mkdirs();
			new File(eclipseDir, "plugins").mkdirs();

			// add the site to the local site

			IInstallConfiguration config =
				SiteManager.getLocalSite().getCurrentConfiguration();
			// The configured site is added to the current configuration only after it verifies as
			// updatable. Otherwise the thrown exception is caught below.
			IConfiguredSite cSite = config.createConfiguredSite(siteDir);
			IStatus verifyStatus = cSite.verifyUpdatableStatus();
			if (!verifyStatus.isOK())
				throw UpdaterPlugin.newUpdaterException(new CoreException(verifyStatus),
				    Messages.get("Utilities.NewFeatureSiteNotUpdatable", siteDir.getPath()));
			config.addConfiguredSite(cSite);
		}
		catch (Throwable e) {
			UpdaterPlugin.log(e);
			System.err.println(UpdaterPlugin.toString(e));
		}
	}

	/**
	 * The new-feature site and the proxy site both live directly under the workspace directory.
	 */
	private static File getNewFeaturesDir() {
		return new File(getWorkspaceDir(), Constants.NEW_FEATURES);
	}

  private static File getProxyDir() {
    return new File(getWorkspaceDir(), Constants.PROXIES);
  }
  
	/**
	 * processOptions returns this when the GUI should start. 0 means a headless option was fully
	 * handled, and 1 comes from the install paths when updater updates were found.
	 */
	public static final int RETURN_GUI_MODE = -1;

	/**
	 * Options are tested in a fixed order and only the first matching branch runs. The one
	 * exception is that install-updates and install-features, or their show variants, may both run
	 * in one call; the return value is then that of the last one run.
	 */
	public static int processOptions() {
		if (Options.checkInit()) {
			initialize();
			return 0; // done with headless option processing
		}
		else if (Options.checkUninstall()) {
			ProductRegistry.uninstall(Options.getUninstall());
			return 0; // done with headless option processing
		}
		else if (Options.checkRollback()) {
			try {
				ProductRegistry.rollback(Options.getRollback());
			}
			catch (Exception e) {
				UpdaterPlugin.log(e);
				System.err.println(UpdaterPlugin.toString(e));
			}
			// The registry is reinitialised whether or not the rollback threw.
			ProductRegistry.initialize();
			return 0; // done with headless option processing
		}
		else if (Options.checkInstall()) {
			// run with GUI only if the install needs it
			return install() ? RETURN_GUI_MODE : 0;
		}
		else if (Options.checkInstallUpdates() || Options.checkInstallFeatures()){
			int ret = 0;
			
			if (Options.checkInstallUpdates()) {
				ret = installUpdates(true);
			}

			if( Options.checkInstallFeatures()){
				ret = installFeatures(true);
			}
			
			return ret;
		}
    else if (Options.checkShowUpdates() || Options.checkShowFeatures()){
      int ret = 0;
      
      if (Options.checkShowUpdates()) {
        // Passing false prints what would be installed without installing it.
        ret = installUpdates(false);
      }

      if( Options.checkShowFeatures()){
        ret = installFeatures(false);
      }
      
      return ret;
    }
		else if (Options.checkHistory()) {
			System.out.print(ProductRegistry.getInstallHistory());
			return 0; // done with headless option processing
		}
		else if (Options.checkList()) {
			ProductRegistry.dump();
			return 0; // done with headless option processing
		}
		else if( Options.checkGenPolicy()){
			generatePolicy(Options.getGenPolicy());
			return 0; // done with headless option processing
		}
		else if( Options.checkPurge()){
			try {
				Purge.purge(null);
			} catch( CoreException e){
				UpdaterPlugin.log(e);
				System.err.println(e.getMessage());
			}
			return 0; // done with headless option processing
		}
		else if( Options.checkShowPurge()){
			try {
				Purge.purgeShow();
			} catch( CoreException e){
				UpdaterPlugin.log(e);
				System.err.println(e.getMessage());
			}
			return 0; // done with headless option processing
		}
		return RETURN_GUI_MODE; // should run with GUI
	}


	/*
	 * Return true if you want to run with GUI.
	 *
	 * Install required updates first. If there are further updates
	 * to install or there are messages, then return true.
	 * Otherwise, return false.
	 */
	private static boolean install() {
		try {
			// Install if there are required updates.
			findAndInstallRequiredUpdates(true);

			// Install if there are updater updates.
			Collection updaterUpdates = FindUpdates.findUpdaterUpdates();

			if (updaterUpdates.size() > 0) {
				UpdaterPlugin.logInfo("updater updates: " + updaterUpdates.size());
				return true;
			}

			// Install if there are "real" updates
			Collection updates = ProductRegistry.getRecommendedUpdates();
			Iterator i = updates.iterator();

			while (i.hasNext()) {
				FeatureData update = (FeatureData) i.next();
				// Product features and empty features do not by themselves justify starting the
				// GUI.
				if (!update.isProduct() && !update.isEmpty())
					return true;
			}
		}
		catch (Throwable e) {
			System.err.println(UpdaterPlugin.toString(e));
			UpdaterPlugin.log(e);
			return true; // on errors, installer can report the problem.
		}

		// message holds the bad-site warning text captured by findRequiredUpdates, and a pending
		// one needs the GUI to display it.
		if( !UpdaterPlugin.hasMessages(IStatus.WARNING) && message == null) return false;
		
		// There are messages, so the installer has to run.
		return true;
	}
	
	/**
	 * Writes one url-map per registered product, mapping its identifier to its update site URL, or
	 * to an empty url when there is none. Write errors are only printed.
	 */
	private static void generatePolicy( String path){
		StringBuffer sb = new StringBuffer();

		addLine( sb, "<?xml version='1.0' encoding='UTF-8'?>");
		addLine( sb, "<update-policy>");
		
		Collection products = ProductRegistry.getProducts();
		Iterator i = products.iterator();
		
		while( i.hasNext()){
			ProductData pd = (ProductData) i.next();
			addLine( sb, "  <!-- {0} -->", pd.getLabel());
			addLine( sb, "  <url-map pattern='{0}'", pd.getIdentifier());
			IUpdateSiteAdapter updates = pd.getUpdateSite( false);
			addLine( sb, "    url='{0}'/>", updates == null || updates.getURL() == null?
				"":
				updates.getURL().toString());
		}

		addLine( sb, "</update-policy>");
		
		try {
			writeFile( new File(path), sb.toString());
		} catch( IOException e){
			System.err.println( e.getMessage());
		}
	}
	
	// save the product registry to workspace/installed.xml
	
	public static void saveProductRegistry() throws IOException {
		// New features that are not installed are omitted, and installed new features are marked
		// optional. Only installed versions are written, each with its installed patches as ifix
		// entries, and included features as proxy entries under both.
		StringBuffer sb = new StringBuffer();

		addLine( sb, "<?xml version='1.0' encoding='UTF-8'?>");
		// The policy attribute records the URL that getUpdatePolicyURL finds, or is empty when
		// none is found.
		URL policyURL = getUpdatePolicyURL();
		
		addLine( sb, "<installed policy='{0}'>", policyURL == null?
				"":
				policyURL.toString());
		
		Collection products = ProductRegistry.getProducts();
		Iterator i = products.iterator();
		
		while( i.hasNext()){
			ProductData pd = (ProductData) i.next();
			
			if( pd.isUninstalledNewFeature()) continue; 
				
			addLine( sb, "  <product");
			if( pd.isInstalledNewFeature()){
				addLine( sb, "    optional='true'");
			}
			// The label goes through getWritableXMLString to escape XML special characters.
			addLine( sb, "    label='{0}'", UpdateManagerUtils.getWritableXMLString( pd.getLabel()));
			addLine( sb, "    id='{0}'", pd.getIdentifier());
			addLine( sb, "    site='{0}'", pd.getSite().getURL());
			IUpdateSiteAdapter updates = pd.getUpdateSite( false);
			addLine( sb, "    updates='{0}'", updates == null || updates.getURL() == null?
					"":
					updates.getURL().toString());
			Iterator j = pd.getDiscoverySites().iterator();
			// Only the first discovery site is recorded; an empty attribute means there is none.
			addLine( sb, "    discovery='{0}'>", j.hasNext()?
				((IUpdateSiteAdapter) j.next()).getURL().toString():
				"");			
			Iterator k = pd.getVersions().iterator();
			
			while( k.hasNext()){
				FeatureData fd = (FeatureData) k.next();
				if( !fd.isInstalled()) continue;
				// The installed time is a long, which the four-argument addLine boxes before
				// formatting.
				addLine( sb, "    <version number='{0}' installed='{1}'>", 
				  fd.getVersion(), fd.getInstalledTime());
					appendProxyXML( sb, "      ", fd);
					Iterator l = fd.getPatchList().iterator();
					
					while( l.hasNext()){
						FeatureData patch = (FeatureData) l.next();
						if( !patch.isInstalled()) continue;
						addLine( sb, "      <ifix id='{0}' installed='{1}'>", 
						  patch.getIdentifier(), patch.getInstalledTime());
							appendProxyXML( sb, "        ", patch);
						addLine( sb, "      </ifix>");
					}
					
				addLine( sb, "    </version>");
			}
			
			addLine( sb, "  </product>");
		}
		
		addLine( sb, "</installed>");
		
		File file = new File( getWorkspaceDir(), "installed.xml");
		writeFile( file, sb.toString());
	}
	
	/**
	 * Null included features are skipped. A CoreException from getIncludes is logged, and the
	 * proxies for this feature are then not written.
	 */
	private static void appendProxyXML( StringBuffer sb, String indent, FeatureData fd){		
		try {
			Iterator i = fd.getIncludes().iterator();
			while( i.hasNext()){
				FeatureData proxy = (FeatureData) i.next();
				if( proxy == null) continue;
				addLine( sb, indent + "<proxy id='{0}' installed='{1}'/>", 
				  proxy.getIdentifier(), proxy.getInstalledTime());
			}
		} catch( CoreException e){
			UpdaterPlugin.log( e);
		}
	}
	
	private static void addLine( StringBuffer sb, String str){
		// Every line, including the last, ends with Constants.NEWLINE.
		sb.append( str).append( Constants.NEWLINE);
	}
	
	private static void addLine( StringBuffer sb, String format, Object arg1){
		addLine( sb, format( format, arg1));
	}

	private static void addLine( StringBuffer sb, String format, Object arg1, long arg2){
		// box arg2 so that it can be passed to MessageFormat
		
		addLine( sb, format( format, arg1, new Long( arg2)));
	}

	public static String format( String format, Object []args){
		return MessageFormat.format( format, args);
	}
	
	public static String format( String format, Object arg1){
		return MessageFormat.format( format, new Object[]{arg1});
	}

	public static String format( String format, Object arg1, Object arg2){
    return MessageFormat.format( format, new Object[]{arg1, arg2});
  }
	
	public static String format( String format, Object arg1, Object arg2, Object arg3){
	  return MessageFormat.format( format, new Object[]{arg1, arg2, arg3});
	}
	
	public static void writeFile( File file, String contents) throws IOException {
		// Overwrites any existing file and writes contents as UTF-8; the writer is closed before
		// the underlying stream.
		FileOutputStream fos = new FileOutputStream( file);
		try {
			OutputStreamWriter osw = new OutputStreamWriter( fos, "UTF8");
			try {
				osw.write( contents, 0, contents.length());
			} finally {
				osw.close();
			}
		} finally {
			fos.close();
		}
	}

	/**
	 * Updater updates take priority: they are shown, installed when install is true, and the
	 * method returns 1 without looking at new features. Otherwise every uninstalled new feature
	 * that passes its dependency check is listed, and installed only when install is true. The
	 * registry is reinitialised afterwards, except on the early return.
	 */
	private static int installFeatures( boolean install){
		try {
			
			if( installUpdaterUpdates( install)){
				// return 1 to indicate that updater updates were found.
				return 1;
			}
			
			FindUpdates.findUpdates();
      FindUpdates.findNewFeatures();
			Collection toInstall = new ArrayList();
			Collection products = ProductRegistry.getProducts();
			Iterator i = products.iterator();
			
			while( i.hasNext()){
				ProductData pd = (ProductData) i.next();
				if( pd.isUninstalledNewFeature()){
					FeatureData fd = pd.getProductFeature();
					// checkFeatureDeps returns null when the dependencies are met, and otherwise a
					// message that is printed with the skip.
					String msg = fd.checkFeatureDeps();
					if( msg != null){
						System.out.println( "skip " + fd);
						System.out.println( msg);
					} else {
            toInstall.add( fd.getFeature());
					}
				}
			}
			
			showUpdates( toInstall);
			
			if( install && toInstall.size() > 0){
			  InstallUpdates.installNewFeatures( toInstall);
			}
			
		} catch( Throwable t){
      System.err.println(UpdaterPlugin.toString(t));
      UpdaterPlugin.log(t);
		}
		
		ProductRegistry.initialize();
		return 0;
	}
	
	
	/**
	 * Steps run in order: required updates and repairs, then updater updates, then recommended
	 * updates not yet installed. With install false it only prints the lists, and it carries on
	 * past updater updates to list the recommended ones too.
	 */
	private static int installUpdates( boolean install){
			try {
				Collection required = findRequiredUpdates(false);
				
				if (required.size() > 0) {
	        System.out.println( "Installing required:");
					Iterator i = required.iterator();
					while (i.hasNext()) {
						FeatureData fd = (FeatureData) i.next();
	          System.out.println( fd);
					}
				}
				
				if( install){
					installRequiredUpdates(required);
				}
	    
	      // Returns 1 only when updater updates were actually installed, which skips the
	      // recommended updates in this run.
	      if( installUpdaterUpdates( install) && install){
	        // return 1 to indicate that updater updates were installed.
	        return 1;
	      }
	      
				FindUpdates.findUpdates();

				Collection updateFDs = ProductRegistry.getRecommendedUpdates();

				Collection updates =
					new ArrayList(updateFDs.size());

				Iterator i = updateFDs.iterator();

				while (i.hasNext()) {
					FeatureData fd = (FeatureData) i.next();
					// Recommended updates that are already installed are left out.
					if (!fd.isInstalled())
						updates.add(fd.getFeature());
				}

        showUpdates( updates);
        
				if (install) {
					InstallUpdates.installFeatures(updates);
				}
			} catch( Throwable t){
        System.err.println(UpdaterPlugin.toString(t));
        UpdaterPlugin.log(t);
			}
			
			ProductRegistry.initialize();
			return 0;
	}
  
  /**
   * Returns true whenever updater updates exist, whether or not they were installed.
   */
  private static boolean installUpdaterUpdates( boolean install) throws InvocationTargetException, InterruptedException {
    // find updater updates
    Collection updaterUpdates = FindUpdates.findUpdaterUpdates();
    
    if (updaterUpdates.size() == 0)
      return false;
    showUpdates( updaterUpdates);
    if (install) {
      InstallUpdates.installFeatures(updaterUpdates);
    }
      return true;
  }
  
  /**
   * Elements must be IFeature instances; callers pass the results of getFeature().
   */
  private static void showUpdates( Collection updates){
    if( updates.size() > 0){
      System.out.println( "Installing:");
      Iterator i = updates.iterator();
      while( i.hasNext()){
        IFeature feature = (IFeature) i.next();
        System.out.println( FeatureData.create( feature).getFullLabel() + " " + feature.getVersionedIdentifier());
      }
    }
  }
  
	// msg to display after update sites are read.
	private static String message = null;

	/**
	 * Shows the pending bad-site warning once and clears it. Later calls open no dialog until
	 * findRequiredUpdates records a new message.
	 */
	public static void checkMessages(Shell shell) {
		if( message != null){
			new BadSiteWarningDialog( shell, message).open();
      message = null;
		}
	}
	
	/*
	 * Find required updates. These are repairs and broken products.
	 * Install them.
	 */
	public static boolean findAndInstallRequiredUpdates( boolean isInstall) throws CoreException, InvocationTargetException, InterruptedException {
    // Returns true when anything was found, after installRequiredUpdates has reinitialised the
    // registry.
    return installRequiredUpdates( findRequiredUpdates( isInstall));
	}
    
  /*
   * Return a list of FeatureData items that need repair or
   * that are required updates.
   */
  private static Collection findRequiredUpdates( boolean isInstall) throws CoreException, InvocationTargetException, InterruptedException {
    // During install, the update sites are read first so that bad-site warnings are raised.
    // peekMessages keeps their text in message for install and checkMessages.
    if( isInstall){
      // during install, keep the warning messages about
      // bad update sites to show them later.

      UpdaterPlugin.getWarnings();
      ProductRegistry.getUpdateSites( false);
      message = UpdaterPlugin.peekMessages(IStatus.WARNING);
    }
    
		FindUpdates.findUpdates();
		
		Collection result = new ArrayList();

		// install repair whose parents are installed

		Iterator i = ProductRegistry.getProducts().iterator();

		while (i.hasNext()) {
			ProductData pd = (ProductData) i.next();
			// Only the latest installed version of each product is examined, and products with
			// nothing installed are skipped.
			FeatureData fd = pd.getLatestInstalledVersion();
			if (fd == null)
				continue;

			// needsRepair returns null when no repair is needed. Real products are not queued
			// here, but their patches are still checked below.
			if (!fd.isRealProduct() && fd.needsRepair() != null)
				result.add(fd);

			Iterator j = fd.getPatchList().iterator();

			while (j.hasNext()) {
				FeatureData patch = (FeatureData) j.next();

				if (patch.needsRepair() != null)
					result.add(patch);
			}
		}

		// find required updates

		Collection updates = ProductRegistry.getRecommendedUpdates();
		Iterator i1 = updates.iterator();

		while (i1.hasNext()) {
			FeatureData update = (FeatureData) i1.next();
			try {
				// An update whose required status cannot be determined is left out.
				if (update.isRequired()) {
					result.add(update);
				}
			}
			catch (CoreException e) {
				// ignore
			}
		}
		return result;
	}

  /*
   * Install required updates and the proxies needed for repairs.
   * Return true if there was anything to install.
   */
  private static boolean installRequiredUpdates( Collection updates) throws CoreException, InvocationTargetException, InterruptedException {
    // Splits the list: required updates are installed as features, and every other entry
    // contributes the proxies its needsRepair reports. For example, one required update plus one
    // feature needing two proxies gives required size 1 and repair size 2.
    Collection repair = new ArrayList();
    Collection required = new ArrayList();
    
    Iterator i = updates.iterator();

    while (i.hasNext()) {
      FeatureData update = (FeatureData) i.next();
      if (update.isRequired())
        required.add(update.getFeature());
      else
        repair.addAll(update.needsRepair());
    }
    
    // progressMessage is a static shared with InstallUpdates. It is set for the duration of these
    // installs and reset to null afterwards.
    InstallUpdates.progressMessage = Messages.get("Utilities.Repairing");
    
    if (repair.size() > 0) {

      UpdaterPlugin.logInfo("install proxies for repair");

      InstallUpdates.installProxies(repair);
    }

    if (required.size() > 0) {

      UpdaterPlugin.logInfo("install required updates");

      InstallUpdates.installFeatures(required);
    }

    InstallUpdates.progressMessage = null;
    
    // The registry is reinitialised whenever the input list is non-empty.
    if( updates.size() > 0){
      ProductRegistry.initialize();
      return true;
    }
      
    return false;
  }
  
	public static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	  * Converts the specified String into a boolean.  Anything other
	  * than "true" (ignoring case) is false.
	  */
	public static boolean toBoolean(String x) {
		return "true".equalsIgnoreCase(x);
	}

	/**
	  * Converts the specified boolean into a String.
	  */
	public static String toString(boolean x) {
		return Boolean.toString(x);
	}
    
	public static File getTempDir( File parent){
		// Any previous temp directory under parent is deleted with its contents, so the returned
		// directory starts empty. A failed mkdir is not reported.
		File temp = new File( parent, "temp");
		deleteDir( temp);
		temp.mkdir();
		return temp;
	}
    
	public static boolean deleteDir( File dir) {
		// Returns true for a missing path, and false for a plain file or a directory that cannot
		// be listed. Otherwise the contents are deleted depth first, and the result reflects only
		// the final delete of dir itself.
		if (!dir.exists())
			return true;
		if (!dir.isDirectory())
			return false;
        
		File[] files = dir.listFiles();
		if (files == null)
			return false;
                
		for (int i = 0; i < files.length; ++i) {
			if (files[i].isDirectory()) 
				deleteDir(files[i]);
			else
				files[i].delete();
		}
        return dir.delete(); 
	}
  
  public static void showURL(String url) {
    // On Windows the URL goes to the system's associated program. Elsewhere the help system's
    // browser displays it, and failures are logged as warnings.
    if (Utilities.isWin32()) {
      Program.launch(url);
    } else {
      IBrowser browser = BrowserManager.getInstance().createBrowser();
      try {
        browser.displayURL(url);
      } catch (Exception e) {
        UpdaterPlugin.logWarning(e);
      }
    }
  }
   
  public static ResourceBundle getResourceBundle( URL url, String baseName){
    try {
      // The class loader has a null parent and only the given URL, so the bundle is looked up in
      // that location alone. Returns null when no bundle for baseName exists there.
      return ResourceBundle.getBundle( baseName, Locale.getDefault(), 
          new URLClassLoader(new URL[] {url}, null));
    } catch( MissingResourceException e){
      return null;
    }
  }
  
  public static boolean contains( Object []array, Object object){
  	// Compares with equals, and null matches only null elements; an empty array gives false.
  	for( int i = 0; i < array.length; ++i){
      if( object == null){
      	if( array[ i] == null) return true;
      } else if( object.equals( array[ i])) return true;
	  
  	}
  	
  	return false;
  }
	
	// HTTP proxy settings, kept in preferences and system properties
	
	public static class HttpProxyInfo {
		/**
		 * This file is read only when the proxy preferences are not enabled, and it resolves like
		 * any other MyProperties name.
		 */
		private static final String PROXY_PROPERTIES_FILE = "httpProxy.properties";

		private static final String P_ENABLED = "enabled";
		private static final String P_HOST = "host";
		private static final String P_PORT = "port";

		/**
		 * These are the JVM system properties that carry the active proxy setting.
		 */
		private static final String S_ENABLED = "http.proxySet";
		private static final String S_HOST = "http.proxyHost";
		private static final String S_PORT = "http.proxyPort";

		/**
		 * Precedence: an http.proxySet system property that is already set is left alone;
		 * otherwise enabled preferences apply; otherwise the properties file decides. A missing
		 * file leaves all three properties cleared.
		 */
		public static void init() {
			
			Properties sys = System.getProperties();
			
			if( sys.getProperty( S_ENABLED) != null){
				// do nothing since there's already a proxy configured
				logInfo();
			} else if( getEnabled()){
				setSystemProperties(getEnabled(), getHost(), getPort());
			} else {
				MyProperties props = new MyProperties(PROXY_PROPERTIES_FILE);
				setSystemProperties(toBoolean(props.get(P_ENABLED)), props.get(P_HOST), props.get(P_PORT));
			}
		}

		public static boolean getEnabled() {
			return toBoolean(getPreference(Constants.PROXY_ENABLED));
		}

		public static String getHost() {
			return getPreference(Constants.PROXY_HOST);
		}

		public static String getPort() {
			return getPreference(Constants.PROXY_PORT);
		}

		public static void set(boolean enabled, String host, String port) {
			// Preferences are saved before the system properties change. A null host or port
			// resets that preference to its default.
			setPreference(Constants.PROXY_ENABLED, Utilities.toString(enabled));
			setPreference(Constants.PROXY_HOST, host);
			setPreference(Constants.PROXY_PORT, port);

			setSystemProperties(enabled, host, port);
		}

		private static void setSystemProperties(boolean enabled, String host, String port) {
			if (host == null)
				host = "";
			if (port == null)
				port = "";

			// An empty host disables the proxy whatever enabled says. For example, (true, '',
			// '8080') removes all three properties.
			if (host.length() == 0)
				enabled = false;

			Properties sys = System.getProperties();

			if (enabled) {
				sys.setProperty(S_ENABLED, Utilities.toString(enabled));
				sys.setProperty(S_HOST, host);
				sys.setProperty(S_PORT, port);
			}
			else {
				sys.remove(S_ENABLED);
				sys.remove(S_HOST);
				sys.remove(S_PORT);
			}

			logInfo();
		}

		private static void logInfo() {
			Properties sys = System.getProperties();
			if( sys.getProperty( S_ENABLED) == null){
				UpdaterPlugin.logInfo("http proxy info: none");
			} else {
				UpdaterPlugin.logInfo("http proxy info: " +
					"enabled=" + sys.getProperty(S_ENABLED) + 
					" " + sys.getProperty(S_HOST) +
					":" + sys.getProperty(S_PORT));
			}
		}
	}
	/**
	 * A simple wrapper around Properties.
	 */
	public static class MyProperties {
		/**
		 * Loaded on the first read and kept for the life of the object.
		 */
		private Properties properties = null;
		/**
		 * Resolved from fileName by getFile on first use and cached.
		 */
		private File file = null;
		private String fileName;

		public MyProperties(String fileName) {
			this.fileName = fileName;
		}

		public MyProperties(File file) {
			this.file = file;
			this.fileName = file.getPath();
		}

		/**
		 * Falls back to the raw name when the configuration directory cannot be determined.
		 */
		public String getPath() {
			try {
				return getFile().getPath();
			}
			catch (IOException e) {
				return fileName;
			}
		}

		public Enumeration getNames() {
			load();
			return properties.propertyNames();
		}

		public String get(String name) {
			load();
			return properties.getProperty(name);
		}

		/**
		 * A missing entry in an existing file and a missing file get separate messages. An
		 * IOException while resolving the file gives the missing-file message.
		 */
		public String getRequired(String name) throws CoreException {
			String result = get(name);

			if (result == null) {
				try {
					if (getFile().exists())
						throw UpdaterPlugin.newUpdaterException(
							Messages.get("Utilities.MissingProperty", name, getPath()));
				}
				catch (IOException e) {
				}

				throw UpdaterPlugin.newUpdaterException(Messages.get("Utilities.MissingPropertyFile", getPath()));
			}

			return result;
		}

		/**
		 * Changes stay in memory until store is called.
		 */
		public void set(String name, String value) {
			if( properties == null)
				properties = new Properties();

			properties.setProperty(name, value);
		}

		/**
		 * Writes all held entries to the resolved file, replacing its previous contents.
		 */
		public void store() throws IOException {
			if( properties == null)
				properties = new Properties();

			FileOutputStream stream = new FileOutputStream(getFile());

			try {
				properties.store( stream, null);
			}
			finally {
				stream.close();
			}
		}

		/**
		 * A missing or unreadable file leaves an empty set, so get returns null rather than
		 * throwing.
		 */
		private void load() {
			if( properties == null) {
				properties = new Properties();

				try {
					FileInputStream stream = new FileInputStream(getFile());

					try {
						properties.load(stream);
					}
					finally {
						stream.close();
					}
				}
				catch (IOException e) {
				}
			}
		}

		/**
		 * Relative names resolve against getConfigurationDir, and the result is cached in file.
		 */
		private File getFile() throws IOException {
			if( file == null) {
				file = new File(fileName);

				if (!file.isAbsolute())
					file = new File(Utilities.getConfigurationDir(), fileName);
			}

			return file;
		}
	}

	/**
	 * Reads the UPDATE_PROPERTIES file of a feature directory on first use, and serves values with
	 * their $L(...) markers expanded by expandProperty.
	 */
	public static class UpdateProperties {
		private File featureDir;
		private Properties properties;

		public UpdateProperties(File featureDir) {
			this.featureDir = featureDir;
		}

		/**
		 * A missing required value throws. A missing optional one comes back as null, which
		 * expandProperty passes through.
		 */
		public String get(String name, boolean required)
			throws CoreException {
			load();

			String result =
				properties == null ? null : properties.getProperty(name);

			if (result == null && required)
				throw UpdaterPlugin.newUpdaterException(
					Messages.get("BaseInstallHandler.MissingRequiredProperty",
					name));

			return Utilities.expandProperty(result);
		}

		public String getOS(String name) throws CoreException {
			return getOS(name, true);
		}

		/**
		 * Tries the OS-specific key first, for example 'cmd.linux' for 'cmd' on Linux, then the
		 * plain key, to which required applies.
		 */
		public String getOS(String name, boolean required) throws CoreException {
      String result = get( name + '.' + Utilities.getOS(), false);
      return result != null? result: get( name, required);
		}

		public boolean getBoolean(String name) throws CoreException {
			String value = get(name, false);

			// Values are trimmed before the case-insensitive 'true' test, so ' TRUE ' is true; any
			// other value, or no value, is false.
			if (value == null || !toBoolean(value.trim()))
				return false;

			return true;
		}

		/**
		 * Unlike MyProperties, a read failure here throws CoreException. properties is already set
		 * by then, so later calls see an empty set.
		 */
		private void load() throws CoreException {
			if (properties != null) // already loaded
				return;

			properties = new Properties();

			File file = new File(featureDir, Constants.UPDATE_PROPERTIES);

			try {
				FileInputStream stream = new FileInputStream(file);
				try {
					properties.load(stream);
				}
				finally {
					stream.close();
				}
			}
			catch (IOException e) {
				throw UpdaterPlugin.newUpdaterException(e,
          Messages.get("BaseInstallHandler.ErrorReadingProperties",
          file));
			}
		}
	}
    
    /**
     * Writes a minimal workbench.xml only when none exists. On Linux it then grants recursive a+w
     * on the directory two levels above the workbench state location.
     */
    private static void makeMetadataWritable() {
    	// create workbench metadata if it does not exist
    	// so the updater can write to it.
    	
    	File wbDir = WorkbenchPlugin.getDefault().getStateLocation().toFile();
    	wbDir.mkdirs();
    	
    	File wbFile = new File( wbDir, "workbench.xml");
    	if( !wbFile.exists()){
    		try {
    			PrintStream ps = new PrintStream( new FileOutputStream( wbFile));
    			ps.println( "<workbench version='2.0'/>");
    			ps.close();
    		} catch( IOException e){
    			// ignore errors since it's not fatal.
    		}
    	}
    	
    	// make the metadata directory writable for everyone on Linux.
    	
    	if( isLinux()){
    		File metadata = wbDir.getParentFile().getParentFile();
    		chmodLinux( "a+w", metadata);
    	}
    }
    
    /**
     * Does nothing off Linux. chmod targets '.', so dir becomes the process working directory and
     * the whole tree under it is changed.
     */
    public static void chmodLinux( String arg, File dir){
    	if( isLinux()){
    		runCommand( findLinuxExe("chmod") + " -R " + arg + " .", dir);
    	}
    }
	
    /**
     * stderr is drained on its own thread while stdout is read here, so a child that fills either
     * pipe does not stall. Both readers finish before waitFor, and any exception is logged rather
     * than thrown.
     */
    public static void runCommand( String cmd, File dir){
		try{
			Process child = Runtime.getRuntime().exec( cmd, null, dir);
			StringBuffer stderr = new StringBuffer();
			Thread errorReader = readStreamInThread( child.getErrorStream(), stderr);
			String stdout = readStream( child.getInputStream());
			errorReader.join();
			int exitValue = child.waitFor();
			UpdaterPlugin.logInfo( "ran \"" + cmd + "\" in: " + dir + Constants.NEWLINE +
				"exit: " + exitValue + Constants.NEWLINE +
				"stdout: " + stdout + Constants.NEWLINE +
				"stderr: " + stderr);
		} catch ( Exception e) {
			UpdaterPlugin.logError( "ran \"" + cmd + "\" in: " + dir + Constants.NEWLINE +
				"exception: " + e);
		}
    }
    
    /**
     * Returns the bare name when neither location exists, leaving the lookup to the PATH.
     */
    public static String findLinuxExe( String exe){
    	// look in /usr/bin and /bin before relying on the path.
    	
    	String try1 = "/usr/bin/" + exe;
    	
    	if( new File( try1).exists()) return try1;

    	String try2 = "/bin/" + exe;
    	
    	if( new File( try2).exists()) return try2;
    	
    	return exe;
    }
    
    /**
     * Joins the elements with single spaces; cmd must have at least one element.
     */
    public static String makeString( String[] cmd){
    	StringBuffer result = new StringBuffer( cmd[ 0]);
    	
    	for( int i = 1; i < cmd.length; ++i){
    		result.append( ' ').append( cmd[ i]);
    	}
    	
    	return result.toString();
    }

    /**
     * getFile keeps only the path part of the feature URL, so this suits file: site URLs.
     */
    public static File getFeatureDir( IFeature feature) throws CoreException {
      return new File( getFeatureURL( feature).getFile());
    }
    
    /**
     * Resolves features/<versioned id>/ against the feature's site URL. For example, site file:/s/
     * and id a.b_1.0.0 give file:/s/features/a.b_1.0.0/; the trailing slash makes it a directory
     * URL.
     */
    public static URL getFeatureURL( IFeature feature) throws CoreException {
      URL context = feature.getSite().getURL();
      String path = "features/" + feature.getVersionedIdentifier() + '/';
      
      try {
        return new URL( context, path);
      } catch( MalformedURLException e){
          throw UpdaterPlugin.newUpdaterException( e, 
              Messages.get( "BaseInstallHandler.BadTargetURL", feature));
      }
    }
}
