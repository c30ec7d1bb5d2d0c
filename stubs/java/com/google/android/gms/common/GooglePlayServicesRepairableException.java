/* Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services needs
 * an update or fix by the user. Never thrown by the stand-ins, only declared. */
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

	private static final long serialVersionUID = 1L;

	public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
		super(msg);
	}
}
