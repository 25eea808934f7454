/*
 * Stand-in for Google+'s account API (sign-in service, not rebuilt): the name of the local
 * account a connected client is signed in with (null when not connected).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.LocalAccount;
import com.google.android.gms.common.api.GoogleApiClient;

public class Account {
	Account() {
	}

	/** Forgets the picked account: the next connect needs the picker again. */
	public void clearDefaultAccount(GoogleApiClient client) {
		if (client != null) LocalAccount.signOut(client.getContext());
	}

	public String getAccountName(GoogleApiClient client) {
		return client != null && client.isConnected() ? LocalAccount.NAME : null;
	}
}
