/*
 * Reduces installed plugin sites by replacing each plugin version that is not the highest for its
 * id with a stub directory that holds only a minimal manifest named PURGED. It also records, in a
 * properties file in the workspace, which update and proxy features have been purged. purge runs
 * the steps in a fixed order: delete proxy backup directories, run per-proxy purge commands, then
 * purge plugins in each site from getSitesToPurge. In its finally block it records the features
 * and stores that state. The static flag showOnly turns each step into report-only output, and
 * workbenchDir, set at the start of purge, drives site discovery and cache cleanup.
 */
package com.ibm.orca.updater;

import com.ibm.orca.updater.handlers.BaseInstallHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Cleans up unused plugins from the workspace.
 */

public class Purge {


    //
    // constants
    //


    private static final String PURGED_PLUGIN_MANIFEST =
            "Manifest-Version: 1.0\n" +
            "Bundle-Name: PURGED\n" +
            "Bundle-SymbolicName: {0}\n" +
            "Bundle-Version: {1}\n";

    /**
     * Placeholders {0} and {1} are filled with the plugin id and version by getPurgedXMLManifest.
     */
    private static final String PURGED_PLUGIN_XML =
            "<?xml version='1.0' encoding='UTF-8'?>\n" +
            "<plugin id='{0}' version='{1}' name='PURGED'/>\n";

    /**
     * Placeholders {2} and {3} take the host plugin-id and plugin-version read from the original
     * fragment.xml by FragmentParser.
     */
    private static final String PURGED_FRAGMENT_XML =
            "<?xml version='1.0' encoding='UTF-8'?>\n" +
            "<fragment id='{0}' version='{1}' name='PURGED'\n" +
            "  plugin-id='{2}' plugin-version='{3}'/>\n";

    /**
     * Resolved under workbenchDir with the plugin's versioned identifier between dir and suffix;
     * purgePlugin deletes these cache files after writing a stub.
     */
    private static final String JXE_DIR = "configuration/org.eclipse.osgi/jxes/";
    private static final String JXE_SUFFIX = ".jxe";
    private static final String MF_DIR = "configuration/org.eclipse.osgi/manifests/";
    private static final String MF_SUFFIX = ".MF";
    /**
     * A stub goes where the original manifest was, so isPluginPurged later sees one of these names
     * as the only entry.
     */
    private static final String MANIFEST_MF = "META-INF/MANIFEST.MF";
    private static final String PLUGIN_XML = "plugin.xml";
    private static final String FRAGMENT_XML = "fragment.xml";

    /**
     * Both keys are read per operating system from each proxy's update properties in
     * runPurgeCommands.
     */
    private static final String WORKINGDIR_PROPERTY = "workingDir";
    private static final String PURGE_PROPERTY      = "purge.command";

    /**
     * Set by purgeShow; while true, backups, plugins, manifests and commands are only reported,
     * and markPurged records nothing.
     */
    private static boolean showOnly; // only report, don't purge

    /**
     * Null when the workbench lookup fails, in which case getSitesToPurge returns an empty list
     * and no plugins are touched.
     */
    private static File workbenchDir;

    //
    // purge state
    //

    private static final String PURGED_FILE = "purged.properties";
    /**
     * isPurged and canPurge test only whether a key is present, so the stored value itself is
     * never compared.
     */
    private static final String DONE = "true";

    /**
     * Keys are feature versioned-identifier strings; loaded when the class initializes and written
     * only by done.store in purge's finally block.
     */
    private static Utilities.MyProperties done =
        new Utilities.MyProperties(new File(Utilities.getWorkspaceDir(), PURGED_FILE));

    /**
     * True when the feature's versioned identifier has any entry in the purge state.
     */
    public static boolean isPurged(FeatureData fd) {
        if (done.get(fd.getVersionedIdentifier().toString()) != null) return true;
        return false;
    }

