/*
 * Drives ListadoActivity through its two tabs, downloads, opening the reader, trash mode and
 * search. Downloads go through the platform DownloadManager, which Robolectric only records.
 * completarDescarga plays the system's part: it fetches the file, marks the request successful and
 * broadcasts the completion. Versions 101 and 102 come from the login sync, and the tests treat a
 * version as downloaded once its pdf_<id>.pdf exists in the files dir, even if the file is empty.
 * Most helpers idle the main looper so fragments, dialogs and broadcasts are processed before
 * assertions. controlador is kept so each opened listing is torn down after its test.
 */
package com.synolor.manualesamir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolor.manualesamir.activities.ListadoActivity;
import com.synolor.manualesamir.activities.PDFLectorActivity;
import com.synolor.manualesamir.datamanager.BDVersionesManualesAdapter;
import com.synolor.manualesamir.fragments.ConfirmarDescargarIndividualFragment;
import com.synolor.manualesamir.runnables.DescargadorPDFs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

public class ListadoTest extends PruebaBase {

    /**
     * Pager positions: 0 lists every version, 1 only the downloaded ones.
     */
    private static final int TODOS = 0, DESCARGADOS = 1;

    /**
     * Stays null in tests that never build the listing.
     */
    private ActivityController<ListadoActivity> controlador;

    /**
     * The null check covers tests such as tamanoConUnidades and descargaCortadaNoDejaElPdf, which
     * never open the activity.
     */
    @After
    public void cerrarListado() {
        // al pausar, ListadoActivity detiene su hilo de seguimiento de descargas
        if (controlador != null) controlador.pause().stop().destroy();
    }

    private ListadoActivity abrirListado() throws Exception {
        // Login comes first, so the database holds the versions and a session exists before the
        // activity reads them.
        iniciarSesion();
        controlador = Robolectric.buildActivity(ListadoActivity.class).setup();
        return controlador.get();
    }

    private static DownloadManager descargas() {
        return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static File pdf(long idVersion) {
        // Version 102 maps to files/pdf_102.pdf, the same path the reader intent is expected to
        // carry.
        return new File(app().getFilesDir(), "pdf_" + idVersion + ".pdf");
    }

    private static GridView rejilla(ListadoActivity listado, int pestana) {
        // Idling first commits any pending pager fragment transactions, without which
        // findFragmentByTag can return null.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
        // position 0 finds the tab that lists everything.
        Fragment fragment = listado.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerGeneral + ":" + pestana);
        return fragment.getView().findViewById(R.id.grid_manuales);
    }

    private static View item(GridView rejilla, int posicion) {
        // Builds a fresh item view from the adapter instead of relying on laid-out children.
        return rejilla.getAdapter().getView(posicion, null, rejilla);
    }

