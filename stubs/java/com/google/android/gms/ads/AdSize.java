/* Stand-in for Google Mobile Ads' AdSize: only SMART_BANNER, a full-width banner 50 dp high. */
package com.google.android.gms.ads;

public final class AdSize {

	/** Full width of the screen, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	private final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}

	public int getHeight() {
		return heightDp;
	}
}
