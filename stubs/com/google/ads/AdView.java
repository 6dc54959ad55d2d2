/*
 * Stand-in for the ad SDK's banner view (an ad service is not rebuilt here). Inflated from the
 * layouts; loadAd fetches nothing and only shows a plain "Ad" placeholder where the banner would be.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	/**
	 * The SDK's banner reads its ad size and unit from these attributes; this stub ignores them.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
	}
}
