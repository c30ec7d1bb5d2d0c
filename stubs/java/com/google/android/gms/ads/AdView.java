/* Stand-in for Google Mobile Ads' AdView: a banner view that "loads" an ad on the main thread
 * after a short delay if the network is connected, and then draws a plain dark blue strip.
 * No ad server, no web content. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private static final int AD_COLOR = Color.rgb(0, 0, 139); // dark blue

	private AdSize adSize = AdSize.SMART_BANNER;
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded = false;
	private boolean paused = false;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
		this.adSize = size;
		requestLayout();
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.adListener = listener;
	}

	public void loadAd(AdRequest request) {
		request.answer(getContext(), new Runnable() {
			@Override
			public void run() {
				loaded = true;
				invalidate();
			}
		}, adListener);
	}

	/**
	 * Only sets a flag, unlike Google's AdView, which pauses the ad's processing.
	 */
	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int height = Math.round(adSize.getHeight() * density);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (loaded) {
			canvas.drawColor(AD_COLOR);
		}
	}
}
