package com.synolor.manualesamir.datamanager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Base class for the table adapters. It holds the shared open helper and the connection that
 * subclasses query through db.
 */
public class DBAdapter {
    // Debugging
    private static final String TAG = "DBAdapter";
    private static final boolean D = true;

    // Nombre de la base de datos y versión actual de la base de datos
    public static final String DATABASE_NAME = "manualesamir.db";
    /**
     * Raising this number runs onUpgrade, which drops and recreates the table, so every stored
     * version is lost until the data is loaded again.
     */
    public static final int DATABASE_VERSION = 2;

    protected final Context context;
    protected DatabaseHelper DBHelper;
    protected SQLiteDatabase db;

    public DBAdapter(Context ctx){
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper{

        final Context context;

        DatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.v(TAG, "Se creará la base de datos debido a la creación de la misma");
            // Foreign key enforcement is set per connection in SQLite, so it is also repeated in
            // open().
            db.execSQL("PRAGMA foreign_keys = ON");
            db.execSQL(BDVersionesManualesAdapter.SCRIPT_CREAR_TABLA);
            Log.i(TAG, "Base de datos creada");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.v(TAG, "Se actualizará la base de datos debido a un aumento de versión de la misma");
            db.execSQL("PRAGMA foreign_keys = ON");
            // The table is dropped instead of migrated, so an upgrade always starts from an empty
            // table.
            db.execSQL("DROP TABLE IF EXISTS " + BDVersionesManualesAdapter.DB_TABLA);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.v(TAG, "Se actualizará la base de datos debido a un roll-back de versión de la misma");
            db.execSQL("PRAGMA foreign_keys = ON");
            db.execSQL("DROP TABLE IF EXISTS " + BDVersionesManualesAdapter.DB_TABLA);
            onCreate(db);
        }
    }

    /**
     * Borra el contenido de las tablas de la base de datos
     */
    public void deleteTablas(){
        db.execSQL("DELETE FROM " + BDVersionesManualesAdapter.DB_TABLA);

        //reseteo los seq_ids de las tablas para empezar con id = 0
        try {
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 where name = '" + BDVersionesManualesAdapter.DB_TABLA + "'");
        } catch (SQLiteException ex){
            Log.v(TAG, "No se puede eliminar la tabla de secuencias porque no existe");
        }
    }

    /**
     * Abre la conexión de la base de datos para lectura/escritura
     * @return este adaptador, con la base de datos abierta para escritura
     * @throws android.database.SQLException
     */
    public DBAdapter open() throws SQLException{
        db = DBHelper.getWritableDatabase();
        // Enforcement does not carry over between connections, so it is set again every time the
        // database is opened.
        db.execSQL("PRAGMA foreign_keys = ON");
        return this;
    }

    /**
     * Cierra la conexión de la base de datos
     */
    public void close(){
        DBHelper.close();
    }

    /**
     * Obtiene el nexId de la tabla sobre la que trabaja el Adapter
     * @return el identificador local del próximo registro a guardar
     * @throws BaseDatosAppException
     */
    public int getNextId() throws BaseDatosAppException{
        // The next local id is one below the current smallest id. For example, a smallest id of 5
        // gives 4, and -3 gives -4.
        Log.v(TAG, "Buscando el nextId para la tabla " + getNombreTabla());
        int nextId;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT MIN(").append(getNombreFieldIdLocal()).append(")");
        sql.append(" FROM ").append(getNombreTabla());
        try{
            // The helper is opened here and closed on both paths, so a connection opened earlier
            // by the caller is also closed afterwards.
            open();
            Cursor cursor = db.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            nextId = cursor.getInt(0);
            cursor.close();
            close();
        } catch(Exception ex){
            close();
            String error = "Error buscando el nextId de la tabla " + getNombreTabla();
            Log.e(TAG, error, ex);
            throw new BaseDatosAppException(error);
        }

        return nextId -1;
    }

    /**
     * Subclasses override this and getNombreTabla so that getNextId and hasId address their own
     * table.
     */
    public String getNombreFieldIdLocal(){
        return "";
    }

    public String getNombreTabla(){
        return "";
    }

    /**
     * Comprueba si la tabla posee un registro con un determinado identificador
     * @param idTabla -  identificador local del registro a buscar
     * @return true si el id está presente en la tabla. False, si no lo está
     */
    public boolean hasId(int idTabla){
        Log.v(TAG, "Comprobando si la tabla " + getNombreTabla() + " contiene el registro con id " + idTabla);
        String[] projection = {getNombreFieldIdLocal()};
        String where = getNombreFieldIdLocal() + " = ?";
        String[] whereArgs = {String.valueOf(idTabla)};
        Cursor c = db.query(getNombreTabla(),
                projection, where, whereArgs, null, null, null);

        // Only presence is checked, so the number of matching rows does not matter.
        boolean hayId = c != null && c.getCount() > 0;
        if (c != null) c.close();
        return hayId;
    }
}
