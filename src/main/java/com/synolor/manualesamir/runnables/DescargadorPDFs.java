package com.synolor.manualesamir.runnables;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.synolor.manualesamir.R;
import com.synolor.manualesamir.activities.ActivityBase;
import com.synolor.manualesamir.activities.ListadoActivity;
import com.synolor.manualesamir.datamanager.BDVersionesManualesAdapter;
import com.synolor.manualesamir.entidades.VersionManual;
import com.radaee.util.RadaeePDFManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Objeto AsyncTask (descarga en background sin UI Thread)
 */
public class DescargadorPDFs extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "DescargadorPDFs";
	private static final boolean D = true;
	
	private final Context context;
	private final boolean isIndicadoresProgresoModales;
	private final File filesDir;
	/**
	 * Null means every version in the database; otherwise only that one, which is opened once the
	 * task ends.
	 */
	private final Long idVersionDecargar;
	private String rutaFinalMostrarTrasDescarga = null;
	
	/**
	 * Constructor de la clase para su invocación
	 * @param context Contexto desde el que se lanza la descarga.
	 * @param idVersionDecargar Si es null se descargan todos.
	 * @param isModal Si los indicadores de progreso son modales.
	 */
	public DescargadorPDFs(Context context, Long idVersionDecargar, boolean isModal) {
		this.context = context;
		this.isIndicadoresProgresoModales = isModal;
		this.idVersionDecargar = idVersionDecargar;
		this.filesDir = context.getFilesDir();
	}
	
	private void startProcesando(boolean isModal, String msg) {		
		if (context instanceof ActivityBase) {
			if (isModal) {
				((ActivityBase) context).showProcesandoModal(msg);
			}
			else ((ActivityBase) context).showProcesando();
		}
	}
	
	private void stopProcesando(boolean isModal) {
		if (context instanceof ActivityBase) {
			if (isModal) {
				((ActivityBase) context).stopProcesandoModal();
			}
			else ((ActivityBase) context).stopProcesando();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		boolean isDescargar = true;
		if (idVersionDecargar != null) {
			// If the check throws, isDescargar stays true and only the progress message is
			// affected; doInBackground checks the file again.
			try {
				// Si el objetivo es la aplicación del manual ya descargado, realmente no descargaremos nada.
				File file = new File(filesDir, VersionManual.getNombrePdf(idVersionDecargar));
				isDescargar = !file.exists();
			} catch(Exception e) {
				Log.i(TAG, "Error. No se pudo comprobar la existencia del pdf", e);
			}
		}
		if (isDescargar) startProcesando(isIndicadoresProgresoModales, context.getString(R.string.progress_dialog_descargando));
		else startProcesando(isIndicadoresProgresoModales, context.getString(R.string.progress_dialog_abriendo));
		if (D) Log.v(TAG, "OnPreExecute de descarga de pdfs");
		
		return;
	}

	/**
	 * Descarga el pdf de la versión indicada o, si no se indicó ninguna, los de todas las versiones.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		if (D) Log.v(TAG, "Se procederá a descargar los pdfs indicados");
		
		List<VersionManual> listaVersionesManuales = new ArrayList<VersionManual>();
		BDVersionesManualesAdapter databaseAdapter = new BDVersionesManualesAdapter(context);
		// Opened only around the reads and closed before any network work starts.
		databaseAdapter.open();
		
		if (idVersionDecargar == null)
			listaVersionesManuales.addAll(databaseAdapter.retrieveTodasLasVersiones());
		else
			listaVersionesManuales.add(databaseAdapter.retrieveVersionManual(idVersionDecargar.longValue()));
		
		databaseAdapter.close();

		
		boolean isResultadoExito = false;
		for (VersionManual versionManual : listaVersionesManuales) {
			try {
				
				File file = new File(filesDir, versionManual.getNombrePdf());
				// Descargamos solo si no existe
				if (!file.exists()) {
					file = downloadFileFromUrl(file, versionManual.getUrlPdf());
				}
				else {
					// Si el objetivo es la aplicación del manual directamente
					if (idVersionDecargar != null)
						rutaFinalMostrarTrasDescarga = file.getPath(); 
				}
				
				// Si la versión del manual consta como descargada, se mostrará su pdf
				if (idVersionDecargar != null) {
					// For a single version the path is set if the file already existed or
					// isPdfDescargado reports it; if neither holds, the path stays null and
					// onPostExecute shows the failure toast although this returns true.
					if (versionManual.isPdfDescargado(context)) {
						rutaFinalMostrarTrasDescarga = file.getPath(); 
					}
				}

				
				// In the bulk case one success is enough for true and other failures are only
				// logged; an empty list returns false.
				isResultadoExito = true; // al menos 1 descarga ha tenido existo
			}
			catch(Exception e) {
				 Log.i(TAG, "Error. No se pudo descargar el pdf", e);
				 // A failed single download ends the task at once with false.
				 if (idVersionDecargar != null) {
					 // si ha sido la descarga de 1 solo pdf, y ha producido error, retornar false.
					 // sino, continuando con los restantes porque es una descarga de todos.
					 return false;
				 }
			}
		}
		
		return isResultadoExito; 
		
	}
	
	/**
	 * Descarga un fichero desde una url
	 * @param file Fichero de destino, se sobrescribe su contenido.
	 * @param sURL Url de descarga.
	 * @return El fichero descargado.
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private File downloadFileFromUrl(File file, String sURL) throws MalformedURLException, IOException {
		int count;
		BufferedInputStream input = null;
		FileOutputStream output = null;
		
		try {
			URL url = new URL(sURL);

			URLConnection conn = url.openConnection();
			// Milliseconds: 30 s per read, 10 s to connect; a stalled transfer throws an
			// IOException, so the partial file is deleted below.
			conn.setReadTimeout(30000);  
			conn.setConnectTimeout(10000);
			// Encode by hand the basic authentication header
            final String auth = "Basic " + Base64.encodeToString("WS_USER:WS_PASSWORD".getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", auth);
			
			InputStream inputStream = conn.getInputStream();
			input = new BufferedInputStream(inputStream, 5120);

            // append false truncates an existing file before writing.
            output = new FileOutputStream(file, false); //make sure we delete file contents
            byte data[] = new byte[5120];

            // read returns -1 only at end of stream; writing count bytes rather than the whole
            // buffer stops a short last read from adding stale bytes, e.g. 12000 bytes arrive as
            // 5120, 5120 and 1760.
            while ((count = input.read(data)) != -1) {
              output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            
            return file;
          }
          catch (MalformedURLException e) {
            Log.e(TAG, "Url de descarga no válida", e);
            throw e;
          }
          catch (IOException e1) {
            Log.e(TAG, "Error IO en la descarga", e1);
            // el pdf a medias se borra: si quedase, pasaría por descargado y no se volvería a descargar
            file.delete();
            throw e1;
          }
          finally {
            // Closing again after the normal path has no effect; on failure these release the
            // streams without replacing the exception being rethrown.
            if (output != null) try { output.close(); } catch (IOException e) { }
            if (input != null) try { input.close(); } catch (IOException e) { }
          }

	}

	@Override
    protected void onPostExecute(Boolean exito) {
		// Runs on the UI thread; the indicator is stopped first whatever the result.
		stopProcesando(isIndicadoresProgresoModales);
		if (D) Log.v(TAG, "onPostExecute de descargador de PDFs");
		
		if (idVersionDecargar != null) {
			// Hemos descargado un solo fichero, entonces lo abrimos para previsualizar.
			
			// Mostraremos el pdf decargado
			if (exito && !TextUtils.isEmpty(rutaFinalMostrarTrasDescarga)) {
				// Opened only when the task succeeded and a path was recorded.
				new RadaeePDFManager().openFromPath(context, rutaFinalMostrarTrasDescarga, null);
			}
			else {
				// sin exito
				if (D) Log.i(TAG, "Se produjo un error al intentar descargar un manual");
				Toast.makeText(context, R.string.toast_descargar_simple_fracaso, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// ---- Si hemos completado una descarga masiva -->>>>
			// Mostramos toasts en caso de fracaso
			if (!exito) {
				if (D) Log.i(TAG, "Se produjo un error al intentar descargar todos los manuales");
				// Bulk runs show no toast on success; only a run where no version succeeded is
				// reported.
				Toast.makeText(context, R.string.toast_descargar_multiple_fracaso, Toast.LENGTH_LONG).show();
			}
		}
		
		// Si la descarga ha tenido exito y se está desde el listado
		if (exito) {
			// refrescamos el listado
			if (context instanceof ListadoActivity) {
	
				((ListadoActivity) context).refrescarListados();
	
			}
		}
	}

}
