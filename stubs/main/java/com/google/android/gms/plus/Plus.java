/*
 * Stand-in for Google+ sign-in (sign-in service, not rebuilt). Signing in succeeds with the
 * one local account (LocalAccount), whose profile is LOCAL_PERSON; its photo address answers
 * nothing, so the app keeps its placeholder head image.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final Api<Void> API = new Api<Void>("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Account AccountApi = new Account();
	public static final People PeopleApi = new People();

	static final Person LOCAL_PERSON = new Person("100000000000000000001", "Local User",
			"https://localhost/+LocalUser", "https://localhost/photo.jpg?sz=50");

	private Plus() {
	}
}
