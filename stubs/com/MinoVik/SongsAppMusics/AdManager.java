package com.MinoVik.SongsAppMusics;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad manager: ad services are not rebuilt here, so no ad is ever loaded
 * and the screens' content-ad area stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Hides the content-ad area (when the layout has one): there is no ad to show in it. */
    public static void showContentAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    /** Called when a screen restarts; there are no ads to refresh. */
    public static void onRestart() {
    }
}
