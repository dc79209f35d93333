// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    final String m_sTitle;
    final String m_sMimeType;

    private MetadataChangeSet(String sTitle, String sMimeType) {
        m_sTitle = sTitle;
        m_sMimeType = sMimeType;
    }

    public static final class Builder {
        private String m_sTitle = "";
        private String m_sMimeType = "";

        public Builder setTitle(String sTitle) {
            m_sTitle = sTitle;
            return this;
        }

        public Builder setMimeType(String sMimeType) {
            m_sMimeType = sMimeType;
            return this;
        }

        // Stars are not kept.
        public Builder setStarred(boolean bStarred) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(m_sTitle, m_sMimeType);
        }
    }
}
