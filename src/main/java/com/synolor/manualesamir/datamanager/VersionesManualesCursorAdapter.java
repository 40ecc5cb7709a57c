/*
 * Binds rows of the manual versions table into grid cells, each showing a thumbnail and the manual
 * title. newView inflates a cell, and bindView fills it from a VersionManual built from the
 * current cursor row. Thumbnails of PDFs not yet downloaded are drawn semi-transparent. Downloaded
 * ones can show a delete button, which leads through eliminarManual to a confirmation dialog
 * hosted by ListadoActivity.
 */
package com.synolor.manualesamir.datamanager;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolor.manualesamir.Constantes;
import com.synolor.manualesamir.R;
import com.synolor.manualesamir.activities.ListadoActivity;
import com.synolor.manualesamir.entidades.VersionManual;
import com.synolor.manualesamir.fragments.ConfirmarEliminacionManualFragment;
import com.bumptech.glide.Glide;

public class VersionesManualesCursorAdapter extends CursorAdapter {
	// Debugging
	private static final String TAG = "VersionesMCursorAdapter";
	private static final boolean D = true;

    /**
     * Kept so that eliminarManual can reach the hosting activity's fragment manager.
     */
    private final Context ctx;

	public VersionesManualesCursorAdapter(Context context, Cursor c, int flags, View.OnClickListener _itemMenuOnClickListener) {
        super(context, c, 0);
        ctx = context;
    }

	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);

		final View view = li.inflate(R.layout.grid_manuales_item, parent, false);

        if(cur.isLast() || cur.isAfterLast()){
            // si es el último item del gridview, aumento el padding inferior para
            // que quepa bien al mostrar el FAB control en la parte inferior
            int padding = (int)(96 * context.getResources().getDisplayMetrics().density + 0.5f);
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding);
        }

		return view;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cur) {
        final VersionManual versionManual = new VersionManual(cur);
		final TextView texto = view.findViewById(R.id.grid_item_texto);
		final ImageView miniatura = view.findViewById(R.id.grid_item_miniatura);
        final ImageButton delete = view.findViewById(R.id.grid_item_delete);
        // Hidden before every bind so that a reused cell does not keep a delete button from an
        // earlier row that qualified.
        delete.setVisibility(View.GONE);

        // Stores the version id and PDF size on the cell itself, so code holding only the view can
        // read them without the cursor.
        view.setTag(R.id.tag_version_id, Long.valueOf(versionManual.getIdVersion()));
        view.setTag(R.id.tag_version_size, Long.valueOf(versionManual.getSize()));
		
		// Usamos Glide para cargar en la miniatura la imagen
		Glide.with(context)
			.load(versionManual.getMiniatura(context))
			.into(miniatura);


		texto.setText(versionManual.getTituloManual());

		//si el pdf aun no está descargado la imagen de la miniatura se muestra como semitransparente
		if(versionManual.isPdfDescargado(context)){
			miniatura.setAlpha(1.0f);
            // The delete button appears only when the host is a ListadoActivity with its trash
            // mode enabled; otherwise it stays hidden.
            if(context instanceof ListadoActivity) {
                if(((ListadoActivity)context).isPapeleraEnabled()) {
                    delete.setVisibility(View.VISIBLE);
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            eliminarManual(versionManual);
                        }
                    });
                }
            }
		} else {
			miniatura.setAlpha(Constantes.ALPHA_PDFS_NO_DESCARGADOS);
		}
	}

    /**
     * Shows the confirmation dialog, passing only the PDF file name as its argument; ctx must be a
     * ListadoActivity, or the cast throws ClassCastException.
     */
    public void eliminarManual(VersionManual versionManual){
        final String nombrePdf = versionManual.getNombrePdf();
        ConfirmarEliminacionManualFragment dialogFragment = new ConfirmarEliminacionManualFragment();
        Bundle args = new Bundle();
        args.putString(ConfirmarEliminacionManualFragment.ARG_NAME_NOMBRE_PDF, nombrePdf);
        dialogFragment.setArguments(args);
        dialogFragment.show(((ListadoActivity)ctx).getSupportFragmentManager(), "ConfirmarEliminacionFragment");
    }
}
