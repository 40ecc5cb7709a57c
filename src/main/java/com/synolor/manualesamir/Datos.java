package com.synolor.manualesamir;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static accessors over the default SharedPreferences. Every method needs
 * ApplicationWrapper.onCreate to have run first, because getAppContext is null before that.
 */
public abstract class Datos {

    // atributos del SharedPreferences
    private static final String TAG = "Datos";
    private static final boolean D = Constantes.DEBUG;
    private static final String KEY_USER = "login_user";
    private static final String KEY_PWD = "login_pwd";
    private static final String KEY_NOMBRE_USUARIO = "nombre_user";
    private static final String KEY_APELLIDOS_USUARIO = "apellidos_user";
    private static final String KEY_ID_USER = "id_User";
    private static final String KEY_GRUPOS_MANUALES = "grupos_manuales";
    private static final String KEY_LAST_SINCRONYZED = "LastSynchronized";
    private static final String KEY_LAST_LOGGED = "LastLogged";
    private static final String KEY_NUMERO_LOGGEOS_SIN_CONECTIVIDAD = "num_loggeos_sin_conectividad";
    private static final String KEY_URL_LOGOTIPO = "url_logotipo";

    /**
     * Recupera el objeto SharedPreferences que nos permite la manipulación de las preferencias de usuario del
     * dispositivo que se encuentran almacenadas en el storage.
     *
     * @return
     */

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationWrapper.getAppContext());
    }

    /**
     * Devuelve el USER con el que se loggeó el usuario.
     *
     * @return
     */

    public static String getUser() {
        return getPreferences().getString(KEY_USER, null);

    }

    /**
     * Devuelve el PWD con el que se loggeó el usuario.
     *
     * @return
     */

    public static String getPwd() {
        return getPreferences().getString(KEY_PWD, null);
    }

    /**
     * Recupera el nombre del usuario identificado.
     *
     * @return
     */

    public static String getNombreUsuario() {
        return getPreferences().getString(KEY_NOMBRE_USUARIO, null);
    }

    /**
     * Recupera los apellidos del usuario identificado.
     *
     * @return
     */

    public static String getApellidosUsuario() {
        return getPreferences().getString(KEY_APELLIDOS_USUARIO, null);
    }

    /**
     * Devuelve el ID que tiene el usuario en el sistema.
     *
     * @return
     */

    public static Long getIdUsuario() {
        long v = getPreferences().getLong(KEY_ID_USER, -1L);
        // Any stored value of 0 or less, including the -1 default, is returned as null. An id of 0
        // therefore means no user.
        return (v > 0L) ? v : null;
    }

    /**
     * Devuelve el conjunto de identificadores de los manuales a los
     * que se ha descargado el usuario.
     *
     * @return
     */

    public static String getGruposManualesCSV() {
        return getPreferences().getString(KEY_GRUPOS_MANUALES, "");
    }

    /**
     * Devuelve el conjunto de identificadores de los manuales a los
     * que se ha descargado el usuario.
     *
     * @return
     */

    public static Set<Long> getGruposManuales() {
        Set<Long> grupos = new HashSet<Long>();
        // This is the comma-separated form written by setUsuarioLoggeado. An empty or missing
        // value gives an empty set. A token that does not parse is logged and skipped, so "3,x,5"
        // gives {3, 5}.
        String grupos_csv = getPreferences().getString(KEY_GRUPOS_MANUALES, "");
        StringTokenizer tknzr = new StringTokenizer(grupos_csv, ",");
        while (tknzr.hasMoreTokens()) {
            try {
                grupos.add(Long.parseLong(tknzr.nextToken()));
            } catch (Exception e) {
                Log.e(TAG, "Error al parsear los grupos de manuales en el localstorage", e);
            }
        }
        return grupos ;
    }

    /**
     * Recupera el momento de la última sincronización con el componente centralizado.
     *
     * @return
     */

    public static Long getLastSynchronized() {
        long v = getPreferences().getLong(KEY_LAST_SINCRONYZED, -1L);
        return (v > 0L) ? v : null;
    }

    /**
     * Recupera el momento del último loggeo correcto.
     *
     * @return
     */

    public static Long getLastLogged() {
        long v = getPreferences().getLong(KEY_LAST_LOGGED, -1L);
        return (v > 0L) ? v : null;
    }

    /**
     * Recupera el número de loggeos consecutivos sin conectividad.
     *
     * @return
     */

    public static int getNumeroLoggeosSinConectividad() {
        return getPreferences().getInt(KEY_NUMERO_LOGGEOS_SIN_CONECTIVIDAD, 0);
    }

    /**
     * Recupera la URL con el logotipo a utilizar en la página principal de la aplicación.
     *
     * @return
     */

    public static String getUrlLogotipo() {
        return getPreferences().getString(KEY_URL_LOGOTIPO, null);
    }

    /**
     * Establece en las preferencias de usuario la información de un usuario loggeado.
     *
     * @param idUsuario
     * @param user
     * @param pwd
     * @param nombreUsuario
     * @param ultimoLoggeo
     */

    public static boolean setUsuarioLoggeado(long idUsuario, String user, String pwd,
                                             String nombreUsuario, String apellidosUsuario, long ultimoLoggeo, Set<Long> grupos) {

        if (D) Log.d(TAG, "Se procede a establecer los datos de un usuario loggeado");

        // primero cargamos el identificador del usuario y verificamos si ha cambiado con respecto al existente
        boolean iduser_cambiado =
                (getIdUsuario() == null || !getIdUsuario().equals(idUsuario)) ;
        // The id is written only when it changes. The other fields are rewritten on every login.
        if (iduser_cambiado) {
            // actualizamos el valor del identificador de usuario en el preference
            Datos.setPrefLong(KEY_ID_USER, idUsuario);
        }

        Datos.setPrefString(KEY_USER, user);
        Datos.setPrefString(KEY_PWD, pwd);
        Datos.setPrefString(KEY_NOMBRE_USUARIO, nombreUsuario);
        Datos.setPrefString(KEY_APELLIDOS_USUARIO, apellidosUsuario);
        Datos.setPrefLong(KEY_LAST_LOGGED, ultimoLoggeo);
        // A successful login restarts the count of consecutive logins without connectivity.
        Datos.setNumLoggeosSinConectividad(0);
        StringBuilder builder = new StringBuilder() ;
        // The ids are joined with commas in set iteration order, so {3, 5} is stored as "3,5" and
        // an empty set as "". A null set throws a NullPointerException here.
        for (Long value : grupos) {
            if (builder.length() > 0)
                builder.append(",") ;
            builder.append(value) ;
        }
        Datos.setPrefString(KEY_GRUPOS_MANUALES, builder.toString());

        return iduser_cambiado ;

    }

    /**
     * Establece en las preferencias el último momento en el que se sincronizó con el componente centralizado.
     *
     * @param lastSynchronized
     */

    public static void setLastSynchronized(Long lastSynchronized) {
        if (D) Log.d(TAG, "Se procede a establecer la fecha de sincronización con ws");
        Datos.setPrefLongOrNull(KEY_LAST_SINCRONYZED, lastSynchronized);
    }

    /**
     * Establece en las preferencias de usuario el número de loggeos que se hicieron estando
     * en modo deconectado.
     *
     * @param n_loggeos
     */

    public static void setNumLoggeosSinConectividad(int n_loggeos) {
        if (D) Log.d(TAG, "Se procede a establecer el número de loggeos sin conectividad");
        Datos.setPrefInt(KEY_NUMERO_LOGGEOS_SIN_CONECTIVIDAD, n_loggeos);
    }

    /**
     * Establece en las preferencias de usuario la URL con el logotipo a utilizar en la página
     * principal de la aplicación.
     *
     * @param urlLogotipo
     */

    public static void setUrlLogotipo(String urlLogotipo) {
        if (D) Log.d(TAG, "Se procede a establecer la URL del logotipo de usuario loggeado");
        Datos.setPrefString(KEY_URL_LOGOTIPO, urlLogotipo);
    }

    /**
     * Devuelve el nombre con el que se le debe llamar al usuario identificado previamente.
     *
     * @return
     */

    public static String getLlamarPor() {
        StringBuilder llamarPor = new StringBuilder();
        if (Datos.getNombreUsuario() != null) llamarPor.append(Datos.getNombreUsuario().trim());
        // The space is added only if a trimmed first name was appended. A name "Ana" with no
        // surname gives "Ana " with a trailing space. No name with "Ruiz" gives "Ruiz".
        if (llamarPor.length() > 0) llamarPor.append(" ");
        if (Datos.getApellidosUsuario() != null) llamarPor.append(Datos.getApellidosUsuario().trim());
        return llamarPor.toString();
    }

    /**
     * Comprueba en el storage si hay un usuario loggeado.
     *
     * @return
     */

    public static boolean hasUsuarioLoggeado() {
        // All four values must be present. cerrarSesion clears the user, password and last login,
        // so this returns false afterwards even though the id is still stored.
        return Datos.getIdUsuario() != null
                && Datos.getLastLogged() != null
                && Datos.getPwd() != null
                && Datos.getUser() != null;
    }

    /**
     * Elimina los datos del usuario de forma que esos datos no se guarden en localstorage.
     */

    public static void cerrarSesion() {
        // A null string removes the key. The user id, logo URL, offline login count and last sync
        // time are not cleared. A later login with the same id is therefore reported as unchanged.
        Datos.setPrefString(KEY_USER, null);
        Datos.setPrefString(KEY_PWD, null);
        Datos.setPrefString(KEY_NOMBRE_USUARIO, null);
        Datos.setPrefString(KEY_APELLIDOS_USUARIO, null);
        Datos.setPrefString(KEY_GRUPOS_MANUALES, null);
        Datos.setPrefLongOrNull(KEY_LAST_LOGGED, null);
    }

    /**
     * Procede al borrado de todos los ficheros descargados en el storage.
     *
     * @param context
     */

    public static void borrarTodosLosFicherosDelStorage(Context context) {

        if (D) Log.v(TAG, "Se procederá al borrado de todos los ficheros descargados en el storage") ;

        // Every entry in the files dir is deleted, not just PDFs, so logo.png goes too. A
        // File.delete on a non-empty subdirectory fails, so such entries remain.
        File files_dir = context.getFilesDir();

        // borramos todos los ficheros descargados en el storage
        if (files_dir.isDirectory()) {
            String[] images = files_dir.list();
            for (int i = 0; i < images.length; i++) {
                File file_to_delete = new File(files_dir, images[i]);
                file_to_delete.delete();
            }
        }

    }

    /**
     * Recupera los IDs de todos los ficheros PDF descargados en el storage.
     *
     * @param context
     */

    public static Set<Long> getTodosLosIdsDePDFsDescargados(Context context) {

        if (D) Log.v(TAG, "Se procederá a recuperar todos los IDs de los ficheros PDF descargados en el storage") ;

        Set<Long> ids_pdf = new HashSet<Long>() ;
        File files_dir = context.getFilesDir();
        // The whole name must match. "pdf_123.pdf" gives 123, while thumbnails and logo.png are
        // ignored. A digit string too long for a long fails to parse, and that file is skipped.
        final Pattern pttnFichero = Pattern.compile("pdf_(\\d+)\\.pdf") ;

        // recorremos los ficheros del storage buscando los PDFs descargados
        if (files_dir.isDirectory()) {
            String[] files = files_dir.list();
            for (int i = 0; i < files.length; i++) {
                Matcher mtchFichero = pttnFichero.matcher(files[i]) ;
                if (mtchFichero.matches()) {
                    try {
                        long id_pdf = Long.parseLong(mtchFichero.group(1)) ;
                        ids_pdf.add(id_pdf) ;
                    } catch (Exception e) {
                        // se omite el fichero si no se puede parsear
                    }
                }
            }
        }

        return ids_pdf ;

    }

    /**
     * Recupera el bitmap con el logotipo de la aplicación.
     *
     * @param context
     * @return
     */

    public static Bitmap getLogotipo(Context context) {
        // This returns null when there is no logo file or it cannot be decoded.
        File file = null;
        File files_dir = context.getFilesDir();
        try {
            file = new File(files_dir, Constantes.NOMBRE_ARCHIVO_LOGO);
            if (file.exists() && file.isFile()) {
                return BitmapFactory.decodeFile(file.getPath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Excepción tratando de recuperar el logotipo", e);
        }
        return null;
    }

    /**
     * Método privado para la gestión de preferences del usuario
     */

    private static void setPrefBoolean(String key, boolean value) {
        try {
            SharedPreferences.Editor editor = Datos.getPreferences().edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error intentando establecer una preference de tipo boolean", e) ;
        }
    }

    private static void setPrefInt(String key, int value) {
        try {
            SharedPreferences.Editor editor = Datos.getPreferences().edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error intentando establecer una preference de tipo int", e) ;
        }
    }

    private static void setPrefIntOrNull(String key, Integer value) {
        try {
            SharedPreferences.Editor editor = Datos.getPreferences().edit();
            if (value == null)
                editor.remove(key);
            else
                editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error intentando establecer una preference de tipo IntegerOrNull", e) ;
        }
    }

    private static void setPrefLong(String key, long value) {
        try {
            SharedPreferences.Editor editor = Datos.getPreferences().edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error intentando establecer una preference de tipo long", e) ;
        }
    }

    /**
     * A null value removes the key, so the matching getter falls back to -1 and returns null.
     */
    private static void setPrefLongOrNull(String key, Long value) {
        try {
            SharedPreferences.Editor editor = Datos.getPreferences().edit();
            if (value == null)
                editor.remove(key);
            else
                editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error intentando establecer una preference de tipo LongOrNull", e) ;
        }
    }

    private static void setPrefString(String key, String value) {
        try {
            SharedPreferences.Editor editor = Datos.getPreferences().edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error intentando establecer una preference de tipo string", e) ;
        }
    }

}
