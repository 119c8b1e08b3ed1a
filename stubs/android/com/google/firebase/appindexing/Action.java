// Stand-in for Firebase App Indexing's Action (com.google.firebase:firebase-appindexing), which Maven Central does not serve.
package com.google.firebase.appindexing;

/**
 * Action is a class with a private constructor in this stub, unlike the library, where it is an
 * interface; here only Builder.build makes one.
 */
public class Action {
    private final String type, name, url;
    private final boolean upload;

    private Action(String type, String name, String url, boolean upload) {
        this.type = type;
        this.name = name;
        this.url = url;
        this.upload = upload;
    }

    public static class Builder {
        private final String type;
        private String name, url;
        private boolean upload = true;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(String name, String url) {
            this.name = name;
            this.url = url;
            return this;
        }

        public Builder setMetadata(Metadata.Builder metadata) {
            this.upload = metadata.upload;
            return this;
        }

        public Action build() {
            return new Action(type, name, url, upload);
        }
    }

    public static class Metadata {
        public static class Builder {
            private boolean upload = true;

            public Builder setUpload(boolean upload) {
                this.upload = upload;
                return this;
            }
        }
    }
}
