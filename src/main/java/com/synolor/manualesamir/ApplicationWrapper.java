package com.synolor.manualesamir;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.synolor.manualesamir.datamanager.DBAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ApplicationWrapper extends Application {

    private static final String TAG = "ApplicationWrapper";
    private static final boolean D = Constantes.DEBUG;

    private static Context context;
    private FirebaseAnalytics mFirebaseAnalytics = null;

    public void onCreate() {
        if (D) Log.v(TAG, "Creado el contexto de la aplicación");
        super.onCreate();
        // The context is kept in a static field so that Datos can read preferences without being
        // handed a Context. It stays null until this line runs.
        context = getApplicationContext();

        // asignación de la instancia de analytics (se utilizará desde las diferentes actividades o
        // objetos necesiten registrar algún evento en analytics)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // en esta primera fase se crea la BBDD
        DBAdapter dbAdapter = new DBAdapter(getApplicationContext());
        // The database is opened and closed straight away so that it is created at startup, before
        // any activity uses it.
        dbAdapter.open();
        dbAdapter.close();
    }

    public static Context getAppContext() {
        return context ;
    }

    public FirebaseAnalytics getmFirebaseAnalytics () {
        return mFirebaseAnalytics ;
    }
}
