/*
 * Shows a dialog where the user enters an email and asks the web service for a password reminder,
 * then reports the result with a toast. onAttach keeps the host context, onCreateDialog builds the
 * form and pre-fills the email from the arguments, and the accept button passes the typed email to
 * procederRecordatorio. That method needs the host to be an ActivityBase that reports being
 * online. It then builds a POST to the service, shows a modal progress indicator and queues the
 * request through Volley. The success and error callbacks both close the modal and show a toast.
 */
package com.synolor.manualesamir.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.synolor.manualesamir.Constantes;
import com.synolor.manualesamir.R;
import com.synolor.manualesamir.activities.ActivityBase;
import com.synolor.manualesamir.tools.Herramientas;
import com.synolor.manualesamir.webservices.JSONWSREQUEST;
import com.synolor.manualesamir.webservices.SingletonRequestQueue;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragmento recordar pwd. Contiene y controla el layout loggin del usuario con AlertDialog
 */
public class RecordarPwdDialogFragment extends DialogFragment {
	
	private static final String TAG = "RecPwdDialogFragment";
	/**
	 * When true, procederRecordatorio writes its verbose log line.
	 */
	private static final boolean D = true;
	
	/**
	 * Argument key that onCreateDialog reads to pre-fill the email field.
	 */
	public static final String ARG_NAME_EMAIL = "email";
	
	/**
	 * Stays null until onAttach runs; every ActivityBase check and the network callbacks depend on
	 * it.
	 */
	private Context contextActivity = null;
	
