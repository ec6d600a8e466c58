/*
 * The common interface for viewer events, which the click events in this package also implement.
 * The nested events cover turning search and thumbnails on or off together, starting and finishing
 * search, resetting the error message, setting the thumbnail view and toggling fullscreen. All
 * nested classes except SetThumbnailView are stateless singletons with a private constructor,
 * type-only equals and a constant hashCode. SetThumbnailView carries a visible flag and compares
 * by it.
 */
package app.documents;

public interface ViewerEvent {

    /**
     * Paired with EnableSearchAndThumbnail below; the on and off cases are two classes rather than
     * one class with a flag, unlike SetThumbnailView.
     */
    public static final class DisableSearchAndThumbnail implements ViewerEvent {
        public static final DisableSearchAndThumbnail instance = new DisableSearchAndThumbnail();

        private DisableSearchAndThumbnail() {}

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof DisableSearchAndThumbnail)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Any constant works here, because equals holds for every instance of the class and
            // only one instance exists.
            return 128267198;
        }

        @Override
        public String toString() {
            return "DisableSearchAndThumbnail";
        }
    }

        public static final class EnableSearchAndThumbnail implements ViewerEvent {
        public static final EnableSearchAndThumbnail instance = new EnableSearchAndThumbnail();

        private EnableSearchAndThumbnail() {}

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof EnableSearchAndThumbnail)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return -1769492921;
        }

        @Override
        public String toString() {
            return "EnableSearchAndThumbnail";
        }
    }

        public static final class FinishSearch implements ViewerEvent {
        public static final FinishSearch instance = new FinishSearch();

        private FinishSearch() {}

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof FinishSearch)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 1037043554;
        }

        @Override
        public String toString() {
            return "FinishSearch";
        }
    }

        /**
         * Carries no message text; each use hands over the same shared object.
         */
        public static final class ResetErrorMessage implements ViewerEvent {
        public static final ResetErrorMessage instance = new ResetErrorMessage();

        private ResetErrorMessage() {}

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ResetErrorMessage)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return -622939929;
        }

        @Override
        public String toString() {
            return "ResetErrorMessage";
        }
    }

        /**
         * The only nested event with state. A new object is made for each use, so compare it with
         * equals or instanceof, not with ==.
         */
        public static final class SetThumbnailView implements ViewerEvent {
        private final boolean visible;

        public SetThumbnailView(boolean visible) {
            this.visible = visible;
        }

        public final boolean getVisible() {
            return visible;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SetThumbnailView)) return false;
            SetThumbnailView that = (SetThumbnailView) other;
            // Two events are equal exactly when their flags match; for example, new
            // SetThumbnailView(true) equals another new SetThumbnailView(true) but not new
            // SetThumbnailView(false).
            return visible == that.visible;
        }

        @Override
        public int hashCode() {
            // Boolean.hashCode yields 1231 for true and 1237 for false, keeping the hash
            // consistent with equals.
            return Boolean.hashCode(visible);
        }

        @Override
        public String toString() {
            // Prints, for example, SetThumbnailView(isVisible=false).
            return "SetThumbnailView(" + "isVisible=" + visible + ")";
        }
    }

        public static final class StartSearch implements ViewerEvent {
        public static final StartSearch instance = new StartSearch();

        private StartSearch() {}

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof StartSearch)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 557358211;
        }

        @Override
        public String toString() {
            return "StartSearch";
        }
    }

        /**
         * Carries no on or off value, unlike SetThumbnailView, so the receiver must work out the
         * new state from its own.
         */
        public static final class ToggleFullscreen implements ViewerEvent {
        public static final ToggleFullscreen instance = new ToggleFullscreen();

        private ToggleFullscreen() {}

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ToggleFullscreen)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return -513269258;
        }

        @Override
        public String toString() {
            return "ToggleFullscreen";
        }
    }
}
