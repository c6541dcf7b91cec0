/*
 * Reads a feature's update manifest and keeps what it declares: the features it requires, the ids
 * it upgrades, the ids it includes with their locations, a fixed set of options and an optional
 * notice. The constructor finds the feature's non-plugin entry for the manifest, opens its single
 * archive and has ManifestParser parse the stream into this object. Requires and includes are map
 * keys whose values start as null and are resolved to FeatureData on the first getRequires or
 * getIncludes call, then cached. Options are checked against a table of four names, each with an
 * absent value and a present value.
 */
package com.ibm.orca.updater;

import com.ibm.orca.updater.handlers.ManifestParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.core.internal.runtime.ResourceTranslator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.util.Assert;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.VersionedIdentifier;

/**
 * Contents of the update manifest (update.xml, read by ManifestParser) of a feature: the features it requires,
 * upgrades and includes, its options and an optional notice that is shown to the user.
 */
public class UpdateData {
    /**
     * Option names accepted by setOption and getOption; any other name is rejected by
     * getOptionInfo.
     */
    private static final String STOP_OPTION = "stop-workbench";
    private static final String WARN_OPTION = "warn-restart";
    private static final String INIT_OPTION = "init-workbench";
    private static final String DISABLE_ROLLBACK_OPTION = "disable-rollback";

    /**
     * An inner (non-static) class, because it reads the enclosing UpdateData's feature for the
     * bundle lookup, toString and getUpdate; it must be created after feature is set.
     */
    public class Notice {
        public final String text;
        public final String url;
        public final boolean remoteOnly;
        /**
         * Loaded on the first expandProperties call and reused for later strings of the same
         * notice.
         */
        private ResourceBundle bundle = null;

        public Notice(String text, Collection args, String url, boolean remoteOnly) {
            // args must be non-null and hold only Strings. Each is property-expanded and, if all
            // digits, number-formatted before being put into the expanded text.
            String[] formattedArgs = formatArgs(args);
            this.text = Utilities.format(expandProperties(text), formattedArgs);
            this.url = expandProperties(url);
            this.remoteOnly = remoteOnly;
        }

        public String toString() {
            return "" + feature.getVersionedIdentifier() + " text=" + text + " url=" + url + " remote-only="
                    + remoteOnly;
        }

        public FeatureData getUpdate() {
            return FeatureData.create(feature);
        }

        private String[] formatArgs(Collection args) {
            String[] a = new String[args.size()];
            int i = 0;
            for (Iterator iter = args.iterator(); iter.hasNext();) {
                String arg = (String) iter.next();
                arg = expandProperties(arg);
                // For example, "1234567" becomes "1,234,567" in an English locale. A digit string
                // too long for a long makes new Long throw NumberFormatException.
                if (arg.matches("^\\d+$")) // is arg entirely digits
                arg = NumberFormat.getIntegerInstance().format(new Long(arg).longValue());
                a[i++] = arg;
            }
            return a;
        }

