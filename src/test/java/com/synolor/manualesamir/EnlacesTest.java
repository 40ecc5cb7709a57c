package com.synolor.manualesamir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.radaee.pdf.Page;
import com.synolor.manualesamir.activities.HtmlWebViewActivity;
import com.synolor.manualesamir.activities.LoginActivity;
import com.synolor.manualesamir.activities.PDFLectorActivity;
import com.synolor.manualesamir.activities.QuestionsAnswersActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EnlacesTest extends PruebaBase {

    /** Abre un enlace amir:// como el sistema: por el filtro del manifiesto. */
    private static Activity abrirEnlace(String enlace) throws Exception {
        // A browser adds CATEGORY_BROWSABLE, so resolution succeeds only if the manifest filter
        // declares that category too.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(enlace)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo destino = app().getPackageManager().resolveActivity(intent, 0);
        // Checks that the filter still points at the question screen before any activity is built.
        assertEquals(QuestionsAnswersActivity.class.getName(), destino.activityInfo.name);
        // abrir builds the activity from the component's class name, which an implicit intent
        // lacks, so the resolved class is set explicitly.
        return abrir(intent.setClassName(app(), destino.activityInfo.name));
    }

    private static String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    /** Marca las respuestas dadas (1..n) y pulsa resolver. */
    private static LinearLayout resolver(Activity pregunta, int... marcadas) {
        LinearLayout respuestas = pregunta.findViewById(R.id.qa_answer_container);
        for (int n : marcadas) {
            // Children alternate answer and separator, so the 1-based answer n sits at index
            // 2*(n-1): answer 1 at 0, answer 2 at 2, answer 3 at 4.
            View respuesta = respuestas.getChildAt(2 * (n - 1)); // entre respuesta y respuesta hay un separador
            respuesta.performClick();
            // Fails here if a click no longer toggles the selection, before resolving hides the
            // cause.
            assertTrue(respuesta.isSelected());
        }
        // Resolve is pressed only after every mark, so the returned container already shows the
        // graded state.
        pregunta.findViewById(R.id.boton_resolver).performClick();
        return respuestas;
    }

    private static int icono(LinearLayout respuestas, int n) {
        ImageView icono = respuestas.getChildAt(2 * (n - 1)).findViewById(R.id.respuesta_item_icon);
        // A hidden icon gives 0, which matches neither the ok nor the ko drawable;
        // getCreatedFromResId tells which drawable resource was set.
        return icono.getVisibility() == View.VISIBLE ? shadowOf(icono.getDrawable()).getCreatedFromResId() : 0;
    }

    /** Un enlace amir://<linea>/<yy>/<n> muestra la pregunta del servicio web; resolver corrige lo marcado. */
    @Test
    public void preguntaDeUnEnlace() throws Exception {
        iniciarSesion();
        final Activity pregunta = abrirEnlace("amir://eir/19/12");
        // The question arrives through Volley on the main looper, so esperarA idles it until the
        // topic text is non-empty.
        esperarA(() -> texto(pregunta, R.id.qa_topic).length() > 0);
        assertEquals("Cardiología", texto(pregunta, R.id.qa_topic));
        assertEquals("Arritmias", texto(pregunta, R.id.qa_subject));
        assertEquals("¿Cuál es la arritmia sostenida más frecuente?", texto(pregunta, R.id.qa_description));
        // Marks only answer 1, which is wrong, so it gets the ko icon.
        LinearLayout respuestas = resolver(pregunta, 1);
        // Five children are three answers with two separators between them, at indices 0, 2 and 4.
        assertEquals(5, respuestas.getChildCount());
        assertEquals("Flutter auricular", ((TextView) respuestas.getChildAt(0).findViewById(R.id.respuesta_item_text)).getText().toString());
        assertEquals(R.drawable.ic_amir_respuesta_ko, icono(respuestas, 1));
        // Index 2 is answer 2, the correct one, as the second run below confirms.
        assertTrue(respuestas.getChildAt(2).isActivated()); // la correcta, sin marcar, se señala
        assertEquals(View.VISIBLE, pregunta.findViewById(R.id.boton_incorrecto).getVisibility());
        assertEquals(View.GONE, pregunta.findViewById(R.id.boton_correcto).getVisibility());
        // The explanatory comment becomes visible only after resolving.
        assertEquals(View.VISIBLE, pregunta.findViewById(R.id.qa_comment).getVisibility());
        assertEquals("La fibrilación auricular es la arritmia sostenida más frecuente.", texto(pregunta, R.id.qa_comment));

        // A fresh activity from the same link starts unresolved, so the right answer can be graded
        // on its own.
        final Activity otra = abrirEnlace("amir://eir/19/12");
        esperarA(() -> texto(otra, R.id.qa_topic).length() > 0);
        respuestas = resolver(otra, 2);
        assertEquals(R.drawable.ic_amir_respuesta_ok, icono(respuestas, 2));
        assertEquals(View.VISIBLE, otra.findViewById(R.id.boton_correcto).getVisibility());
        assertEquals(View.GONE, otra.findViewById(R.id.boton_incorrecto).getVisibility());
    }

    /** Si el servidor no tiene la pregunta, avisa con su mensaje y resolver no hace nada (no se cierra la app). */
    @Test
    public void preguntaQueNoExiste() throws Exception {
        iniciarSesion();
        Activity pregunta = abrirEnlace("amir://eir/19/999");
        // The toast carries the server's own message, not a resource string, and is only shown
        // after the response arrives.
        esperarA(() -> "Pregunta no encontrada".equals(ShadowToast.getTextOfLatestToast()));
        // With no question loaded, resolve must leave the result buttons hidden.
        pregunta.findViewById(R.id.boton_resolver).performClick();
        assertEquals(View.GONE, pregunta.findViewById(R.id.boton_correcto).getVisibility());
    }

    /** Un enlace sin año o sin número avisa y se cierra. */
    @Test
    public void enlaceMalFormado() throws Exception {
        iniciarSesion();
        // The missing number is caught during setup, so the toast and the finish are checked
        // without esperarA.
        Activity pregunta = abrirEnlace("amir://eir/19");
        assertEquals(app().getString(R.string.amirref_fracaso), ShadowToast.getTextOfLatestToast());
        assertTrue(pregunta.isFinishing());
    }

    /** En el lector, un enlace interno va a su página y uno amir:// abre la pregunta. */
    @Test
    public void enlacesDentroDelManual() throws Exception {
        iniciarSesion();
        Intent intent = new Intent(app(), PDFLectorActivity.class).putExtra("PDFPath", app().getFilesDir() + "/pdf_101.pdf").putExtra("GOTO_PAGE", 0);
        PDFLectorActivity lector = Robolectric.buildActivity(PDFLectorActivity.class, intent).setup().get();
        // The first child of the content view is the label that shows the file name and the
        // 1-based page number.
        TextView pagina = (TextView) ((ViewGroup) lector.findViewById(android.R.id.content)).getChildAt(0);
        // GOTO_PAGE is 0-based: index 0 shows as page 1.
        assertEquals("pdf_101.pdf - página 1", pagina.getText().toString());

        // A link annotation with destination 1 and no URI moves inside the document: index 1 shows
        // as page 2.
        lector.m_view.OnTapAnnot(new Page.Annotation(PDFLectorActivity.ANNOTATION_LINK, 1, null));
        assertEquals("pdf_101.pdf - página 2", pagina.getText().toString());

        // With destination -1 and a URI, the reader starts an ACTION_VIEW intent for the link
        // instead of changing page.
        lector.m_view.OnTapAnnot(new Page.Annotation(PDFLectorActivity.ANNOTATION_LINK, -1, "amir://eir/19/12"));
        Intent enlace = shadowOf(lector).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, enlace.getAction());
        // The intent is implicit, so its target is found by resolving it the way the system would.
        assertEquals(QuestionsAnswersActivity.class.getName(), app().getPackageManager().resolveActivity(enlace, 0).activityInfo.name);
        assertEquals("amir://eir/19/12", enlace.getDataString());
    }

    /** Los botones de ayuda, aviso legal y acerca de abren su página de los assets; volver la cierra. */
    @Test
    public void paginasDeAyudaYLegales() throws Exception {
        // These buttons work without a session, so LoginActivity is built without iniciarSesion.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int boton : new int[]{R.id.btn_login_acercade, R.id.btn_login_avisolegal}) {
            login.findViewById(boton).performClick();
            Intent intent = shadowOf(login).getNextStartedActivity();
            // The extra holds a file name relative to the assets' html folder.
            String fichero = intent.getStringExtra(HtmlWebViewActivity.ARG_NAME_WHICHFILE);
            // AssetManager.open throws for a missing asset, so a wrong name fails here before the
            // page is built.
            assertNotNull(app().getAssets().open("html/" + fichero));
            Activity pagina = abrir(intent);
            assertEquals("file:///android_asset/html/" + fichero, shadowOf((WebView) pagina.findViewById(R.id.webView)).getLastLoadedUrl());
            pagina.findViewById(R.id.boton_volver_webview).performClick();
            assertTrue(pagina.isFinishing());
        }
        // The help page is not opened in this loop; only the presence of its asset is checked.
        assertNotNull(app().getAssets().open("html/" + Constantes.HTML_AYUDA));
    }
}
