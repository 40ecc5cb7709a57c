package com.synolor.manualesamir.runnables;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.synolor.manualesamir.R;
import com.synolor.manualesamir.activities.ActivityBase;
import com.synolor.manualesamir.activities.ListadoActivity;
import com.synolor.manualesamir.datamanager.BDVersionesManualesAdapter;
import com.synolor.manualesamir.entidades.VersionManual;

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
 * Objeto AsyncTask (descarga en background sin UI Thread) que inicia el proceso de descarga
 * de una versión del manual o de todas las actualizadas.
 */
public class DownloaderPDFs extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "DownloaderPDFs";
	private static final boolean D = true;
	
	// lista que almacena ficheros a descargar
	private final List<FicheroDescargar> ficherosDescargar = new ArrayList<FicheroDescargar>();

	
	private final Context context;
	private final boolean isIndicadoresProgresoModales;
	private final File filesDir;
	private final Long idVersionDecargar;
	private String rutaFinalMostrarTrasDescarga = null;
	
	/**
	 * Constructor de la clase para su invocación
	 * @param context Contexto desde el que se lanza la descarga.
	 * @param idVersionDecargar Si es null se descargan todos.
	 * @param isModal Si los indicadores de progreso son modales.
	 */
	public DownloaderPDFs(Context context, Long idVersionDecargar, boolean isModal) {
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
		ficherosDescargar.clear();
		
		boolean isDescargar = true;
		if (idVersionDecargar != null) {
			try {
				// Si el objetivo es la aplicación del manual ya descargado, realmente no descargaremos nada.
				File file = new File(filesDir, VersionManual.getNombrePdf(idVersionDecargar));
				isDescargar = !file.exists();
			} catch(Exception e) {
				Log.i(TAG, "Error. No se pudo comprobar la existencia del pdf", e);
			}
		}
		// Only the progress message depends on the existing internal file; doInBackground queues
		// the downloads either way.
		if (isDescargar) startProcesando(isIndicadoresProgresoModales, context.getString(R.string.progress_dialog_descargando));
		else startProcesando(isIndicadoresProgresoModales, context.getString(R.string.progress_dialog_abriendo));
		if (D) Log.v(TAG, "OnPreExecute de descarga de pdfs");
		
		return;
	}

	/**
	 * Encola en el DownloadManager la descarga del pdf de la versión indicada o,
	 * si no se indicó ninguna, los de todas las versiones.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		if (D) Log.v(TAG, "Se procederá a descargar los pdfs indicados");
		
		List<VersionManual> listaVersionesManuales = new ArrayList<VersionManual>();
		BDVersionesManualesAdapter databaseAdapter = new BDVersionesManualesAdapter(context);
		databaseAdapter.open();
		
		if (idVersionDecargar == null)
			listaVersionesManuales.addAll(databaseAdapter.retrieveTodasLasVersiones());
		else
			listaVersionesManuales.add(databaseAdapter.retrieveVersionManual(idVersionDecargar.longValue()));
		
		databaseAdapter.close();
		
		for (VersionManual versionManual : listaVersionesManuales) {
			// Con un objeto uri instanciamos el servicio de descargas
			Uri uri = Uri.parse(versionManual.getUrlPdf()); 
			// enqueue returns at once and the system service continues the download after this
			// task has ended.
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri);
            // Encode by hand the basic authentication header
			final String auth = "Basic " + Base64.encodeToString("WS_USER:WS_PASSWORD".getBytes(), Base64.NO_WRAP);
			request.addRequestHeader("Authorization", auth);
			
			// Configuramos la descarga
			request.setTitle("AMIR descarga "+versionManual.getIdVersion());
			request.setDescription("Android Data download using DownloadManager.");
			// Deleted first so the name later passed to setDestinationInExternalFilesDir is free
			// for the new download.
			File fileSD = new File(context.getExternalFilesDir(null), versionManual.getNombrePdf());
			if (fileSD.exists())
				fileSD.delete();
			
			// ELegimos donde guardaremos el fichero descargado, en nuesto caso en External Files Dir
			// En el caso de los ficheros para internal storage habria que descargarlos aqui y luego moverlos a internal
			Uri destionationUri = Uri.fromFile(new File(filesDir, versionManual.getNombrePdf()));
			// El propio manager se encarga de copiar al destino que indiquemos
			request.setDestinationInExternalFilesDir(context, null, versionManual.getNombrePdf());
			// Iniciamos la descarga
			manager.enqueue(request);
		}
		// onPostExecute never reads this value, so the result has no effect.
		return false;
	}

	@Override
    protected void onPostExecute(Boolean exito) {
		// Stopped once all requests are queued, not when the files finish downloading.
		stopProcesando(isIndicadoresProgresoModales);
		if (D) Log.v(TAG, "onPostExecute de descargador de PDFs");
		
		// Iniciamos el seguimiento de las descargas
		if (context instanceof ListadoActivity) {
			
			((ListadoActivity) context).iniciarSeguimientoDescargas();
			
		}
		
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
		
		try {
			URL url = new URL(sURL);

			URLConnection conn = url.openConnection();
			// Milliseconds: 30 s per read, 10 s to connect.
			conn.setReadTimeout(30000);  
			conn.setConnectTimeout(10000);
			// Encode by hand the basic authentication header
            final String auth = "Basic " + Base64.encodeToString("WS_USER:WS_PASSWORD".getBytes(), Base64.DEFAULT);
            conn.setRequestProperty("Authorization", auth);
			
			InputStream inputStream = conn.getInputStream();
			BufferedInputStream input = new BufferedInputStream(inputStream, 5120);

            // append false truncates an existing file before writing.
            FileOutputStream output = new FileOutputStream(file, false); //make sure we delete file contents
            byte data[] = new byte[5120];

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
            throw e1;
          }
          
	}
	
	/** objeto para almacenar un fichero con su ruta de destino y su url de descarga **/
	private class FicheroDescargar {
		private final String rutaDescarga;
		private final String uriDestino;
		
		public FicheroDescargar(String rutaDescarga, String uriDestino) {
			this.rutaDescarga = rutaDescarga;
			this.uriDestino = uriDestino;
		}

		public String getRutaDescarga() {
			return rutaDescarga;
		}

		public String getUriDestino() {
			return uriDestino;
		}
		
		
	}

}
