/*
 * Lists the web-service requests the app can make, each with a readable name and a string resource
 * for its error message, together with the JSON key names used in requests and responses.
 * newJsonInstance starts a request body by setting the servicio parameter to the service name for
 * the constant and adding appFlavor. Each call returns a new object, so callers can add further
 * parameters to it. Such an object can be turned into a query string by
 * Herramientas.buildRequestURL.
 */
package com.synolor.manualesamir.webservices;

import android.util.Log;

import com.synolor.manualesamir.R;

import org.json.JSONException;
import org.json.JSONObject;

public enum JSONWSREQUEST {
	/**
	 * The first argument is a readable name, not the service name sent to the server, which comes
	 * from the switch in newJsonInstance.
	 */
	WS_RECORDAR_PW("Recordar Contraseña", R.string.toast_recordar_pw_error),
	WS_USUARIO_LOGIN("Login Usuario", R.string.toast_login_error),
    WS_HANDBOOK_QUESTION("Request Handbook Question", R.string.amirref_fracaso),
    WS_SEARCH("Search", R.string.search_fracaso),
	WS_SYNC_ANOTACIONES("Sincronizar anotaciones", R.string.sync_anotaciones_fracaso);

	private final static String TAG = "JSONWSREQUEST";
    public static final String RESPONSE_RESULT = "result";
    public static final String RESPONSE_MSG = "msg";
    public static final String RESPONSE_TIME = "time";
    public static final String RESPONSE_USER = "user";
    public static final String RESPONSE_EXITO = "exito";

    /** USER RESPONSE **/
    public static final String RESPONSE_USER_ID = "idUser";
    public static final String RESPONSE_USER_EMAIL = "email";
    public static final String RESPONSE_USER_NOMBRE = "nombre";
    public static final String RESPONSE_USER_APELLIDOS = "apellidos";
    public static final String RESPONSE_USER_LOGOTIPO = "logotipo";
    public static final String RESPONSE_USER_GRUPOS_MANUALES = "gruposManuales";
    //END USER RESPONSE

    /** Sincronizar Manuales **/
    public static final String RESPONSE_MANUALES = "manuales";
    public static final String RESPONSE_MANUAL_ID = "manual_id";
    public static final String RESPONSE_MANUAL_NOMBRE = "manual_nombre";
    public static final String RESPONSE_MANUAL_MINIATURA = "manual_miniatura";
    public static final String RESPONSE_MANUAL_BIBLIOTECA = "manual_biblioteca";
    public static final String RESPONSE_MANUAL_LAST_MODIFIED = "last_modified";
    public static final String RESPONSE_MANUAL_VERSION_ID = "version_id";
    public static final String RESPONSE_MANUAL_VERSION_NOMBRE = "version_nombre";
    public static final String RESPONSE_MANUAL_VERSION_URL = "version_url";
    public static final String RESPONSE_MANUAL_FALTA = "manual_falta";
    public static final String RESPONSE_MANUAL_VERSION_SIZE = "version_size";
    //END Manuales

    /** Búsquedas **/
    public static final String RESPONSE_SEARCH = "versiones";
    public static final String RESPONSE_SEARCH_TITULO_MANUAL = "titulo_manual";
    public static final String RESPONSE_SEARCH_ID_MANUAL = "id_manual";
    public static final String RESPONSE_SEARCH_PAGINA = "pagina";
    public static final String RESPONSE_SEARCH_EXCERPT = "excerpt";
    public static final String RESPONSE_SEARCH_ID_VERSION = "id_version";

    /** HANDBOOK QUESTION (RESPONSE) **/
	public static final String RESPONSE_HQ = "handbookQuestion";
	public static final String RESPONSE_HQ_YEAR = "year";
	public static final String RESPONSE_HQ_COMMENT = "comment";
	public static final String RESPONSE_HQ_IMAGES = "images";

