/*
 * Stands for ConnectionResult of Google Play services (com.google.android.gms.common), an outside
 * library no registry serves. Only the status codes the app's code reads.
 */
package com.google.android.gms.common;

/**
 * Status codes of the Play services availability check.
 */
public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SERVICE_INVALID = 9;
}
