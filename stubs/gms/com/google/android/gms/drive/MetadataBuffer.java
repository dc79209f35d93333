// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.drive;

import java.util.List;

public final class MetadataBuffer {
    private final List<Metadata> m_items;

    MetadataBuffer(List<Metadata> items) {
        m_items = items;
    }

    public int getCount() {
        return m_items.size();
    }

    public Metadata get(int nIndex) {
        return m_items.get(nIndex);
    }

    public void close() {
    }
}
