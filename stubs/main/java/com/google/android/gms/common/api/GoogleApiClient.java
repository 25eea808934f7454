/*
 * Stand-in for Google Play services' GoogleApiClient (sign-in service, not rebuilt).
 * connect() answers on the main thread: onConnected once the local account is picked
 * (LocalAccount), else onConnectionFailed with SIGN_IN_REQUIRED, whose resolution picks it.
 * A client built with enableAutoManage connects at once, as the real one does when its
 * activity starts.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.LocalAccount;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		int CAUSE_SERVICE_DISCONNECTED = 1;
		int CAUSE_NETWORK_LOST = 2;

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final List<Api<?>> apis;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private boolean connected;
	private boolean connecting;

	private GoogleApiClient(Builder b) {
		context = b.context;
		apis = b.apis;
		callbacks = b.callbacks;
		failedListeners = b.failedListeners;
	}

	public Context getContext() {
		return context;
	}

	/** True when the client was built for the given service. */
	public boolean hasApi(Api<?> api) {
		return apis.contains(api);
	}

	public void connect() {
		if (connected || connecting) return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!connecting) return;	// disconnected meanwhile
				connecting = false;
				if (!LocalAccount.isSignedIn(context)) {
					ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
					for (OnConnectionFailedListener l : new ArrayList<OnConnectionFailedListener>(failedListeners))
						l.onConnectionFailed(result);
					return;
				}
				connected = true;
				for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks))
					c.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public static final class Builder {
		private final Context context;
		private final List<Api<?>> apis = new ArrayList<Api<?>>();
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
		private boolean autoManage;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api<?> api) {
			apis.add(api);
			return this;
		}

		/**
		 * The scope is ignored in this stub, whereas the real builder adds it to the scopes the
		 * user is asked to grant at sign-in.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks c) {
			callbacks.add(c);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
			failedListeners.add(l);
			return this;
		}

		/**
		 * The activity and clientId are ignored here, and the stub connects once at build and
		 * never disconnects by itself, unlike the real auto-managed client, which connects and
		 * disconnects with the activity's start and stop.
		 */
		public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener l) {
			autoManage = true;
			if (l != null) failedListeners.add(l);
			return this;
		}

		public GoogleApiClient build() {
			GoogleApiClient client = new GoogleApiClient(this);
			if (autoManage) client.connect();
			return client;
		}
	}
}
