/*
 * Keeps a static, in-memory index of installed update features, built from the current Eclipse
 * install configuration, and answers update, rollback and uninstall questions from it. initialize
 * walks every configured site's feature references through addFeature: primary and updater
 * features are grouped into ProductData entries by identifier, patches get a FeatureData of their
 * own, and every other feature is stored as a proxy. Everything else reads the sorted snapshot
 * from getProducts or the two lazy iterators at the bottom. policyFileChanged drops both maps and
 * the site cache and rebuilds them, so results only reflect the configuration as of the last
 * initialize.
 */
package com.ibm.orca.updater;

import com.ibm.orca.updater.actions.InstallUpdates;
import com.ibm.orca.updater.handlers.BaseInstallHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.util.Assert;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.internal.search.UpdatePolicy;
import org.eclipse.update.search.IUpdateSiteAdapter;

public class ProductRegistry {
	
	/**
	 * Product identifier to ProductData. Filled only by addFeature and never trimmed, only
	 * replaced wholesale in policyFileChanged.
	 */
	private static TreeMap products = new TreeMap();
	/**
	 * Identifier to FeatureData for features that are neither patch, primary nor updater. Sorted
	 * by key, so ProxyIterator yields proxies in identifier order.
	 */
	private static TreeMap proxies = new TreeMap();
	
