/*
 * Wraps a PluginVersionIdentifier so versions can be ordered against plugin identifiers, versioned
 * identifiers or other VersionData, and tells fix packs apart by the version's qualifier
 * component.
 */
package com.ibm.orca.updater;

import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.update.core.VersionedIdentifier;

/**
 * Encapsulates a version number: comparable with other versions, and able to tell whether it is a fix pack.
 */
class VersionData implements Comparable {
    private PluginVersionIdentifier pvi;

    public VersionData(PluginVersionIdentifier pvi) {
        this.pvi = pvi;
    }

    public String toString() {
        return pvi.toString();
    }

    public int compareTo(Object o) {
        PluginVersionIdentifier pvi =
                o instanceof PluginVersionIdentifier ? (PluginVersionIdentifier) o
                        : o instanceof VersionedIdentifier ? ((VersionedIdentifier) o).getVersion()
                                : ((VersionData) o).pvi;
        // Yields 1, 0 or -1. Any argument type other than the three handled throws
        // ClassCastException.
        return this.pvi.isGreaterThan(pvi) ? 1 : this.pvi.equals(pvi) ? 0 : -1;
    }

    public boolean isFixPack() {
        String q = pvi.getQualifierComponent();
        if (q.length() == 0 || q.equals("0"))
            return false;
        return true;
    }
}
