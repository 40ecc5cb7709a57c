/*
 * Holds app-wide constants: web-service access, the deep-link scheme, names and prefixes for files
 * in internal storage, a request timeout, session keep-alive limits and the download broadcast
 * action. The single D switch sets both DEBUG and GOOGLE_ANALYTICS_ON.
 */
package com.synolor.manualesamir;

public abstract class Constantes {
	
	// ajuste: la propiedad de sistema manualesamir.webservice.url apunta la app a otro servidor
	public static final String WEBSERVICE_URL = System.getProperty("manualesamir.webservice.url", "https://api.example/ws") ;
	public static final String USUARIO_WS = "WS_USER_PLACEHOLDER" ;
	public static final String PWD_WS = "WS_PASSWORD_PLACEHOLDER" ;
	public static final String SCHEME_DEEPLINK_PREGUNTAS = "amir" ;
	
	/**
	 * Combined with an id and ".pdf", e.g. pdf_12.pdf. Datos.getTodosLosIdsDePDFsDescargados reads
	 * ids back with the pattern pdf_(\d+)\.pdf, so changing this prefix breaks that lookup.
	 */
	public static final String PREFIX_PDF = "pdf_" ;
	public static final String PREFIX_MINIATURA = "thumb_" ;
	public static final float ALPHA_PDFS_NO_DESCARGADOS = 0.3f ;
	public static final String NOMBRE_ARCHIVO_LOGO = "logo.png" ;
	public static final String HTML_AYUDA = "ayuda.html" ;
	public static final String HTML_AVISO_LEGAL = "aviso_legal.html" ;
	public static final String HTML_ACERCA_DE = "acerca_de.html" ;
	
	public static final int VOLLEY_TIMEOUT_WS = 30000 ;
	
	public static final int DIAS_KEEPALIVE_SESION_CON_CONECTIVIDAD = 7 ;
	public static final int DIAS_KEEPALIVE_SESION_SIN_CONECTIVIDAD = 30 ;
	public static final int NUM_MAXIMO_LOGGEOS_SIN_CONECTIVIDAD = 100 ;

	public static final String BROADCAST_ACTION_FILE_DOWNLOADED = "com.radaee.reader.ACTION_DOWNLOAD_COMPLETE" ;

    private static final String TAG = "Constantes";
    private static final boolean D = true;

    public static final boolean GOOGLE_ANALYTICS_ON = D ;
    public static final boolean DEBUG = D ;
}