	public static final String RESPONSE_HQ_TOPIC = "topic";
	public static final String RESPONSE_HQ_ID = "id";
	public static final String RESPONSE_HQ_NUMBER = "number";
	public static final String RESPONSE_HQ_SUBJECT = "subject";
	public static final String RESPONSE_HQ_DESCRIPTION = "description";
	public static final String RESPONSE_HQ_ANSWERS = "answers";
	public static final String RESPONSE_HQ_TAGS = "tags";
	
	/**
	 * Holds the same key string as RESPONSE_HQ_NUMBER, and the DESCRIPTION pair likewise share one
	 * string, so either constant of a pair looks up the same key.
	 */
	public static final String RESPONSE_HQ_ANSWER_NUMBER = "number";
	public static final String RESPONSE_HQ_ANSWER_DESCRIPTION = "description";
	public static final String RESPONSE_HQ_ANSWER_CORRECT = "correct";
	/** END HANDBOOK QUESTION **/
	
	
	public final static String SERVICIO_RECOVERY_PASSWORD = "resetpwd";
	public final static String SERVICIO_LOGIN = "login";
    /**
     * Same string as RESPONSE_HQ, so the service name and that response key coincide.
     */
    public final static String SERVICIO_HANDBOOK_QUESTION = "handbookQuestion";
	public final static String SERVICIO_SEARCH = "search";
	public final static String SERVICIO_SYNC_ANOTACIONES = "syncanotaciones";
	
	public final static String PARAM_APP_FLAVOR = "appFlavor";
	public final static String PARAM_FLAVOUR_CODE = "flavourCode";
	
	public static final String PARAM_USER = "user";
	public static final String PARAM_PASSWORD = "pwd";
	public static final String PARAM_SERVICIO = "servicio";
    public static final String PARAM_QUESTION = "question";
	
	/**
	 * Same string as RESPONSE_HQ_YEAR, just as PARAM_USER matches RESPONSE_USER.
	 */
	public static final String PARAM_YEAR = "year";
	
	public static final String PARAM_SEARCH_Q = "q";
	public static final String PARAM_SEARCH_GRUPO_MANUALES = "grupo_manuales";

    private static final boolean D = true;

    private final String nombreServicio;
	/**
	 * A string resource ID, not the message text; it has to be resolved through a Context.
	 */
	private final int msgError;
	
	/**
	 * Enum constructors are private, so the five constants above are the only instances.
	 */
	private JSONWSREQUEST(String nombre, int msgError) {
		this.nombreServicio = nombre;
		this.msgError = msgError;
	}
	
	public JSONObject newJsonInstance() {
		JSONObject jsonRequest = new JSONObject();
		
		try {
			//Parámetros específicos de cada request
			switch (this) {
			case WS_USUARIO_LOGIN:
				jsonRequest.put(PARAM_SERVICIO, SERVICIO_LOGIN);
				break;
			case WS_RECORDAR_PW:
				jsonRequest.put(PARAM_SERVICIO, SERVICIO_RECOVERY_PASSWORD);
				break;
			case WS_HANDBOOK_QUESTION:
				jsonRequest.put(PARAM_SERVICIO, SERVICIO_HANDBOOK_QUESTION);
				break;
			case WS_SEARCH:
				jsonRequest.put(PARAM_SERVICIO, SERVICIO_SEARCH);
				break;
			case WS_SYNC_ANOTACIONES:
				jsonRequest.put(PARAM_SERVICIO, SERVICIO_SYNC_ANOTACIONES);
				break;
			}
			
			//Parámetros generales
			jsonRequest.put(PARAM_APP_FLAVOR, "eir");
		} catch (JSONException e) {
			// On failure the partly filled object is still returned, never null.
			Log.e(TAG, "No se pudo construir el JSONWSRequest. El WS fallará.", e);
		}
		
		return jsonRequest;
	}

	/**
	 * Returns the readable name given to the constant, not the SERVICIO_ value sent to the server.
	 */
	public String getNombreServicio() {
		return nombreServicio;
	}

	public int getMsgError() {
		return msgError;
	}
}
