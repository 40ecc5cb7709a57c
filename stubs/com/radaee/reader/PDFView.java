/*
 * STAND-IN for the Radaee PDF SDK's view (a commercial renderer, not served): keeps the file, the current
 * page and the tapped annotation, and performs it (a link to a page goes there; a URI is opened with ACTION_VIEW).
 */
package com.radaee.reader;

import android.content.Intent;
import android.net.Uri;

import com.radaee.pdf.Page;
import com.radaee.view.VPage;

import java.io.File;

public class PDFView {

    private final PDFViewAct act;
    private final File file;
    private int curPage;
    private Page.Annotation annot;

    PDFView(PDFViewAct act, File file, int page) {
        this.act = act;
        this.file = file;
        this.curPage = page;
    }

    public File GetFile() {
        return file;
    }

    public int GetCurPage() {
        return curPage;
    }

    /** A tap on an annotation of the current page: it is kept and handed to the activity. */
    public void OnTapAnnot(Page.Annotation annot) {
        this.annot = annot;
        act.OnPDFAnnotTapped(new VPage(), annot);
    }

    public void PDFPerformAnnot() {
        if (annot == null) return;
        if (annot.GetDest() >= 0) {
            curPage = annot.GetDest();
            act.mostrar();
        } else if (annot.GetURI() != null) {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(annot.GetURI())));
        }
        annot = null;
    }
}
