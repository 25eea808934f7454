/*
 * Stand-in for Google+ sign-in (sign-in service, not rebuilt). Signing in succeeds with the
 * one local account (LocalAccount), whose profile is localPerson; its photo is at the address the
 * phone's setup gives (LocalAccount.photoURL), else at one that answers nothing.
 */
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.LocalAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final Api<Void> API = new Api<Void>("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Account AccountApi = new Account();
	public static final People PeopleApi = new People();

	static Person localPerson(Context context) {
		return new Person("100000000000000000001", "Local User", "https://localhost/+LocalUser", LocalAccount.photoURL(context));
	}

	private Plus() {
	}
}