	/**
	 * Sobreesctura para almacenar el contexto al inflar el dialogo dentro de la Activity que lo lanza.
	 */
	@Override
    public void onAttach(Context context) {
		super.onAttach(context);
		
		this.contextActivity = context;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    
	    // Pass null as the parent view because its going in the dialog layout
	    View view = inflater.inflate(R.layout.dialog_recordar_pwd, null);
	    
	    final EditText emailEditText = view.findViewById(R.id.recordar_pwd_username);
	    // Without arguments, or with an empty email, the field keeps the layout's initial text.
	    if (getArguments() != null) {
	    	String email = getArguments().getString(ARG_NAME_EMAIL);
	    	if (!TextUtils.isEmpty(email)) {
	    		// Clearing first makes the append replace any existing text rather than add to it.
	    		emailEditText.getText().clear();
	    		emailEditText.getText().append(email);
	    	}
	    }
	    

	    builder.setView(view);
	    
	    builder.setTitle(R.string.login_forgot_title);
	    builder.setMessage(R.string.login_forgot_msg)
        .setPositiveButton(R.string.login_forgot_accept, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   // The field is read at click time, so any edits the user made are what gets
            	   // sent.
            	   String finalEmail = emailEditText.getText().toString();
            	   // With an empty field no request is started.
            	   if (!TextUtils.isEmpty(finalEmail)) {
	            	   // Solicitamos al servidor el recordatorio
	            	   procederRecordatorio(finalEmail);
	            	   
	            	   // Runs after procederRecordatorio, which still needs getActivity() for the
	            	   // request queue and toasts.
	            	   dismiss();
            	   }
               }
           })
        .setNegativeButton(R.string.login_forgot_cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   dismiss();
               }
           });      
	    
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	
	private boolean isActivityBase() {
		// False while contextActivity is null, because instanceof is false for null.
		return contextActivity instanceof ActivityBase;
	}
	
	/**
     * Aquí se desencadena todo el proceso de solicitar el recordatorio de la pwd al servidor.
     * @param finalEmail El email que desea recordar.
     */
	public void procederRecordatorio(String finalEmail) {
		if (D) Log.v(TAG, "Se procederá con el loggeo del usuario");
		

		// A host that is not an ActivityBase goes to the no-connectivity toast, whatever the real
		// network state.
		if (isActivityBase() && ((ActivityBase) contextActivity).isOnline()) {
			// Hay conexion a internet, procedemos.
			if (TextUtils.isEmpty(finalEmail)) {
				// An empty email returns here without a toast or a request.
				return;
			}
			// Captured as a final local so the anonymous Volley callbacks can use it after this
			// method returns.
			final Context context = contextActivity;
			final JSONWSREQUEST WebService = JSONWSREQUEST.WS_RECORDAR_PW;

			try {
				
				JSONObject json = WebService.newJsonInstance();
				json.put("user", finalEmail);
				
				String urlPath = Constantes.WEBSERVICE_URL;
				// The email travels in the query that Herramientas builds from the JSON, appended
				// to the base URL; the request body is null.
				urlPath += Herramientas.buildRequestURL(json);

				JsonObjectRequest jsObjRequest = new JsonObjectRequest(
						Request.Method.POST,
						urlPath,
						null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Closes the modal that was opened just before the request was queued.
						if (isActivityBase()) {
							((ActivityBase) context).stopProcesandoModal();
						}
						Log.d(TAG, "Recibida respuesta del servicio " + WebService.getNombreServicio() + ": " + response.toString());
						// try parse to json e identificamos
						try {
							// If "exito" is missing, getBoolean throws, and the catch below shows
							// the error toast.
							boolean exito = response.getBoolean("exito");
							String msg = "";										
							if (response.has("msg"))
								msg = response.getString("msg");
							
							if (exito) {
								Toast.makeText(context, R.string.toast_recordar_pw_exito, Toast.LENGTH_LONG).show();
							}
							else {
								Toast.makeText(context, R.string.toast_recordar_pw_error, Toast.LENGTH_LONG).show();
							}
						}
						catch(Exception e) {
							// json parse exception
							Log.e(TAG, "Error al parsear o tratar la respuesta del servicio " + WebService.getNombreServicio() + ". Respuesta: " + response.toString(), e);
							Toast.makeText(context, R.string.toast_recordar_pw_error, Toast.LENGTH_LONG).show();
						}

					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						// Reached on network errors, timeouts or HTTP error statuses once the
						// retries are used up.
						Log.e(TAG, "Error en el procesado del servicio " + WebService.getNombreServicio(), e);
						
						if (isActivityBase()) {
							((ActivityBase) context).stopProcesandoModal();
						}
						Toast.makeText(context, WebService.getMsgError(), Toast.LENGTH_LONG).show();

					}
				})
				{
					//set headers
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String>  params = new HashMap<String, String> ();
						params.put("Content-Type", "application/x-www-form-urlencoded");
						params.put("Cache-Control", "no-cache");
						// Encode by hand the basic authentication header
		                final String auth = "Basic " + Base64.encodeToString("WS_USER:WS_PASSWORD".getBytes(), Base64.NO_WRAP);
		                params.put("Authorization", auth);

						return params;
					}
					@Override
					protected Map<String, String> getParams()
					{ 
						// No form parameters are added; all the data is already in the URL.
						Map<String, String>  params = new HashMap<String, String> ();
						return params;
					}
				};
				
				// The modal is shown before queuing, so a fast callback cannot stop it before it
				// appears.
				if (isActivityBase()) {
					((ActivityBase) context).showProcesandoModal(context.getString(R.string.progress_dialog_conectando));
				}
				// A retry count of 1 allows at most two attempts, each limited by
				// VOLLEY_TIMEOUT_WS, with the default backoff multiplier.
				jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constantes.VOLLEY_TIMEOUT_WS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				SingletonRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);


			}
			catch(JSONException e) {
				// json exception
				Log.e(TAG, "Error al añadir o leer parámetros en el servicio " + WebService.getNombreServicio(), e);
				// Reached when json.put fails, before the modal is shown.
				Toast.makeText(getActivity(), WebService.getMsgError(), Toast.LENGTH_LONG).show();
				
				if (isActivityBase()) {
					((ActivityBase) contextActivity).stopProcesandoModal();
				}
			}
			catch (Exception e) {
				// General
				Log.e(TAG, "Error general en el servicio " + WebService.getNombreServicio(), e);
				// Catches any other failure while building or queuing the request, such as an
				// error from the URL builder or the request queue.
				Toast.makeText(getActivity(), WebService.getMsgError(), Toast.LENGTH_LONG).show();
				
				if (isActivityBase()) {
					((ActivityBase) contextActivity).stopProcesandoModal();
				}
			}
		}
		else {
			// No dispone de conexion
			Toast.makeText(getActivity(), R.string.toast_recordar_pw_sin_conectividad, Toast.LENGTH_LONG).show();
		}
	}

}
