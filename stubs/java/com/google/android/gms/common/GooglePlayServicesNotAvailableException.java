/* Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services is
 * missing on the device. Never thrown by the stand-ins, only declared. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		this.errorCode = errorCode;
	}
}
