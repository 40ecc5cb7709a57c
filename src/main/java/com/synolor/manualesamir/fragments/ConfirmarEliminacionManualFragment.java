package com.synolor.manualesamir.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.synolor.manualesamir.R;

/**
 * The caller puts the name of the PDF to delete under ARG_NAME_NOMBRE_PDF. The host reads it back
 * through getNombrePdfEliminar when confirmation arrives.
 */
public class ConfirmarEliminacionManualFragment extends DialogFragment {

	public static final String ARG_NAME_NOMBRE_PDF = "nombre_pdf";

	/*
	 * The activity that creates an instance of this dialog fragment must implement this interface in order to receive event callbacks. Each method passes the DialogFragment in case the host needs to query it.
	 */
	public interface DialogoEliminarManualListener {
		public void onDialogPositiveClick(ConfirmarEliminacionManualFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	DialogoEliminarManualListener	mListener;

	/**
	 * This returns null when there are no arguments or when the key is absent.
	 */
	public String getNombrePdfEliminar() {
		return getArguments() != null ? getArguments().getString(ARG_NAME_NOMBRE_PDF) : null;
	}

	// Override the Fragment.onAttach() method to instantiate the DialogoEliminarManualListener
	@Override
	public void onAttach(final Context activity) {
		// A host that does not implement the listener fails here, at attach time.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the DialogoEliminarManualListener so we can send events to the host
			mListener = (DialogoEliminarManualListener) activity;
		} catch (final ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Confirming only notifies the host. This fragment deletes nothing itself, so the listener
		// must perform the deletion.
		builder.setMessage(R.string.papelera_action_confirm).setPositiveButton(R.string.papelera_action_confirm_borrar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// Send the positive button event back to the host activity
				mListener.onDialogPositiveClick(ConfirmarEliminacionManualFragment.this);
			}
		}).setNegativeButton(R.string.papelera_action_confirm_cancelar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// Cancelling only dismisses the dialog, and the host is not told.
				ConfirmarEliminacionManualFragment.this.dismiss();
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}

}
