/*
 * STAND-IN for the Radaee PDF SDK's viewer activity (a commercial renderer, not served).
 * It renders nothing: it opens the file named by the intent's PDFPath at GOTO_PAGE and shows
 * its name and page as plain text. A tap on an annotation goes through m_view, as in a viewer.
 */
package com.radaee.reader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.radaee.pdf.Page;
import com.radaee.view.VPage;

import java.io.File;

public class PDFViewAct extends Activity {

    private static final String TAG = "PDFViewAct";

    public PDFView m_view;
    private TextView texto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_view = new PDFView(this, new File(getIntent().getStringExtra("PDFPath")),
                Math.max(0, getIntent().getIntExtra("GOTO_PAGE", 0)));
        texto = new TextView(this);
        setContentView(texto);
        mostrar();
    }

    void mostrar() {
        texto.setText(m_view.GetFile().getName() + " - página " + (m_view.GetCurPage() + 1));
    }

    /** Called by m_view (which keeps the annotation) when the user taps one; by default it only logs it. */
    public void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot) {
        Log.v(TAG, "Anotación pulsada");
    }
}
