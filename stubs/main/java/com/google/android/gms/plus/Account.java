/*
 * Stand-in for Google+'s account API (sign-in service, not rebuilt): the name of the local
 * account a connected client is signed in with (null when not connected).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Account {
	Account() {
	}

	/** The next connect signs in again; with one local account, that is the same account. */
	public void clearDefaultAccount(GoogleApiClient client) {
	}

	public String getAccountName(GoogleApiClient client) {
		return client != null && client.isConnected() ? Plus.LOCAL_ACCOUNT_NAME : null;
	}
}
