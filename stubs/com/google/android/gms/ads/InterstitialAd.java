// Stand-in for the Google Mobile Ads SDK, which no registry here serves:
// a loaded interstitial shows nothing and is closed at once, as when the person closes it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		Log.d("Ads", "interstitial load");
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		Log.d("Ads", "interstitial show");
		if (listener != null) {
			listener.onAdClosed();
		}
	}
}
