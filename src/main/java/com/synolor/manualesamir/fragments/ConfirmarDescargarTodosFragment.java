package com.synolor.manualesamir.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.synolor.manualesamir.R;
import com.synolor.manualesamir.activities.ActivityBase;

/**
 * The dialog text depends on connectivity: one message for Wi-Fi, another for any other
 * connection, and a close-only notice when offline.
 */
public class ConfirmarDescargarTodosFragment extends DialogFragment {

	/*
	 * The activity that creates an instance of this dialog fragment must implement this interface in order to receive event callbacks. Each method passes the DialogFragment in case the host needs to query it.
	 */
	public interface DialogoConfirmarDescargarTodosListener {
		public void onDialogPositiveClick(ConfirmarDescargarTodosFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	DialogoConfirmarDescargarTodosListener	mListener;

	// Override the Fragment.onAttach() method to instantiate the DialogoConfirmarDescargarTodosListener
	@Override
	public void onAttach(final Context activity) {
		// A host that does not implement the listener fails here, at attach time.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the DialogoConfirmarDescargarTodosListener so we can send events to the host
			mListener = (DialogoConfirmarDescargarTodosListener) activity;
		} catch (final ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// When the host is not an ActivityBase, the builder gets no message and no buttons, so an
		// empty dialog is created.
		if (getActivity() instanceof ActivityBase) {

			// CHECK FOR CONNECTIVITY!
			if (((ActivityBase) getActivity()).isOnline()) {

				// 1.- Check whether WiFi is connected
				final ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				// Only Wi-Fi is checked. Any other online state falls through to the else branch,
				// which shows the mobile data message.
				final NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// A Wi-Fi connection that is still connecting already counts as connected here.
				if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {

					// 2.- Let user confirm downloading all PDFs
					builder.setMessage(R.string.descargar_todos_confirm).setPositiveButton(R.string.descargar_todos_confirm_go, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							// Send the positive button event back to the host activity
							mListener.onDialogPositiveClick(ConfirmarDescargarTodosFragment.this);
						}
					}).setNegativeButton(R.string.descargar_todos_confirm_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							ConfirmarDescargarTodosFragment.this.dismiss();
						}
					});

					// Mobile data is Connected
				} else {
					// The positive action is the same as on Wi-Fi; only the warning message
					// differs.
					builder.setMessage(R.string.descargar_todos_confirm_datos).setPositiveButton(R.string.descargar_todos_confirm_go, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							// Send the positive button event back to the host activity
							mListener.onDialogPositiveClick(ConfirmarDescargarTodosFragment.this);
						}
					}).setNegativeButton(R.string.descargar_todos_confirm_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							ConfirmarDescargarTodosFragment.this.dismiss();
						}
					});
				}

				// No WiFi and no mobile data also
			} else {
				// When offline, only a close button is offered and the listener is never notified.
				builder.setMessage(R.string.toast_descargar_sin_conectividad).setPositiveButton(R.string.modal_msg_cerrar, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						ConfirmarDescargarTodosFragment.this.dismiss();
					}
				});
			}
		}
		// Create the AlertDialog object and return it
		return builder.create();
	}

}
