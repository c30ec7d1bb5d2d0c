/* Stand-in for Google Play services' ConnectionResult: the error code of a failed connection. */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int NETWORK_ERROR = 7;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		String name = (errorCode == NETWORK_ERROR) ? "NETWORK_ERROR" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
		return "ConnectionResult{statusCode=" + name + "}";
	}
}