    /**
     * Returns false when both the update and proxy iterators are empty or every feature they yield
     * is already recorded.
     */
    public static boolean canPurge() {
        for (Iterator i = ProductRegistry.getUpdateIterator(); i.hasNext();) {
            FeatureData fd = (FeatureData) i.next();
            if (done.get(fd.getVersionedIdentifier().toString()) == null) return true;
        }
        for (Iterator i = ProductRegistry.getProxyIterator(); i.hasNext();) {
            FeatureData fd = (FeatureData) i.next();
            if (done.get(fd.getVersionedIdentifier().toString()) == null) return true;
        }
        return false;
    }

    //
    // purge
    //

    /**
     * Displays what would be purged; doesn't actually purge anything.
     */
    public static void purgeShow()
        throws CoreException
    {
        // Passing null makes purge use a NullProgressMonitor.
        showOnly = true;
        purge(null);
    }

    /**
     * Removes unused plugins and other artifacts from the workspace.
     * Calls done() on the monitor.
     * Throws CoreException if unable to save the purge state.
     */
    public static void purge(IProgressMonitor monitor)
        throws CoreException
    {
        if (monitor == null) monitor = new NullProgressMonitor();
        try {
            // Throwable is caught so a failed lookup only disables plugin purging; deleteBackups
            // and runPurgeCommands work from proxy directories and still run.
            workbenchDir = Utilities.getTargetWorkbenchDir();
        } catch (Throwable e) {
            UpdaterPlugin.logWarning(e);
            workbenchDir = null;
        }

        // Eleven units in all: one shared by the three quick steps, ten for the per-site plugin
        // purge.
        monitor.beginTask(Messages.get("Purge.CleaningUp"), 1 + 10);
        IProgressMonitor m1 = new SubProgressMonitor(monitor, 1);
        IProgressMonitor m10 = new SubProgressMonitor(monitor, 10);
        // Each tick is reported before its step starts, so the bar advances ahead of the work.
        m1.beginTask("", 3);
        try {
            m1.worked(1);
            deleteBackups();
            m1.worked(1);
            runPurgeCommands();
            m1.worked(1);
            purgePlugins(m10);
        } finally {
            // Runs even if a step throws, so the features are recorded as purged after a partly
            // failed run; an exception from store replaces any pending one.
            markPurged();
            try {
                done.store();
            } catch (IOException e) {
                throw UpdaterPlugin.newUpdaterException(e,
                        Messages.get("Purge.ErrorSaving", done.getPath()));
            }
            monitor.done();
        }
    }

    /**
     * One tick per site; an empty site list finishes immediately.
     */
    private static void purgePlugins(IProgressMonitor monitor) {
        Collection sitesToPurge = getSitesToPurge();
        monitor.setTaskName(Messages.get("Purge.DeletingOldPluginVersions"));
        monitor.beginTask(null, sitesToPurge.size());
        for (Iterator i = sitesToPurge.iterator(); i.hasNext(); ) {
            File site = (File) i.next();
            purgePlugins(site, new SubProgressMonitor(monitor, 1));
        }
    }

    /**
     * A linked site is skipped when the last name component of its path equals an entry here.
     */
    private static final String[] IGNORE_SITES = { "sdpisv" };

    private static final String BYTE_ORDER_MARKER = "\u00ef\u00bb\u00bf";

