// Stand-in for the Google Mobile Ads SDK, which no registry here serves:
// the banner is a solid strip of its size's height, and logs what it is told under the tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private AdSize adSize = AdSize.SMART_BANNER;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xFF1E5AA0);
	}

	public void setAdUnitId(String adUnitId) {
		Log.d("Ads", "banner unit " + adUnitId);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	public void loadAd(AdRequest request) {
		Log.d("Ads", "banner load");
	}

	public void pause() {
		Log.d("Ads", "banner pause");
	}

	public void resume() {
		Log.d("Ads", "banner resume");
	}

	public void destroy() {
		Log.d("Ads", "banner destroy");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = Math.round(adSize.heightDp * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}
