package com.synolor.manualesamir.webservices;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Cola única de peticiones Volley de la aplicación, compartida por todas las llamadas al servicio web.
 */
public class SingletonRequestQueue {

	private static SingletonRequestQueue instancia;

	private final RequestQueue requestQueue;

	private SingletonRequestQueue(Context context) {
		// el contexto de la aplicación evita retener la actividad que la pide
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized SingletonRequestQueue getInstance(Context context) {
		if (instancia == null) {
			instancia = new SingletonRequestQueue(context);
		}
		return instancia;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		requestQueue.add(request);
	}
}
