package com.synolor.manualesamir.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import com.synolor.manualesamir.Datos;
import com.synolor.manualesamir.entidades.VersionManual;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Table adapter for manual versions. Rows are keyed by the remote idVersion, and queries for lists
 * expose it as _id.
 */
public class BDVersionesManualesAdapter extends DBAdapter {
    // Debugging
    private static final String TAG = "BDVersManualesAdapter";
    private static final boolean D = true;

    // Identificadores del campo de identificador local de los registros en la BBDD
    public static final String KEY_ID = "_id";
    public static final String FIELD_ID = "idVersion";
    public static final String FIELD_ID_MANUAL = "idManual";
    public static final String FIELD_TITULO_VERSION = "tituloVersion";
    public static final String FIELD_TITULO_MANUAL = "tituloManual";
    public static final String FIELD_BIBLIOTECA = "biblioteca";
    public static final String FIELD_UPDATED_AT = "updatedAt";
    public static final String FIELD_CREATED_AT = "createdAt";
    public static final String FIELD_URL_PDF = "url_pdf";
    public static final String FIELD_URL_MINIATURA = "url_miniatura";
    public static final String FIELD_SIZE = "size";

    // Nombre de la tabla en la BBDD
    public static final String DB_TABLA = "VersionesManuales";

    // Sentencia de creación de tabla
    public static final String SCRIPT_CREAR_TABLA =
            "CREATE TABLE " + DB_TABLA + " (" +
                    FIELD_ID + " BIGINT PRIMARY KEY, " +
                    FIELD_ID_MANUAL + " BIGINT NOT NULL, " +
                    FIELD_TITULO_VERSION + " TEXT, " +
                    FIELD_TITULO_MANUAL + " TEXT NOT NULL, " +
                    FIELD_URL_PDF + " TEXT, " +
                    FIELD_URL_MINIATURA + " TEXT, " +
                    FIELD_BIBLIOTECA + " TEXT NOT NULL, " +
                    FIELD_SIZE + " BIGINT NOT NULL, " +
                    FIELD_UPDATED_AT + " BIGINT NOT NULL, " +
                    FIELD_CREATED_AT + " BIGINT NOT NULL);";


    /**
     * The database is not opened here. Call open() before any query, because db is only set there.
     */
    public BDVersionesManualesAdapter(Context context){
        super(context);
    }

    /**
     * Inserta un registro de versión de manual en la BBDD
     * @param idVersion - identificader remoto del registro
     * @param idManual - identificador remoto del manual
     * @param tituloVersion - título de la versión del manual
     * @param tituloManual - título del manual
     * @param biblioteca - biblioteca del manual
     * @param updatedAt - fecha de última actualización del registro en milisegundos desde 01/01/1970
     * @param createdAt - fecha de creación del registro en milisegundos desde 01/01/1970
     * @param urlPdf - URL del pdf del manual
     * @param urlMiniatura - URL de la miniatura del manual
     * @param size - tamaño del pdf del manual
     * @return true si el registro fue insertado. False, en otro caso
     */
    public boolean insertVersionManual(long idVersion, long idManual, String tituloVersion, String tituloManual,
                                       String biblioteca, long updatedAt, long createdAt, String urlPdf,
                                       String urlMiniatura, long size){
        Log.v(TAG, "Se procederá a insertar un registro de versión de manual");
        ContentValues initialValues = new ContentValues();
        initialValues.put(FIELD_ID, idVersion);
        initialValues.put(FIELD_ID_MANUAL, idManual);
        initialValues.put(FIELD_TITULO_VERSION, tituloVersion);
        initialValues.put(FIELD_TITULO_MANUAL, tituloManual);
        initialValues.put(FIELD_BIBLIOTECA, biblioteca);
        initialValues.put(FIELD_UPDATED_AT, updatedAt);
        initialValues.put(FIELD_CREATED_AT, createdAt);
        initialValues.put(FIELD_URL_PDF, urlPdf);
        initialValues.put(FIELD_URL_MINIATURA, urlMiniatura);
        initialValues.put(FIELD_SIZE, size);
        // SQLiteDatabase.insert returns -1 instead of throwing on failure, so this is false for a
        // repeated idVersion or a null tituloManual or biblioteca, which are NOT NULL columns.
        return db.insert(DB_TABLA, null, initialValues) >= 0;
    }

