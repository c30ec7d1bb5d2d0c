/* Stand-in for Google Mobile Ads' AdRequest: an empty request object and the network error code.
 * Carries no targeting data. */
package com.google.android.gms.ads;

public class AdRequest {

	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
