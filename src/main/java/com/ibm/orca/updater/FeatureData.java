/*
 * Wraps each Eclipse update-manager feature in a cached node that records its type, patches,
 * parent and a checked flag, and spreads install and rollback selection across related features. A
 * static map keyed by the versioned identifier string makes create return one node per identifier,
 * so patch lists and dependents are shared between callers. Building a patch node links it under
 * the feature it patches, creating a placeholder node if that feature has not been seen yet.
 * setInstallChecked and checkRollback push a check change through requires, dependents, patches
 * and other versions, joining messages and throwing CoreException when a change is refused.
 * policyFileChanged starts a fresh map, so get no longer finds nodes made before it.
 */
package com.ibm.orca.updater;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.Feature;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IImport;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.IURLEntry;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.search.IUpdateSiteAdapter;

public class FeatureData implements Comparable {
	/**
	 * Keyed by VersionedIdentifier.toString(); read and filled by get and create, and scanned in
	 * full by both getDependents methods.
	 */
	private static HashMap featureMap = new HashMap();

	/**
	 * Medium date with short time, used only by getInstalledDate.
	 */
	private static final DateFormat dateFormat =
		DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);


	/**
	 * UNINIT_TYPE means both "not computed yet" and "no product found"; getType recomputes while
	 * the field holds it.
	 */
	public static final int UNINIT_TYPE = 0;
	public static final int PRODUCT_TYPE = 1;
	public static final int UPDATE_TYPE = 2;
	public static final int PATCH_TYPE = 3;
	public static final int PROXY_TYPE = 4;


	/**
	 * Keeps iteration order; every element must be a FeatureData or the cast fails.
	 */
	public static Collection toIFeature(Collection features) {
		Collection result = new ArrayList(features.size());
		for (Iterator i = features.iterator(); i.hasNext(); ) {
			FeatureData fd = (FeatureData) i.next();
			result.add(fd.getFeature());
		}
		return result;
	}


	/**
	 * Assigns a new map rather than clearing the old one; existing nodes keep their cached type,
	 * update data and dependents.
	 */
	public static void policyFileChanged() {
		featureMap = new HashMap();
	}


	/**
	 * Returns null when create has not been called for that identifier since the last
	 * policyFileChanged.
	 */
	public static FeatureData get(VersionedIdentifier vid) {
		return (FeatureData) featureMap.get(vid.toString());
	}


	public static FeatureData create(IFeature feature) {
		return create(feature.getVersionedIdentifier(), feature);
	}


	/**
	 * A null feature comes from a patch naming the feature it patches; a bare Feature carrying
	 * only id and version stands in until a real feature with that identifier arrives. For
	 * example, if a patch of x 1.0 is seen first, x gets a placeholder node, and a later
	 * create(realX) swaps in the real feature while keeping the same node and its patch list.
	 */
	private static FeatureData create(VersionedIdentifier vid, IFeature feature) {
		String vi = vid.toString();
		FeatureData result = (FeatureData) featureMap.get(vi);
		if (result == null) {
			if (feature == null) {
				Feature f = new Feature();
				f.setFeatureIdentifier(vid.getIdentifier());
				f.setFeatureVersion(vid.getVersion().toString());
				feature = f;
			}
			result = new FeatureData(feature);
			featureMap.put(vi, result);
		}
		else if ((feature != null) && (result.feature != feature)) {
			result.feature = feature;
		}
		return result;
	}


	/**
	 * Returns the identifier of the first import flagged as a patch import, or null if there is
	 * none.
	 */
	private static VersionedIdentifier getPatchedVID(IFeature patch) {
		IImport[] imports = patch.getImports();
		for (int i = 0; i < imports.length; i++) {
			IImport imp = imports[i];
			if (imp.isPatch()) {
				return imp.getVersionedIdentifier();
			}
		}
		return null;
	}


	/**
	 * The wrapped feature; it may be replaced in create, but this node stays in the map.
	 */
	private IFeature feature;
	/**
	 * Built lazily by getVersion.
	 */
	private VersionData version;
	/**
	 * Made lazily by getPatchList; the TreeSet orders patches by compareTo, so identifier and
	 * version decide both order and duplicates.
	 */
	private TreeSet patchList;
	/**
	 * Set only for patches, to the node of the patched feature; getProduct and checkFeature follow
	 * it.
	 */
	private FeatureData parent;
	private boolean checked;
	/**
	 * Cached by getType once it resolves to anything other than UNINIT_TYPE.
	 */
	private int type = UNINIT_TYPE;
	private UpdateData updateData;
	/**
	 * Cache for getDependents(), filled on its first call.
	 */
	private Collection dependents;


	/**
	 * Gives, for example, "+ x 1.0 update (2 patches)"; the leading mark comes from appendName.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		appendName(result);
		result.append(' ').append(getTypeName());
		if (getPatchList().size() > 0) {
			result.append(" (").append(getPatchList().size()).append(" patches)");
		}
		return result.toString();
	}


	/**
	 * Patches show only their identifier, with no version.
	 */
	public String getName() {
		String result = getIdentifier();
		if (!isPatch()) {
			result = result + ' ' + getVersion();
		}
		return result;
	}


	/**
	 * Writes this feature and its included features, then each patch with its own includes,
	 * indented one level.
	 */
	public void append(StringBuffer sb) {
		appendName(sb);
		appendProxies(sb);
		for (Iterator i = getPatchList().iterator(); i.hasNext(); ) {
			FeatureData patch = (FeatureData) i.next();
			sb.append(Constants.INDENT2);
			patch.appendName(sb);
			patch.appendProxies(sb);
		}
	}


	/**
	 * Tests in order: a patch flag, then non-primary (proxy), then whether this node is the
	 * product feature of its registered product. With no product the field stays UNINIT_TYPE, so a
	 * later call can still resolve once the registry knows the product.
	 */
	public int getType() {
		if (type == UNINIT_TYPE) {
			if (feature.isPatch()) {
				type = PATCH_TYPE;
			}
			else if (!feature.isPrimary()) {
				type = PROXY_TYPE;
			}
			else {
				ProductData pd = getProduct();
				if (pd == null) {
					type = UNINIT_TYPE;
				}
				else if (equals(pd.getProductFeature())) {
					type = PRODUCT_TYPE;
				}
				else {
					type = UPDATE_TYPE;
				}
			}
		}
		return type;
	}


	public boolean isProduct() {
		if (getType() == PRODUCT_TYPE) {
			return true;
		}
		return false;
	}


	public boolean isUpdate() {
		if (getType() == UPDATE_TYPE) {
			return true;
		}
		return false;
	}


	public boolean isPatch() {
		if (getType() == PATCH_TYPE) {
			return true;
		}
		return false;
	}


	public boolean isProxy() {
		if (getType() == PROXY_TYPE) {
			return true;
		}
		return false;
	}


	public String getTypeName() {
		switch (getType()) {
			case PRODUCT_TYPE:
				return "product";

			case UPDATE_TYPE:
				return "update";

			case PATCH_TYPE:
				return "patch";

			case PROXY_TYPE:
				return "proxy";

			default:
				return "unknown";
		}
	}


	/**
	 * Used by the TreeSet in patchList; ties on identifier fall back to the version order.
	 */
	public int compareTo(Object o) {
		FeatureData that = (FeatureData) o;

		int cmp = getIdentifier().compareTo(that.getIdentifier());
		return cmp != 0 ? cmp : compareVersion(that);
	}


	/**
	 * Accepts another FeatureData, whose version is used, or any object that VersionData.compareTo
	 * accepts.
	 */
	public int compareVersion(Object o) {
		if (o instanceof FeatureData) {
			o = ((FeatureData) o).getVersion();
		}
		return getVersion().compareTo(o);
	}


	private void appendName(StringBuffer sb) {
		// '-' means not installed, '+' installed and configured, '*' installed but not configured.
		sb.append(!isInstalled() ? '-' : isConfigured() ? '+' : '*');
		sb.append(' ');
		sb.append(getIdentifier());
		if (!isPatch()) {
			sb.append(' ').append(getVersion());
		}
	}


	/**
	 * A CoreException while loading update data is written into the text as an error line instead
	 * of being thrown.
	 */
	private void appendProxies(StringBuffer sb) {
		try {
			for (Iterator i = getIncludes().iterator(); i.hasNext(); ) {
				FeatureData include = (FeatureData) i.next();
				if (include != null) {
					sb.append(Constants.INDENT2).append("  ");
					include.appendName(sb);
				}
			}
		}
		catch (CoreException e) {
			sb.append(Constants.NEWLINE)
				.append("error: ")
				.append(e.getMessage());
		}
	}


	/**
	 * feature must be assigned before the patch list add, because the TreeSet calls compareTo,
	 * which reads this node's identifier and version.
	 */
	private FeatureData(IFeature feature) {
		this.feature = feature;
		if (this.feature.isPatch()) {
			VersionedIdentifier patched = getPatchedVID(feature);
			FeatureData parent = create(patched, null);
			parent.getPatchList().add(this);
			setParent(parent);
		}
	}


	public void setChecked(boolean checked) {
		this.checked = checked;
	}


	/**
	 * Returning early when the state is unchanged also ends recursion when features require each
	 * other. getIncludes runs first so that a failure to load update data happens before the flag
	 * flips. On CoreException only this node's flag is restored; nodes changed deeper in the
	 * recursion keep their new state.
	 */
	public String setInstallChecked(
		boolean checked,
		Collection ignore,
		String msg)
		throws CoreException {

		if (this.checked == checked) {
			return msg;
		}
		this.getIncludes();
		this.checked = checked;
		try {
			return checked
				? checkFeature(ignore, msg)
				: uncheckFeature(ignore, msg);
		}
		catch (CoreException e) {
			this.checked = !checked;
			throw e;
		}
	}


	/**
	 * Unchecks checked, uninstalled dependents, then every patch of this feature. A dependent
	 * listed in ignore is still unchecked; only its message is left out.
	 */
	private String uncheckFeature(
		Collection ignore,
		String result)
		throws CoreException {

		for (Iterator i = getDependents().iterator(); i.hasNext(); ) {
			FeatureData fd = (FeatureData) i.next();
			if (!fd.isChecked()) {
				continue;
			}
			if (!fd.isEmpty()) {
				if ((ignore == null) || !ignore.contains(fd)) {
					result = joinMsg(
						result,
						Messages.get("FeatureData.UncheckingDependent", fd.getFullLabel()));
				}
				result = fd.setInstallChecked(false, ignore, result);
			}
		}

		if (patchList != null) {
			for (Iterator patchIt = patchList.iterator(); patchIt.hasNext(); ) {
				FeatureData patch = (FeatureData) patchIt.next();
				result = patch.setInstallChecked(false, ignore, result);
			}
		}
		return result;
	}


	/**
	 * Checks each required feature that is not yet checked. A requirement is skipped when it
	 * belongs to an uninstalled new-feature product and this feature's product is not one. A patch
	 * whose parent is an update, not the product feature, also checks that parent.
	 */
	private String checkFeature(
		Collection ignore,
		String result)
		throws CoreException {

		for (Iterator i = getRequires().iterator(); i.hasNext(); ) {
			FeatureData fd = (FeatureData) i.next();
			if (fd == null) {
				continue;
			}
			if (!getProduct().isUninstalledNewFeature()
				&& fd.getProduct().isUninstalledNewFeature()) {
				continue;
			}
			if (!fd.isChecked()) {
				if (!fd.isEmpty()) {
					if ((ignore == null) || !ignore.contains(fd)) {
						result = joinMsg(
							result,
							Messages.get("FeatureData.CheckingRequired", fd.getFullLabel()));
					}
					result = fd.setInstallChecked(true, ignore, result);
				}
			}
		}

		if ((parent != null) && !parent.isProduct()) {
			result = parent.setInstallChecked(true, ignore, result);
		}
		return result;
	}


	/**
	 * Collects requirements that are neither installed nor new features and not empty. It returns
	 * null when none are found and turns a CoreException into message text instead of throwing.
	 */
	public String checkFeatureDeps() {
		try {
			String msg = "";
			for (Iterator i = getRequires().iterator(); i.hasNext(); ) {
				FeatureData dep = (FeatureData) i.next();
				if ((dep != null)
					&& !dep.isInstalled()
					&& !dep.isNewFeature()) {
					if (!dep.isEmpty()) {
						msg = msg
							+ Constants.INDENT2
							+ dep.getFullLabel();
					}
				}
			}
			return msg.length() == 0
				? null
				: Messages.get("ProductViewPart.FeatureDepMsg", getLabel(), msg);
		}
		catch (CoreException e) {
			return UpdaterPlugin.toString(e);
		}
	}


	public boolean hasRollbackPatch() {
		for (Iterator i = getPatchList().iterator(); i.hasNext(); ) {
			FeatureData patch = (FeatureData) i.next();
			if (patch.canRollback()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Starts with a null message so joinMsg adds no leading separator.
	 */
	public String setRollbackChecked(boolean checked)
		throws CoreException {

		return checkRollback(checked, null);
	}


	/**
	 * The flag is set before any recursion, so a cycle that reaches this node again stops at the
	 * equality test above.
	 */
	public String checkRollback(
		boolean checked,
		String msg)
		throws CoreException {

		String result = msg;
		if (this.checked == checked) {
			return result;
		}
		this.checked = checked;

		// The flags of later versions are set directly here, without propagating to their patches
		// or dependents.
		if (isProduct() && isNewFeature()) {
			// A new feature can never be checked without checking
			// all later versions as well
			for (Iterator i = getLaterVersions().iterator(); i.hasNext(); ) {
				FeatureData fd = (FeatureData) i.next();
				fd.checked = checked;
			}
			if (checked) {
				// The newer features are independent; we're done
				return result;
			}
			// Unchecking an earlier version requires unchecking any later
			// versions of new features.
			// For now, they will be checked later if necessary (see below).
			if (!checked) {
				// Each later version that can roll back was just set to false, so
				// checkRollback(true) does the full propagation for it.
				for (Iterator laterIt = getLaterVersions().iterator(); laterIt.hasNext(); ) {
					FeatureData fd = (FeatureData) laterIt.next();
					if (fd.canRollback()) {
						result = fd.checkRollback(true, result);
					}
				}
			}
		}

		if (checked) {
			// The message so far goes into the exception, and the flag is reset, so the caller
			// sees why the chain stopped.
			if (!canRollback()) {
				result = joinMsg(
					result,
					Messages.get("FeatureData.FDNoRollback", getFullLabel()));
				this.checked = false;
				throw UpdaterPlugin.newUpdaterException(result);
			}

			// If we're checking it, then we need to check any later versions
			// of new features
			result = checkLaterVersions(result);

			// and all of its patches
			result = checkPatches(result);

			// and the things that depend on it
			result = checkDependents(result);
		}
		else {
			// There is an earlier version of a checked new feature
			result = uncheckEarlierVersions(result);
			// We must uncheck the required features.  Note, this line also
			// unchecks dependents, which are very likely earlier versions to
			// the current appliable ones.
			result = uncheckRequires(result);
			// A patch cannot be unchecked while its parent stays selected for rollback.
			if (isPatch()) {
				result = parent.checkRollback(false, result);
			}
		}
		return result;
	}


	/**
	 * A patch uses its parent's position in the product's version list, so later versions are
	 * those after the patched feature.
	 */
	private String checkLaterVersions(
		String msg)
		throws CoreException {

		String result = msg;
		FeatureData fixpack = this;
		if (fixpack.isPatch()) {
			fixpack = fixpack.parent;
		}
		Collection versions = fixpack.getProduct().getLaterVersions(fixpack);
		for (Iterator i = versions.iterator(); i.hasNext(); ) {
			FeatureData fd = (FeatureData) i.next();
			result = fd.checkRollback(true, result);
		}
		return result;
	}


	private String checkPatches(
		String msg)
		throws CoreException {

		String result = msg;
		for (Iterator i = getPatchList().iterator(); i.hasNext(); ) {
			FeatureData patch = (FeatureData) i.next();
			result = patch.checkRollback(true, result);
		}
		return result;
	}


	/**
	 * Only installed dependents are affected, since rolling this feature back removes what they
	 * require.
	 */
	private String checkDependents(
		String msg)
		throws CoreException {

		String result = msg;
		for (Iterator i = getDependents(true).iterator(); i.hasNext(); ) {
			FeatureData fd = (FeatureData) i.next();
			if (!fd.isChecked()) {
				result = joinMsg(
					result,
					Messages.get("FeatureData.CheckingRequired", fd.getFullLabel()));
				result = fd.checkRollback(true, result);
			}
		}
		return result;
	}


	/**
	 * Mirrors checkLaterVersions: the earlier features are found from the parent when this is a
	 * patch.
	 */
	private String uncheckEarlierVersions(String msg)
		throws CoreException {

		String result = msg;
		FeatureData fixpack = this;
		if (fixpack.isPatch()) {
			fixpack = fixpack.parent;
		}
		Collection versions = fixpack.getProduct().getEarlierFeatures(fixpack);
		for (Iterator i = versions.iterator(); i.hasNext(); ) {
			FeatureData fd = (FeatureData) i.next();
			result = fd.checkRollback(false, result);
		}
		return result;
	}


	/**
	 * Leaves a requirement checked when its product's own product feature is still checked.
	 */
	private String uncheckRequires(String msg)
		throws CoreException {

		String result = msg;
		for (Iterator i = getRequires().iterator(); i.hasNext(); ) {
			FeatureData fd = (FeatureData) i.next();
			if ((fd == null) || !fd.isChecked()) {
				continue;	// Defend against bad data
			}
			if (fd.getProduct().getProductFeature().isChecked()) {
				continue;
			}
			result = joinMsg(
				result,
				Messages.get("FeatureData.UncheckingDependent", fd.getFullLabel()));
			result = fd.checkRollback(false, result);
		}
		return result;
	}


	/**
	 * Identifiers for which canRollback refuses rollback unless Options.enableRollback is on.
	 */
	private static final String[] DISABLE_ROLLBACK =
		new String[] {
			"com.ibm.rational.functional.tester.610.if001",
			"com.ibm.rational.functional.tester.610.if002",
			"com.ibm.rational.manual.tester.610.if001",
			"com.ibm.rational.manual.tester.610.if002",
			"com.ibm.rational.manual.tester.610.if003",
		};


	private static boolean predefinedDisableRollback(String id) {
		return Utilities.contains(DISABLE_ROLLBACK, id);
	}


	public boolean canRollback() {
		return canRollback(new ArrayList());
	}


	/**
	 * Checks in order: a real product can never roll back, the global option allows everything,
	 * then the fixed list and purged features refuse. Next the update data option decides:
	 * "sharing" allows rollback only when at most one real product is registered, and any other
	 * value is read as a "disable" boolean. A non-product also needs every installed dependent to
	 * allow rollback; inProgress stops cycles. A CoreException while scanning dependents keeps the
	 * result as it stands, and one while loading this feature's update data allows rollback.
	 */
	private boolean canRollback(Collection inProgress) {
		if (isRealProduct()) {
			return false;
		}
		if (Options.enableRollback()) {
			return true;
		}
		if (predefinedDisableRollback(getIdentifier())) {
			return false;
		}
		if (Purge.isPurged(this)) {
			return false;
		}
		try {
			boolean result;
			String option = getUpdateData().getDisableRollBackOption();
			if (option.equals("sharing")) {
				result = ProductRegistry.countRealProducts() <= 1;
			}
			else {
				result = !Utilities.toBoolean(option);
			}
			if (!isProduct() && result) {
				// Now we have to check everything that depends on this
				inProgress.add(this);
				try {
					for (Iterator i = getDependents(true).iterator(); i.hasNext(); ) {
						FeatureData fd = (FeatureData) i.next();
						if (inProgress.contains(fd)) {
							// already in the chain -- ignore
							continue;
						}
						if (!fd.canRollback(inProgress)) {
							result = false;
							break;
						}
					}
				}
				catch (CoreException e) {	// Drop these
				}
				finally {
					inProgress.remove(this);
				}
			}
			return result;
		}
		catch (CoreException e) {
			return true;
		}
	}


	/**
	 * joinMsg(null, "a") gives "a", joinMsg("a", null) gives "a", and joinMsg("a", "b") gives "a"
	 * + NEWLINE + "b".
	 */
	private static String joinMsg(
		String x,
		String y) {

		return x == null
			? y
			: y == null
				? x
				: x + Constants.NEWLINE + y;
	}


	public boolean isChecked() {
		return checked;
	}


	public IFeature getFeature() {
		return feature;
	}


	/**
	 * Returns null for any URL whose protocol is not "file".
	 */
	public File getDir() {
		URL url = getFeature().getURL();
		return "file".equals(url.getProtocol()) ? new File(url.getFile()) : null;
	}


	/**
	 * Each call makes a new SWT Image that the caller must dispose; createImage(false) returns
	 * null if the image cannot be loaded.
	 */
	public Image getImage() {
		URL imageURL = feature.getImage();
		return imageURL == null ? null : ImageDescriptor.createFromURL(imageURL).createImage(false);
	}


	public String getLabel() {
		return feature.getLabel();
	}


	/**
	 * Updates and patches are prefixed with their product's label; getProduct must be non-null for
	 * them.
	 */
	public String getFullLabel() {
		return !(isUpdate() || isPatch())
			? getLabel()
			: getProduct().getLabel() + ' ' + getLabel();
	}


	public VersionedIdentifier getVersionedIdentifier() {
		return feature.getVersionedIdentifier();
	}


	public String getIdentifier() {
		return getVersionedIdentifier().getIdentifier();
	}


	public VersionData getVersion() {
		if (version == null) {
			version = new VersionData(getVersionedIdentifier().getVersion());
		}
		return version;
	}


	public boolean isUpdater() {
		ProductData pd = getProduct();
		if ((pd != null) && pd.isUpdater()) {
			return true;
		}
		return false;
	}


	public boolean isRealProduct() {
		if (isProduct() && !isNewFeature()) {
			return true;
		}
		return false;
	}


	public boolean isNewFeature() {
		ProductData pd = getProduct();
		if ((pd != null) && pd.isNewFeature()) {
			return true;
		}
		return false;
	}


	/**
	 * A patch resolves through its parent chain, so the top-level feature's identifier selects the
	 * product in the registry.
	 */
	public ProductData getProduct() {
		return (parent != null)
			? parent.getProduct()
			: ProductRegistry.getProduct(getIdentifier());
	}


	/**
	 * Walks the product's versions in their list order and returns the last installed one before
	 * this node, or null if this node is not in the list.
	 */
	public FeatureData getPrevInstalledVersion() {
		FeatureData prev = null;
		for (Iterator i = getProduct().getVersions().iterator(); i.hasNext(); ) {
			FeatureData fd = (FeatureData) i.next();
			if (fd == this) {
				return prev;
			}
			if (fd.isInstalled()) {
				prev = fd;
			}
		}
		return null;
	}


	public Collection getLaterVersions() {
		return getProduct().getLaterVersions(this);
	}


	public String getCurrentVersion() {
		return isPatch() ? "" : getVersion().toString();
	}


	/**
	 * Lines for non-products are indented two spaces. Update and discovery site URLs are added
	 * only for products, and only when showURLs is true.
	 */
	public String getInfo(boolean showURLs) {
		String prefix = isProduct() ? "" : "  ";
		String prefixNL = Constants.INDENT + prefix;
		StringBuffer result = new StringBuffer(prefix);
		result.append(getLabel());
		if (!isPatch()) {
			result.append(prefixNL);
			result.append(Messages.get("FeatureData.Version", getCurrentVersion()));
		}
		result.append(prefixNL);
		result.append(Messages.get("FeatureData.InstalledOn", getInstalledDate()));
		result.append(prefixNL);
		result.append(Messages.get("FeatureData.Identifier", getIdentifier()));
		String copyright = getCopyright();
		if (copyright != null) {
			result.append(prefixNL).append(copyright);
		}
		if (showURLs && isProduct()) {
			IUpdateSiteAdapter updates = getProduct().getUpdateSite(false);
			if (updates != null) {
				result.append(prefixNL).append(Messages.get("ProductViewPart.Updates"));
				result.append(": ").append(updates.getURL());
			}

			Collection discovery = getProduct().getDiscoverySites();
			for (Iterator i = discovery.iterator(); i.hasNext(); ) {
				IUpdateSiteAdapter site = (IUpdateSiteAdapter) i.next();
				result.append(prefixNL).append(Messages.get("ProductViewPart.Features"));
				result.append(": ").append(site.getURL());
			}
		}
		return result.toString();
	}


	/**
	 * Uses the modification time of feature.xml in the feature's directory. File.lastModified also
	 * returns 0 for a missing file, which is read as unknown here.
	 */
	public long getInstalledTime() {
		URL url = feature.getURL();
		if ((url != null) && url.getProtocol().equals("file")) {
			File f = new File(url.getPath(), "feature.xml");
			return f.lastModified();
		}
		return 0;	// Unknown
	}


	/**
	 * An installed feature with no time shows a localized "unknown" text, and an uninstalled one
	 * shows an empty string.
	 */
	public String getInstalledDate() {
		long mtime = getInstalledTime();
		if (mtime != 0) {
			return dateFormat.format(new Date(mtime));
		}
		else if (isInstalled()) {
			return Messages.get("FeatureData.UnknownDate");
		}
		else {
			return "";
		}
	}


	public Set getPatchList() {
		if (patchList == null) {
			patchList = new TreeSet();
		}
		return patchList;
	}


	public FeatureData getParent() {
		return parent;
	}


    /**
     * Blank or missing license text is reported as null.
     */
    public String getLicense() {
	    IURLEntry ue = getFeature().getLicense();
	    if (ue == null) {
	    	return null;
	    }
	    String text = ue.getAnnotation();
	    if (text == null) {
	    	return null;
	    }
	    text = text.trim();
		return (text.length() == 0) ? null : text;
    }


	public String getCopyright() {
		IURLEntry ue = getFeature().getCopyright();
		return (ue != null) ? ue.getAnnotation() : null;
	}


	public void setParent(FeatureData parent) {
		this.parent = parent;
	}


	/**
	 * An uninstalled patch is installable only when its parent is the latest checked version, and
	 * any other feature only when it is newer than that version.
	 */
	public boolean isInstallable() {
		if (isInstalled()) {
			return false;
		}
		else if (getProduct().isUninstalledNewFeature()) {
			return true;
		}
		else {
			FeatureData current = getProduct().getLatestCheckedVersion();
			if (isPatch()) {
				if (parent == current) {
					return true;
				}
			}
			else if (compareVersion(current) > 0) {
				return true;
			}
		}
		return false;
	}


	/**
	 * When the feature's own site has no configured site, membership is checked against the
	 * new-features site instead.
	 */
	public boolean isInstalled() {
		ISite featureSite = feature.getSite();
		if (featureSite == null) {
			return false;
		}
		IConfiguredSite cSite = featureSite.getCurrentConfiguredSite();
		if (cSite == null) {
			// Use the special site
			cSite = Utilities.getNewFeaturesSite();
			if (cSite == null) {
				return false;
			}
		}
		if (cSite.getSite().getFeatureReference(feature) != null) {
			return true;
		}
		return false;
	}


	/**
	 * Built once and cached. The updater, real products and proxies get empty data; only the other
	 * features read their own data from the feature.
	 */
	public UpdateData getUpdateData() throws CoreException {
		if (this.updateData == null) {
			if (isUpdater() || isRealProduct()) {
				// The updater and real products get empty update data
				this.updateData = new UpdateData();
			}
			else if (isProxy()) {
				// Proxies never use update data
				UpdaterPlugin.logWarning("error: getUpdateData called on proxy: {0}", this);
				this.updateData = new UpdateData();
			}
			else {
				this.updateData = new UpdateData(feature);
			}
		}
		return this.updateData;
	}


	/**
	 * Installed features count as empty, so callers such as checkFeature and uncheckFeature treat
	 * them as having nothing left to select.
	 */
	public boolean isEmpty() throws CoreException {
		if (isInstalled()) {
			return true;
		}
		if (getUpdateData().isEmpty() && isPatch()) {
			return true;
		}
		return false;
	}

	public boolean isRequired() throws CoreException {
		if (isInstalled() || !getUpdateData().isRequired()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null, not an empty collection, when the feature is not installed or no included
	 * feature is missing.
	 */
	public Collection needsRepair() throws CoreException {
		Collection result = null;
		if (!isInstalled()) {
			return result;
		}
		for (Iterator i = getIncludes().iterator(); i.hasNext(); ) {
			FeatureData include = (FeatureData) i.next();
			if (include != null) {
				if (!include.isInstalled()) {
					UpdaterPlugin.logInfo("needs repair: {0}", include.getIdentifier());
					if (result == null) {
						result = new ArrayList();
					}
					result.add(include.getFeature());
				}
			}
		}
		return result;
	}


	public boolean getStopRSDP() throws CoreException {
		return getUpdateData().getStopRSDP();
	}


	public Collection getRequires() throws CoreException {
		return getUpdateData().getRequires();
	}


	public Collection getIncludes() throws CoreException {
		return getUpdateData().getIncludes();
	}


	/**
	 * Computed once from the map as it stands on the first call; nodes created later are not
	 * added. contains relies on identity, which works because create keeps one node per
	 * identifier.
	 */
	public Collection getDependents() throws CoreException {
		if (dependents == null) {
			dependents = new ArrayList();
			for (Iterator i = featureMap.values().iterator(); i.hasNext(); ) {
				FeatureData fd = (FeatureData) i.next();
				if (!fd.isProxy() && !fd.isInstalled()) {
					if (fd.getRequires().contains(this)) {
						dependents.add(fd);
					}
				}
			}
		}
		return dependents;
	}


	/**
	 * Not cached; it scans the map on each call and keeps only dependents whose installed state
	 * matches wantInstalled.
	 */
	public Collection getDependents(boolean wantInstalled) throws CoreException {
		Collection result = new ArrayList();
		for (Iterator i = featureMap.values().iterator(); i.hasNext(); ) {
			FeatureData fd = (FeatureData) i.next();
			if (!fd.isProxy() && (fd.isInstalled() == wantInstalled)) {
				if (fd.getRequires().contains(this)) {
					result.add(fd);
				}
			}
		}
		return result;
	}


	/**
	 * False when the feature has no site or that site has no current configured site.
	 */
	public boolean isConfigured() {
		IConfiguredSite cSite = getCurrentConfiguredSite();
		if ((cSite != null) && cSite.isConfigured(feature)) {
			return true;
		}
		return false;
	}


	private IConfiguredSite getCurrentConfiguredSite() {
		ISite featureSite = feature.getSite();
		return (featureSite == null)
			? null
			: featureSite.getCurrentConfiguredSite();
	}
}