    /**
     * Actualiza un registro de versión de manual en la BBDD
     * @param idVersion - identificader remoto del registro
     * @param idManual - identificador remoto del manual
     * @param tituloVersion - título de la versión del manual
     * @param tituloManual - título del manual
     * @param biblioteca - biblioteca del manual
     * @param updatedAt - fecha de última actualización del registro en milisegundos desde 01/01/1970
     * @param createdAt - fecha de creación del registro en milisegundos desde 01/01/1970
     * @param urlPdf - URL del pdf del manual
     * @param urlMiniatura - URL de la miniatura del manual
     * @param size - tamaño del pdf del manual
     * @return true si el registro fue actualizado. False, en otro caso
     */
    public boolean updateVersionManual(long idVersion,long idManual, String tituloVersion, String tituloManual,
                                       String biblioteca, long updatedAt, long createdAt, String urlPdf,
                                       String urlMiniatura, long size){
        Log.v(TAG, "Se procederá a actualizar un registro de versión de un manual");
        ContentValues initialValues = new ContentValues();
        initialValues.put(FIELD_ID_MANUAL, idManual);
        initialValues.put(FIELD_TITULO_VERSION, tituloVersion);
        initialValues.put(FIELD_TITULO_MANUAL, tituloManual);
        initialValues.put(FIELD_BIBLIOTECA, biblioteca);
        initialValues.put(FIELD_UPDATED_AT, updatedAt);
        initialValues.put(FIELD_CREATED_AT, createdAt);
        initialValues.put(FIELD_URL_PDF, urlPdf);
        initialValues.put(FIELD_URL_MINIATURA, urlMiniatura);
        initialValues.put(FIELD_SIZE, size);
        // The row is matched by idVersion, which itself is never rewritten. Returns false when no
        // row has that id.
        return db.update(DB_TABLA, initialValues, FIELD_ID + " = " + idVersion, null) > 0;
    }

    /**
     * Recupera todos los registros de manuales guardados en la base de datos
     * @return cursor con todos los manuales guardados
     */
    public Cursor getManuales(){
        // CursorAdapter needs a column named _id, so idVersion is aliased to it. The other columns
        // keep their own names for VersionManual(cursor).
        String[] projection = { FIELD_ID + " AS " + KEY_ID, FIELD_ID_MANUAL, FIELD_TITULO_VERSION,
                FIELD_TITULO_MANUAL, FIELD_BIBLIOTECA, FIELD_UPDATED_AT, FIELD_CREATED_AT, FIELD_URL_MINIATURA,
                FIELD_URL_PDF, FIELD_SIZE };
        // Sorted by manual title and then by version title, the same order as
        // retrieveTodasLasVersiones.
        return db.query(DB_TABLA, projection, null, null, null, null, FIELD_TITULO_MANUAL + " ASC"
                + ", " + FIELD_TITULO_VERSION + " ASC");
    }

    /**
     * Recupera todos los registros de manuales descargados de la base de datos
     * @return cursor con todos los manuales descargados
     */
    public Cursor getManualesDescargados(){
        // Ids of versions whose PDF is already on the device, as returned by Datos.
        Set<Long> idsPdfsDescargados = Datos.getTodosLosIdsDePDFsDescargados(context);

        String[] projection = { FIELD_ID + " AS " + KEY_ID, FIELD_ID_MANUAL, FIELD_TITULO_VERSION,
                FIELD_TITULO_MANUAL, FIELD_BIBLIOTECA, FIELD_UPDATED_AT, FIELD_CREATED_AT, FIELD_URL_MINIATURA,
                FIELD_URL_PDF, FIELD_SIZE };

        // For ids {3, 7} this gives "_id IN (3,7)", filtering on the alias of idVersion. With no
        // downloads the list is "()", which SQLite accepts and which matches no row, so the cursor
        // is empty.
        String selecion = KEY_ID + " IN (" + TextUtils.join(",", idsPdfsDescargados) + ")";
        return db.query(DB_TABLA, projection, selecion, null, null, null,
                FIELD_TITULO_MANUAL + " ASC" + ", " + FIELD_TITULO_VERSION + " ASC");
    }