    /**
     * Returns Collection<File>
     */
    private static Collection getSitesToPurge() {

        // Returns the workbench directory itself first, then one eclipse directory per qualifying
        // link file.
        ArrayList result = new ArrayList();

        if (workbenchDir == null) return result;

        // the workbench site, plus the sites of the com.ibm.* links

        result.add(workbenchDir);

        // Link files are properties files whose path value may start with "r " or "rw "; for
        // example "rw /opt/x" yields /opt/x/eclipse and a relative "ext" yields
        // workbenchDir/ext/eclipse.
        final String LINKS_DIR = "links";
        final String LINK_PREFIX = "com.ibm.";
        final String LINK_PATH = "path";
        final String LINK_READ = "r ";
        final String LINK_READ_WRITE = "rw ";

        File linksDir = new File(workbenchDir, LINKS_DIR);
        File[] links = linksDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; only the workbench
        // site is then purged.
        if (links == null) {
            UpdaterPlugin.logWarning("no links found: {0}", linksDir); // I18N
            return result;
        }
        for (int i = 0; i < links.length; ++i) {
            File link = links[i];
            if (!link.getName().startsWith(LINK_PREFIX)) continue;
            Utilities.MyProperties props = new Utilities.MyProperties(link);
            String path = props.get(LINK_PATH);
            if (path == null) {
                continue;
            } else if (path.startsWith(LINK_READ)) {
                path = path.substring(LINK_READ.length());
            } else if (path.startsWith(LINK_READ_WRITE)) {
                path = path.substring(LINK_READ_WRITE.length());
            }
            path = path.trim();
            File pathDir = new File(path); 
            // The ignore test uses the raw path's last component, before a relative path is
            // resolved against workbenchDir.
            if (Utilities.contains(IGNORE_SITES, pathDir.getName())) {
                continue;
            }
            if (!pathDir.isAbsolute()) {
                pathDir = new File(workbenchDir, path);
            }
            result.add(new File(pathDir, "eclipse"));
        }
        return result;
    }

    /**
     * Keeps the highest version per id in the highest map and treats every other version met as a
     * candidate. For entries x 1.0, x 2.0, x 1.5: 1.0 is kept first (candidate null); 2.0 is
     * greater, so it replaces 1.0, which becomes the candidate; 1.5 is not greater and is itself
     * the candidate. An entry whose version equals the current highest is also a candidate.
     */
    private static void purgePlugins(File eclipseDir, IProgressMonitor monitor) {
        if (!eclipseDir.isDirectory()) return; // it's possible for links to point to nonexistent dirs
        // Four units: one for loading the site, three for scanning its entries.
        monitor.beginTask("", 1 + 3);
        IProgressMonitor m1 = new SubProgressMonitor(monitor, 1);
        IProgressMonitor m3 = new SubProgressMonitor(monitor, 3);
        monitor.subTask(eclipseDir.toString());
        ISite site = getSite(eclipseDir, m1);
        if (site == null) return;
        // Temporary holding area for original plugin directories; the delete at the end succeeds
        // only if it is empty, so copies kept by the test option leave it in place.
        File save = new File(eclipseDir, "plugins.save");
        save.mkdir();
        StringBuffer msg = new StringBuffer();
        int alreadyPurged = 0;
        Map highest = new TreeMap();
        IPluginEntry[] entries = site.getPluginEntries();
        int count = site.getPluginEntryCount();
        m3.beginTask("", count);
        for (int i = 0; i < count; ++i) {
            IPluginEntry candidate = entries[i];
            String id = candidate.getVersionedIdentifier().getIdentifier();
            IPluginEntry highestSoFar = (IPluginEntry) highest.get(id);
            IPluginEntry swap;
            if (highestSoFar == null ||
                candidate.getVersionedIdentifier().getVersion().isGreaterThan(
                    highestSoFar.getVersionedIdentifier().getVersion()))
            {
                // swap
                highest.put(id, candidate);
                swap = candidate;
                candidate = highestSoFar;
                highestSoFar = swap;
            }
            if (candidate != null) {
                //
                // try to locate the corresponding plugin directory
                //
                VersionedIdentifier vid = candidate.getVersionedIdentifier();
                File dir = getPluginDir(eclipseDir, vid);
                // A candidate with no directory on disk is logged but neither counted nor listed.
                if (dir == null) {
                	UpdaterPlugin.logWarning("can't find plugin dir for {0} in {1}", vid, eclipseDir);
                } else if (isPluginPurged(dir)) {
                    ++alreadyPurged;
                } else {
                    // In show mode nothing is changed, yet the candidate is still listed as
                    // removed.
                    if (!showOnly) {
                        try {
                            purgePlugin(dir, save, candidate);
                        } catch (Throwable e) {
                            UpdaterPlugin.logWarning(e);
                        }
                    }
                    msg.append(Constants.INDENT).append(candidate);
                }
            }
            m3.worked(1);
        }
        save.delete();
        if (alreadyPurged > 0) {
            showMsg("purge: already purged in {0}: {1}", eclipseDir, new Integer(alreadyPurged));
        }
        if (msg.length() > 0) {
            showMsg("purge: remove plugins in {0}:{1}", eclipseDir, msg);
        }
        monitor.done();
    }

