/*
 * Carries one search suggestion: the version and manual ids, a title, a snippet that ends in an
 * HTML entity, and a page number.
 */
package com.synolor.manualesamir.entidades;

import android.widget.AutoCompleteTextView;

public class AutocompleteResult {
	private final long				versionId;
	private final long				manualId;
	private final String			titulo;
	private final String			snippet;
	private final int				pagina;
	private final AutoCompleteTextView tvRef;

	public AutocompleteResult(final long versionId, final long manualId, final String titulo, final String snippet, final int pagina,
			final AutoCompleteTextView trRef) {
		this.versionId = versionId;
		this.manualId = manualId;
		this.titulo = titulo;
		this.snippet = snippet + "&#8230;"; // HTML ellipsis &#8230; é a ...
		this.pagina = pagina;
		this.tvRef = trRef;
	}

	public long getVersionId() {
		return versionId;
	}

	public long getManualId() {
		return manualId;
	}

	public String getTitulo() {
		return titulo;
	}

	public String getSnippet() {
		return snippet;
	}

	public int getPagina() {
		return pagina;
	}

	/**
	 * When a text view reference is given, this returns what the view currently shows, so
	 * converting this item to text leaves the field's content as it is. Without a view, the title
	 * is used.
	 */
	@Override
	public String toString() {
		if (tvRef != null)
			return tvRef.getText().toString();
		else
			return titulo;
	}

}
