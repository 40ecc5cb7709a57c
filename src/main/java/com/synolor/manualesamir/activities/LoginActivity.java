/*
 * Handles sign-in: the login button checks connectivity and that both fields are filled, then
 * sends the user and password to the login web service through the shared Volley queue. On success
 * it stores the user through Datos and starts SincronizadorCuenta with the returned manuals, logo
 * and sync time. A progress modal is shown just before the request is queued, and both Volley
 * callbacks and the setup catch blocks close it. Every failure ends in a toast, and when the
 * server answers without success the toast shows the server's own message. The other controls open
 * the about and legal screens inherited from ActivityBase, or a password-reminder dialog.
 */
package com.synolor.manualesamir.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synolor.manualesamir.Constantes;
import com.synolor.manualesamir.Datos;
import com.synolor.manualesamir.R;
import com.synolor.manualesamir.fragments.RecordarPwdDialogFragment;
import com.synolor.manualesamir.runnables.SincronizadorCuenta;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActivityBase {

    private static final String TAG    = "LoginActivity";
    /**
     * Debug switch: when true, the verbose and debug logs and the Volley error log are written,
     * while the Log.e calls in the catch blocks are written regardless.
     */
    private static final boolean D     = true;

    private TextView link_recordar_pwd;
    private Button btnProcederLogin, btnAcercaDe, btnAvisoLegal;
    private EditText inputUser, inputPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Se obtienen los componentes gráficos
        inputUser         = findViewById(R.id.inputUser);
        inputPwd          = findViewById(R.id.input_pw);
        btnProcederLogin  = findViewById(R.id.btn_enviar_login);
        // The reminder link is the view with id txt_bienvenido, so taps on that text open the
        // password dialog.
        link_recordar_pwd = findViewById(R.id.txt_bienvenido);
        btnAcercaDe       = findViewById(R.id.btn_login_acercade);
        btnAvisoLegal     = findViewById(R.id.btn_login_avisolegal);

        // Listeners cableados
        btnProcederLogin.setOnClickListener(listenerProcederLogin);
        link_recordar_pwd.setOnClickListener(listenerRecordarPassword);
        btnAcercaDe.setOnClickListener(listenerAcercaDe);
        btnAvisoLegal.setOnClickListener(listenerAvisoLegal);

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Only warns; it runs on every return to the foreground, and the login button checks
        // connectivity again on its own.
        if (!isOnline()) Toast.makeText(this, R.string.login_needs_conectividad, Toast.LENGTH_LONG).show();
    }


   /**
    * Runs the whole login round trip, from validating the fields to queuing the request, with the
    * result handled in the Volley callbacks below.
    */
   private View.OnClickListener listenerProcederLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (D) Log.v(TAG, "Se procederá con el loggeo del usuario");
            if (!isOnline()){
                Toast.makeText(LoginActivity.this, R.string.toast_login_sin_conectividad, Toast.LENGTH_LONG).show();
                return;
            }
            final String usuario  = inputUser.getText().toString();
            final String password = inputPwd.getText().toString();
            // TextUtils.isEmpty only rejects null or zero length, so a field holding just spaces
            // passes this check and is sent.
            if (TextUtils.isEmpty(usuario) || TextUtils.isEmpty(password)){
                Toast.makeText(LoginActivity.this, R.string.toast_login_campos_obligatorios, Toast.LENGTH_LONG).show();
                return;
            }

            final JSONWSREQUEST WebService = JSONWSREQUEST.WS_USUARIO_LOGIN;

            JSONObject args;
            try{
                Context context = LoginActivity.this;

                // Crea los argumentos
                args = WebService.newJsonInstance();
                // A JSONException from these puts skips the request entirely and lands in the
                // first catch below, before any modal is shown.
                args.put("user", usuario);
                args.put("pwd",  password);

                // Definir nueva petición POST estilo VOLLEY con los argumentos en la URL
                final String url = Constantes.WEBSERVICE_URL + Herramientas.buildRequestURL(args);
                // No JSON body is passed (null), so the credentials travel only in the URL built
                // from args and appended to Constantes.WEBSERVICE_URL.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Closed first, so the spinner is gone whatever the parsing below
                                // does.
                                stopProcesandoModal();

                                // Loguea la respuesta
                                if (D) Log.d(TAG, "Recibida respuesta del servicio " + WebService.getNombreServicio() + ": " + response.toString());
                                try{
                                    // Inicializar parámetros para pasar a Sincronizar
                                    final boolean exito                 = response.getBoolean("exito");
                                    // A missing exito throws and reaches the catch; a missing msg
                                    // makes the failure toast show an empty text.
                                    final String  msg                   = response.has("msg") ? response.getString("msg") : "";
                                    if (exito) {
                                        // Any missing key in result or user throws here, before
                                        // Datos is touched, so a malformed success response stores
                                        // no user and only shows the generic error.
                                        final JSONObject jsonResult         = response.getJSONObject("result"); // Coge el nodo principal result donde se espera encontrar el listado de manuales y el usuario
                                        final JSONArray manuales            = jsonResult.getJSONArray("manuales"); // Coge del nodo principal result el listado de sus manuales
                                        final JSONObject jsonUser           = jsonResult.getJSONObject("user"); // Coge del nodo principal result el objeto usuario
                                        final long idUser                   = jsonUser.getLong("idUser");
                                        final String nombre                 = jsonUser.getString("nombre");
                                        final String apellidos              = jsonUser.getString("apellidos");
                                        jsonUser.getString("email");
                                        final String logotipo               = jsonUser.getString("logotipo");
                                        // The sync time comes from the top-level response, not
                                        // from the user object.
                                        final long ultimaSincronizacion     = response.getLong("time");
                                        final JSONArray gruposManuales      = jsonUser.getJSONArray("gruposManuales"); // Coge del nodo usuario los grupos que puede ver
                                        // A set, so repeated group ids are kept once.
                                        final Set<Long> listIdGruposManuales = new HashSet<>();
                                        for (int i = 0; i < gruposManuales.length(); i++) {
                                            // org.json holds small integers as Integer and larger
                                            // ones as Long, and both are widened to Long; strings
                                            // or decimals in the array are skipped. Example: [4,
                                            // 4, 7] yields {4, 7}.
                                            if (gruposManuales.get(i) instanceof Integer) listIdGruposManuales.add(new Long(gruposManuales.getInt(i)));
                                            else if (gruposManuales.get(i) instanceof Long) listIdGruposManuales.add(gruposManuales.getLong(i));
                                        }

                                        // Se guarda el usuario en memoria
                                        boolean sincronizarCuenta = Datos.setUsuarioLoggeado(idUser, usuario, password, nombre, apellidos, ultimaSincronizacion, listIdGruposManuales);

                                        // Lanza el hilo de sincronización de la cuenta
                                        final SincronizadorCuenta sincronizadorCuenta = new SincronizadorCuenta(LoginActivity.this, sincronizarCuenta, manuales, logotipo, true, true,
                                                                                                                                      ultimaSincronizacion);
                                        // The boolean returned by Datos.setUsuarioLoggeado is
                                        // passed unchanged as the second argument, while the two
                                        // other flags are fixed at true.
                                        sincronizadorCuenta.execute();
                                    }
                                    else {
                                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                }
                                catch (Exception e){
                                    // Catches parse errors and also anything thrown by Datos or by
                                    // starting the synchronizer.
                                    Log.e(TAG, "Error al parsear o tratar la respuesta del servicio " + WebService.getNombreServicio() + ". Respuesta: " + response.toString(), e);
                                    Toast.makeText(LoginActivity.this, WebService.getMsgError(), Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Proceso general de error VOLLEY, generar mensaje al usuario
                                if (D) Log.e(TAG, "Error en el procesado del servicio " + WebService.getNombreServicio(), error);
                                // The error path closes the modal as well, so no outcome leaves it
                                // open.
                                stopProcesandoModal();
                                Toast.makeText(LoginActivity.this, WebService.getMsgError(), Toast.LENGTH_LONG).show();
                            }
                        })
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Rebuilt on each call, with the form content type, no caching and Basic
                        // authorization.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        params.put("Cache-Control", "no-cache");

                        // Se codifica la clave para el servidor
                        final String creds = String.format("%s:%s","YOUR_APP_USER","YOUR_APP_PASSWORD");
                        // Basic scheme: the user:password string from the line above,
                        // Base64-encoded with NO_WRAP so the header value has no trailing newline.
                        final String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                        params.put("Authorization", auth);
                        return params;
                    }

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // Sin parámetros en el cuerpo
                        Map<String, String> param = new HashMap<String, String>();
                        return param;
                    }
                };

                // Shown only once the request is fully built, so it opens only for a request that
                // is actually queued.
                showProcesandoModal(context.getString(R.string.progress_dialog_conectando));
                // The timeout comes from Constantes.VOLLEY_TIMEOUT_WS, with Volley's default retry
                // count and backoff multiplier, so a slow login POST can be sent more than once.
                request.setRetryPolicy(new DefaultRetryPolicy(Constantes.VOLLEY_TIMEOUT_WS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Volley delivers both callbacks on the main thread, which lets them show toasts
                // and close the modal directly.
                SingletonRequestQueue.getInstance(LoginActivity.this).addToRequestQueue(request);
            }
            catch (JSONException e) {
                // Reached mainly when putting the arguments fails; stopProcesandoModal may run
                // here without a modal having been opened.
                Log.e(TAG, "Error al añadir o leer parámetros en el servicio " + WebService.getNombreServicio(), e);
                Toast.makeText(LoginActivity.this, WebService.getMsgError(), Toast.LENGTH_LONG).show();
                stopProcesandoModal();
            }
            catch (Exception e) {
                Log.e(TAG, "Error general en el servicio " + WebService.getNombreServicio(), e);
                Toast.makeText(LoginActivity.this, WebService.getMsgError(), Toast.LENGTH_LONG).show();
                stopProcesandoModal();
            }
        }
    };

    // LISTENER BOTON ACERCA DE
    private View.OnClickListener listenerAcercaDe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAcercaDe();
        }
    };

    // LISTENER BOTON AVISO LEGAL
    private View.OnClickListener listenerAvisoLegal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAvisoLegal();
        }
    };

    /**
     * Opens the reminder dialog only when online; offline it shows a toast instead.
     */
    private View.OnClickListener listenerRecordarPassword = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean conectividad = isOnline();
            if (conectividad){
                // Instancia y lanza el recuadro de diálogo de recordar password
                FragmentManager fm = getSupportFragmentManager();
                RecordarPwdDialogFragment dialog = new RecordarPwdDialogFragment();
                // Inserta la información
                if (inputUser != null){
                    // Whatever is typed in the user field is passed on as the dialog's email
                    // argument.
                    String email = inputUser.getText().toString();
                    if (!TextUtils.isEmpty(email)) {
                        Bundle data = new Bundle();
                        data.putString(RecordarPwdDialogFragment.ARG_NAME_EMAIL, email);
                        dialog.setArguments(data);
                    }
                }
                // Shown even without arguments when the user field is empty.
                dialog.show(fm, "ListenerPWRecover");
            }
            else Toast.makeText(LoginActivity.this, R.string.toast_recordar_pw_sin_conectividad, Toast.LENGTH_LONG).show();
        }
    };
}
