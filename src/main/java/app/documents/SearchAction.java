/*
 * Three stateless search actions, ClearSearchResults, SearchDown and SearchUp, under one
 * interface. Each keeps one shared instance behind a private constructor, equals any object of its
 * own class and returns a fixed hash, so callers can tell them apart with instanceof or equals and
 * can use them as map keys or in sets.
 */
package app.documents;

public interface SearchAction {

    public static final class ClearSearchResults implements SearchAction {
        public static final ClearSearchResults instance = new ClearSearchResults();

        private ClearSearchResults() {}

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ClearSearchResults)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return -1640939475;
        }

        @Override
        public String toString() {
            return "ClearSearchResults";
        }
    }

        /**
         * Like ClearSearchResults it holds no data, and its class check and its own constant hash
         * keep it unequal to SearchUp.
         */
        public static final class SearchDown implements SearchAction {
        public static final SearchDown instance = new SearchDown();

        private SearchDown() {}

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SearchDown)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 593630902;
        }

        @Override
        public String toString() {
            return "SearchDown";
        }
    }
        /**
         * Mirrors SearchDown; with no field in either, direction is told apart only by class.
         */
        public static final class SearchUp implements SearchAction {
        public static final SearchUp instance = new SearchUp();

        private SearchUp() {}

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SearchUp)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return -844073553;
        }

        @Override
        public String toString() {
            return "SearchUp";
        }
    }
}
