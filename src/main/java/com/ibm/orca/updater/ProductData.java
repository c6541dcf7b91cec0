package com.ibm.orca.updater;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import org.eclipse.jface.util.Assert;
import org.eclipse.swt.graphics.Image;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.IURLEntry;
import org.eclipse.update.internal.search.UpdateSiteAdapter;
import org.eclipse.update.search.IUpdateSiteAdapter;

/**
 * Feature with version history for a product.
 * The first element of the version history is the product feature.
 * The version history is in increasing version number order.
 */
public class ProductData implements Comparable {

  private String identifier;

  /**
   * Maps each version key to its FeatureData. Iteration follows the ordering of the keys, which
   * every "first", "latest" and "later" lookup here depends on.
   */
  private TreeMap versions;

  private static final String UPDATE_SUFFIX = ".update";

  private static final String DISCOVERY_SUFFIX = ".discovery";

  /**
   * Create a new object for the given identifier.
   * @param identifier the product identifier
   * @param fd the version data
   */
  public ProductData(String identifier,
                     FeatureData fd) {
    this.identifier = identifier;
    versions = new TreeMap();
    // Every instance holds at least one version from construction on, so getProductFeature never
    // meets an empty map.
    addVersion(fd);
  }

  /**
   * Compare two products for ordering.
   * New features sort after old features and then they are
   * ordered by label
   * @param o the other ProductData
   * @return 1, 0, -1
   */
  public int compareTo(Object o) {
    // Installed new features sort after all others. Within each group the order is by label using
    // case-sensitive String.compareTo, so equal labels compare as 0.
    ProductData that = (ProductData) o;

    boolean thisNew = this.isInstalledNewFeature();
    boolean thatNew = that.isInstalledNewFeature();
    if (thisNew && !thatNew) return 1;
    if (!thisNew && thatNew) return -1;

    return this.getLabel().compareTo(that.getLabel());
  }

  /**
   * Generate debugging println.
   * @return the formatted product data
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("product: ");
    result.append(getLabel());
    result.append(' ');
    result.append(getIdentifier());

    result.append(Constants.INDENT);
    result.append("site:      ");
    result.append(getSite().getURL());

    IUpdateSiteAdapter updates = getUpdateSite(false);
    if (updates != null) {
      result.append(Constants.INDENT);
      result.append("updates:   ");
      result.append(updates.getURL());
    }

    Iterator i = getDiscoverySites().iterator();
    while (i.hasNext()) {
      IUpdateSiteAdapter discovery = (IUpdateSiteAdapter) i.next();
      result.append(Constants.INDENT);
      result.append("discovery: ");
      result.append(discovery.getURL());
    }

    Iterator versionIterator = getVersions().iterator();
    while (versionIterator.hasNext()) {
      FeatureData fd = (FeatureData) versionIterator.next();
      result.append(Constants.INDENT);
      fd.append(result);
    }
    return result.toString();
  }

  /**
   * Get the product identifier.
   * @return the identifier
   */
  public String getIdentifier() {
    return identifier;
  }

  /**
   * Get the versions of the product.
   * The most recent version is last in the list.
   * @return the product versions as FeatureData objects
   */
  public Collection getVersions() {
    return versions.values();
  }

  /**
   * Add a version of the product, replacing any with the same version.
   */
  public void addVersion(FeatureData fd) {
    String identifier = fd.getIdentifier();

    // A version with a different identifier fails the assertion and is never added.
    if (!this.identifier.equals(identifier)) {
      Assert.isTrue(false, 
                    "feature identifier mismatch: " + this.identifier + ' ' + identifier);
    }

    // A version key that is already present replaces the earlier FeatureData.
    versions.put(fd.getVersion(), fd);
  }

  /**
   * Get the Eclipse site for the product.
   */
  public ISite getSite() {
    return getProductFeature().getFeature().getSite();
  }

  /**
   * Check if the feature is the installed updater code.
   * @return true if it is
   */
  public boolean isUpdater() {
    return Constants.isUpdaterId(getIdentifier());
  }

  /**
   * Check if the product is a new feature, installed or not.
   * @return true if it is
   */
  public boolean isNewFeature() {
    if (   isInstalledNewFeature()
        || isUninstalledNewFeature()) {
      return true;
    }
    else {
      return false;
    }
  }

  public boolean isInstalledNewFeature() {
    IConfiguredSite cSite = getSite().getCurrentConfiguredSite();
    // A feature with no current configured site is never counted as an installed new feature.
    if (   cSite != null
        && cSite.equals(Utilities.getNewFeaturesSite())) { 
      return true;
    }
    else {
      return false;
    }
  }

