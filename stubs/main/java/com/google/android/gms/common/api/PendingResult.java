/*
 * Stand-in for Google Play services' PendingResult (sign-in service, not rebuilt).
 * The stand-in services answer at once, so the result is ready when this is made:
 * await returns it, and a callback gets it on the main thread, as the real one does.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await(long time, TimeUnit unit) {
		return result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