        private String expandProperties(String s) {
            if (s == null)
                return null;

            // Tries the "update" bundle at the feature's URL first. A CoreException there is
            // swallowed, and a null result or a failure falls back to the "feature" bundle at
            // feature.getURL().
            if (bundle == null) {
                try {
                    bundle = Utilities.getResourceBundle(Utilities.getFeatureURL(feature), "update");
                }
                catch (CoreException e) {
                }
                if (bundle == null)
                    bundle = Utilities.getResourceBundle(feature.getURL(), "feature");
            }

            // A string that is a %key is looked up in bundle; other text comes back unchanged.
            return ResourceTranslator.getResourceString(null, s, bundle);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Private Members

    private static final String[][] optionInfo =
            { { STOP_OPTION, "false", "true" }, { WARN_OPTION, "false", "true" }, { INIT_OPTION, "false", "true" },
                    { DISABLE_ROLLBACK_OPTION, "false", "true" } };

    private IFeature feature;
    /**
     * Option name to value; a key present with a null value means the option was given without a
     * value (see getOption).
     */
    private Map options = new LinkedHashMap();
    /**
     * Included id to its proxy FeatureData, null until getIncludes resolves it; the location map
     * holds the same ids with their location strings.
     */
    private Map includes = new LinkedHashMap();
    private Map location = new LinkedHashMap();
    private HashSet upgrades = new HashSet();
    /**
     * Required VersionedIdentifier to the FeatureData chosen for it, null until getRequires
     * resolves it.
     */
    private Map requires = new LinkedHashMap();
    private boolean stopRSDP = false;
    private Notice notice = null;

    // ////////////////////////////////////////////////////////////////////////
    // Constructors

    public UpdateData() {
    }

    public UpdateData(IFeature feature) throws CoreException {
        this.feature = feature;
        // feature must be non-null. getNonPluginStream throws if the manifest entry is missing or
        // does not have exactly one archive.
        InputStream in = getNonPluginStream(Constants.UPDATE_MANIFEST);
        try {
            new ManifestParser().parse(this, in);
        }
        finally {
            // A failure on close is ignored, so it cannot replace the parse result or an exception
            // already thrown by the parser.
            try {
                in.close();
            }
            catch (IOException e) {
            }
        }
    }

    public void setNotice(String text, Collection args, String url, boolean remoteOnly) {
        notice = new Notice(text, args, url, remoteOnly);
    }

    public Notice getNotice() {
        return notice;
    }

    /**
     * Depends only on includes: an update with requires or upgrades but no includes still counts
     * as empty.
     */
    public boolean isEmpty() {
        if (includes.size() == 0)
            return true;
        return false;
    }

    public void addRequires(String id, String version) {
        // A null version becomes Constants.DEFAULT_VERSION. Adding the same id and version again
        // keeps its place in the LinkedHashMap and resets its resolved value to null.
        VersionedIdentifier vid =
                new VersionedIdentifier(id, version != null ? version : Constants.DEFAULT_VERSION);
        requires.put(vid, null);
    }

    public void addIncludes(String id, String optional, String location) {
        // A non-null optional names a bean, and the include is recorded only if that bean is
        // installed; null means the include is unconditional.
        if (optional != null) {
            if (!Utilities.isBeanInstalled(optional))
                return;
        }
        // A repeated id overwrites its location and clears any proxy already resolved for it.
        includes.put(id, null);
        this.location.put(id, location);
    }

    public String getLocation(String id) {
        return (String) location.get(id);
    }

    public void addUpgrades(String id) {
        upgrades.add(id);
    }

    public Collection getRequires() throws CoreException {
        Iterator i = requires.keySet().iterator();
        while (i.hasNext()) {
            VersionedIdentifier vid = (VersionedIdentifier) i.next();
            // Only unresolved keys are looked up, so repeated calls reuse earlier results.
            if (requires.get(vid) == null) {
                FeatureData fd = FeatureData.get(vid);
                // Falls back to the product registry when the feature is unknown or has no URL. If
                // no product has that id, the key is skipped and its value stays null in the
                // returned collection.
                if (fd == null || fd.getFeature().getURL() == null) {
                    ProductData pd = ProductRegistry.getProduct(vid.getIdentifier());
                    if (pd != null) {
                        FeatureData l1 = pd.getLatestInstalledVersion();
                        FeatureData l2 = pd.getLatestVersion();
                        // Prefers the latest installed version, then the latest available one, as
                        // long as it is at least the required version. Example: requires 2.0,
                        // installed 1.5, latest 2.1 picks 2.1; if the latest were 1.8 it throws.
                        if (l1 != null && l1.compareVersion(vid) >= 0)
                            fd = l1;
                        else if (l2 != null && l2.compareVersion(vid) >= 0)
                            fd = l2;
                        else
                            throw UpdaterPlugin.newUpdaterException(Messages.get("UpdateData.UpdateNotFound", pd
                                    .getLabel(), vid.getVersion()));
                    }
                    else
                        continue;
                }
                // Replacing the value of an existing key is not a structural change, so the keySet
                // iterator stays valid.
                requires.put(vid, fd);
            }
        }
        // Values come in insertion order and can include nulls for ids skipped above.
        return requires.values();
    }

    public Collection getIncludes() throws UpdaterPlugin.UpdaterException {
        Iterator i = includes.keySet().iterator();
        while (i.hasNext()) {
            String id = (String) i.next();
            if (includes.get(id) == null) {
                // Every included id must have a registry proxy; the first id without one aborts
                // the call. Proxies already resolved stay cached.
                FeatureData proxy = ProductRegistry.getProxy(id);
                if (proxy == null)
                    throw UpdaterPlugin.newUpdaterException(Messages.get("UpdateData.ProxyNotFound", id));
                includes.put(id, proxy);
            }
        }
        return includes.values();
    }

    public Collection getUpgrades() {
        return upgrades;
    }

    public boolean getStopRSDP() {
        return stopRSDP;
    }

    public void setStopRSDP(boolean value) {
        stopRSDP = value;
    }

    public String getOption(String name) {
        // An explicit value wins. Otherwise a name present with a null value gives info[2]
        // ("true") and an absent name gives info[1] ("false"). Example: setOption("warn-restart",
        // null) makes getOption return "true".
        String result = (String) options.get(name);
        if (result != null)
            return result;
        String[] info = getOptionInfo(name);
        return options.containsKey(name) ? info[2] : info[1];
    }

    public boolean getInitOption() {
        return getBooleanOption(INIT_OPTION);
    }

    public boolean getStopOption() {
        return getBooleanOption(STOP_OPTION);
    }

    public String getDisableRollBackOption() {
        return getOption(DISABLE_ROLLBACK_OPTION);
    }

    private boolean getBooleanOption(String name) {
        return Utilities.toBoolean(getOption(name));
    }

    public void setOption(String name, String value) {
        // Validates the name before storing, so options only ever holds names from optionInfo.
        getOptionInfo(name); // check that the name is okay
        options.put(name, value);
    }

    private String[] getOptionInfo(String name) {
        for (int i = 0; i < optionInfo.length; i++)
            if (name.equals(optionInfo[i][0]))
                return optionInfo[i];
        // Throws for an unknown name, so the return below is not reached.
        Assert.isLegal(false, "bad option name: " + name);
        return null;
    }

    public IFeature getFeature() {
        return feature;
    }

    public String getName() {
        // Null when the no-argument constructor left feature unset.
        return feature == null ? null : feature.getVersionedIdentifier().toString();
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("UpdateData: ");
        s.append(getName());
        // Lists only the keys, so printing never triggers resolution or its exceptions.
        Collection requires = this.requires.keySet();
        s.append(Constants.INDENT + "requires: " + requires.size());
        for (Iterator i = requires.iterator(); i.hasNext();) {
            VersionedIdentifier vid = (VersionedIdentifier) i.next();
            s.append(Constants.INDENT2 + vid);
        }
        s.append(Constants.INDENT + "upgrades: " + upgrades.size());
        for (Iterator i = upgrades.iterator(); i.hasNext();) {
            String id = (String) i.next();
            s.append(Constants.INDENT2 + id);
        }
        Collection includes = this.includes.keySet();
        s.append(Constants.INDENT + "includes: " + includes.size());
        for (Iterator i = includes.iterator(); i.hasNext();) {
            String id = (String) i.next();
            s.append(Constants.INDENT2 + id);
        }
        return s.toString();
    }

    /**
     * Does this update update something that is installed?
     * 
     */
    public boolean isRequired() {
        // Returns true at the first upgraded id whose proxy is installed and logs that id as the
        // reason; returns false when there are no upgrades.
        for (Iterator i = upgrades.iterator(); i.hasNext();) {
            String id = (String) i.next();
            FeatureData proxy = ProductRegistry.getProxy(id);
            if (proxy != null && proxy.isInstalled()) {
                UpdaterPlugin.logInfo("update {0} required due to: {1}", getName(), id);
                return true;
            }
        }
        return false;
    }

    private InputStream getNonPluginStream(String id) throws CoreException {
        INonPluginEntry[] nonPluginEntries = feature.getNonPluginEntries();
        for (int i = 0; i < nonPluginEntries.length; i++) {
            INonPluginEntry entry = nonPluginEntries[i];
            if (entry.getIdentifier().equals(id)) {
                ContentReference[] archives = feature.getFeatureContentProvider().getNonPluginEntryArchiveReferences(
                        entry, null);
                // The manifest entry must map to exactly one archive; zero or several is an error.
                if (archives.length != 1) {
                    throw UpdaterPlugin.newUpdaterException(Messages.get("UpdateData.WrongNumberOfDataFiles",
                            new Integer(archives.length), feature));
                }
                try {
                    return archives[0].getInputStream();
                }
                catch (IOException e) {
                    throw UpdaterPlugin.newUpdaterException(e, Messages.get("UpdateData.ErrorOpeningStream", feature));
                }
            }
        }
        // Reached only when no non-plugin entry has the given id.
        throw UpdaterPlugin.newUpdaterException(Messages.get("UpdateData.NoManifestFound", feature));
    }
}
