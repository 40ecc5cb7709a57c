package com.synolor.manualesamir.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.synolor.manualesamir.R;

import java.text.DecimalFormat;

/**
 * Callers pass the version id, the download size and the page to open in the arguments bundle,
 * under ARG_NAME_ID, ARG_NAME_SIZE and ARG_OPEN_IN_PAGE.
 */
public class ConfirmarDescargarIndividualFragment extends DialogFragment {

	/*
	 * The activity that creates an instance of this dialog fragment must implement this interface in order to receive event callbacks. Each method passes the DialogFragment in case the host needs to query it.
	 */
	public interface DialogoConfirmarDescargarIndividualListener {
		public void onDialogDescargarIndividualPositiveClick(ConfirmarDescargarIndividualFragment dialog, int openInPage);
	}

	// Used to instantiate the DialogFragment's argument bundle and read the argument
	public static final String	ARG_NAME_ID			= "idVersionClicked";
	public static final String	ARG_NAME_SIZE		= "downloadsize";
	public static final String	ARG_OPEN_IN_PAGE	= "openInPage";

	// Use this instance of the interface to deliver action events
	DialogoConfirmarDescargarIndividualListener	mListener;

	/**
	 * This returns -1 when the fragment has no arguments. If the bundle exists but lacks the key,
	 * Bundle.getLong returns 0.
	 */
	public long getIdDescarga() {
		long id = -1;
		if (getArguments() != null)
			id = getArguments().getLong(ARG_NAME_ID);
		return id;
	}

	/**
	 * This returns 0 both when there are no arguments and when the key is absent.
	 */
	public long getSizeDescarga() {
		long size = 0;
		if (getArguments() != null)
			size = getArguments().getLong(ARG_NAME_SIZE);
		return size;
	}

	// Override the Fragment.onAttach() method to instantiate the DialogoConfirmarDescargarIndividualListener
	@Override
	public void onAttach(final Context activity) {
		// A host that does not implement the listener fails here, at attach time, rather than
		// later when the button is tapped.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the DialogoConfirmarDescargarIndividualListener so we can send events to the host
			mListener = (DialogoConfirmarDescargarIndividualListener) activity;
		} catch (final ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	/**
	 * Unlike the getters, this reads the arguments without a null check, so the fragment must be
	 * created with an arguments bundle.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		// obtener size de PDF a descargar y mostrarlo con una X MB al final del texto:
		final long size = getArguments().getLong(ARG_NAME_SIZE);
		final String textoConfirmacionDescargaInd = getString(R.string.descargar_individual_confirm);
		final String sizeConUnidades = getFileSize(size);

		// Use the Builder class for convenient dialog construction
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(textoConfirmacionDescargaInd + " " + sizeConUnidades)
				.setPositiveButton(R.string.descargar_individual_confirm_go, new DialogInterface.OnClickListener() {
					// The page comes from ARG_OPEN_IN_PAGE, and a missing key yields page 0.
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// Send the positive button event back to the host activity
						mListener.onDialogDescargarIndividualPositiveClick(ConfirmarDescargarIndividualFragment.this, getArguments().getInt(ARG_OPEN_IN_PAGE));
					}
				}).setNegativeButton(R.string.descargar_individual_confirm_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						ConfirmarDescargarIndividualFragment.this.dismiss();
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Sizes of zero or less return "0" with no unit. Otherwise the size is scaled by powers of
	 * 1024. For example, 500 gives "500 B", 1536 gives "1.5 KB", and 5242880 gives "5 MB". The
	 * separators follow the default locale.
	 */
	public static String getFileSize(final long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// This is floor(log base 1024 of size). For example, 1536 gives 1.058, which truncates to
		// 1 and selects "KB".
		final int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

}
