/*
 * Groups playback actions under one interface; the nested PauseVideo is a stateless singleton
 * whose equals matches any PauseVideo and whose hashCode is a fixed constant.
 */
package app.documents;

public interface PlaybackAction {

    public static final class PauseVideo implements PlaybackAction {
        public static final PauseVideo instance = new PauseVideo();

        private PauseVideo() {}

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PauseVideo)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 1044662613;
        }

        @Override
        public String toString() {
            return "PauseVideo";
        }
    }
}