    /**
     * Tries to load the site; on CoreException it strips byte-order marks and retries once, but
     * only if at least one manifest was changed. A MalformedURLException returns null without a
     * retry, and any failure of the retry also yields null.
     */
    private static ISite getSite(File eclipseDir, IProgressMonitor monitor) {
        try {
            return SiteManager.getSite(eclipseDir.toURL(), monitor);
        } catch (MalformedURLException e) {
            // should not happen
            UpdaterPlugin.logWarning(e);
            return null;
        } catch (CoreException e) {
            UpdaterPlugin.logWarning(e);
        }
        // retry once after stripping byte-order marks from the plugin manifests
        if (!fixXMLFiles(eclipseDir)) {
            return null;
        }
        try {
            return SiteManager.getSite(eclipseDir.toURL(), null);
        } catch (Throwable e1) {
            return null;
        }
    }

    /**
     * Chooses the stub text first: the bundle manifest template when META-INF/MANIFEST.MF exists,
     * otherwise the plugin.xml or fragment.xml template. The original directory is moved into
     * saveDir, the stub is written at the same path, and the saved copy is deleted unless the test
     * option is set. On failure the original is moved back.
     */
    private static void purgePlugin(File dir, File saveDir, IPluginEntry plugin) {
        File manifest = new File(dir, MANIFEST_MF);
        String contents;

        if (manifest.exists()) {
            contents = getPurgedManifest(plugin);
        } else {
            manifest = new File(dir, plugin.isFragment() ?
                    FRAGMENT_XML : PLUGIN_XML);
            contents = getPurgedXMLManifest(manifest, plugin);
        }

        // Null means no stub could be built, so the plugin directory is left unchanged.
        if (contents == null) return;

        File save = new File(saveDir, dir.getName());

        //
        // move the current directory aside
        //

        if (save.exists()) {
            // Clears a leftover from an earlier run so the rename into the save directory has a
            // free target.
            if (save.isDirectory()) {
                Utilities.deleteDir(save);
            } else {
                save.delete();
            }
        }
        dir.renameTo(save);

        //
        // create the purged plugin
        //

        try {
            // After the rename the plugin directory is gone, so mkdirs recreates it, plus META-INF
            // for bundle manifests.
            manifest.getParentFile().mkdirs();
            Utilities.writeFile(manifest, contents);
            // When Options.checkTestPurge is true the moved original stays in plugins.save.
            if (!Options.checkTestPurge()) Utilities.deleteDir(save);
        } catch (Throwable e) {
            // Rollback removes the partial stub before moving the saved original back under its
            // old name.
            UpdaterPlugin.logWarning("restoring {0} from {1} due to {2}", dir, save, e);
            Utilities.deleteDir(dir);
            save.renameTo(dir);
            return; // no JXE cleanup
        }

        //
        // cleanup JXE and manifest cache
        //

        VersionedIdentifier vid = plugin.getVersionedIdentifier();

        // workbenchDir is non-null here, because getSitesToPurge returns no sites when it is null.
        File jxe = new File(workbenchDir, JXE_DIR + vid + JXE_SUFFIX);
        if (jxe.exists()) jxe.delete();

        File mf = new File(workbenchDir, MF_DIR + vid + MF_SUFFIX);
        if (mf.exists()) mf.delete();

    }

