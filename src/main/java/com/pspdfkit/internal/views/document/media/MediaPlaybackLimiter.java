package com.pspdfkit.internal.views.document.media;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.internal.media.MediaContent;
import com.pspdfkit.internal.views.page.PageMediaController;
import com.pspdfkit.internal.views.page.PageMediaManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class limits the number of simultaneously playing media objects based on device capabilities.
 */
public class MediaPlaybackLimiter implements PageMediaController.MediaPlaybackListener {
    /**
     * Maximum number of media instances that can be played at once.
     */
    private final int maxInstances;

    /**
     * Set of media controllers that are currently in the document.
     */
    @NonNull
    private final Set<PageMediaManager> pageViews = new HashSet<>();

    /**
     * List of media content in order of their playing action.
     */
    @NonNull
    private final Deque<MediaContent> activeMedia;

    /**
     * List of states of the media controls.
     *
     * This list is distributed between media controllers as soon as they are created and added to the document.
     * It is also used to create a new media states list if the document gets recreated.
     */
    @Nullable
    private List<MediaPlaybackState> mediaStates = null;

    /**
     * With multiple instances disabled the limit is 1. Otherwise it is the lowest
     * getMaxSupportedInstances() over every type of every regular codec, so the most limited codec
     * sets it. For example, codecs reporting 32, 16 and 4 give 4.
     */
    public MediaPlaybackLimiter(@NonNull Context context, @NonNull PdfConfiguration configuration) {
        if (configuration.isPlayingMultipleMediaInstancesEnabled()) {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            // Starts at Integer.MAX_VALUE so the first codec type found always lowers it.
            int instances = Integer.MAX_VALUE; // will be lowered below as we find more limiting codecs
            MediaCodecInfo[] codecs = codecList.getCodecInfos();
            for (MediaCodecInfo codecInfo : codecs) {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                    instances = Math.min(instances, capabilities.getMaxSupportedInstances());
                }
            }
            maxInstances = instances;
        } else {
            maxInstances = 1;
        }
        activeMedia = new ArrayDeque<>(maxInstances);
    }

    @Override
    public void onMediaStarted(@NonNull MediaContent media) {
        // We don't need to check if too many media are being played here.
        // This function is used mainly to indicate the content is loaded.
    }

    @Override
    public void onMediaPlaying(@NonNull MediaContent media, int pageIndex) {
        // Media already being tracked is ignored, so a repeated playing callback neither adds a
        // duplicate nor evicts anything.
        if (activeMedia.contains(media)) {
            return;
        }
        // The deque is kept in start order with the oldest at the head. With a limit of 2,
        // starting a third media evicts the first one started.
        activeMedia.addLast(media);
        if (activeMedia.size() > maxInstances) {
            // Too many media are being played. Find the oldest media and stop it.
            MediaContent oldest = activeMedia.removeFirst();
            // The evicted media's page is looked up by its annotation's page index. If that page
            // is not attached, the media leaves the deque but stopMedia is not called.
            PageMediaManager pageView = findPageView(oldest.getAnnotation().getPageIndex());
            if (pageView != null) {
                pageView.stopMedia(oldest);
            }
            media.setPlaying(true);
        } else {
            // The playing flag is set for the new media whether or not another one was evicted.
            media.setPlaying(true);
        }
    }

    /**
     * Paused media stays in the deque, so it still counts toward the limit and is still reported
     * by collectMediaStates with playing false.
     */
    @Override
    public void onMediaPaused(@NonNull MediaContent media, int pageIndex) {
        // We only need to reset the playing flag here.
        media.setPlaying(false);
    }

    @Override
    public void onMediaRemoved(@NonNull MediaContent media) {
        // Reset and remove the media from the active list if needed.
        media.setPlaying(false);
        activeMedia.remove(media);
    }

    /**
     * Only the newly attached manager receives states here. The states it claims are removed from
     * the stored list, so no later page gets them.
     */
    public void attachPage(@NonNull PageMediaManager pageView) {
        pageView.setPlaybackListener(this);
        pageViews.add(pageView);

        Set<PageMediaManager> singleController = new HashSet<>();
        singleController.add(pageView);
        // We need to redistribute media states so this pageView gets its part of them.
        distributeStates(mediaStates, singleController);
    }

    public void detachPage(@NonNull PageMediaManager pageView) {
        pageView.setPlaybackListener(null);
        pageViews.remove(pageView);
    }

    /**
     * The given list is kept and drained as pages claim their states. States for pages that are
     * not attached yet wait until attachPage.
     */
    public void setMediaStates(@NonNull List<MediaPlaybackState> mediaStates) {
        this.mediaStates = mediaStates;
        distributeStates(mediaStates, pageViews);
    }

    /**
     * @return Dump of the current state of media controls.
     */
    @NonNull
    public List<MediaPlaybackState> collectMediaStates() {
        // Only media in the deque whose page is currently attached is recorded. The index field
        // holds the page manager's media position.
        List<MediaPlaybackState> mediaStates = new ArrayList<>();
        for (MediaContent media : activeMedia) {
            PageMediaManager pageController = findPageView(media.getAnnotation().getPageIndex());
            if (pageController != null) {
                MediaPlaybackState mediaState = new MediaPlaybackState(
                        media.getAnnotation().getPageIndex(),
                        media.getAnnotation().getObjectNumber(),
                        media.isPlaying(),
                        pageController.getMediaPosition(media)
                );
                mediaStates.add(mediaState);
            }
        }
        return mediaStates;
    }

    /**
     * Distributes the pending media states to all managers in the given collection.
     * @param mediaStates List of states.
     * @param pageViews Collection of managers.
     */
    private void distributeStates(@Nullable List<MediaPlaybackState> mediaStates, @NonNull Set<PageMediaManager> pageViews) {
        // With no stored states, every manager still receives an empty pending list.
        if (mediaStates == null) {
            mediaStates = new ArrayList<>();
        }
        for (PageMediaManager pageView : pageViews) {
            List<MediaPlaybackState> pageMediaStates = new ArrayList<>();
            for (MediaPlaybackState mediaState : mediaStates) {
                // A state belongs to a manager when its page index equals that manager's
                // getStateValue().
                if (mediaState.getPageIndex() == pageView.getStateValue()) {
                    pageMediaStates.add(mediaState);
                }
            }
            // Claimed states are removed from the shared list, so each state goes to at most one
            // manager.
            mediaStates.removeAll(pageMediaStates);
            pageView.setPendingMediaStates(pageMediaStates);
        }
    }

    /**
     * @return Page media manager from the collection with corresponding page index or null if <code>pageIndex</code> can not be found.
     */
    @Nullable
    private PageMediaManager findPageView(int pageIndex) {
        for (PageMediaManager pageView : pageViews) {
            // Returns the first attached manager whose getStateValue() matches. If none matches,
            // the result is null.
            if (pageView != null && pageView.getStateValue() == pageIndex) {
                return pageView;
            }
        }
        return null;
    }
}
