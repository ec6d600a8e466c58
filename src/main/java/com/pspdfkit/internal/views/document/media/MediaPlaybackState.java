/*
 * Holds one media object's saved playback data (page index, object number, playing flag and an int
 * index) and implements Parcelable so it can be written to and rebuilt from a Parcel;
 * MediaPlaybackLimiter builds these in collectMediaStates and hands them back to page managers by
 * page index.
 */
package com.pspdfkit.internal.views.document.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Saved state for one media object in document.
 */
public class MediaPlaybackState implements Parcelable {

    public MediaPlaybackState(final int pageIndex, final int objectNumber, final boolean isPlaying, final int state) {
        this.pageIndex = pageIndex;
        this.objectNumber = objectNumber;
        this.playing = isPlaying;
        // The state argument is stored as index; collectMediaStates passes the page manager's
        // media position here.
        this.index = state;
    }

    private final int objectNumber;

    private final int pageIndex;

    private boolean playing = true;

    private int index = 0;

    public int getObjectNumber() {
        return objectNumber;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getIndex() {
        return index;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Field order must match the Parcel constructor, which reads pageIndex, objectNumber, the
        // playing byte and index in this sequence; the flag is written as 1 or 0 and any non-zero
        // byte reads back as true.
        dest.writeInt(pageIndex);
        dest.writeInt(objectNumber);
        dest.writeByte((byte) (playing ? 1 : 0));
        dest.writeInt(index);
    }

    protected MediaPlaybackState(final Parcel in) {
        pageIndex = in.readInt();
        objectNumber = in.readInt();
        playing = (in.readByte() != 0);
        index = in.readInt();
    }

    public static final Creator<MediaPlaybackState> CREATOR = new Creator<MediaPlaybackState>() {
        @Override
        public MediaPlaybackState createFromParcel(final Parcel source) {
            return new MediaPlaybackState(source);
        }

        @Override
        public MediaPlaybackState[] newArray(final int size) {
            return new MediaPlaybackState[size];
        }
    };
}