  public boolean isUninstalledNewFeature() {
    // True whenever no version is installed. isNewFeature is therefore true for any product with
    // nothing installed.
    if (getLatestInstalledVersion() == null) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Get the product label.
   * This is from the first version of the product.
   * @return the label
   */
  public String getLabel() {
    return getProductFeature().getLabel();
  }

  public Image getImage() {
    return getProductFeature().getImage();
  }

  /**
   * Get the product feature.
   * This is the oldest known version of the product.
   * @return the product feature
   */
  public FeatureData getProductFeature() {
    // The first entry in key order, which is the lowest version. The label and image come from it.
    return (FeatureData) getVersions().iterator().next();
  }

  /**
   * Get the latest version of the product that rollback is
   * possible to.
   * This is the latest installed version that cannot be rolled
   * back, or the product feature if there is none.
   * @return the version
   */
  public FeatureData getLatestRollbackVersion() {
    // When no installed version is pinned, rollback can go as far back as the oldest known
    // version.
    FeatureData latest = getLatestNoRollbackVersion();
    if (latest != null) return latest;
    return getProductFeature();
  }

  /**
   * Get the latest installed version that cannot be rolled-back.
   * @return the version
   */
  private FeatureData getLatestNoRollbackVersion() {
    // The loop keeps the last match, so it yields the highest matching version. The same holds for
    // the other getLatest methods.
    FeatureData result = null;
    Iterator i = getVersions().iterator();
    while (i.hasNext()) {
      FeatureData fd = (FeatureData) i.next();
      if (   fd.isInstalled()
          && !fd.canRollback()) {
        result = fd;
      }
    }
    return result;
  }

  /**
   * Get the latest installed version.
   * @return the version
   */
  public FeatureData getLatestInstalledVersion() {
    FeatureData result = null;
    Iterator i = getVersions().iterator();
    while (i.hasNext()) {
      FeatureData fd = (FeatureData) i.next();
      if (fd.isInstalled()) {
        result = fd;
      }
    }
    return result;
  }

  /**
   * Get the latest checked or installed version.
   * @return the version
   */
  public FeatureData getLatestCheckedVersion() {
    FeatureData result = null;
    Iterator i = getVersions().iterator();
    while (i.hasNext()) {
      FeatureData fd = (FeatureData) i.next();
      if (   fd.isChecked()
          || fd.isInstalled()) {
        result = fd;
      }
    }
    return result;
  }

  /**
   * Get the latest version.
   * @return the version
   */
  public FeatureData getLatestVersion() {
    FeatureData result = null;
    Iterator i = getVersions().iterator();
    while (i.hasNext()) {
      FeatureData fd = (FeatureData) i.next();
      result = fd;
    }
    return result;
  }

  /**
   * Get versions later then the given one.
   * This does not include the given version.
   * @param current the version
   * @return the later versions
   */
  public Collection getLaterVersions(FeatureData current) {
    // Versions are matched by identity, so current must be the instance held in this product. If
    // it is not found, the result is empty.
    Collection result = new ArrayList();
    boolean adding = false;
    Iterator i = getVersions().iterator();
    while (i.hasNext()) {
      FeatureData fd = (FeatureData) i.next();
      if (adding) {
        result.add(fd);
      }
      else if (fd == current) {
        adding = true;
      }
    }
    return result;
  }

  /**
   * Get the version after the given feature.
   * Return null if it is the latest.
   * @param current the version
   * @return the next version
   */
  public FeatureData getNextVersion(FeatureData current) {
    // Returns null both when current is the latest version and when current is not one of this
    // product's instances.
    boolean pastCurrent = false;
    Iterator i = getVersions().iterator();
    while (i.hasNext()) {
      FeatureData fd = (FeatureData) i.next();
      if (pastCurrent) {
        return fd;
      }
      else if (fd == current) {
        pastCurrent = true;
      }
    }
    return null;
  }

  /**
   * Get versions earlier than the given one.
   * @param current the version
   * @return the earlier versions and their patches
   */
  public Collection getEarlierFeatures(FeatureData current) {
    // If current is not found by identity, every version and its patches is returned.
    Collection result = new ArrayList();
    Iterator i = getVersions().iterator();
    while (i.hasNext()) {
      FeatureData fd = (FeatureData) i.next();
      if (fd != current) {
        result.add(fd);
        result.addAll(fd.getPatchList());
      }
      else {
        return result;
      }
    }
    return result;
  }

  /**
   * Add the latest version of the product and all its patches,
   * unless the product is an uninstalled new feature.
   * @param updates the list to fill in
   */
  public void addRecommendedUpdates(Collection updates) {
    // Uninstalled new features are never recommended. Only the highest known version and its
    // patches are added.
    if (isUninstalledNewFeature()) return;

    FeatureData latest = getLatestVersion();
    updates.add(latest);
    updates.addAll(latest.getPatchList());
  }

  /**
   * Get the update site data for the product.
   * A mapped URL is used if present, otherwise a product spec.
   * If there is neither a null value is returned.
   * @param check true if the URL should be checked
   * @return the site adapter
   */
  public IUpdateSiteAdapter getUpdateSite(boolean check) {
    // A policy mapping takes precedence over the update site declared by any feature version.
    IUpdateSiteAdapter mapped =
      ProductRegistry.getUpdatePolicy().getMappedSite(getIdentifier());
    IUpdateSiteAdapter chosen = mapped;
    if (chosen == null) {
      IURLEntry ue = getUpdateURLEntry();
      if (ue !=  null) {
        chosen = new UpdateSiteAdapter(ue.getAnnotation(), ue.getURL());
      }
    }
    if (chosen == null) return null;

    // A relative mapped URL is resolved against the policy file location before it is used or
    // checked.
    IUpdateSiteAdapter result = getFullSite(chosen);

    URL url = result.getURL();
    if (url == null) return null;

    if (check) {
      try {
        // Opening the stream is the only reachability test. Any Throwable gives a warning and a
        // null site, and the message differs for mapped and declared URLs.
        url.openStream().close();
      }
      catch (Throwable e) {
        if (mapped == null) {
          UpdaterPlugin.addWarning(Messages.get("ProductRegistry.BadUpdateURL", getLabel(), url));
        }
        else {
          UpdaterPlugin.addWarning(Messages.get("ProductRegistry.BadMappedUpdateURL", getLabel(), Utilities.getUpdatePolicyURL(), url));
        }
        return null;
      }
    }

    return result;
  }

  /**
   * Get the last update feature site URL entry.
   * @return the URL or null
   */
  private IURLEntry getUpdateURLEntry() {
    IURLEntry result = null;

    Iterator i = getVersions().iterator();
    while (i.hasNext()) {
      FeatureData fd = (FeatureData) i.next();
      IURLEntry entry = fd.getFeature().getUpdateSiteEntry();
      if (entry != null) {
        result = entry;
      }
    }

    return result;
  }

  /**
   * Get discovery site data.
   * This may be from the mapping file or from the product spec.
   *
   * @return the discovery sites
   */
  public Collection getDiscoverySites() {
    Collection result = new ArrayList();

    // from policy mapping
    String id = getDiscoveryId();
    // The mapping is looked up by the derived discovery id, not by the product id.
    IUpdateSiteAdapter mapped = ProductRegistry.getUpdatePolicy().getMappedSite(id);
    mapped = getFullSite(mapped);
    // The declared entries are used only when there is no mapping. A mapping whose URL is null
    // yields an empty collection.
    if (mapped == null) {
      // from product configuration
      IURLEntry[] entries = getDiscoveryURLEntries();
      for (int i = 0; i < entries.length; i++) {
        URL url = entries[i].getURL();
        String label = entries[i].getAnnotation();
        // Declared entries without a URL are skipped.
        if (url != null) {
          result.add(new UpdateSiteAdapter(label, url));
        }
      }
    }
    else {
      if (mapped.getURL() != null) result.add(mapped);
    }

    return result;
  }

  /**
   * Get a full site, given a partial site relative to the
   * mapping file location.
   * @param partial the partial site
   * @return the full site or null
   */
  private IUpdateSiteAdapter getFullSite(IUpdateSiteAdapter partial) {
    // Only file and http URLs whose path does not start with "/" are resolved against the update
    // policy URL. All other cases return the partial site unchanged.
    if (partial == null) return null;

    URL partialUrl = partial.getURL();
    if (partialUrl == null) {
      return partial;
    }

    String protocol = partialUrl.getProtocol();
    if (   !protocol.equals("file")
        && !protocol.equals("http")) {
      return partial;
    }

    String path = partialUrl.getPath();
    if (path.startsWith("/")) {
      return partial;
    }

    URL policyUrl = Utilities.getUpdatePolicyURL();
    if (policyUrl == null) {
      return partial;
    }

    try {
      // A policy at ".../dir/policy.xml" with path "site/" resolves to ".../dir/site/".
      URL siteUrl = new URL(policyUrl, path);
      // The returned site's label is its URL string, so the partial site's label is not kept.
      return new FullSite(siteUrl);
    }
    catch (MalformedURLException e) {
      return partial;
    }
  }

  /**
   * A site adapter whose label and string form are both its URL.
   */
  private class FullSite implements IUpdateSiteAdapter{

    private URL url;

    public FullSite(URL url) {
      this.url = url;
    }

    public String getLabel() {
      return url.toString();
    }

    public URL getURL() {
      return url;
    }

    public String toString() {
      return url.toString();
    }

  }

  /**
   * Get the id for a discoverable site.
   * The id is the feature id, without the .update (if present),
   * plus a .discovery suffix.
   * @return the id
   */
   public String getDiscoveryId() {
    // "a.b.update" gives "a.b.discovery", and "a.b" also gives "a.b.discovery".
    String result = getIdentifier();
    if (result.endsWith(UPDATE_SUFFIX)) {
      result = result.substring(0, result.length() - UPDATE_SUFFIX.length());
    }
    result += DISCOVERY_SUFFIX;
    return result;
  }

  /**
   * Get the most recent discovery URL for the product.
   * @return the entries
   */
  private IURLEntry[] getDiscoveryURLEntries() {
    // The highest version declaring any discovery entries wins outright; entries are not merged
    // across versions. An empty array is returned if none declare any.
    IURLEntry[] result = null;

    Iterator i = getVersions().iterator();
    while (i.hasNext()) {
      FeatureData fd = (FeatureData) i.next();
      IURLEntry[] entries = fd.getFeature().getDiscoverySiteEntries();
      if (entries.length > 0) {
        result = entries;
      }
    }
    return (result == null) ? new IURLEntry[0] : result;
  }

}