    /**
     * Only plain plugins get a bundle stub; a fragment with MANIFEST.MF is logged and left intact.
     */
    private static String getPurgedManifest(IPluginEntry plugin) {
        if (plugin.isFragment()) {
            UpdaterPlugin.logWarning("skipping fragment: {0}", plugin);
            return null;
        }
        VersionedIdentifier vid = plugin.getVersionedIdentifier();
        return Utilities.format(PURGED_PLUGIN_MANIFEST, vid.getIdentifier(), vid.getVersion());
    }

    /**
     * A plugin stub needs only id and version; a fragment stub also needs its host plugin id and
     * version, so the original fragment.xml must exist and parse.
     */
    private static String getPurgedXMLManifest(File manifest, IPluginEntry plugin) {
        if (!plugin.isFragment()) {
            VersionedIdentifier vid = plugin.getVersionedIdentifier();
            return Utilities.format(PURGED_PLUGIN_XML, vid.getIdentifier(), vid.getVersion());
        }
        if (!manifest.exists()) {
            UpdaterPlugin.logWarning("fragment manifest not found: {0}", manifest);
            return null;
        }
        Fragment fragment = FragmentParser.parse(plugin, manifest);
        return (fragment == null) ? null : fragment.getPurgedXMLManifest();
    }

    /**
     * Counts as purged when the listing is null, empty, or has exactly one entry named plugin.xml,
     * fragment.xml or META-INF, which is the shape purgePlugin leaves; two or more entries mean
     * not purged.
     */
    private static boolean isPluginPurged(File dir) {
        String[] files = dir.list();
        if (files == null) return true;
        if (files.length == 0) return true;
        if (files.length > 1) return false;
        if (files[0].equals(PLUGIN_XML)) return true;
        if (files[0].equals(FRAGMENT_XML)) return true;
        if (files[0].equals("META-INF")) return true;
        return false;
    }

    /**
     * Locates a plugin directory; returns null if none is found.
     */
    private static File getPluginDir(File parent, VersionedIdentifier vid) {
        File plugins = new File(parent, "plugins/");

        // look for:
        //      plugins/<id_version>/
        // or   plugins/<id>/
        // or   plugins/<id_version without any trailing .0 versions>/

        File d1 = new File(plugins, vid.toString());
        if (d1.isDirectory()) {
            return d1;
        }
        File d2 = new File(plugins, vid.getIdentifier().toString());
        if (d2.isDirectory()) {
            return d2;
        }
        File d3;
        String v = vid.toString();
        for (;;) {
            int i = v.lastIndexOf(".0");
            if (i != v.length() - ".0".length()) break;
            v = v.substring(0, i);
            d3 = new File(plugins, v);
            if (d3.isDirectory()) {
                return d3;
            }
        }

        // look for plugins/<id>_<version with _ not .>/

        File d4 = new File(plugins,
                    vid.getIdentifier().toString()
                    + '_'
                    + vid.getVersion().toString().replace('.', '_'));
        if (d4.isDirectory()) {
            return d4;
        }

        return null;
    }


    /**
     * Records every update and proxy feature whether or not any plugin was removed; show mode
     * records nothing.
     */
    private static void markPurged() {
        if (showOnly) return;
        for (Iterator i = ProductRegistry.getUpdateIterator(); i.hasNext();) {
            FeatureData fd = (FeatureData) i.next();
            done.set(fd.getVersionedIdentifier().toString(), DONE);
        }
        for (Iterator i = ProductRegistry.getProxyIterator(); i.hasNext();) {
            FeatureData fd = (FeatureData) i.next();
            done.set(fd.getVersionedIdentifier().toString(), DONE);
        }
    }