    /**
     * Comprueba si hay manuales en la base de datos aun no descargados
     * @return true si hay al menos un manual aun no descargado. False, en otro caso
     */
    public boolean hasManualesParaDescargar(){
        Set<Long> idsPdfsDescargados = Datos.getTodosLosIdsDePDFsDescargados(context);

        // This is the opposite of getManualesDescargados. For ids {3, 7} it counts rows whose
        // idVersion is neither 3 nor 7. With no downloads, "NOT IN ()" matches every row, so any
        // stored version counts.
        String selecion = FIELD_ID + " NOT IN (" + TextUtils.join(",", idsPdfsDescargados) + ")";

        return DatabaseUtils.queryNumEntries(db, DB_TABLA, selecion, null) > 0;
    }

    /**
     * Recupera un manual concreto de la base de datos
     * @param idVersion - id de la versión de un manual a recuperar
     * @return el modelo con los datos de la versión de manual recuperada
     */
    public VersionManual retrieveVersionManual(long idVersion){
        // No _id alias is used here, because the result is read into a model and not shown through
        // a CursorAdapter.
        String[] columnas = new String[]{ BDVersionesManualesAdapter.FIELD_ID,
                BDVersionesManualesAdapter.FIELD_ID_MANUAL,
                BDVersionesManualesAdapter.FIELD_TITULO_VERSION,
                BDVersionesManualesAdapter.FIELD_TITULO_MANUAL,
                BDVersionesManualesAdapter.FIELD_BIBLIOTECA,
                BDVersionesManualesAdapter.FIELD_UPDATED_AT,
                BDVersionesManualesAdapter.FIELD_CREATED_AT,
                BDVersionesManualesAdapter.FIELD_URL_MINIATURA,
                BDVersionesManualesAdapter.FIELD_URL_PDF, BDVersionesManualesAdapter.FIELD_SIZE };
        // Stays null when no row has the given idVersion.
        VersionManual versionManual = null;

        String where = BDVersionesManualesAdapter.FIELD_ID + "=?";
        String[] whereArgs = new String[]{ String.valueOf(idVersion) };
        Cursor cursor = db.query(BDVersionesManualesAdapter.DB_TABLA, columnas, where, whereArgs, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            // The cursor starts before the first row, so it must be moved before VersionManual
            // reads it.
            cursor.moveToFirst();
            versionManual = new VersionManual(cursor);
        }

        // The cursor is closed on every path, because the model has already copied what it needs.
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }

