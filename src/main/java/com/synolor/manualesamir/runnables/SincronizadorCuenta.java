/*
 * Runs an account synchronisation on a background thread. It can wipe local data for a new user,
 * refreshes the logo, and reconciles the version list received as a JSON array against the local
 * version table. It also downloads missing or changed thumbnails and deletes leftover thumbnail
 * and PDF files. onPreExecute shows a progress indicator on the UI thread, doInBackground does all
 * the file, network and database work, and onPostExecute hides the indicator and then moves on to
 * HomeActivity or closes the session and returns to LoginActivity. All inputs are fixed at
 * construction, and the server time is stored as the last-synchronised time only when the
 * background work reaches its end.
 */
package com.synolor.manualesamir.runnables;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.synolor.manualesamir.Constantes;
import com.synolor.manualesamir.Datos;
import com.synolor.manualesamir.R;
import com.synolor.manualesamir.activities.ActivityBase;
import com.synolor.manualesamir.activities.HomeActivity;
import com.synolor.manualesamir.activities.LoginActivity;
import com.synolor.manualesamir.datamanager.BDVersionesManualesAdapter;
import com.synolor.manualesamir.datamanager.DBAdapter;
import com.synolor.manualesamir.entidades.VersionManual;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SincronizadorCuenta extends AsyncTask<Void, Void, Boolean> {
    private final static String TAG = "SincronizadorCuenta";
    /**
     * When true, the verbose Log.v traces guarded by it are written.
     */
    private static final boolean D = true;

    private final Context context;
    /**
     * When true, doInBackground first resets the last-synchronised time to 0, deletes every stored
     * file and drops the database tables before syncing.
     */
    private final boolean isNuevoUsuario;

    /**
     * Version entries from the server; may be null, in which case no version is kept and the
     * version tables are cleared.
     */
    private final JSONArray manuales;
    private final String urlLogotipo;
    private final boolean avanzarAHomeTrasSincronizacion;
    private final boolean isIndicadoresProgresoModales;
    /**
     * Stored through Datos.setLastSynchronized as the final background step.
     */
    private final long timeServidor;

    /**
     * Shows either the modal dialog with the progress_dialog text or the non-modal indicator; the
     * else binds to the inner if, so a context that is not an ActivityBase shows nothing.
     */
    private void startProcesando(boolean isIndicadoresProgresoModales) {
        if (context instanceof ActivityBase)
            if (isIndicadoresProgresoModales)
                ((ActivityBase) context).showProcesandoModal(context.getString(R.string.progress_dialog));
            else
                ((ActivityBase) context).showProcesando();
    }

    /**
     * Must get the same flag as startProcesando so that the indicator that was shown is the one
     * hidden; a context that is not an ActivityBase is ignored.
     */
    private void stopProcesando(boolean isIndicadoresProgresoModales) {
        if (context instanceof ActivityBase) {
            if (isIndicadoresProgresoModales) {
                ((ActivityBase) context).stopProcesandoModal();
            } else {
                ((ActivityBase) context).stopProcesando();
            }
        }
    }

    public SincronizadorCuenta(Context context, boolean isNuevoUsuario, JSONArray manualesArray, String urlLogotipo, boolean avanzarAHomeTrasSincronizacion,
                               boolean isIndicadoresProgresoModales, long timeServidor) {
        this.context = context;
        this.isNuevoUsuario = isNuevoUsuario;
        this.manuales = manualesArray;
        this.urlLogotipo = urlLogotipo;
        this.avanzarAHomeTrasSincronizacion = avanzarAHomeTrasSincronizacion;
        this.isIndicadoresProgresoModales = isIndicadoresProgresoModales;
        this.timeServidor = timeServidor;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground starts, so the indicator covers the whole
        // sync.
        startProcesando(isIndicadoresProgresoModales);

        if (D) Log.v(TAG, "OnPreExecute de sincronización de cuenta");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (D) Log.v(TAG, "Se procederá a sincronizar los datos del dispositivo con lo que indica el webservice");
        final File filesDir = context.getFilesDir();
        if (isNuevoUsuario) {
            if (D) Log.v(TAG, "Se está sincronizando un usuario nuevo, por lo que se borra la base de datos y todo el storage");
            // Resetting the timestamp first means that if a later step throws, the account is left
            // recorded as not synchronised.
            Datos.setLastSynchronized(0L);
            Datos.borrarTodosLosFicherosDelStorage(context);

            DBAdapter dbAdapter = new DBAdapter(context);
            dbAdapter.open();
            dbAdapter.deleteTablas();
            dbAdapter.close();
        }

        // Descargar logotipos
        String urlLogotipoDescargado = Datos.getUrlLogotipo();
        Bitmap logotipo;
        // The stored logo is reused only if its remembered URL is non-empty and equals the new
        // one, and the stored bitmap loads with positive width and height; any other case forces a
        // fresh download. The assignment inside the condition runs only after both URL checks
        // pass.
        boolean logotipoBD = !TextUtils.isEmpty(urlLogotipoDescargado) && urlLogotipoDescargado.equals(urlLogotipo) && ((logotipo = Datos.getLogotipo(context)) != null) &&
                ((logotipo.getWidth() > 0) && (logotipo.getHeight() > 0));

        if (!logotipoBD) {
            try {
                File logo_file = new File(filesDir, Constantes.NOMBRE_ARCHIVO_LOGO);
                if (logo_file.exists()) {
                    logo_file.delete();
                }
                // setUrlLogotipo runs only after the download returns, so a failed download does
                // not record the new URL.
                downloadFileFromUrl(logo_file, urlLogotipo);
                Datos.setUrlLogotipo(urlLogotipo);
            }
            catch (Exception e) {
                Log.i(TAG, "Error. No se pudo descargar el logotipo", e);
            }
        }
        //END BLOQUE Descarga de logotipos

        Set<VersionManual> manualSet = new HashSet<>();
        // Collects file names to delete: it starts with the thumbnail and PDF files found in the
        // files directory, names are removed as versions claim them, and whatever remains is
        // deleted at the end.
        Set<String> ficherosPermitidos = new HashSet<>();
        // IDs of versions kept in this sync; all other version rows are deleted afterwards.
        Set<Long> idsPermitidos = new HashSet<>();

        if (filesDir.isDirectory()) {
            //En la primera parte del proceso se listan los ficheros de la app
            String[] filenames = filesDir.list();

            for (int j = 0; j < filenames.length; j++) {
                String f = filenames[j];
                // Only names with the thumbnail or PDF prefix are added from the listing, so the
                // logo file and other files in the directory are not deletion candidates here.
                if (f.startsWith(Constantes.PREFIX_MINIATURA) || f.startsWith(Constantes.PREFIX_PDF))
                    ficherosPermitidos.add(f);
            }
        }

        //Sincronización de las versiones de manuales recibidas
        BDVersionesManualesAdapter bd = new BDVersionesManualesAdapter(context);
        if (manuales != null) {
            for (int i = 0; i < manuales.length(); i++) {
                try {
                    // A bad entry is logged and skipped, so one malformed version does not stop
                    // the others.
                    JSONObject manual = manuales.getJSONObject(i);
                    VersionManual v = new VersionManual(manual);
                    // A HashSet, so entries that are equal under VersionManual's equals are kept
                    // once.
                    manualSet.add(v);

                } catch (Exception e) {
                    Log.w(TAG, "Error en la sincronización de uno de los manuales en concreto", e);
                }
            }

            if (!manualSet.isEmpty()) {
                bd.open();
                // Read once before the loop and used to choose between update and insert for each
                // version.
                Set<Long> idsPersistidos = bd.getAllIdsVersiones();
                bd.close();

                //Procesamos los manuales que se descargan (o no)
                for (VersionManual manual : manualSet) {
                    boolean doThumbDownload = false;

                    // The adapter is opened and closed around each single call, as everywhere else
                    // in this method.
                    bd.open();
                    String oldUrlMiniatura = bd.getUrlMiniaturaDeVersion(manual.getIdVersion());
                    bd.close();

                    // No thumbnail URL: the thumbnail name is added to the deletion set, so any
                    // old thumbnail file for this version is removed.
                    if (manual.getUrlMiniatura() == null)
                        ficherosPermitidos.add(manual.getNombreMiniatura());
                    //Si la URL de la miniatura es distinta a la almacenada, o si aún no existe fichero, se insta a la descarga
                    else if (!manual.getUrlMiniatura().equals(oldUrlMiniatura) || !manual.isMiniaturaDescargada(context)) {
                        // A changed URL or a missing file triggers a download, even when a file
                        // from the old URL exists.
                        doThumbDownload = true;
                    } else {
                        // Same URL and file present, so the existing thumbnail is kept.
                        ficherosPermitidos.remove(manual.getNombreMiniatura());
                    }

                    //Download de miniatura (en caso de que no exista)
                    if (doThumbDownload) {
                        try {
                            File imgFile = new File(filesDir, manual.getNombreMiniatura());
                            if (imgFile.exists()) {
                                imgFile.delete();
                            }
                            downloadFileFromUrl(imgFile, manual.getUrlMiniatura());
                        }
                        catch (Exception e) {
                            Log.i(TAG, "Error. No se pudo descargar la miniatura de una versión", e);
                        }
                        // Removed from deletion even when the download failed; after an
                        // IOException, downloadFileFromUrl has already deleted the partial file.
                        ficherosPermitidos.remove(manual.getNombreMiniatura());
                    }

                    // Existing IDs are updated in place and new ones inserted, with the same ten
                    // fields in both cases.
                    if (idsPersistidos.contains(manual.getIdVersion())) {
                        if (D) Log.v(TAG, "Se actualizará la versión de manual con Id " + manual.getIdVersion());
                        bd.open();
                        bd.updateVersionManual(manual.getIdVersion(), manual.getIdManual(), manual.getTituloVersion(), manual.getTituloManual(),
                                manual.getBiblioteca(), manual.getUpdatedAt(), manual.getCreatedAt(), manual.getUrlPdf(), manual.getUrlMiniatura(),
                                manual.getSize());
                        bd.close();
                    } else {
                        if (D) Log.v(TAG, "Se insertará la versión de manual con Id " + manual.getIdVersion());
                        bd.open();
                        bd.insertVersionManual(manual.getIdVersion(), manual.getIdManual(), manual.getTituloVersion(), manual.getTituloManual(),
                                manual.getBiblioteca(), manual.getUpdatedAt(), manual.getCreatedAt(), manual.getUrlPdf(), manual.getUrlMiniatura(),
                                manual.getSize());
                        bd.close();
                    }
                    // The PDF of every received version is kept, whether or not it has been
                    // downloaded yet.
                    ficherosPermitidos.remove(manual.getNombrePdf());
                    idsPermitidos.add(manual.getIdVersion());
                }
            }
            //END OF BLOQUE Descarga de miniaturas
        }

        // With no kept IDs (null array, empty array or every entry failing to parse), the tables
        // are cleared through deleteTablas instead of building an empty list.
        if (idsPermitidos.isEmpty()) {
            bd.open();
            bd.deleteTablas();
            bd.close();
        } else {
            // Builds a parenthesised list such as (3,7,12) from the kept IDs; its order follows
            // the HashSet.
            String idsString = "(" + TextUtils.join(",", idsPermitidos) + ")";
            bd.open();
            bd.deleteVersionesNotIn(idsString);
            bd.close();
        }

        if (!ficherosPermitidos.isEmpty()) {
            //Proceso para borrar los ficheros que ya no corresponden a ninguna versión permitida
            try {
                // One exception stops the remaining deletions; those files are still in the
                // directory and are listed again on the next sync.
                for (String fileToDelete : ficherosPermitidos) {
                    File imgFile = new File(filesDir, fileToDelete);
                    // Only regular files are deleted; a directory with a matching name is left
                    // alone.
                    if (imgFile.exists() && imgFile.isFile()) {
                        imgFile.delete();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Ha ocurrido un error al intentar eliminar los ficheros para los que ya no había permiso tras la sincronización", e);
            }
        }

        // Reached only when no exception escaped the steps above; the result at this point is
        // always true.
        Datos.setLastSynchronized(timeServidor);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean sincronizacionOK) {
        // Runs on the UI thread; the indicator is hidden before any navigation.
        stopProcesando(isIndicadoresProgresoModales);

        if (D) Log.v(TAG, "onPostExecute de sincronización de cuenta");

        if (sincronizacionOK) {
            if (D) Log.v(TAG, "La sincronización de cuenta finalizó con éxito");
            if (avanzarAHomeTrasSincronizacion) {
                Intent goToHomeIntent = new Intent(context, HomeActivity.class);
                // The current activity is not finished here, unlike on the failure path.
                context.startActivity(goToHomeIntent);
            }

        } else {
            if (D) Log.v(TAG, "La sincronización de cuenta finalizó con fracaso");

            //Se desloguea
            Datos.cerrarSesion();

            // Navigates only from an ActivityBase that is not already LoginActivity, which avoids
            // opening a second login screen; the current activity is finished, so back does not
            // return to it.
            if (context instanceof ActivityBase && !(context instanceof LoginActivity)) {
                Intent goToLoginIntent = new Intent(context, LoginActivity.class);
                context.startActivity(goToLoginIntent);
                ((ActivityBase) context).finish();
            }
        }
    }

    /**
     * Streams the URL's body into file in 5 KB chunks and returns that same File. Read and connect
     * timeouts are 30 s and 10 s, and an HTTP Basic Authorization header is sent. A malformed URL
     * is logged and rethrown with the file untouched, while an I/O error deletes the file before
     * rethrowing. The streams are closed again in finally, which covers the exception paths; a
     * second close after the normal path does nothing.
     */
    private File downloadFileFromUrl(File file, String fileUrl) throws MalformedURLException,
            IOException {
        BufferedInputStream bufferinstream = null;
        FileOutputStream fout = null;
        try {
            URL urlHTTP = new URL(fileUrl);
            URLConnection ucon = urlHTTP.openConnection();
            ucon.setReadTimeout(30000);
            ucon.setConnectTimeout(10000);
            String auth = "Basic " + Base64.encodeToString("<user>:<password>".getBytes(), Base64.NO_WRAP);
            ucon.setRequestProperty("Authorization", auth);

            InputStream inputStream = ucon.getInputStream();

            //create a buffer...
            bufferinstream = new BufferedInputStream(
                    inputStream, 5 * 1024);
            // false truncates, so a shorter new file never keeps trailing bytes from an older one.
            fout = new FileOutputStream(file, false);

            byte[] buff = new byte[5 * 1024];
            int len;
            while ((len = bufferinstream.read(buff)) != -1) {
                fout.write(buff, 0, len);
            }
            fout.flush();
            fout.close();
            bufferinstream.close();

            return file;
        } catch (MalformedURLException e) {
            Log.e(TAG, "Url de descarga no válida", e);
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "Error IO en la descarga", e);
            // el fichero a medias se borra: si quedase, pasaría por descargado y no se volvería a descargar
            file.delete();
            throw e;
        } finally {
            if (fout != null) try { fout.close(); } catch (IOException e) { }
            if (bufferinstream != null) try { bufferinstream.close(); } catch (IOException e) { }
        }
    }
}
