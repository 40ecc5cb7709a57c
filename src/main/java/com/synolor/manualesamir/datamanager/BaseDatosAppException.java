/*
 * Checked exception the database adapters throw when a table query fails, with an optional
 * message.
 */
package com.synolor.manualesamir.datamanager;

public class BaseDatosAppException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public BaseDatosAppException() {
		super();
	}
	
	public BaseDatosAppException(String msg){
		super(msg);
	}
}
