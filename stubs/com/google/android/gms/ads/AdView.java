// Stand-in for the ad service's banner view: it keeps the banner's place on screen and stays
// empty; loadAd reaches no network. The real ad service is not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the real AdView fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