    /**
     * Skips proxies already purged. A CoreException while reading the command counts as no
     * command. Each command gets a fresh temp directory under the proxy, with $D(temp) in
     * workingDir replaced by its path. The temp directory is deleted in finally even when the
     * command fails, and any Throwable is logged so the next proxy still runs.
     */
    private static void runPurgeCommands() {
        for (Iterator i = ProductRegistry.getProxyIterator(); i.hasNext();) {
            FeatureData proxy = (FeatureData) i.next();
            if (Purge.isPurged(proxy)) continue;
            Utilities.UpdateProperties properties = new Utilities.UpdateProperties(proxy.getDir());
            String command = null;
            try {
                command = properties.getOS(PURGE_PROPERTY, false);
            } catch (CoreException e) {
                // no purge command
            }
            if (command == null || command.length() == 0) continue;
            File temp = Utilities.getTempDir(proxy.getDir());
            try {
                String workingDir =
                    Utilities.expandProperty(properties.getOS(WORKINGDIR_PROPERTY, false),
                                             "$D(temp)", temp.getPath());
                // A null working directory means the command is not run, only logged.
                if (workingDir == null) {
                    UpdaterPlugin.logInfo("{0} not set for {1}", WORKINGDIR_PROPERTY, proxy.getIdentifier());
                } else {
                    if (showOnly) {
                        System.out.println(Utilities.format("run purge command \"{0}\" in \"{1}\"",
                                    command, workingDir));
                    } else {
                        BaseInstallHandler.runCommand(command, null, new File(workingDir));
                    }
                }
            } catch (Throwable e) {
                UpdaterPlugin.log(e);
            } finally {
                Utilities.deleteDir(temp);
            }
        }
    }

    /**
     * Unlike runPurgeCommands this covers every proxy, including ones already recorded as purged.
     */
    private static void deleteBackups() {
        StringBuffer msg = new StringBuffer();
        for (Iterator i = ProductRegistry.getProxyIterator(); i.hasNext();) {
            FeatureData proxy = (FeatureData) i.next();
            File backupDir = new File(proxy.getDir(), BaseInstallHandler.BACKUP_DIR);
            if (!backupDir.exists()) continue;
            // do the delete
            if (!showOnly) Utilities.deleteDir(backupDir);
            msg.append(Constants.INDENT).append(backupDir);
        }
        if (msg.length() > 0) {
            showMsg("purge: delete backup directories:{0}", msg); // I18N
        }
    }

    /**
     * Returns true if any plugin.xml or fragment.xml under plugins/ started with the mark; |=
     * evaluates both calls so each file is checked.
     */
    private static boolean fixXMLFiles(File eclipseDir) {
        boolean result = false;
        File pluginsDir = new File(eclipseDir, "plugins/");
        File[] list = pluginsDir.listFiles();
        if (list == null) return result;
        for (int i = 0; i < list.length; ++i) {
            result |= fixXMLFile(new File(list[i], PLUGIN_XML));
            result |= fixXMLFile(new File(list[i], FRAGMENT_XML));
        }
        return result;
    }

    /**
     * Returns true when the mark was found, even in show mode where the file is not rewritten; a
     * missing file or an IOException returns false.
     */
    private static boolean fixXMLFile(File manifest) {
        if (!manifest.exists()) return false;
        try {
            FileInputStream stream = new FileInputStream(manifest);
            String contents = "";
            try {
                contents = Utilities.readStream(stream);
            } finally {
                stream.close();
            }
            if (contents.startsWith(BYTE_ORDER_MARKER)) {
                // Drops the three leading characters that matched BYTE_ORDER_MARKER.
                contents = contents.substring(3);
                if (!showOnly) {
                    manifest.delete();
                    Utilities.writeFile(manifest, contents);
                }
                showMsg("purge: removed byte-order mark: {0}", manifest);
                return true;
            }
        } catch (IOException e) {
            UpdaterPlugin.logWarning("error re-writing {0}: {1}", manifest, e);
        }
        return false;
    }

    /**
     * Prints to standard output in show mode, otherwise logs at info level; the overloads format
     * with Utilities.format first.
     */
    private static void showMsg(String msg) {
        if (showOnly) {
            System.out.println(msg);
        } else {
            UpdaterPlugin.logInfo(msg);
        }
    }

    private static void showMsg(String format, Object arg) {
        showMsg(Utilities.format(format, arg));
    }

