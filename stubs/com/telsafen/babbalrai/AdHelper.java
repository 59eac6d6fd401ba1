// Stand-in for the ad helper: no ad service here, so loadAd leaves the ad area empty and resume does nothing.
package com.telsafen.babbalrai;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
