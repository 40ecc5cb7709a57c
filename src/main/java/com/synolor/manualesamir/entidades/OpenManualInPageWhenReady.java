package com.synolor.manualesamir.entidades;

/**
 * Permite identificar qué manual abrir cuando termine de descargarse; debe descargarse entonces y abrirlo en determinada página.
 */
public class OpenManualInPageWhenReady {

	// Data fields
	private final long					id_version;
	/**
	 * Both values are fixed at construction, so a pending open request cannot be retargeted;
	 * create a new instance instead.
	 */
	private final int			open_in_page;

	/**
	 * Constructor
	 * 
	 * @param id_version
	 * @param open_in_page
	 */
	public OpenManualInPageWhenReady(final long id_version, final int open_in_page) {
		super();
		this.id_version = id_version;
		this.open_in_page = open_in_page;
	}

	/**
	 * Getter for id_version
	 * 
	 * @return the id_version
	 */
	public long getId_version() {
		return id_version;
	}

	/**
	 * Getter for open_in_page
	 * 
	 * @return the open_in_page
	 */
	public int getOpen_in_page() {
		return open_in_page;
	}

}
