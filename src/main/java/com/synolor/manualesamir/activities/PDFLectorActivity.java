package com.synolor.manualesamir.activities;

import android.util.Log;

import com.synolor.manualesamir.R;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFViewAct;
import com.radaee.view.VPage;

public class PDFLectorActivity extends PDFViewAct {

    private static final String TAG = "PDFLectorActivity";
    private static final boolean D  = true;

    @Override
    public void onResume(){
        super.onResume();

        getIntent().getStringExtra("PDFPath");

        // Seguimiento de analytics
        enviarPaginaVistaAnalytics(getString(R.string.analytics_pagina_visor));

        // Se limpia el manual/página pendiente
       ListadoActivity.setOpenManualInPageWhenReady(null);
    }





    // GESTIONES ANALYTICS
    protected void enviarPaginaVistaAnalytics(String nombrePantalla){
        // Only logs the screen name; nothing is sent anywhere.
        Log.v(TAG, "Enviando página vista Analytics para " + nombrePantalla);
    }
	
	
	
    /**
     * Codes compared with Page.Annotation.GetType(); in this class only ANNOTATION_LINK is
     * actually checked.
     */
    public final static int ANNOTATION_UNKNOWN = 0;
    public final static int ANNOTATION_TEXT = 1;
    public final static int ANNOTATION_LINK = 2;
    public final static int ANNOTATION_FREE_TEXT = 3;
    public final static int ANNOTATION_LINE = 4;
    public final static int ANNOTATION_SQUARE = 5;
    public final static int ANNOTATION_CIRCLE = 6;
    public final static int ANNOTATION_POLYGON = 7;
    public final static int ANNOTATION_POLYLINE = 8;
    public final static int ANNOTATION_TEXT_HILIGHT = 9;
    public final static int ANNOTATION_TEXT_UNDER_LINE = 10;
    public final static int ANNOTATION_TEXT_SQUIGGLY = 11;
    public final static int ANNOTATION_TEXT_STRIKEOUT = 12;
    public final static int ANNOTATION_STAMP = 13;
    public final static int ANNOTATION_CARET = 14;
    public final static int ANNOTATION_INK = 15;
    public final static int ANNOTATION_POPUP = 16;
    public final static int ANNOTATION_FILE_ATTACHMENT = 17;
    public final static int ANNOTATION_SOUND = 18;
    public final static int ANNOTATION_MOVIE = 19;
    public final static int ANNOTATION_WIDGET = 20;
    public final static int ANNOTATION_SCREEN = 21;
    public final static int ANNOTATION_PRINT_MARK = 22;
    public final static int ANNOTATION_TRAP_NET = 23;
    public final static int ANNOTATION_WATER_MARK = 24;
    public final static int ANNOTATION_3D_OBJECT = 25;
    public final static int ANNOTATION_RICH_MEDIA = 26;

	@Override
    public void OnPDFAnnotTapped(VPage pvpage, Page.Annotation pvannot)
    {
        if (D) Log.v(TAG, "Tapped una anotación en el visor");
        if(pvannot!= null)
        {
            if(pvannot.GetType() == ANNOTATION_LINK)
            {
                // A destination of zero or more means a page inside the same document, which the
                // view executes itself, and the early return keeps the base handler from also
                // acting on the tap.
                if(pvannot.GetDest() >= 0) {
                    // LINKS INTERNOS
                    if (D) Log.v(TAG, "Tapped un link interno a una página");
                    m_view.PDFPerformAnnot();
                    return;
                }
                else
                {
                    String path = pvannot.GetURI();
                    if (path != null && path.startsWith("amir://")){
                        if (D) Log.v(TAG, "Tapped un deepLink a pregunta");
                        m_view.PDFPerformAnnot();
                        return;
                    }
                }
            }
        }
        super.OnPDFAnnotTapped(pvpage, pvannot);
    }
}
