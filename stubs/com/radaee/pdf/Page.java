/*
 * STAND-IN for the Radaee PDF SDK (a commercial renderer, not served): a page and its annotations.
 */
package com.radaee.pdf;

public class Page {

    /** An annotation of a page: its type, and for a link, its destination page (-1: none) or its URI. */
    public static class Annotation {
        private final int type;
        private final int dest;
        private final String uri;

        public Annotation(int type, int dest, String uri) {
            this.type = type;
            this.dest = dest;
            this.uri = uri;
        }

        public int GetType() {
            return type;
        }

        public int GetDest() {
            return dest;
        }

        public String GetURI() {
            return uri;
        }
    }
}