        return versionManual;
    }

    /**
     * Obtiene los IDs de las versiones de todos los manuales guardados en la base de datos
     * @return Set<Long> con todos los identificadores de todas las versiones de manuales
     */
    public Set<Long> getAllIdsVersiones(){
        String[] columnas = new String[]{ BDVersionesManualesAdapter.FIELD_ID };
        Cursor cursor = db.query(BDVersionesManualesAdapter.DB_TABLA, columnas, null, null, null, null, null);
        Set<Long> idsVersiones = new HashSet<Long>();
        // An empty table gives an empty set, never null.
        if(cursor != null && cursor.moveToFirst()){
            do {
                // Rows with a null idVersion are skipped, so the set only holds real ids.
                if (!cursor.isNull(cursor.getColumnIndexOrThrow(BDVersionesManualesAdapter.FIELD_ID))) {
                    idsVersiones.add(cursor.getLong(cursor.getColumnIndexOrThrow(BDVersionesManualesAdapter.FIELD_ID)));
                }
            } while (cursor.moveToNext());
        }

        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }

        return idsVersiones;
    }

    /**
     * Obtiene la url de la miniatura de un manual a partir del idVersion del manual (sin recurrir al modelo de datos)
     * @param idVersion - id local de la versión de un manual para buscar su url de la miniatuta
     * @return la url de la miniatura del manual
     */
    public String getUrlMiniaturaDeVersion(long idVersion){
        String[] columnas = new String[]{BDVersionesManualesAdapter.FIELD_URL_MINIATURA};
        String where = BDVersionesManualesAdapter.FIELD_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(idVersion)};
        Cursor cursor = db.query(BDVersionesManualesAdapter.DB_TABLA, columnas, where, whereArgs, null, null, null);
        String url = null;
        // Returns null both when the version is missing and when it has no thumbnail URL.
        if(cursor != null && cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndexOrThrow(BDVersionesManualesAdapter.FIELD_URL_MINIATURA))){
            url = cursor.getString(cursor.getColumnIndexOrThrow(BDVersionesManualesAdapter.FIELD_URL_MINIATURA));
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return url;
    }

    /**
     * Recupera todos los registros de versiones de manuales
     * @return la lista de todas las versiones de manuales guardadas en la base de datos
     */
    public List<VersionManual> retrieveTodasLasVersiones() {
        String[] columnas = new String[]{BDVersionesManualesAdapter.FIELD_ID,
                BDVersionesManualesAdapter.FIELD_ID_MANUAL,
                BDVersionesManualesAdapter.FIELD_TITULO_VERSION,
                BDVersionesManualesAdapter.FIELD_TITULO_MANUAL,
                BDVersionesManualesAdapter.FIELD_BIBLIOTECA,
                BDVersionesManualesAdapter.FIELD_UPDATED_AT,
                BDVersionesManualesAdapter.FIELD_CREATED_AT,
                BDVersionesManualesAdapter.FIELD_URL_MINIATURA,
                BDVersionesManualesAdapter.FIELD_URL_PDF, BDVersionesManualesAdapter.FIELD_SIZE};

        Cursor cursor = db.query(BDVersionesManualesAdapter.DB_TABLA, columnas, null, null, null, null,
                BDVersionesManualesAdapter.FIELD_TITULO_MANUAL + " ASC"
                        + ", " + FIELD_TITULO_VERSION + " ASC");

        List<VersionManual> versiones = new ArrayList<VersionManual>();
        // An empty table gives an empty list.
        if (cursor.moveToFirst()){
            do {
                versiones.add(new VersionManual(cursor));
            } while (cursor.moveToNext());
        }


        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }

        return versiones;
    }

    /**
     * Elimina todos los registros de versiones de manuales cuyos identificadores locales no estén entre
     * las versiones pasadas por parámetro
     * @param versionesAMantener - lista en formato "(id1,id2,...)" de identificadores locales de registros
     *                           de versiones manuales a conservar de la base de datos
     * @return el número de versiones borradas
     */
    public int deleteVersionesNotIn(String versionesAMantener){
        // The argument must already include the parentheses, for example "(4,9)". That deletes
        // every row whose idVersion is neither 4 nor 9. With "()" every row is deleted.
        Log.v(TAG, "Se procederá a borrar los registros de versiones de manuales con ids de versión que no sean " + versionesAMantener);
        return db.delete(DB_TABLA, FIELD_ID + " NOT IN " + versionesAMantener, null);
    }

    /**
     * Supplies the table that the inherited getNextId and hasId work on.
     */
    @Override
    public String getNombreTabla() {
        return DB_TABLA;
    }

    /**
     * Supplies the id column that the inherited getNextId and hasId look up.
     */
    @Override
    public String getNombreFieldIdLocal() {
        return FIELD_ID;
    }
}
