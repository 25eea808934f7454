/*
 * Stand-in for the Facebook SDK's Graph Request (sign-in service, not rebuilt). Requests are
 * answered in this process, on the main thread, from the local account: "me" gives its
 * profile (the fields asked for in "fields", else id and name) when the session is open;
 * anything else gives an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** The local account's profile. */
	static final Map<String, Object> LOCAL_USER = new LinkedHashMap<String, Object>();
	static {
		LOCAL_USER.put("id", "100000000000001");
		LOCAL_USER.put("name", "Local User");
		LOCAL_USER.put("first_name", "Local");
		LOCAL_USER.put("last_name", "User");
		LOCAL_USER.put("link", "https://localhost/LocalUser");
		LOCAL_USER.put("email", "user@localhost");
		LOCAL_USER.put("token_for_business", "LocalUserBusinessToken");
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphObject o = response.getGraphObject();
				callback.onCompleted(o == null ? null : new GraphUser(o.asMap()), response);
			}
		});
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Response response = execute();
				if (callback != null) callback.onCompleted(response);
			}
		});
	}

	private Response execute() {
		if (session == null || !session.isOpened()) return new Response(null, "session is not open");
		String path = graphPath.replace("/", "");
		if (!path.equals("me")) return new Response(null, "unknown path " + graphPath);
		String fields = parameters == null ? null : parameters.getString("fields");
		if (fields == null) fields = "id,name";
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		for (String f : fields.split(","))
			if (LOCAL_USER.containsKey(f.trim())) answer.put(f.trim(), LOCAL_USER.get(f.trim()));
		return new Response(new GraphObject(answer), null);
	}
}
