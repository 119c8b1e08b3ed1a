// Stand-in for Firebase App Indexing's builders (com.google.firebase:firebase-appindexing), which Maven Central does not serve.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

import java.util.HashMap;
import java.util.Map;

public class Indexables {
    public static IndexableBuilder noteDigitalDocumentBuilder() {
        return new IndexableBuilder("NoteDigitalDocument");
    }

    public static class IndexableBuilder {
        private final Map<String, String> properties = new HashMap<>();

        IndexableBuilder(String type) {
            properties.put("type", type);
        }

        public IndexableBuilder setUrl(String url) {
            properties.put("url", url);
            return this;
        }

        public IndexableBuilder setName(String name) {
            properties.put("name", name);
            return this;
        }

        public IndexableBuilder setText(String text) {
            properties.put("text", text);
            return this;
        }

        public IndexableBuilder setImage(String image) {
            properties.put("image", image);
            return this;
        }

        public Indexable build() {
            final Map<String, String> built = new HashMap<>(properties);
            return new Indexable() {
                @Override
                public String toString() {
                    return built.toString();
                }
            };
        }
    }
}
