/*
 * Stand-in for MetadataChangeSet of Google Play services' Drive API,
 * which this host lacks and Google has shut down.
 * Only the title is kept: it names the uploaded file in its folder.
 */
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {
        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
