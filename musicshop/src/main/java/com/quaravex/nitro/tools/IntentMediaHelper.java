package com.quaravex.nitro.tools;

import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.util.Assertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Carries a media item in an intent: the URI as the intent data, the rest as extras.
 */
public final class IntentMediaHelper {

    private static final String EXTRA_MIME_TYPE = "mime_type";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_DRM_SCHEME = "drm_scheme";
    private static final String EXTRA_DRM_LICENSE_URI = "drm_license_uri";
    private static final String EXTRA_DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";

    private IntentMediaHelper() {
    }

    public static void putMediaItem(MediaItem item, Intent intent) {
        MediaItem.PlaybackProperties playbackProperties = Assertions.checkNotNull(item.playbackProperties);
        intent.setData(playbackProperties.uri);
        intent.putExtra(EXTRA_MIME_TYPE, playbackProperties.mimeType);
        intent.putExtra(EXTRA_TITLE, item.mediaMetadata.title == null ? null : item.mediaMetadata.title.toString());
        MediaItem.DrmConfiguration drmConfiguration = playbackProperties.drmConfiguration;
        if (drmConfiguration != null) {
            intent.putExtra(EXTRA_DRM_SCHEME, drmConfiguration.uuid.toString());
            intent.putExtra(EXTRA_DRM_LICENSE_URI, drmConfiguration.licenseUri == null ? null : drmConfiguration.licenseUri.toString());
            ArrayList<String> keyRequestProperties = new ArrayList<>();
            for (Map.Entry<String, String> header : drmConfiguration.requestHeaders.entrySet()) {
                keyRequestProperties.add(header.getKey());
                keyRequestProperties.add(header.getValue());
            }
            intent.putStringArrayListExtra(EXTRA_DRM_KEY_REQUEST_PROPERTIES, keyRequestProperties);
        } else {
            intent.removeExtra(EXTRA_DRM_SCHEME);
            intent.removeExtra(EXTRA_DRM_LICENSE_URI);
            intent.removeExtra(EXTRA_DRM_KEY_REQUEST_PROPERTIES);
        }
    }

    public static List<MediaItem> getMediaItems(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return Collections.emptyList();
        }
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(uri)
                .setMimeType(intent.getStringExtra(EXTRA_MIME_TYPE))
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(intent.getStringExtra(EXTRA_TITLE)).build());
        String drmScheme = intent.getStringExtra(EXTRA_DRM_SCHEME);
        if (drmScheme != null) {
            Map<String, String> headers = new HashMap<>();
            ArrayList<String> keyRequestProperties = intent.getStringArrayListExtra(EXTRA_DRM_KEY_REQUEST_PROPERTIES);
            if (keyRequestProperties != null) {
                for (int i = 0; i + 1 < keyRequestProperties.size(); i += 2) {
                    headers.put(keyRequestProperties.get(i), keyRequestProperties.get(i + 1));
                }
            }
            builder.setDrmUuid(UUID.fromString(drmScheme))
                    .setDrmLicenseUri(intent.getStringExtra(EXTRA_DRM_LICENSE_URI))
                    .setDrmLicenseRequestHeaders(headers);
        }
        return Collections.singletonList(builder.build());
    }
}
