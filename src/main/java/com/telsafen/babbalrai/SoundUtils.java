/*
 * Supplies the string id and display name of a sound source. getDefaultSourceId ignores its
 * context and always returns the app name's id, and getSourceName resolves any string id.
 */
package com.telsafen.babbalrai;

import android.content.Context;

/**
 * Names the source of the app's sounds, used in share text.
 */
public final class SoundUtils {

    /**
     * @return the string id of the default source: the app's name
     */
    public static int getDefaultSourceId(Context context) {
        return R.string.app_name;
    }

    /**
     * @return the name of the source with the given string id
     */
    public static String getSourceName(Context context, int sourceId) {
        return context.getString(sourceId);
    }
}
