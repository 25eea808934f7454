/*
 * Stand-in for the cloud sync server that CloudStorage and Auth post their forms to
 * (https://cloud-sync.example/YOUR_API_KEY/): a small local replacement on 127.0.0.1 that keeps
 * in memory, per user id (lid), what the app sends and answers the app's actions from it.
 *
 * Every request is a form POST (any path); the lid travels under the empty parameter name.
 *   set     table=history|activity|setting, json=<records>  stores them (owner = each record's LID;
 *           history/activity by DATE, one setting record per lid)                     -> OK
 *   get     table, =lid, [start_date], [end_date]  the lid's rows, dates in range, by DATE -> JSON array, [] if none
 *   count   table, =lid                                                                -> bare number
 *   delete  table, =lid, [start_date], [end_date]  rows in range, all without dates    -> OK
 *   lastupdated  =lid                              the UPDATED of the lid's setting     -> text ("" if none)
 *   lid     mac, name                              the lid of that device and user     -> "0x000001"...
 *   auth    json=<account record>                  keeps it per UID; get table=auth, =UID reads it back -> OK
 * Failure answers 400 (bad request) or 405 (not a POST).
 * It also plays the sign-in services' photo host: a GET of any path under /photo/ answers a small
 * PNG (the accounts' profile photo).
 */
package com.brinezo.usaproactive2.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class CloudServer {

	private final HttpServer server;
	// lid (UID for auth) -> table -> key (DATE, or "" for the one setting / auth record) -> record
	private final Map<String, Map<String, TreeMap<String, JsonObject>>> store = new HashMap<String, Map<String, TreeMap<String, JsonObject>>>();
	// normalised MAC + "/" + user name -> lid
	private final Map<String, String> lids = new HashMap<String, String>();

	/** port 0 takes any free port. */
	public CloudServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.createContext("/photo/", this::photo);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The base URL the app uses in place of its fixed one; it appends "YOUR_API_KEY/". */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** The photo host's address: the accounts' profile photos are under it. */
	public String getPhotoUrl() {
		return getUrl() + "photo/";
	}

	/** A 64x64 PNG in the accounts' blue. */
	private void photo(HttpExchange ex) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64 * 64; i++) image.setRGB(i % 64, i / 64, 0x3B5998);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		try (OutputStream out = ex.getResponseBody()) {
			png.writeTo(out);
		}
	}

	/** What the app stored for the lid (the UID for table "auth"), by DATE. */
	public synchronized List<JsonObject> rows(String lid, String table) {
		return select(lid, table, null, null);
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String reply;
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				code = 405;
				reply = "POST only";
			} else {
				reply = answer(readForm(ex));
			}
		} catch (RuntimeException e) {
			code = 400;
			reply = String.valueOf(e.getMessage());
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		Charset cs = StandardCharsets.ISO_8859_1;
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().contains("charset="))
			cs = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).trim());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, cs), URLDecoder.decode(value, cs));
		}
		return form;
	}

	private synchronized String answer(Map<String, String> form) {
		String action = need(form, "action");
		String lid = form.containsKey("") ? form.get("") : form.get("lid");
		String start = form.get("start_date");
		String end = form.get("end_date");
		if (action.equals("lid"))
			return lidFor(need(form, "mac"), need(form, "name"));
		if (action.equals("auth")) {
			for (JsonObject record : records(need(form, "json")))
				put(need(record, "UID"), "auth", "", record);
			return "OK";
		}
		if (action.equals("set")) // no form lid: the owner is each record's LID
			return set(table(form), records(need(form, "json")));
		if (lid == null)
			throw new IllegalArgumentException("no lid");
		if (action.equals("lastupdated")) {
			List<JsonObject> setting = select(lid, "setting", null, null);
			return setting.isEmpty() || !setting.get(0).has("UPDATED") ? "" : setting.get(0).get("UPDATED").getAsString();
		}
		String table = table(form);
		if (action.equals("get")) {
			JsonArray array = new JsonArray();
			for (JsonObject record : select(lid, table, start, end))
				array.add(record);
			return array.toString();
		}
		if (action.equals("count"))
			return "" + select(lid, table, start, end).size();
		if (action.equals("delete")) {
			tableOf(lid, table).keySet().removeIf(date -> inRange(date, start, end));
			return "OK";
		}
		throw new IllegalArgumentException("unknown action " + action);
	}

	/** Checks every record first, so that a bad one stores nothing. */
	private String set(String table, List<JsonObject> records) {
		for (JsonObject record : records) {
			need(record, "LID");
			if (!table.equals("setting"))
				need(record, "DATE");
		}
		for (JsonObject record : records)
			put(need(record, "LID"), table, table.equals("setting") ? "" : need(record, "DATE"), record);
		return "OK";
	}

	private String lidFor(String mac, String name) {
		String key = mac.replaceFirst("^0[xX]", "").replace(":", "").toUpperCase() + "/" + name;
		if (!lids.containsKey(key))
			lids.put(key, String.format("0x%06X", lids.size() + 1));
		return lids.get(key);
	}

	/** The records of a json parameter: one object, or an array whose null slots are skipped. */
	private static List<JsonObject> records(String json) {
		JsonElement parsed = JsonParser.parseString(json); // lenient: takes the app's single quotes
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (parsed.isJsonObject())
			list.add(parsed.getAsJsonObject());
		else
			for (JsonElement e : parsed.getAsJsonArray())
				if (!e.isJsonNull())
					list.add(e.getAsJsonObject());
		return list;
	}

	private void put(String owner, String table, String key, JsonObject record) {
		tableOf(owner, table).put(key, record);
	}

	private TreeMap<String, JsonObject> tableOf(String owner, String table) {
		return store.computeIfAbsent(owner, k -> new HashMap<String, TreeMap<String, JsonObject>>())
				.computeIfAbsent(table, k -> new TreeMap<String, JsonObject>());
	}

	/** The owner's rows with start <= DATE <= end (either bound may be absent), by DATE. */
	private List<JsonObject> select(String owner, String table, String start, String end) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (Map.Entry<String, JsonObject> row : tableOf(owner, table).entrySet())
			if (inRange(row.getKey(), start, end))
				list.add(row.getValue());
		return list;
	}

	/** The setting and auth records (key "") have no date and are always in range. */
	private static boolean inRange(String date, String start, String end) {
		return date.isEmpty() || ((start == null || start.isEmpty() || date.compareTo(start) >= 0)
				&& (end == null || end.isEmpty() || date.compareTo(end) <= 0));
	}

	private static String table(Map<String, String> form) {
		String table = need(form, "table");
		if (!Arrays.asList("history", "activity", "setting", "auth").contains(table))
			throw new IllegalArgumentException("unknown table " + table);
		return table;
	}

	private static String need(Map<String, String> form, String name) {
		String value = form.get(name);
		if (value == null)
			throw new IllegalArgumentException("no " + name);
		return value;
	}

	private static String need(JsonObject record, String name) {
		JsonElement value = record.get(name);
		if (value == null || value.isJsonNull())
			throw new IllegalArgumentException("no " + name + " in " + record);
		return value.getAsString();
	}
}