    private static void tocar(GridView rejilla, int posicion) {
        // performItemClick calls the grid's OnItemClickListener with the same view, position and
        // id that a real tap would pass.
        rejilla.performItemClick(item(rejilla, posicion), posicion, rejilla.getAdapter().getItemId(posicion));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogo() {
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog is only shown after the looper runs, so idle before taking the latest one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String mensaje(Dialog dialogo) {
        // android.R.id.message is the TextView that AlertDialog uses for its message.
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    private static void aceptar(AlertDialog dialogo) {
        // Idling after the click lets the action that the accept button posts run before the
        // caller checks its effects.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Id de la descarga encolada con ese título; -1 si no la hay. */
    private static long idDescarga(String titulo) {
        // An empty Query matches every download the shadow manager has recorded.
        Cursor cursor = descargas().query(new DownloadManager.Query());
        try {
            // The first row whose title matches wins.
            while (cursor.moveToNext())
                if (titulo.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))))
                    return cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            // -1 means no match; callers test >= 0 to know a download was enqueued.
            return -1;
        } finally {
            // Closing in finally also releases the cursor on the early return inside the loop.
            cursor.close();
        }
    }

    /** Hace la parte del sistema: trae el fichero a su destino, marca la descarga como terminada y lo anuncia. */
    private static void completarDescarga(long id) throws Exception {
        ShadowDownloadManager.ShadowRequest peticion = shadowOf(shadowOf(descargas()).getRequest(id));
        // The destination is the file path the app asked for; its folder may not exist yet, hence
        // mkdirs.
        File destino = new File(peticion.getDestination().getPath());
        destino.getParentFile().mkdirs();
        // The URI points at the web service started in PruebaBase, so the real bytes come over
        // HTTP.
        try (InputStream entrada = new URL(peticion.getUri().toString()).openStream()) {
            Files.copy(entrada, destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Total and received bytes both equal the file length, so the download reads as 100% done.
        peticion.setTotalSize(destino.length());
        peticion.setBytesSoFar(destino.length());
        peticion.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Completion reaches the app only through this broadcast carrying the download id, as it
        // would from the real DownloadManager.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling runs the receiver, so the reader intent is recorded before the caller looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Las pestañas listan las versiones guardadas; «Descargados», solo las descargadas. */
    @Test
    public void pestanasListanLasVersiones() throws Exception {
        ListadoActivity listado = abrirListado();
        // An empty file is enough for 102 to count as downloaded; refrescarListados reloads both
        // tabs.
        assertTrue(pdf(102).createNewFile());
        listado.refrescarListados();

        GridView todos = rejilla(listado, TODOS);
        // Two versions in all: 101 at position 0 and 102 at position 1.
        assertEquals(2, todos.getCount());
        assertEquals("Cardiología", ((TextView) item(todos, 0).findViewById(R.id.grid_item_texto)).getText().toString());
        // 101 is not downloaded, so its thumbnail is dimmed to 0.3 alpha, while 102 stays at 1.0.
        assertEquals(0.3f, item(todos, 0).findViewById(R.id.grid_item_miniatura).getAlpha(), 0.001f);
        assertEquals(1f, item(todos, 1).findViewById(R.id.grid_item_miniatura).getAlpha(), 0.001f);
        // The button sits in the tab's layout beside the grid, hence the lookup through the grid's
        // parent.
        assertEquals(View.VISIBLE, ((View) todos.getParent()).findViewById(R.id.btn_descargar_todos).getVisibility());

        GridView descargados = rejilla(listado, DESCARGADOS);
        assertEquals(1, descargados.getCount());
        assertEquals("Neumología", ((TextView) item(descargados, 0).findViewById(R.id.grid_item_texto)).getText().toString());

        // con todo descargado, el botón de descargar todos no se muestra
        assertTrue(pdf(101).createNewFile());
        // A new refresh recomputes the tabs with both PDFs now on disk.
        listado.refrescarListados();
        todos = rejilla(listado, TODOS);
        assertEquals(View.GONE, ((View) todos.getParent()).findViewById(R.id.btn_descargar_todos).getVisibility());
    }

    /** Un manual sin descargar pide confirmación con su tamaño, se descarga por DownloadManager y se abre. */
    @Test
    public void descargarUnManualYAbrirlo() throws Exception {
        ListadoActivity listado = abrirListado();
        // Position 0 is 101, not yet downloaded, so a tap asks for confirmation instead of opening
        // the reader.
        tocar(rejilla(listado, TODOS), 0);
        AlertDialog confirmacion = dialogo();
        // 1013 is the length of pdf_101.pdf as served, checked again after the download; the
        // message must end with that size as getFileSize formats it.
        assertTrue(mensaje(confirmacion).endsWith(" " + ConfirmarDescargarIndividualFragment.getFileSize(1013)));
        aceptar(confirmacion);
        // The request is enqueued after acceptance without blocking the click, so esperarA polls
        // for it by title.
        esperarA(() -> idDescarga("AMIR descarga 101") >= 0);
        long id = idDescarga("AMIR descarga 101");
        // The request must point at the version's PDF on the service.
        assertTrue(shadowOf(shadowOf(descargas()).getRequest(id)).getUri().toString().endsWith("/files/pdf_101.pdf"));

        // la barra de progreso sigue las descargas en curso
        shadowOf(shadowOf(descargas()).getRequest(id)).setTotalSize(1000);
        // 500 of 1000 bytes is the 50% the bar must show.
        shadowOf(shadowOf(descargas()).getRequest(id)).setBytesSoFar(500);
        // Pausing and resuming cycles the activity so its download tracking runs again and reads
        // the new byte counts.
        controlador.pause().resume();
        final ProgressBar barra = listado.findViewById(R.id.barra_progreso);
        // The bar is polled because it is updated from the tracking thread: 500 * 100 / 1000 = 50.
        esperarA(() -> barra.getVisibility() == View.VISIBLE && barra.getProgress() == 50);

        // Once the system's part is done, the app copies the result into place and opens the
        // reader by itself.
        completarDescarga(id);
        assertEquals(1013, pdf(101).length());
        Intent lector = shadowOf(listado).getNextStartedActivity();
        assertEquals(PDFLectorActivity.class.getName(), lector.getComponent().getClassName());
        assertEquals(pdf(101).getPath(), lector.getStringExtra("PDFPath"));
        // The downloaded tab now lists 101.
        assertEquals(1, rejilla(listado, DESCARGADOS).getCount());
    }

    /** Un PDF cuya descarga se corta a medias no queda en su sitio (si quedara, pasaría por descargado y no se repetiría). */
    @Test
    public void descargaCortadaNoDejaElPdf() throws Exception {
        // Port 0 picks any free port, and a backlog of 1 is enough for the single connection.
        final ServerSocket servidor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket conexion = servidor.accept()) {
                conexion.setSoTimeout(5000);
                // The request is read and ignored before the answer is written.
                conexion.getInputStream().read(new byte[8192]);
                // In chunked encoding the size line is hex, so "400" announces 1024 bytes, but
                // only a few follow, which leaves the body truncated.
                conexion.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n%PDF-1.4 cortado".getBytes());
                conexion.shutdownOutput(); // la red se cae a mitad del PDF
                while (conexion.getInputStream().read() != -1) ;
            } catch (Exception e) {
            }
        }).start();
        // A row for version 555, with its URL on the local server, is written straight into the
        // database without any login.
        BDVersionesManualesAdapter bd = new BDVersionesManualesAdapter(app());
        bd.open();
        bd.insertVersionManual(555, 55, "v", "Cortado", "Medicina", 0, 0, "http://127.0.0.1:" + servidor.getLocalPort() + "/pdf", null, 1);
        bd.close();
        // Runs the downloader for version 555 directly, with no listing screen involved.
        new DescargadorPDFs(app(), 555L, false).execute();
        // The failure toast appears only once the truncated stream ends early.
        esperarA(() -> app().getString(R.string.toast_descargar_simple_fracaso).equals(ShadowToast.getTextOfLatestToast()));
        // An existing pdf_555.pdf would count as downloaded, as the empty files in
        // pestanasListanLasVersiones show.
        assertFalse(pdf(555).exists());
        servidor.close();
    }

    /** Sin conexión no se ofrece la descarga. */
    @Test
    public void descargarSinConexion() throws Exception {
        ListadoActivity listado = abrirListado();
        // A null active network is how the tests express having no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tocar(rejilla(listado, TODOS), 0);
        assertEquals(app().getString(R.string.toast_descargar_sin_conectividad), ShadowToast.getTextOfLatestToast());
        // No download may have been enqueued.
        assertEquals(-1, idDescarga("AMIR descarga 101"));
    }

    /** Descargar todos avisa según la red (Wi-Fi, datos móviles, sin conexión) y encola todas las versiones. */
    @Test
    public void descargarTodos() throws Exception {
        ListadoActivity listado = abrirListado();
        // The button lives in the tab's layout next to the grid.
        View boton = ((View) rejilla(listado, TODOS).getParent()).findViewById(R.id.btn_descargar_todos);
        ConnectivityManager red = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network infos are connected; which one is active, together with the reported Wi-Fi
        // state, picks the warning.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo datos = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);

        // With no network this button shows a dialog, whereas tapping an item shows a toast.
        shadowOf(red).setActiveNetworkInfo(null);
        boton.performClick();
        assertEquals(app().getString(R.string.toast_descargar_sin_conectividad), mensaje(dialogo()));
        // Each dialogo() call idles and returns the latest dialog, which is the same one just
        // checked.
        dialogo().dismiss();

        shadowOf(red).setActiveNetworkInfo(datos);
        // Mobile is active and Wi-Fi is reported disconnected, which should give the mobile-data
        // warning.
        shadowOf(red).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        boton.performClick();
        assertEquals(app().getString(R.string.descargar_todos_confirm_datos), mensaje(dialogo()));
        dialogo().dismiss();

        shadowOf(red).setActiveNetworkInfo(wifi);
        // Wi-Fi is both the active network and connected, which should give the plain
        // confirmation.
        shadowOf(red).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        boton.performClick();
        assertEquals(app().getString(R.string.descargar_todos_confirm), mensaje(dialogo()));
        aceptar(dialogo());
        // Accepting must enqueue both versions.
        esperarA(() -> idDescarga("AMIR descarga 101") >= 0 && idDescarga("AMIR descarga 102") >= 0);
    }

    /** Un manual descargado se abre en el lector con su ruta, su contraseña y la página. */
    @Test
    public void abrirManualDescargado() throws Exception {
        ListadoActivity listado = abrirListado();
        assertTrue(pdf(102).createNewFile());
        // 102 is downloaded, so tapping position 1 opens the reader straight away.
        tocar(rejilla(listado, TODOS), 1);
        Intent lector = shadowOf(listado).getNextStartedActivity();
        assertEquals(PDFLectorActivity.class.getName(), lector.getComponent().getClassName());
        assertEquals(pdf(102).getPath(), lector.getStringExtra("PDFPath"));
        // The password and page extras are only checked to be present.
        assertTrue(lector.hasExtra("PDFPswd") && lector.hasExtra("GOTO_PAGE"));
        PDFLectorActivity abierto = (PDFLectorActivity) abrir(lector);
        // Building the reader from that intent shows page 1 of pdf_102.pdf.
        assertEquals("pdf_102.pdf - página 1", ((TextView) ((ViewGroup) abierto.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    /** El modo papelera muestra borrar en los descargados; borrar pide confirmación y elimina el PDF. */
    @Test
    public void modoPapelera() throws Exception {
        ListadoActivity listado = abrirListado();
        assertTrue(pdf(102).createNewFile());
        // Kept to check that leaving trash mode restores the title.
        String titulo = listado.getSupportActionBar().getTitle().toString();

        shadowOf(listado).clickMenuItem(R.id.toolbar_papelera);
        assertTrue(listado.isPapeleraEnabled());
        assertEquals(app().getString(R.string.toolbar_papelera_modo_label), listado.getSupportActionBar().getTitle());
        GridView todos = rejilla(listado, TODOS);
        // The delete control shows only on downloaded items: 101 at position 0 has none, 102 at
        // position 1 has it.
        assertEquals(View.GONE, item(todos, 0).findViewById(R.id.grid_item_delete).getVisibility());
        View borrar = item(todos, 1).findViewById(R.id.grid_item_delete);
        assertEquals(View.VISIBLE, borrar.getVisibility());

        borrar.performClick();
        // Deleting waits for confirmation; accepting removes the file.
        aceptar(dialogo());
        assertFalse(pdf(102).exists());
        // The downloaded tab becomes empty once the file is gone.
        assertEquals(0, rejilla(listado, DESCARGADOS).getCount());

        shadowOf(listado).clickMenuItem(R.id.toolbar_papelera_salir);
        assertFalse(listado.isPapeleraEnabled());
        assertEquals(titulo, listado.getSupportActionBar().getTitle());
    }

    /** Abre el buscador de la barra de la app y escribe el texto; pasan los 300 ms de espera. */
    private static AutoCompleteTextView buscar(ListadoActivity listado, String texto) {
        shadowOf(listado).clickMenuItem(R.id.toolbar_search);
        // The search container is only visible after the menu item is clicked.
        assertEquals(View.VISIBLE, listado.findViewById(R.id.container_buscador).getVisibility());
        AutoCompleteTextView buscador = listado.findViewById(R.id.autocompletebuscar);
        buscador.setText(texto);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return buscador;
    }

    private static int icono(View resultado) {
        // The result icon tells whether the version is downloaded.
        return shadowOf(((ImageView) resultado.findViewById(R.id.ico_result_autocomplete)).getDrawable()).getCreatedFromResId();
    }

    /** 3 letras o más buscan en los manuales de los grupos del alumno; un resultado abre su página, o la descarga antes. */
    @Test
    public void buscarYAbrirEnLaPagina() throws Exception {
        ListadoActivity listado = abrirListado();
        assertTrue(pdf(102).createNewFile());
        final AutoCompleteTextView buscador = buscar(listado, "insuficiencia");
        // Results come back from the web service, so the test waits until both are in the adapter.
        esperarA(() -> buscador.getAdapter().getCount() == 2);
        ListAdapter resultados = buscador.getAdapter();
        ViewGroup lista = (ViewGroup) buscador.getParent();
        // Item views are built from the adapter for positions 0 and 1.
        View primero = resultados.getView(0, null, lista), segundo = resultados.getView(1, null, lista);
        assertEquals("Cardiología", ((TextView) primero.findViewById(R.id.autocomplete_titulo)).getText().toString());
        assertTrue(((TextView) primero.findViewById(R.id.autocomplete_snippet)).getText().toString().startsWith("Insuficiencia cardiaca"));
        // The first result, 101, is not downloaded and shows the download icon; the second, 102,
        // shows the file icon.
        assertEquals(R.drawable.ic_amir_descargar, icono(primero));
        assertEquals(R.drawable.ic_amir_archivo, icono(segundo));

        // el descargado se abre en la página del resultado (la 2, índice 1)
        buscador.getOnItemClickListener().onItemClick(null, segundo, 1, 1);
        Intent lector = shadowOf(listado).getNextStartedActivity();
        assertEquals(pdf(102).getPath(), lector.getStringExtra("PDFPath"));
        // -9 as the default tells a missing extra apart from a real page 0.
        assertEquals(1, lector.getIntExtra("GOTO_PAGE", -9));

        // el otro pide descargarlo y se abre en su página al terminar
        buscador.getOnItemClickListener().onItemClick(null, primero, 0, 0);
        // Accepting the download confirmation enqueues 101, which completarDescarga then finishes.
        aceptar(dialogo());
        esperarA(() -> idDescarga("AMIR descarga 101") >= 0);
        completarDescarga(idDescarga("AMIR descarga 101"));
        lector = shadowOf(listado).getNextStartedActivity();
        assertEquals(pdf(101).getPath(), lector.getStringExtra("PDFPath"));
        // After the download, the reader opens at the result's page, index 0.
        assertEquals(0, lector.getIntExtra("GOTO_PAGE", -9));
    }

    /** Con 2 letras no se busca. */
    @Test
    public void dosLetrasNoBuscan() throws Exception {
        AutoCompleteTextView buscador = buscar(abrirListado(), "in");
        // Idling 25 times with 20 ms sleeps gives a search that should not happen about half a
        // second to show up.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The adapter must still be empty.
        assertEquals(0, buscador.getAdapter().getCount());
    }

    /** El tamaño de la descarga se muestra en la unidad que le toca. */
    @Test
    public void tamanoConUnidades() {
        // Zero formats as "0", with no unit.
        assertEquals("0", ConfirmarDescargarIndividualFragment.getFileSize(0));
        assertEquals("512 B", ConfirmarDescargarIndividualFragment.getFileSize(512));
        // 1536 / 1024 = 1.5, shown with one decimal and KB.
        assertEquals("1.5 KB", ConfirmarDescargarIndividualFragment.getFileSize(1536));
        // 3 * 1024 * 1024 bytes is exactly 3 MB, shown without decimals.
        assertEquals("3 MB", ConfirmarDescargarIndividualFragment.getFileSize(3L * 1024 * 1024));
    }
}
