package com.quaravex.nitro;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/**
 * Track choice for downloads. The choice only has content when some video, audio or text
 * renderer has tracks to pick from.
 */
public final class TrackSelectionDialog {

    private TrackSelectionDialog() {
    }

    public static boolean willHaveContent(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            int trackType = mappedTrackInfo.getRendererType(rendererIndex);
            boolean selectableType = trackType == C.TRACK_TYPE_VIDEO
                    || trackType == C.TRACK_TYPE_AUDIO
                    || trackType == C.TRACK_TYPE_TEXT;
            if (selectableType && mappedTrackInfo.getTrackGroups(rendererIndex).length > 0) {
                return true;
            }
        }
        return false;
    }
}
