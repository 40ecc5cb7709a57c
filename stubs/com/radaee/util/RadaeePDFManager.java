/*
 * STAND-IN for the Radaee PDF SDK's helper (a commercial renderer, not served): opens the viewer on a file.
 */
package com.radaee.util;

import android.content.Context;
import android.content.Intent;

import com.radaee.reader.PDFViewAct;

public class RadaeePDFManager {

    public void openFromPath(Context context, String path, String password) {
        Intent intent = new Intent(context, PDFViewAct.class);
        intent.putExtra("PDFPath", path);
        intent.putExtra("PDFPswd", password);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
