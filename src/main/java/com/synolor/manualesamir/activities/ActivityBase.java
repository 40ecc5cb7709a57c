/*
 * Base activity that checks the stored session when a screen resumes and shares helpers for
 * analytics, the modal progress dialog, bundled HTML pages and the PDF reader. isLogged combines
 * the login data kept in Datos with network state and two expiry windows. When the check fails on
 * any screen other than LoginActivity or HtmlWebViewActivity, the user is sent to LoginActivity,
 * or a background login request is queued with Volley if a user is still stored. A successful
 * reply stores the user and their group set and starts a SincronizadorCuenta, while a rejected
 * reply closes the session. Network and parsing failures go through
 * cerrarSesionOAumentarRelogeosFallidos, which either closes the session or counts one more login
 * without connectivity.
 */
package com.synolor.manualesamir.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synolor.manualesamir.Constantes;
import com.synolor.manualesamir.ApplicationWrapper;
import com.synolor.manualesamir.Datos;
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

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActivityBase extends AppCompatActivity{
    private static final boolean D = true;
    private static final String TAG = "ActivityBase";

    /**
     * Optional progress overlay; stopProcesando only hides it when the field is not null.
     */
    private RelativeLayout procesando = null;

    /**
     * Current modal progress dialog from setProgressDialog, kept so that the next
     * showProcesandoModal or stopProcesandoModal can dismiss it.
     */
    private AlertDialog dialogProcesando = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {


        super.onPause();
    }

    /**
     * The event is only logged when the application is an ApplicationWrapper whose analytics
     * instance is not null; in any other case the call does nothing.
     */
    protected void enviarEventoAnalytics(String nombreEvento, Bundle bundle){
        Log.v(TAG,"Enviando evento a Google Analytics");
        if (getApplication() instanceof ApplicationWrapper && ((ApplicationWrapper) getApplication()).getmFirebaseAnalytics() != null){
            ((ApplicationWrapper) getApplication()).getmFirebaseAnalytics().logEvent(nombreEvento,bundle);
        }
    }

    /**
     * Packs the pair into a bundle under the keys "Categoria" and "value" and sends it as an
     * "eventoUsuario" event through the bundle overload, which checks the same guard again.
     */
    protected void enviarEventoAnalytics(String categoría, String action){
        Log.v(TAG,"Enviando evento a Google Analytics para categoría "+categoría+" y action "+action);
        if (getApplication() instanceof ApplicationWrapper && ((ApplicationWrapper) getApplication()).getmFirebaseAnalytics() != null){
            Bundle bundle = new Bundle();
            bundle.putString("Categoria",categoría);
            bundle.putString("value",action);
            enviarEventoAnalytics("eventoUsuario",bundle);
        }
    }

    /**
     * Sobreescribimos esta función para comprobar si la sesión sigue abierta y para realizar
     * las acciones apropiadas si no lo está.
     */
    @Override
    protected void onResume() {

        // isLogged can change stored state (see there), so this check does more than read. The two
        // excluded screens let the login form and the bundled pages open without a session, and
        // they also avoid a redirect loop from LoginActivity to itself.
        if (!isLogged() && !(this instanceof LoginActivity) && !(this instanceof HtmlWebViewActivity)) {
            if (Datos.hasUsuarioLoggeado()) {
                //Hay usuario guardado pero necesita relogeo, así que intentamos hacerlo en segundo plano.
                lanzarLoggeoSegundoPlano();
            }else{
                //No hay usuario loggeado: redirigimos a LoginActivity
                Intent i = new Intent(this, LoginActivity.class);
                // finish closes this screen so that pressing Back on the login screen does not
                // return to a screen that needs a session.
                startActivity(i);
                finish();
            }
        }
        super.onResume();
    }

    //Comprueba si existe conectividad con internet o no.
    public boolean isOnline() {
        // A null active network counts as offline. A connected network does not mean the login
        // server can be reached; that case ends in the Volley error listener.
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    //Comprueba si han pasado más de 7 días desde que se realizó el último reloggeo correcto.
    protected boolean needsRelogeo(){
        // Example: with DIAS_KEEPALIVE_SESION_CON_CONECTIVIDAD at 7, the limit is lastLogged +
        // 604,800,000 ms. The offline-login counter forces true only when it is strictly greater
        // than NUM_MAXIMO_LOGGEOS_SIN_CONECTIVIDAD, so a counter equal to the maximum still
        // passes.
        if (Datos.getLastLogged() != null){
            //Si se han realizado más de 100 logeos sin conectividad, forzamos el relogeo
            if (Datos.getNumeroLoggeosSinConectividad() > Constantes.NUM_MAXIMO_LOGGEOS_SIN_CONECTIVIDAD){
                return true;
            }

            //Tiempo máximo hasta volver a relogear, 7 días.
            long maxTimeMillis = Datos.getLastLogged() + TimeUnit.DAYS.toMillis(Constantes.DIAS_KEEPALIVE_SESION_CON_CONECTIVIDAD);
            // The limit is plain epoch milliseconds, so any change to the device clock moves the
            // result.
            Date maxTimeDate = new Date();
            maxTimeDate.setTime(maxTimeMillis);
            Date ahora = new Date();

            // after is strict, so at exactly the limit the session still counts as valid.
            return ahora.after(maxTimeDate);
        }else{
            //Sin fecha del último logeo, forzamos el relogeo.
            return true;
        }
    }

    /**
     * Same test as needsRelogeo, but the window comes from DIAS_KEEPALIVE_SESION_SIN_CONECTIVIDAD.
     * A missing last-login time or too many offline logins also return true.
     */
    protected boolean needsRelogeoOffline(){
        if (Datos.getLastLogged() != null){
            //Si se han realizado más de 100 logeos sin conectividad, forzamos el relogeo
            if (Datos.getNumeroLoggeosSinConectividad() > Constantes.NUM_MAXIMO_LOGGEOS_SIN_CONECTIVIDAD){
                return true;
            }

            //Tiempo máximo hasta volver a relogear, 30 días.
            long maxTimeMillis = Datos.getLastLogged() + TimeUnit.DAYS.toMillis(Constantes.DIAS_KEEPALIVE_SESION_SIN_CONECTIVIDAD);
            Date maxTimeDate = new Date();
            maxTimeDate.setTime(maxTimeMillis);
            Date ahora = new Date();

            return ahora.after(maxTimeDate);
        }else{
            //Sin fecha del último logeo, forzamos el relogeo.
            return true;
        }
    }

    /**
     * With no stored user the result is false. A stored user inside the online window gives true.
     * Once that window has passed, being online gives false so that onResume starts a background
     * login. Offline and past the offline window also gives false. Offline but still inside it
     * gives true. Example: windows of 7 and 30 days, last login 10 days ago, no network: true.
     */
    protected boolean isLogged(){
        if (Datos.hasUsuarioLoggeado()) {
            if (needsRelogeo()){
                if (isOnline()) {
                    //Estamos online y necesitamos login, por lo que se lanzará el reloggeo en segundo plano.
                    return false;
                } else if (needsRelogeoOffline()) {
                    return false;
                } else {
                    //Sin conexión, pero aún dentro del plazo permitido sin relogeo
                    if (this instanceof HomeActivity){
                        // Only HomeActivity adds to the counter, so moving between other screens
                        // while offline does not use up the allowance. Each time HomeActivity
                        // resumes in this state, the counter goes up by one.
                        Datos.setNumLoggeosSinConectividad(Datos.getNumeroLoggeosSinConectividad() + 1);
                    }
                    return true;
                }
            } else {
                return true;
            }
        }else{
            return false;
        }
    }

    /**
     * Does nothing when no overlay is set; the Volley callbacks call it on both success and
     * failure.
     */
    public void stopProcesando(){
        if (procesando != null){
            procesando.setVisibility(View.GONE);
        }
    }

    public void showProcesando(){

    }

    /**
     * Any dialog still open is dismissed before a new one is built, so repeated calls leave a
     * single visible dialog, the one held in dialogProcesando.
     */
    public void showProcesandoModal(String texto){
        if (dialogProcesando != null){
            dialogProcesando.dismiss();
        }
        this.setProgressDialog(texto);

    }

    /**
     * After dismiss the field still points to the closed dialog; a later call only dismisses it
     * again.
     */
    public void stopProcesandoModal(){
        //Ocultamos el diálogo de procesando.
        if (dialogProcesando != null){
            dialogProcesando.dismiss();
        }
    }

    /**
     * Shared failure path for the background login. Once needsRelogeoOffline is true, the stored
     * session is cleared and the user is sent to the login screen unless they are already on it.
     * Otherwise the failure counts as one more login without connectivity; that counter will
     * eventually pass NUM_MAXIMO_LOGGEOS_SIN_CONECTIVIDAD and lead to the first branch.
     */
    private void cerrarSesionOAumentarRelogeosFallidos(){
        if (needsRelogeoOffline()) {
            //Cerrar sesion
            Datos.cerrarSesion();
            if (!(this instanceof LoginActivity)) {
                Intent i = new Intent(ActivityBase.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        } else {
            //Aumentar número de relogeos fallidos
            Datos.setNumLoggeosSinConectividad(Datos.getNumeroLoggeosSinConectividad() + 1);
        }
    }

    /**
     * Método encargado de realizar un logeo en background contra el servidor
     */
    private void lanzarLoggeoSegundoPlano(){
        Log.v(TAG,"Lanzando relogeo en segundo plano");
        // When offline, no request is sent and the failure path runs at once.
        if (!isOnline()){
            cerrarSesionOAumentarRelogeosFallidos();
            return;
        }


        String usuario = Datos.getUser();


        String password = Datos.getPwd();

        final JSONWSREQUEST WebService = JSONWSREQUEST.WS_USUARIO_LOGIN;

        try {
            JSONObject parametrosJson = WebService.newJsonInstance();
            // The user and password come from stored data. Passing a null value to JSONObject.put
            // removes the key instead of adding it.
            parametrosJson.put("user",usuario);
            parametrosJson.put("pwd",password);

            // The parameters are appended to the base URL through buildRequestURL, so the request
            // is posted with no JSON body.
            String URL_WS_LOGIN = Constantes.WEBSERVICE_URL + Herramientas.buildRequestURL(parametrosJson);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, URL_WS_LOGIN, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            Log.d(TAG,"Recibida respuesta del servicio de reloggeo "+WebService.getNombreServicio()+": "+response.toString());

                            stopProcesando();

                            try {
                                // getBoolean throws when "exito" is missing. That case lands in
                                // the catch and is handled like a failed attempt, not like a
                                // rejected login.
                                boolean exito = response.getBoolean("exito");

                                if (response.has("msg")) {
                                    response.getString("msg");
                                }
                                // Every key read on success is required: result.manuales, and
                                // result.user with idUser, nombre, apellidos, email, logotipo and
                                // gruposManuales, plus the top-level time. A missing key throws
                                // into the catch before anything is stored.
                                if (exito){
                                    //Lógica de éxito.
                                    JSONObject result = response.getJSONObject("result");
                                    JSONArray manuales = result.getJSONArray("manuales");
                                    JSONObject jsonUser = result.getJSONObject("user");
                                    long idLocalUsuario = jsonUser.getLong("idUser");
                                    String nombreUser = jsonUser.getString("nombre");
                                    String apellidoUser = jsonUser.getString("apellidos");
                                    jsonUser.getString("email");
                                    String logotipo = jsonUser.getString("logotipo");
                                    long fechaUltimaSincronizacion = response.getLong("time");

                                    //Establecemos los datos en las preferencias.
                                    JSONArray jsonGrupos = jsonUser.getJSONArray("gruposManuales");
                                    Set<Long> gruposSet = new HashSet<>();
                                    // org.json holds a whole number as Integer when it fits an int
                                    // and as Long otherwise, so both types are widened to Long.
                                    // Any other element type is skipped, and duplicates collapse
                                    // in the Set. Example: [3, 3, 5000000000] gives {3,
                                    // 5000000000}.
                                    for (int i = 0; i < jsonGrupos.length(); i++){
                                        if (jsonGrupos.get(i) instanceof Integer){
                                            gruposSet.add(new Long((int)jsonGrupos.get(i)));
                                        }else if (jsonGrupos.get(i) instanceof Long){
                                            gruposSet.add((Long) jsonGrupos.get(i));
                                        }

                                    }

                                    // The flag returned by setUsuarioLoggeado becomes firstTime
                                    // for the synchronizer, which also receives the manuals array,
                                    // the logo and the server time.
                                    boolean firstTime = Datos.setUsuarioLoggeado(idLocalUsuario,usuario,password,nombreUser,apellidoUser,fechaUltimaSincronizacion,gruposSet);
                                    SincronizadorCuenta sincronizadorCuenta = new SincronizadorCuenta(ActivityBase.this,firstTime,manuales,logotipo,false,false,fechaUltimaSincronizacion);
                                    sincronizadorCuenta.execute();
                                }else{

                                    //Cerramos la sesion
                                    Datos.cerrarSesion();
                                    // A reply with exito false means the stored credentials were
                                    // refused, so the session is closed at once, whatever the
                                    // offline window says. The redirect is skipped when the
                                    // current screen is already the login screen.
                                    if (!(ActivityBase.this instanceof LoginActivity)) {
                                        Intent i = new Intent(ActivityBase.this, LoginActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                }

                            }catch (Exception e){
                                // Parsing errors, including missing keys, take the same path as
                                // network errors, so they either count toward the offline limit or
                                // close the session.
                                Log.e(TAG,"Error al parsear o tratar la respuesta del servicio "+WebService.getNombreServicio()+". Respuesta: "+response.toString(),e);
                                cerrarSesionOAumentarRelogeosFallidos();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Timeouts and HTTP errors arrive here after the retry allowed by the retry
                    // policy.
                    Log.e(TAG,"Error en el procesado del servicio "+WebService.getNombreServicio(),error);
                    cerrarSesionOAumentarRelogeosFallidos();
                    stopProcesando();
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("Cache-Control", "no-cache");
                    String authHeader = "Basic "+Base64.encodeToString("APP_USER:APP_PASSWORD".getBytes(), Base64.NO_WRAP);
                    params.put("Authorization",authHeader);

                    return params;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String>  params = new HashMap<String, String>();
                    return params;
                }
            };

            showProcesando();

            // Each attempt waits up to VOLLEY_TIMEOUT_WS ms, with one retry and the default
            // backoff multiplier. An unreachable server is therefore tried twice before
            // onErrorResponse runs.
            req.setRetryPolicy(new DefaultRetryPolicy(
                    Constantes.VOLLEY_TIMEOUT_WS,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            );

            //Añadimos la llamada al servicio a la cola de peticiones del singleton (ejecución múltiple)
            SingletonRequestQueue.getInstance(ActivityBase.this).addToRequestQueue(req);
        }catch (JSONException e1){
            // A JSONException here comes from building the parameters, before any request is
            // queued.
            Log.e(TAG,"Error al añadir o leer parámetros en el servicio "+WebService.getNombreServicio(),e1);
            cerrarSesionOAumentarRelogeosFallidos();
            stopProcesando();
        }catch (Exception e1){
            // Any other failure before queueing, such as building the URL, also counts as a failed
            // attempt.
            Log.e(TAG,"Error general en el servicio "+WebService.getNombreServicio(),e1);
            cerrarSesionOAumentarRelogeosFallidos();
            stopProcesando();
            return;
        }
    }

    //Método para mostrar el AlertDialog/Progressbar dialog.
    public void setProgressDialog(String text) {


        // The dialog content is built in code: a vertical layout, centred, with 30 px of padding,
        // holding an indeterminate spinner above the message.
        LinearLayout llPadding = new LinearLayout(this);
        llPadding.setOrientation(LinearLayout.VERTICAL);
        llPadding.setPadding(30, 30, 30, 30);
        llPadding.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        llPadding.setLayoutParams(llParam);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 0, 30);
        progressBar.setLayoutParams(llParam);
        LinearLayout.LayoutParams llParamTexto = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParamTexto.gravity = Gravity.CENTER;
        TextView tvText = new TextView(this);
        tvText.setText(text);
        tvText.setTextColor(Color.parseColor("#000000"));
        // setTextSize with a single argument uses sp, so the text follows the user's font scale.
        tvText.setTextSize(20);
        tvText.setLayoutParams(llParamTexto);
        llPadding.addView(progressBar);
        llPadding.addView(tvText);





        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Cancelable, so Back closes the dialog before stopProcesandoModal is called.
        builder.setCancelable(true);
        builder.setView(llPadding);



        dialogProcesando = builder.create();
        dialogProcesando.show();

        // Applied after show. The current window attributes are copied and only width and height
        // change to WRAP_CONTENT, so the dialog shrinks to fit the spinner and text.
        if (dialogProcesando.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialogProcesando.getWindow().getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialogProcesando.getWindow().setAttributes(layoutParams);
        }
    }

    protected void showPaginaHtml(String filename){
        // Null or empty names are ignored and nothing is opened.
        if (TextUtils.isEmpty(filename)) return;

        Log.v(TAG,"Se mostrará el webview con la página "+filename);

        Intent intentVistaWebView = new Intent(this, HtmlWebViewActivity.class);

        // CLEAR_TOP with SINGLE_TOP brings back an HtmlWebViewActivity already in the task and
        // closes the screens above it, instead of stacking another one.
        intentVistaWebView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intentVistaWebView.putExtra(HtmlWebViewActivity.ARG_NAME_WHICHFILE,filename);
        startActivity(intentVistaWebView);
    }

    protected void showAcercaDe(){
        showPaginaHtml(Constantes.HTML_ACERCA_DE);
    }

    protected void showAvisoLegal(){
        showPaginaHtml(Constantes.HTML_AVISO_LEGAL);
    }

    protected void showAyuda(){
        showPaginaHtml(Constantes.HTML_AYUDA);
    }

    protected static void abrirPdf(Context context, String pathPdf, String password){
        abrirPdfEnPagina(context,pathPdf,password,0);
    }

    /**
     * The page is taken as 1-based and sent as a 0-based index in GOTO_PAGE, so page 5 is sent as
     * 4. NEW_TASK lets this static helper start the reader from any Context, even one that is not
     * an activity. The password travels as the "PDFPswd" extra.
     */
    protected static void abrirPdfEnPagina(Context context, String pathPdf, String password, int page){
        Intent i = new Intent(context, PDFLectorActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("PDFPath",pathPdf);
        i.putExtra("PDFPswd",password);
        i.putExtra("GOTO_PAGE",page-1);
        context.startActivity(i);
    }

}
