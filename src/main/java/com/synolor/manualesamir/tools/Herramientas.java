/*
 * Turns the keys of a JSONObject into a URL query string; for example {q: "a b", user: "x"} gives
 * ?q=a+b&user=x.
 */
package com.synolor.manualesamir.tools;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Herramientas {
	private final static String TAG = "Herramientas";
	private static final boolean D = true;

	public final static String buildRequestURL(JSONObject postData) {
		StringBuilder queryParamsSB = new StringBuilder();

		Iterator<String> iterator = postData.keys();

		while (iterator.hasNext()) {
			// The first pair gets ? and later ones get &; an empty object yields an empty string.
			if (queryParamsSB.length() < 1) {
				queryParamsSB.append("?");
			} else {
				queryParamsSB.append("&");
			}

			String key = iterator.next();
			queryParamsSB.append(key).append("=");
			String value = "";
			// Values are URL-encoded as UTF-8 (a space becomes +), but keys are appended as they
			// are. If reading a value fails it stays empty, and if encoding fails the raw value is
			// used.
			try {
				value = postData.getString(key);
				value = URLEncoder.encode(value, "UTF-8");
			} catch (JSONException e) {
				Log.e(TAG, "Excepción recuperando un parámetro de un mapa JSON para convertir en QueryString", e);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Excepción codificando un parámetro de un mapa JSON para convertir en QueryString", e);
			}
			queryParamsSB.append(value);
		}

		return queryParamsSB.toString();
    }
}
