/*
 * Stand-in for Google Play services' Status (sign-in service, not rebuilt).
 * Codes of zero or below are successes; above zero, failures.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
	public static final int SUCCESS = 0;
	/** The client is not connected (signed in). */
	public static final int SIGN_IN_REQUIRED = 4;
	/** The request names something the service does not hold. */
	public static final int NOT_FOUND = 5;

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode <= 0;
	}

	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + "}";
	}
}
