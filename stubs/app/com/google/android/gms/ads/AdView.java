/*
 * Stand-in for the ad SDK's banner view: a plain view that SecActivity adds to its layout.
 * No ad network is asked; it shows nothing but its place.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}
}
