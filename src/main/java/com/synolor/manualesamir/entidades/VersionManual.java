/*
 * Describes one version of a manual: ids, titles, library, timestamps, size, and remote thumbnail
 * and PDF URLs. It can be built from explicit values, from a database row or from a server JSON
 * object. Local copies live in the app's private files directory under names made only from
 * idVersion with fixed prefixes, and the existence checks and thumbnail loader look there. Static
 * overloads take a bare version id, so callers can name or test a PDF without building a whole
 * object. The only non-final field is the cached download flag.
 */
package com.synolor.manualesamir.entidades;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.synolor.manualesamir.Constantes;
import com.synolor.manualesamir.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionManual {

	// Constants
	private static final String	TAG		= "VersionManual";

	private static final boolean D		= true;

	// Data fields
	private final long			idVersion;
	private final long			idManual;
	private final String		tituloVersion;
	private final String		tituloManual;
	private final String		biblioteca;
	private final long			updatedAt;
	private final long			createdAt;
	private final long			size;
	private final String		urlMiniatura;
	private final String		urlPdf;

	// Cached download state; while null, isPdfDescargado() checks the file
	private Boolean				downloaded	= null;

	/**
	 * Constructor
	 * 
	 * @param idVersion
	 * @param idManual
	 * @param tituloVersion
	 * @param tituloManual
	 * @param biblioteca
	 * @param updatedAt
	 * @param createdAt
	 * @param size
	 * @param urlMiniatura
	 * @param urlPdf
	 */
	public VersionManual(final long idVersion, final long idManual, final String tituloVersion, final String tituloManual, final String biblioteca,
			final long updatedAt, final long createdAt, final long size, final String urlMiniatura, final String urlPdf) {
		// Assigns every data field from its argument and leaves the download flag null, so
		// isPdfDescargado checks the disk.
		this.createdAt = createdAt;
		this.idVersion = idVersion;
		this.tituloVersion = tituloVersion;
		this.tituloManual = tituloManual;
		this.biblioteca = biblioteca;
		this.idManual = idManual;
		this.updatedAt = updatedAt;
		this.size = size;
		this.urlMiniatura = urlMiniatura;
		this.urlPdf = urlPdf;
	}

	/**
	 * Constructor
	 * 
	 * @param versionCursor
	 */
	public VersionManual(final Cursor versionCursor) {

		// idVersion
		if (versionCursor.getColumnIndex("idVersion") < 0)
			idVersion = versionCursor.getLong(versionCursor.getColumnIndexOrThrow("_id"));
		else
			idVersion = versionCursor.getLong(versionCursor.getColumnIndexOrThrow("idVersion"));

		// idManual
		idManual = versionCursor.getLong(versionCursor.getColumnIndexOrThrow("idManual"));

		// manualTitle
		tituloManual = versionCursor.getString(versionCursor.getColumnIndexOrThrow("tituloManual"));

		// versionNombre
		if (versionCursor.isNull(versionCursor.getColumnIndexOrThrow("tituloVersion")))
			tituloVersion = null;
		else
			tituloVersion = versionCursor.getString(versionCursor.getColumnIndexOrThrow("tituloVersion"));

		// createdAt
		createdAt = versionCursor.getLong(versionCursor.getColumnIndexOrThrow("createdAt"));

		// updatedAt
		updatedAt = versionCursor.getLong(versionCursor.getColumnIndexOrThrow("updatedAt"));

		// urlMiniatura
		if (versionCursor.isNull(versionCursor.getColumnIndexOrThrow("url_miniatura")))
			urlMiniatura = null;
		else
			urlMiniatura = versionCursor.getString(versionCursor.getColumnIndexOrThrow("url_miniatura"));

		// urlPdf
		if (versionCursor.isNull(versionCursor.getColumnIndexOrThrow("url_pdf")))
			urlPdf = null;
		else
			urlPdf = versionCursor.getString(versionCursor.getColumnIndexOrThrow("url_pdf"));

		// size
		size = versionCursor.getLong(versionCursor.getColumnIndexOrThrow("size"));

		// biblioteca
		biblioteca = versionCursor.getString(versionCursor.getColumnIndexOrThrow("biblioteca"));

	}

	/**
	 * Maps server keys onto fields, for example "version_id" to idVersion and "version_url" to
	 * urlPdf. Every key is required, and a missing one throws JSONException. The cursor
	 * constructor turns SQL NULL in tituloVersion, url_miniatura and url_pdf into Java null, but
	 * this constructor has no null branch for those keys.
	 */
	public VersionManual(final JSONObject jsonObject) throws JSONException {

		idVersion = jsonObject.getLong("version_id");
		idManual = jsonObject.getLong("manual_id");
		tituloManual = jsonObject.getString("manual_nombre");
		tituloVersion = jsonObject.getString("version_nombre");
		createdAt = jsonObject.getLong("manual_falta");
		updatedAt = jsonObject.getLong("last_modified");
		urlMiniatura = jsonObject.getString("manual_miniatura");
		urlPdf = jsonObject.getString("version_url");
		size = jsonObject.getLong("version_size");
		biblioteca = jsonObject.getString("manual_biblioteca");

	}

	/**
	 * @return the idVersion
	 */
	public long getIdVersion() {
		return idVersion;
	}

	/**
	 * @return the idManual
	 */
	public long getIdManual() {
		return idManual;
	}

	/**
	 * @return the tituloVersion
	 */
	public String getTituloVersion() {
		return tituloVersion;
	}

	/**
	 * @return the tituloManual
	 */
	public String getTituloManual() {
		return tituloManual;
	}

	/**
	 * @return the biblioteca
	 */
	public String getBiblioteca() {
		return biblioteca;
	}

	/**
	 * @return the updatedAt
	 */
	public long getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * @return the createdAt
	 */
	public long getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return the urlMiniatura
	 */
	public String getUrlMiniatura() {
		return urlMiniatura;
	}

	/**
	 * @return the urlPdf
	 */
	public String getUrlPdf() {
		return urlPdf;
	}

	/**
	 * The thumbnail name depends only on idVersion, so every object for the same version points at
	 * the same file. For idVersion 42 the name is PREFIX_MINIATURA followed by "42.png".
	 */
	public String getNombreMiniatura() {
		return Constantes.PREFIX_MINIATURA + idVersion + ".png";
	}

	/**
	 * Builds the same string as the static getNombrePdf(long), so the instance check and the
	 * static check look at one file. For idVersion 42 the name is PREFIX_PDF followed by "42.pdf".
	 */
	public String getNombrePdf() {
		return Constantes.PREFIX_PDF + idVersion + ".pdf";
	}

	/**
	 * Devuelve un nombre normalizado de PDF a partir del id de versión, para poder reutilizar este método sin necesidad de instanciar todo un objeto VersionManual
	 * 
	 * @param idVersion
	 * @return
	 */
	public static final String getNombrePdf(final long idVersion) {
		return Constantes.PREFIX_PDF + idVersion + ".pdf";
	}

	/**
	 * With no cached value, the result is recomputed on every call and never stored. It is true
	 * only when a regular file named getNombrePdf() exists under getFilesDir(), so a directory of
	 * that name counts as not downloaded. Any exception, such as one from a null context, is
	 * logged and reported as false.
	 */
	public boolean isPdfDescargado(final Context context) {
		if (downloaded == null) {
			boolean isPdfDescargado = false;
			try {
				final File filesDir = context.getFilesDir();
				final File pdfFile = new File(filesDir, getNombrePdf());
				isPdfDescargado = pdfFile.exists() && pdfFile.isFile();
			} catch (final Exception e) {
				Log.e(TAG, "Excepción tratando de recuperar el PDF", e);
			}
			return isPdfDescargado;
		} else {
			return downloaded;
		}
	}

	/**
	 * Runs the same regular-file test as the uncached PDF path, but on the thumbnail name. There
	 * is no cache, so each call touches the file system, and any exception yields false.
	 */
	public boolean isMiniaturaDescargada(final Context context) {

		boolean isMiniaturaDescargada = false;
		try {
			final File filesDir = context.getFilesDir();
			final File miniaturaFile = new File(filesDir, getNombreMiniatura());
			isMiniaturaDescargada = miniaturaFile.exists() && miniaturaFile.isFile();

		} catch (final Exception e) {
			Log.e(TAG, "Excepción tratando de comprobar si está descargada la miniatura de una versión", e);
		}
		return isMiniaturaDescargada;

	}

	/**
	 * Returns the decoded local thumbnail when a regular file exists. When the file is absent or
	 * an exception is thrown, the bundled miniatura_default drawable is decoded instead. If the
	 * file exists but cannot be decoded, decodeFile returns null and that null is returned,
	 * because the fallback is not reached.
	 */
	public Bitmap getMiniatura(final Context context) {

		// getFilesDir is called outside the try block, so a failure here propagates to the caller
		// instead of falling back to the default image.
		final File filesDir = context.getFilesDir();
		try {
			final File miniaturaFile = new File(filesDir, getNombreMiniatura());
			if (miniaturaFile.exists() && miniaturaFile.isFile()) {
				return BitmapFactory.decodeFile(miniaturaFile.getPath());
			}
		} catch (final Exception e) {
			Log.e(TAG, "Excepción tratando de recuperar una miniatura de una versión", e);
			// continue, como si miniatura no hubiese existido!
		}
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.miniatura_default);
	}

	/**
	 * Static form of the PDF check for callers that hold only an id. It never consults a cached
	 * flag, so it always reflects the file as it is now.
	 */
	public static final boolean isDescargadoPdf(final long idVersion, final Context context) {
		boolean isPdfDescargado = false;
		try {
			final File filesDir = context.getFilesDir();
			final File pdfFile = new File(filesDir, getNombrePdf(idVersion));
			isPdfDescargado = pdfFile.exists() && pdfFile.isFile();
		} catch (final Exception e) {
			Log.e(TAG, "Excepción tratando de comprobar si el PDF está o no descargado", e);
		}
		return isPdfDescargado;
	}
}
