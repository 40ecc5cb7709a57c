/*
 * Shows one bundled HTML page, named by the file_name extra, from the assets html folder in a
 * WebView; a button closes the screen. ActivityBase.onResume skips the session check for this
 * class, so the pages open without a login. Every resume also logs a view-item analytics event
 * when the file is one of the three known pages.
 */
package com.synolor.manualesamir.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.synolor.manualesamir.Constantes;
import com.synolor.manualesamir.R;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Activity que contiene un webview donde mostrar una página HTML local de los assets.
 * Tiene un botón para cerrar la actividad.
 */

public class HtmlWebViewActivity extends ActivityBase {

    /**
     * Extra key set by ActivityBase.showPaginaHtml and read in both onCreate and onResume.
     */
    public static final String ARG_NAME_WHICHFILE = "file_name";

    private static final boolean D = true;
    private static final String TAG = "HtmlWebViewActivity";

    private WebView webView;
    private Button botonVolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_htmlwebview);

        webView = findViewById(R.id.webView);
        botonVolver = findViewById(R.id.boton_volver_webview);
        botonVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM storage and file access are all switched off; the page is expected to be
        // static HTML.
        webSettings.setJavaScriptEnabled(false);
        // The two file-URL access settings only exist from API 16 (JELLY_BEAN), hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false); //Only is required if Javascript is enabled
            webSettings.setAllowUniversalAccessFromFileURLs(false); //Only is required if Javascript is enabled
        }
        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(false);


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // This overload is only called on API 23 and later; here it passes straight to the
            // default handling.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view,request,error);
            }

            public void onPageFinished(WebView view, String url) {
                Log.i(TAG,"Terminó la carga. Ponemos el webview como visible "+url);
            }
        });

        Intent intentRecibido = getIntent();

        String filename = intentRecibido.getStringExtra(ARG_NAME_WHICHFILE);

        if (!TextUtils.isEmpty(filename)){
            StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("file:///android_asset/html/");
                    stringBuilder.append(filename);
            webView.loadUrl(stringBuilder.toString());
            Log.d(TAG,"Loading pagina desde: "+stringBuilder.toString());
        }else{
            Log.w(TAG,"No llega el intent extra con el filename a mostrar. Webview vacío");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intentRecibido = getIntent();
        String filename = intentRecibido.getStringExtra(ARG_NAME_WHICHFILE);

        // The cases match the constants used by showAcercaDe, showAvisoLegal and showAyuda; any
        // other name sends no event. Because this runs on every resume, coming back to the page
        // from another app logs one more view.
        if (!TextUtils.isEmpty(filename)){
            Bundle params = new Bundle();
            // Each known page sends a view-item event whose item name is a string resource, so
            // renaming a page in the analytics reports only needs the resource changed.
            switch (filename){
                case Constantes.HTML_ACERCA_DE:
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.analytics_pagina_acerca_de));
                    enviarEventoAnalytics(FirebaseAnalytics.Event.VIEW_ITEM,params);
                    break;
                case Constantes.HTML_AVISO_LEGAL:
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.analytics_pagina_aviso_legal));
                    enviarEventoAnalytics(FirebaseAnalytics.Event.VIEW_ITEM,params);
                    break;
                case Constantes.HTML_AYUDA:
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.analytics_pagina_ayuda));
                    enviarEventoAnalytics(FirebaseAnalytics.Event.VIEW_ITEM,params);
                    break;
                default:
                    break;
            }
        }
    }
}
