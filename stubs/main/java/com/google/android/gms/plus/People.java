/*
 * Stand-in for Google+'s people API (sign-in service, not rebuilt): the profile of the local
 * account, for a connected client built with Plus.API.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class People {
	People() {
	}

	public Person getCurrentPerson(GoogleApiClient client) {
		if (client == null || !client.isConnected() || !client.hasApi(Plus.API)) return null;
		return Plus.localPerson(client.getContext());
	}
}
