/*
 * Handles the system's download-complete broadcast for one download id. For a successful download
 * whose title starts with "AMIR descarga ", it copies the file into the app's internal files
 * directory, deletes the original, and then broadcasts
 * Constantes.BROADCAST_ACTION_FILE_DOWNLOADED. Failed downloads and downloads with other titles
 * are ignored.
 */
package com.synolor.manualesamir.BroadcastReceivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.synolor.manualesamir.Constantes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * El broadcast receiver recopila el evento cuando una descarga ha sido completada en Android.
 *
 */

public class DownloadCompleteReceiver extends BroadcastReceiver {

	private static final String TAG = "DownloadCompReceiver";
	private static final boolean D = Constantes.DEBUG;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// A missing extra gives id 0, and the rest only runs if the query returns a row for
			// that id.
			long downloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor c = manager.query(query);
			if (c.moveToFirst()) {
				int columnIndexTitle = c
						.getColumnIndex(DownloadManager.COLUMN_TITLE);
				String title = c.getString(columnIndexTitle);
				if (!TextUtils.isEmpty(title)) {
					// Only titles with this prefix are handled; any other finished download is
					// left untouched.
					if (title.startsWith("AMIR descarga ")) {
						int columnIndexStatus = c
								.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c
								.getInt(columnIndexStatus)) {
							int columnIndexLocalUri = c
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
							String uriString = c.getString(columnIndexLocalUri);
							Uri uri_fichero = Uri.parse(uriString) ;
							File from_file = new File(uri_fichero.getPath()) ;
							File internal_dir = context.getFilesDir();
							// The target name keeps the leading separator, e.g.
							// ".../Download/pdf_12.pdf" gives "/pdf_12.pdf", which File(parent,
							// child) still resolves inside the files directory.
							File to_file = new File(internal_dir, uriString.substring(uriString.lastIndexOf(File.separator)));
							try {
								// se procede a copiar el fichero en la ubicación interna
								if (this.copyFile(from_file, to_file)) {
									// si todo parece ir bien y ha hecho el copiado correcto
									// procedemos a enviar el broadcast de la recepción del fichero
									Intent new_intent = new Intent();
									new_intent.setAction(Constantes.BROADCAST_ACTION_FILE_DOWNLOADED);
									context.sendBroadcast(new_intent);
								}
								if (D) Log.d(TAG, "Broadcast enviado con action file downloaded");
							} catch (IOException e) {
								Log.e(TAG,
										"Excepción copiando un fichero descargado a su ubicación final",
										e);
							}
						}
					}
				}
			}
			// The cursor is closed whether or not the row passed the checks.
			c.close();
		}
	}

	/**
	 * Returns true without copying when both files have the same absolute path, so the file is
	 * never deleted after being copied onto itself. Otherwise it copies in 1024-byte chunks,
	 * closes both streams and then deletes the source. An IOException propagates before the
	 * delete, so the source is kept in that case.
	 */
	private boolean copyFile(File from_file, File to_file) throws IOException {
		if (from_file.getAbsolutePath().equals(to_file.getAbsolutePath()))
			return true ;
		InputStream in = new FileInputStream(from_file);
		OutputStream out = new FileOutputStream(to_file);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		from_file.delete();
		return true;
	}

}
