package com.melvivik.musicpromotion;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

// Reads what the backend replacement recorded, as the app's pages report it.
class Backend {

	static JSONArray post(String page, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://tracksite.example/PHPFiles/" + page).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONArray(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	static JSONObject song(String id) throws Exception {
		JSONArray songs = post("songlist.php", "");
		for (int i = 0; i < songs.length(); i++)
			if (songs.getJSONObject(i).getString("id").equals(id))
				return songs.getJSONObject(i);
		return null;
	}

	// views, plays or downloads of a song so far
	static int count(String kind, String id) throws Exception {
		return song(id).getInt(kind + "s");
	}
}