    private static void showMsg(String format, Object arg1, Object arg2) {
        showMsg(Utilities.format(format, arg1, arg2));
    }

    /**
     * DOM parser for fragment manifests.
     */
    private static class FragmentParser {

        /**
         * The root element name and the two attributes that must both be present for a fragment
         * stub.
         */
        private static final String FRAGMENT_NODE = "fragment";
        private static final String PLUGIN_ID_ATTR = "plugin-id";
        private static final String PLUGIN_VERSION_ATTR = "plugin-version";

        FragmentParser() {}

        // pseudo-singleton builder
        private static DocumentBuilder builder = null;

        public static Fragment parse(IPluginEntry p, File manifest) {
            try {

                // Built lazily on first use and reused by later parses; external entities and DTD
                // loading are turned off so only the manifest file itself is read.
                if (builder == null) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    factory.setIgnoringComments(true);
                    factory.setIgnoringElementContentWhitespace(true);
                    factory.setCoalescing(true);
                    // don't resolve external entities or DTDs
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    builder = factory.newDocumentBuilder();
                    builder.setErrorHandler(new MyErrorHandler());
                }

                // The reader decodes the file with the platform default charset.
                Document document = builder.parse(new InputSource(new InputStreamReader(new FileInputStream(manifest))));
                Node root = document.getDocumentElement();
                String name = root.getNodeName();
                // Any root element other than fragment yields null, so the plugin stays unpurged.
                if (!FRAGMENT_NODE.equals(name)) {
                    UpdaterPlugin.logWarning("expected fragment, found {0} in {1}", name, manifest);
                    return null;
                }

                // Both host attributes are required; a missing one yields null.
                String pluginId = getAttribute(root, PLUGIN_ID_ATTR);
                if (pluginId == null) {
                    UpdaterPlugin.logWarning("no plugin-id found in {0}", manifest);
                    return null;
                }

                String pluginVersion = getAttribute(root, PLUGIN_VERSION_ATTR);
                if (pluginVersion == null) {
                    UpdaterPlugin.logWarning("no plugin-version found in {0}", manifest);
                    return null;
                }
                
                return new Fragment(p, pluginId, pluginVersion);

            } catch (Throwable e) {
                // Every parse, configuration or I/O error yields null, so purgePlugin leaves the
                // fragment untouched.
                UpdaterPlugin.logWarning("error parsing {0}: {1}", manifest, e);
                return null;
            }
        }

        /**
         * Returns null when the named attribute is absent.
         */
        private static String getAttribute(Node node, String name) {
            NamedNodeMap attrMap = node.getAttributes();
            Node attr = attrMap.getNamedItem(name);
            return (attr == null) ? null : attr.getNodeValue();
        }

        /**
         * Rethrows errors and fatal errors so parsing aborts into parse's catch block; warnings
         * are dropped.
         */
        private static class MyErrorHandler implements ErrorHandler {
            MyErrorHandler() {}
            public void error(SAXParseException exception) throws SAXParseException { throw exception; }
            public void fatalError(SAXParseException exception) throws SAXParseException { throw exception; }
            public void warning(SAXParseException exception) { /* ignore */ }
        }

    }

    /**
     * Holds a fragment's plugin entry with its host plugin id and version; getPurgedXMLManifest
     * fills all four placeholders of the fragment template.
     */
    private static class Fragment {
        private IPluginEntry pe;
        private String pluginId;
        private String pluginVersion;
        public Fragment(IPluginEntry pe, String pluginId, String pluginVersion) {
            this.pe = pe;
            this.pluginId = pluginId;
            this.pluginVersion = pluginVersion;
        }
        public String getPurgedXMLManifest() {
            VersionedIdentifier vid = pe.getVersionedIdentifier();
            return Utilities.format(PURGED_FRAGMENT_XML,
                    new Object[] { vid.getIdentifier(), vid.getVersion(), pluginId, pluginVersion});
        }
    }

}