	/**
	 * Returns null after printing the stack trace when the local site can't be read, so callers
	 * such as initialize depend on that not happening.
	 */
	public static IInstallConfiguration getCurrentConfiguration() {
		try {
			return SiteManager.getLocalSite().getCurrentConfiguration();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	private ProductRegistry() {
	}	
	
	public static void dump() {
		System.out.println(makeString());
	}
	
	/**
	 * One line per product, in the sorted order of getProducts, after a header that carries the
	 * policy URL.
	 */
	public static String makeString() {
		StringBuffer result = new StringBuffer("Product Registry");
		result.append(Constants.NEWLINE).append("update policy url: ")
			.append(Utilities.getUpdatePolicyURL());
		Iterator i = getProducts().iterator();
		while (i.hasNext()) {
			ProductData pd = (ProductData)i.next();
			result.append(Constants.NEWLINE).append(pd);
		}
		return result.toString();
	}
	
	/**
	 * Lists each installed version of every product, followed by that version's installed patches,
	 * with a blank line closing each product. Products that are uninstalled new features are left
	 * out entirely.
	 */
	public static String getInstallHistory() {
		StringBuffer result = new StringBuffer();
		Iterator i = getProducts().iterator();
		while (i.hasNext()) {
			ProductData pd = (ProductData)i.next();
			if (pd.isUninstalledNewFeature()) {
				continue;
			}
			Iterator j = pd.getVersions().iterator();
			while (j.hasNext()) {
				FeatureData fd = (FeatureData)j.next();
				if (fd.isInstalled()) {
					result.append(fd.getInfo(true));
					result.append(Constants.NEWLINE);
					Iterator k = fd.getPatchList().iterator();
					while (k.hasNext()) {
						FeatureData patch = (FeatureData)k.next();
						if (patch.isInstalled()) {
							result.append(patch.getInfo(true));
							result.append(Constants.NEWLINE);
						}
					}
				}
			}
			result.append(Constants.NEWLINE);
		}
		return result.toString();
	}
	
	/**
	 * Logs the updater product's label and the install date of each version it knows. Unlike
	 * getUpdaterAboutString, a missing product is logged and tolerated.
	 */
	public static void logAbout() {
		ProductData pd = ProductRegistry.getProduct(Constants.FEATURE_ID);
		if (pd == null) {
			UpdaterPlugin.logInfo("{0} not found", Constants.FEATURE_ID);
			return;
		}
		StringBuffer sb = new StringBuffer(pd.getLabel());
		Iterator i = pd.getVersions().iterator();
		while (i.hasNext()) {
			FeatureData fd = (FeatureData)i.next();
			sb.append(Constants.NEWLINE);
			sb.append(fd.getVersion().toString()+"  ");
			sb.append(Messages.get("FeatureData.InstalledOn", fd.getInstalledDate()));
		}
		sb.append(Constants.NEWLINE);
		sb.append(Messages.get("BuildTime"));
		UpdaterPlugin.logInfo(sb.toString());
	}
	
	/**
	 * Assumes the updater product and a latest installed version exist, because pd and fd are
	 * dereferenced without checks.
	 */
	public static String getUpdaterAboutString() {
		StringBuffer result = new StringBuffer();
		ProductData pd = ProductRegistry.getProduct(Constants.FEATURE_ID);
		FeatureData pf = pd.getProductFeature();
		addAboutInfo(result, pf);
		FeatureData fd = pd.getLatestInstalledVersion();
		// Identity comparison, so the block is written twice only if the latest installed version
		// is a different object from the product feature.
		if (fd != pf) {
			addAboutInfo(result, fd);
		}
		// Patches are taken from the latest installed version only, not from the product feature.
		Collection patches = fd.getPatchList();
		Iterator i = patches.iterator();
		while (i.hasNext()) {
			FeatureData patch = (FeatureData)i.next();
			if (patch.isInstalled()) {
				addAboutInfo(result, patch);
			}
		}
		return result.toString();
	}
	
	/**
	 * Blocks are separated by a blank line: the leading pair of newlines is added only when
	 * something is already in the buffer.
	 */
	private static void addAboutInfo(StringBuffer sb, FeatureData fd) {
		if (sb.length() > 0) {
			sb. append(Constants.NEWLINE).append(Constants.NEWLINE);
		}
		sb.append(fd.getLabel());
		sb.append(Constants.NEWLINE);
		sb.append(Messages.get("FeatureData.InstalledOn", fd.getInstalledDate()));
		String copyright = fd.getCopyright();
		if (copyright != null) {
			sb.append(Constants.NEWLINE).append(copyright);
		}
	}	
	
	/**
	 * Registers a non-primary, non-patch feature under its identifier. Seeing the same identifier
	 * again is allowed only for an equal IFeature; a different feature fails the assertion after
	 * the map has already been overwritten.
	 */
	public static FeatureData foundProxy(IFeature feature) {
		FeatureData fd = FeatureData.create(feature);
		Assert.isTrue(fd.isProxy());
		Object old = proxies.put(fd.getIdentifier(), fd);
		Assert.isTrue((old == null || ((FeatureData)old).getFeature().equals(feature)),
			"two proxy features with same id: " + old + ", " + fd);		
		return fd;
	}
	
	public static FeatureData getProxy(String id) {
		return (FeatureData)proxies.get(id);
	}
	
	/**
	 * Holds two kinds of values in one map: IUpdateSiteAdapter keyed by product identifier
	 * (getUpdateSites) and Collection keyed by discovery identifier (getDiscoverySites). Replaced
	 * in policyFileChanged.
	 */
	private static Map updateSiteCache = new HashMap();
	
	/**
	 * The caches and both maps have to be replaced before initialize runs, or features from the
	 * old configuration would stay registered alongside the new ones.
	 */
	public static void policyFileChanged() {
		updateSiteCache = new HashMap();
		products = new TreeMap();
		proxies = new TreeMap();
		initialize();
	}	
	
	/**
	 * Returns the distinct update sites either of the updater products (wantUpdater true) or of
	 * all other products, querying each product's site once and then reusing the cached one.
	 */
	public static Collection getUpdateSites(boolean wantUpdater) {
		ArrayList result = new ArrayList();			
		Iterator i = getProducts().iterator();
		while (i.hasNext()) {
			ProductData pd = (ProductData)i.next();
			if (pd.isUninstalledNewFeature()) {
				continue;
			}
			String id = pd.getIdentifier();
			if (wantUpdater != pd.isUpdater()) {
				continue;
			}
			IUpdateSiteAdapter updateSite = (IUpdateSiteAdapter)updateSiteCache.get(id);
			// A stored null is indistinguishable from a missing entry here, so a product without a
			// site is queried again on every call.
			if (updateSite == null) {		
				updateSite = pd.getUpdateSite(true);
				updateSiteCache.put(id, updateSite);
			}
			// Several products can share one site, and contains relies on the adapter's equals to
			// collapse them.
			if (updateSite != null && !result.contains(updateSite)) {
				result.add(updateSite);
			}
		}
		return result;
	}

	/**
	 * Unlike getUpdateSites this checks containsKey, so an empty collection is cached too. Sites
	 * shared between products can appear more than once, since addAll does not filter duplicates.
	 */
	public static Collection getDiscoverySites() {
		ArrayList result = new ArrayList();
		Iterator i = getProducts().iterator();
		while (i.hasNext()) {
			ProductData pd = (ProductData)i.next();			
			if (pd.isUninstalledNewFeature()) {
				continue;
			}
			String id = pd.getDiscoveryId();
			Collection discoverySites;
			if (updateSiteCache.containsKey(id)) {
				discoverySites = (Collection)updateSiteCache.get(id);
			} else {
				discoverySites = pd.getDiscoverySites();
				updateSiteCache.put(id, discoverySites);
			}
			result.addAll(discoverySites);
		}
		return result;
	}
	
	private static URL cachedUpdatePolicyURL = null;
	private static UpdatePolicy cachedUpdatePolicy = null;
	/**
	 * Rebuilds the policy only when the URL changes. With no URL an empty UpdatePolicy is made
	 * once and rebuilt only when switching back from a non-null URL; with a URL it is loaded from
	 * there.
	 */
	public static UpdatePolicy getUpdatePolicy() {
		URL updatePolicyURL = Utilities.getUpdatePolicyURL();
		if (updatePolicyURL == null) {
			// E.g. first call with no URL: cachedUpdatePolicy is null, so an empty policy is
			// created. Second call with no URL: the cached policy is non-null and
			// cachedUpdatePolicyURL is null, so it is reused.
			if (cachedUpdatePolicy == null || cachedUpdatePolicyURL != null) {
				cachedUpdatePolicyURL = updatePolicyURL;
				cachedUpdatePolicy = new UpdatePolicy();
			}
		} else if (!updatePolicyURL.equals(cachedUpdatePolicyURL)) {
			cachedUpdatePolicyURL = updatePolicyURL;
			cachedUpdatePolicy = new UpdatePolicy();
			// On a load failure the fresh, unloaded policy still stays cached for this URL, so the
			// load is not retried until the URL changes.
			try {
				cachedUpdatePolicy.load(updatePolicyURL, null);
			} catch (CoreException e) {
				UpdaterPlugin.addWarning(e.getMessage());
			}
		}
		return cachedUpdatePolicy;
	}
	
	/**
	 * Snapshot of the current products sorted by ProductData's natural ordering. It is detached
	 * from the map, so callers may add features while iterating, but the list is fixed-size.
	 */
	public static Collection getProducts() {
		Object[] a = products.values().toArray();
		Arrays.sort(a);
		return Arrays.asList(a);
	}
	
	/**
	 * Counts products whose product feature is a real product, excluding updater products. Assumes
	 * every product has a product feature, since fd is not null-checked.
	 */
	public static int countRealProducts() {
		int result = 0;
		Iterator i = ProductRegistry.getProducts().iterator();
		while (i.hasNext()) {
			ProductData pd = (ProductData)i.next();
			FeatureData fd = pd.getProductFeature();
			if (fd.isRealProduct() && !pd.isUpdater()) {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Resolves the requires and includes of every recommended update. Only those that resolve are
	 * marked checked; if several fail, only the last exception is returned, and null means all
	 * succeeded.
	 */
	public static CoreException checkRecommendedVersions() {
		CoreException result = null;
		Iterator i = ProductRegistry.getRecommendedUpdates().iterator();
		while (i.hasNext()) {
			FeatureData fd = (FeatureData)i.next();
			try {
				fd.getRequires();
				fd.getIncludes();
				fd.setChecked(true);
			} catch (CoreException e) {
				result = e;
			}
		}		
		return result;
	}
	
	/**
	 * Each product appends its own recommended updates, in the sorted product order.
	 */
	public static Collection getRecommendedUpdates() {
		Collection result = new ArrayList();
		Iterator i = ProductRegistry.getProducts().iterator();
		while (i.hasNext()) {
			ProductData pd = (ProductData)i.next();
			pd.addRecommendedUpdates(result);
		}
		return result;
	}	
	
	public static ProductData getProduct(String identifier) {
		return (ProductData)products.get(identifier);
	}	
	
	/**
	 * Fails with an assertion rather than returning null when the updater product or its installed
	 * version is missing.
	 */
	public static FeatureData getUpdaterProduct() {
		ProductData pd = ProductRegistry.getProduct(Constants.FEATURE_ID);
		Assert.isTrue(pd != null, "failed to find updater product");
		FeatureData fd = pd.getLatestInstalledVersion();
		Assert.isTrue(fd != null, "failed to find updater feature");
		return fd;
	}
	
	public static void addFeatures(Collection features) {
		Iterator i = features.iterator();
		while (i.hasNext()) {
			IFeature feature = (IFeature)i.next();
			addFeature(feature);
		}
	}
	
	/**
	 * Returns null for Eclipse's own features, the product version for primary and updater
	 * features, a standalone FeatureData for patches, and a proxy for anything else.
	 */
	public static FeatureData addFeature(IFeature feature) {
		String id = feature.getVersionedIdentifier().getIdentifier();
		if (id.startsWith("org.eclipse.")) {
			// Eclipse's own features are not tracked
			return null;
		}
		if (feature.isPatch() || feature.isPrimary() || Constants.isUpdaterId(id)) {
			FeatureData fd = FeatureData.create(feature);
			// Patches are created but not stored here; only primary and updater features become
			// product versions.
			if (feature.isPrimary() || Constants.isUpdaterId(id)) {
				String identifier = fd.getIdentifier();
				ProductData pd = getProduct(identifier);
				// The first version seen creates the ProductData; later versions with the same
				// identifier are appended to it.
				if (pd == null) {
					products.put(identifier, new ProductData(identifier, fd));
				} else {
					pd.addVersion(fd);
				}
			}			
			return fd;
		} else {			
			return foundProxy(feature);
		}
	}
	
	/**
	 * A feature that fails to load is logged and skipped so the rest of the sites are still
	 * scanned. It does not clear the maps, so calling it again adds the same features over what is
	 * already there.
	 */
	public static void initialize() {
		IConfiguredSite[] cs = getCurrentConfiguration().getConfiguredSites();
		for (int i = 0; i < cs.length; ++i) {
			IFeatureReference[] ref = cs[i].getFeatureReferences();
			for (int j = 0; j < ref.length; ++j) {
				try {
					addFeature(ref[j].getFeature(null));
				} catch (CoreException e) {
					UpdaterPlugin.log(e);
				}
			}
		}
		// A failure to save the registry is silently ignored; the in-memory registry is still
		// usable.
		try {
			Utilities.saveProductRegistry();
		} catch (IOException e) {
		}	
	}
	
	/**
	 * A proxy identifier is uninstalled directly. Otherwise the installed update is looked up
	 * through getUpdateIterator and refused while any feature still depends on it.
	 */
	public static void rollback(String id) throws InvocationTargetException, CoreException {
		FeatureData proxy = ProductRegistry.getProxy(id);
		if (proxy != null) {
			ProductRegistry.uninstallFeature(proxy);
		} else {
			FeatureData update = findInstalledUpdate(id);
			if (update == null) {
				throw UpdaterPlugin.newUpdaterException(Messages.get("ProductRegistry.UpdateNotFound", id));
			}
			Collection dependents = update.getDependents(true);
			if (dependents.size() > 0) {
				// Builds the dependents' names, each preceded by a space, for the error message.
				StringBuffer sb = new StringBuffer();
				Iterator i = dependents.iterator();
				while (i.hasNext()) {
					FeatureData dependent = (FeatureData)i.next();
					sb.append(' ');
					sb.append(dependent.getName());
				}
				throw UpdaterPlugin.newUpdaterException(Messages.get("ProductRegistry.CantRollback", id, sb));
			}
			ProductRegistry.rollback(update);
		}		
	}
	
	public static FeatureData findInstalledUpdate(String id) {
		Iterator i = ProductRegistry.getUpdateIterator();
		while (i.hasNext()) {
			FeatureData update = (FeatureData)i.next();
			if (update.getIdentifier().equals(id)) {
				return update;
			}
		}
		return null;
	}	
	
	private static void uninstallFeature(FeatureData fd) throws InvocationTargetException {
		InstallUpdates.uninstallFeature(fd.getFeature());
	}
	
	/**
	 * Uninstalls the proxies that only this update includes, then the update itself, and finally
	 * re-enables the version it replaced.
	 */
	private static void rollback(FeatureData update) throws InvocationTargetException, CoreException {
		// Identifiers of proxies still included by any other update the iterator yields; these
		// must survive the rollback.
		HashSet usedProxies = new HashSet();
		Iterator i = ProductRegistry.getUpdateIterator();
		while (i.hasNext()) {
			FeatureData fd = (FeatureData)i.next();
			if (!fd.equals(update)) {
				Iterator j = fd.getIncludes().iterator();
				while (j.hasNext()) {
					FeatureData proxy = (FeatureData)j.next();
					if (proxy != null) {
						usedProxies.add(proxy.getIdentifier());
					}
				}
			}
		}
		LinkedList rollbacks = new LinkedList();
		Iterator proxyIter = update.getIncludes().iterator();
		while (proxyIter.hasNext()) {
			FeatureData proxy = (FeatureData)proxyIter.next();
			if (proxy != null && !usedProxies.contains( proxy.getIdentifier())) {
				// addFirst reverses include order, so proxies are uninstalled last-included first.
				rollbacks.addFirst(proxy);
			}
		}
		Iterator rollbackIter = rollbacks.iterator();
		while (rollbackIter.hasNext()) {
			FeatureData proxy = (FeatureData)rollbackIter.next();
			UpdaterPlugin.logInfo("Uninstall unneeded proxy: {0}", proxy.getIdentifier());
			ProductRegistry.uninstallFeature(proxy);
		}
		// The previous version is looked up before the update is uninstalled, while the update is
		// still in its installed state.
		FeatureData prev = update.getPrevInstalledVersion();
		ProductRegistry.uninstallFeature(update);
		if (prev != null) {
			InstallUpdates.enableFeature(prev.getFeature());
		}
	}
	
	/**
	 * Like the proxy step of rollback, but any installed version or installed patch of a
	 * non-updater, non-new-feature product counts as a user, and only installed proxies are
	 * returned, in reverse include order.
	 */
	public static Collection getUnusedProxies(FeatureData update) throws CoreException {
		HashSet usedProxies = new HashSet();
		Iterator i = getProducts().iterator();
		while (i.hasNext()) {
			ProductData pd = (ProductData)i.next();
			if (pd.isUpdater() || pd.isUninstalledNewFeature()) {
				continue;
			}
			Iterator j = pd.getVersions().iterator();
			while (j.hasNext()) {
				FeatureData fd = (FeatureData)j.next();
				if (fd.equals(update) || !fd.isInstalled()) {
					continue;
				}
				addProxies(fd, usedProxies);
				Iterator k = fd.getPatchList().iterator();
				while (k.hasNext()) {
					FeatureData patch = (FeatureData)k.next();
					if (patch.equals(update) || !patch.isInstalled()) {
						continue;
					}
					addProxies(patch, usedProxies);
				}
			}
		}
		LinkedList unusedProxies = new LinkedList();
		Iterator proxyIter = update.getIncludes().iterator();
		while (proxyIter.hasNext()) {
			FeatureData proxy = (FeatureData)proxyIter.next();
			if (proxy != null && proxy.isInstalled() && !usedProxies.contains(proxy.getIdentifier())) {
				unusedProxies.addFirst(proxy);
			}
		}
		return unusedProxies;
	}
	
	/**
	 * Collects identifiers rather than FeatureData, so usage is matched by identifier; null
	 * includes are skipped.
	 */
	private static void addProxies(FeatureData fd, java.util.Collection result) throws CoreException {
		Iterator i = fd.getIncludes().iterator();
		while (i.hasNext()) {
			FeatureData proxy = (FeatureData)i.next();
			if (proxy != null) {
				result.add(proxy.getIdentifier());
			}
		}
	}	
	
	/**
	 * Normalizes the path to an eclipse/features directory and rolls back every product whose
	 * product feature sits directly in it. E.g. "/opt/app" becomes "/opt/app/eclipse/features",
	 * "/opt/app/eclipse" gets "features" appended, and ".../features" is kept.
	 */
	public static void uninstall(String sitePath) {
		File siteFile = new File(sitePath);
		if (!siteFile.getName().equals("features")) {
			if (!siteFile.getName().equals("eclipse")) {
				siteFile = new File(siteFile, "eclipse");
			}
			siteFile = new File(siteFile, "features");
		}
		List updates = new ArrayList();
		List optional = new ArrayList();
		int remaining = 0;
		Iterator i = ProductRegistry.getProducts().iterator();
		while (i.hasNext()) {
			ProductData pd = (ProductData)i.next();
			if (pd.isUpdater()) {
				continue;
			}
			// Installed new features are kept apart: removed with the site's products only if no
			// other product remains, otherwise in a second pass.
			if (pd.isInstalledNewFeature()) {
				addRollbackableUpdates(optional, pd);
				continue;
			}
			URL url = pd.getProductFeature().getFeature().getURL();
			File file = new File(url.getPath());
			// Compares the feature's parent directory with the site directory; a product whose
			// feature is elsewhere counts as remaining.
			if (!file.getParentFile().equals(siteFile)) {
				remaining++;
				continue;
			}
			addRollbackableUpdates(updates, pd);
		}
		if (remaining == 0) {
			// none remains, include optional plugins in uninstall list
			updates.addAll(optional);
		}
		// Tells install handlers how many products stay during the uninstall; reset to -1 at the
		// end.
		BaseInstallHandler.setUninstalling(remaining);
		if (updates.size() > 0) {
			List ordered = orderUpdates(updates, true);
			Iterator orderedIter = ordered.iterator();
			while (orderedIter.hasNext()) {
				FeatureData update = (FeatureData)orderedIter.next();
				System.out.println(Messages.get("InstallUpdates.RollbackUpdate",
					update.getIdentifier()));
			}
			try {
				// Throwable is caught and logged so that the registry is still re-read and the
				// uninstalling state is still reset.
				InstallUpdates.uninstallUpdates(ordered);
			} catch (Throwable e) {
				UpdaterPlugin.logError(UpdaterPlugin.toString(e));
			}
			initialize();			
		}
		// With other products remaining, the optional new features are uninstalled separately,
		// after the site's own updates.
		if (remaining > 0 && optional.size() > 0) {
			List ordered = orderUpdates(optional, true);
			Iterator orderedIter = ordered.iterator();
			while (orderedIter.hasNext()) {
				FeatureData update = (FeatureData)orderedIter.next();
				System.out.println(Messages.get("InstallUpdates.RollbackUpdate",
					update.getIdentifier()));
			}
			try {
				InstallUpdates.uninstallUpdates(ordered);
			} catch (Throwable e) {
				UpdaterPlugin.logError(UpdaterPlugin.toString(e));
			}
			initialize();			
		}
		BaseInstallHandler.setUninstalling(-1);
	}	
	
	/**
	 * Adds each installed version that can be rolled back and, for every installed version, its
	 * installed patches that can be rolled back, even when the version itself cannot be.
	 */
	private static void addRollbackableUpdates(List updates, ProductData pd) {
		Iterator i = pd.getVersions().iterator();
		while (i.hasNext()) {
			FeatureData fd = (FeatureData)i.next();
			if (fd.isInstalled()) {
				if (fd.canRollback()) {
					updates.add(fd);
				}
				Iterator j = fd.getPatchList().iterator();
				while (j.hasNext()) {
					FeatureData patch = (FeatureData)j.next();
					if (patch.isInstalled() && patch.canRollback()) {
						updates.add(patch);
					}
				}
			}
		}		
	}
	
	/**
	 * Orders updates so that each one follows its parent and its required features; with rollback
	 * true the order is reversed so dependents come first. E.g. [A, B] with A requiring B gives
	 * [B, A], or [A, B] for rollback.
	 */
	public static List orderUpdates(List updates, boolean rollback) {
		List result = new ArrayList();
		// temp is the caller's list itself, not a copy: it is emptied as entries are placed, and
		// that is what ends the loop.
		List temp = updates;
		while (true) {
			if (temp.isEmpty()) {
				if (rollback) {
					Collections.reverse(result);
				}
				return result;
			}
			FeatureData fd = (FeatureData)temp.get(0);
			orderUpdates(fd, temp, result); 
		}
	}
	
	/**
	 * Depth-first placement. An update is removed from the pending list before it recurses, so
	 * cycles end, and requirements outside the list are ignored because they are not pending.
	 */
	private static void orderUpdates(FeatureData update, List updates, List result) {
		if (result.contains(update) || !updates.contains(update)) {
			return;
		}
		updates.remove(update);
		FeatureData parent = update.getParent();
		if (parent != null && updates.contains(parent)) {
			orderUpdates(parent, updates, result);
		}
		try {
			Iterator i = update.getRequires().iterator();
			while (i.hasNext()) {
				FeatureData required = (FeatureData)i.next();
				orderUpdates(required, updates, result);
			}
		} catch (CoreException e) {
			// A failure to read requirements is logged, and the update is still placed after
			// whatever was ordered so far.
			UpdaterPlugin.logError(UpdaterPlugin.toString(e));
		}
		result.add(update);
	}	
	
	public static Iterator getProxyIterator() {
		return new ProxyIterator();
	}
	
	/**
	 * Lazily yields only installed proxies, reading the live proxies map; next holds the element
	 * to return, and null marks the end.
	 */
	private static class ProxyIterator implements Iterator {

		private Iterator iter;
		private FeatureData next;
		
		public ProxyIterator() {
			iter = ProductRegistry.proxies.values().iterator();
			next = null;
			advance();
		}
		
		public boolean hasNext() {
			if (next != null) {
				return true;
			}
			return false;
		}

		public Object next() {
			Object result = next;
			advance();
			return result;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Skips proxies that are not installed until one is found or the map runs out.
		 */
		private void advance() {
			while (true) {
				if (!iter.hasNext()) {
					next = null;
					return;
				}
				FeatureData proxy = (FeatureData)iter.next();
				if (proxy.isInstalled()) {
					next = proxy;
					return;
				}
			}
		}

	}	
	
	public static Iterator getUpdateIterator() {
		return new UpdateIterator();
	}
	
	/**
	 * Lazily yields installed update features: for each non-updater product with an installed
	 * version, either the latest version followed by its installed patches, or only the patches
	 * when that version is a product feature of a product that isn't an installed new feature.
	 */
	private static class UpdateIterator implements Iterator {

		private Iterator productIter;
		private Iterator patchIter;
		private FeatureData next;
		
		public UpdateIterator() {
			productIter = ProductRegistry.getProducts().iterator();
			patchIter = null;
			next = null;
			advance();
		}
		
		public boolean hasNext() {
			if (next != null) {
				return true;
			}
			return false;
		}

		public Object next() {
			Object result = next;
			advance();
			return result;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Three stages run in order: continue the current patch list, then look at the patches of
		 * the element just returned, then move to the next product. next doubles as the element
		 * just returned and the one to return.
		 */
		private void advance() {
			if (patchIter != null) {
				while (true) {
					if (!patchIter.hasNext()) {
						patchIter = null;						
						break;
					}
					// next may end up on a patch that is not installed once the list is exhausted;
					// the following stage then looks at that patch's own patches.
					next = (FeatureData)patchIter.next();
					if (next.isInstalled()) {
						return;
					}
				}
			}
			if (next != null) {
				FeatureData fd = next;
				next = null;
				if (tryPatches(fd)) {
					return;
				}
			}
			if (productIter != null) {
				while (productIter.hasNext()) {
					ProductData pd = (ProductData)productIter.next();
					if (pd.isUpdater()) {
						continue;
					}
					FeatureData fd = pd.getLatestInstalledVersion();
					if (fd == null) {
						continue;
					}
					// For a product feature only its patches are candidates, so a product with no
					// patches yields nothing and the scan continues.
					if (fd.isProduct() && !pd.isInstalledNewFeature()) {
						if (tryPatches(fd)) {
							return;
						}
					} else {
						next = fd;
						return;
					}
				}
			}
			next = null;
			return;
		}
		
		/**
		 * Returns true whenever the list is non-empty, because the nested advance has already
		 * settled next, either on an installed patch or by continuing the scan to later products.
		 */
		private boolean tryPatches(FeatureData fd) {
			Collection patches = fd.getPatchList();
			if (patches.size() > 0) {
				patchIter = fd.getPatchList().iterator();
				advance();
				return true;
			}
			return false;
		}
	}		
}
