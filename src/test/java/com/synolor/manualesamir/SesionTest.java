/*
 * Covers the whole session lifecycle: login with sync of the allowed versions and their files,
 * login errors, the password reminder, the home and drawer screens, logout, and how HomeActivity
 * treats a stored session by its age, with and without network. Sessions are seeded through
 * Datos.setUsuarioLoggeado with a back-dated login time. Database state is read back through
 * BDVersionesManualesAdapter. The web service started in PruebaBase checks the credentials, so a
 * stored password that differs from the test password makes renewal fail.
 */
package com.synolor.manualesamir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolor.manualesamir.activities.HomeActivity;
import com.synolor.manualesamir.activities.HtmlWebViewActivity;
import com.synolor.manualesamir.activities.ListadoActivity;
import com.synolor.manualesamir.activities.LoginActivity;
import com.synolor.manualesamir.datamanager.BDVersionesManualesAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SesionTest extends PruebaBase {

    /**
     * Opens and closes the database on each call, so every read sees the latest sync.
     */
    private static Set<Long> idsEnBD() {
        BDVersionesManualesAdapter bd = new BDVersionesManualesAdapter(app());
        bd.open();
        Set<Long> ids = bd.getAllIdsVersiones();
        bd.close();
        return ids;
    }

    private static void sinConexion() {
        // A null active network makes the app's connectivity checks see no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Deja guardada una sesión del alumno de prueba iniciada hace los días dados. */
    private static void sesionDeHace(int dias, String pwd) {
        // The login time is pushed back by the given days, and group 1 matches the groups CSV that
        // a real login stores.
        Datos.setUsuarioLoggeado(7, USUARIO, pwd, "Lucía", "García Pérez",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(dias), new HashSet<>(Arrays.asList(1L)));
    }

    /** El login guarda la sesión, sincroniza las versiones permitidas y sus ficheros y abre HomeActivity. */
    @Test
    public void loginSincronizaYAbreHome() throws Exception {
        Intent home = iniciarSesion();
        // The intent returned by iniciarSesion is the one LoginActivity started once the sync
        // finished.
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(Datos.hasUsuarioLoggeado());
        // Groups are stored as comma-separated text, and this user belongs only to group 1.
        assertEquals("1", Datos.getGruposManualesCSV());
        // Group 1 allows only versions 101 and 102.
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), idsEnBD());
        // The logo and one thumbnail per version must have been downloaded with some content.
        for (String fichero : new String[]{"logo.png", "thumb_101.png", "thumb_102.png"})
            assertTrue(fichero, new File(app().getFilesDir(), fichero).length() > 0);

        // una versión que ya no está permitida se borra, con sus ficheros; las conocidas se actualizan
        BDVersionesManualesAdapter bd = new BDVersionesManualesAdapter(app());
        bd.open();
        // Version 999 is not allowed, so the next sync must remove it.
        bd.insertVersionManual(999, 99, "v", "Retirado", "Medicina", 0, 0, "u", "m", 1);
        // update returns true only when the row exists: 101 does, 998 does not.
        assertTrue(bd.updateVersionManual(101, 11, "vieja", "Título viejo", "Medicina", 0, 0, "u", "m", 1));
        assertFalse(bd.updateVersionManual(998, 98, "v", "Sin fila", "Medicina", 0, 0, "u", "m", 1));
        bd.close();
        File pdfRetirado = new File(app().getFilesDir(), "pdf_999.pdf");
        // An empty pdf_999.pdf lets the test see whether the sync also deletes a retired version's
        // files.
        assertTrue(pdfRetirado.createNewFile());
        // A second login runs the sync again over the changed database.
        iniciarSesion();
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), idsEnBD());
        assertFalse(pdfRetirado.exists());
        bd.open();
        // The old title is overwritten by the server's.
        assertEquals("Cardiología", bd.retrieveVersionManual(101).getTituloManual());
        bd.close();
    }

    /** Errores del login: campo vacío, contraseña errónea (mensaje del servidor) y sin conexión. */
    @Test
    public void loginAvisaDeLosErrores() throws Exception {
        // An empty field is caught locally, so the toast is checked without waiting.
        pulsarEntrar(USUARIO, "");
        assertEquals(app().getString(R.string.toast_login_campos_obligatorios), ShadowToast.getTextOfLatestToast());

        final LoginActivity login = pulsarEntrar(USUARIO, "otra");
        // A wrong password is only rejected by the server, so the test waits for its message.
        esperarA(() -> "Usuario o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected login starts no activity and stores no session.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Datos.hasUsuarioLoggeado());

        sinConexion();
        pulsarEntrar(USUARIO, PWD);
        // Without network the toast appears at once, before any request is made.
        assertEquals(app().getString(R.string.toast_login_sin_conectividad), ShadowToast.getTextOfLatestToast());
    }

    /** El recordatorio lleva el usuario escrito; el servidor dice si existe. */
    @Test
    public void recordarContrasena() throws Exception {
        for (String usuario : new String[]{USUARIO, "nadie@amir.es"}) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.inputUser)).setText(usuario);
            // Tapping the welcome text opens the reminder dialog.
            login.findViewById(R.id.txt_bienvenido).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog comes prefilled with the user name typed on the login screen.
            assertEquals(usuario, ((EditText) dialogo.findViewById(R.id.recordar_pwd_username)).getText().toString());
            dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A known user gets the success toast and an unknown one gets the error toast, each
            // after the server answers.
            final String esperado = app().getString(usuario.equals(USUARIO) ? R.string.toast_recordar_pw_exito : R.string.toast_recordar_pw_error);
            esperarA(() -> esperado.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /** La pantalla principal saluda al alumno, muestra su logotipo y lleva al listado. */
    @Test
    public void homeMuestraAlumnoYLogo() throws Exception {
        final Activity home = abrir(iniciarSesion());
        // First name and surnames are joined with a space.
        assertEquals("Lucía García Pérez", ((TextView) home.findViewById(R.id.txt_logged_user)).getText().toString());
        // The logo loads asynchronously, so the test waits for a drawable.
        esperarA(() -> ((ImageView) home.findViewById(R.id.imageViewLogoLinea)).getDrawable() != null);
        home.findViewById(R.id.btn_continuar_home).performClick();
        assertEquals(ListadoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** El menú lateral muestra al alumno, abre las páginas y cierra la sesión. */
    @Test
    public void menuLateralYCerrarSesion() throws Exception {
        iniciarSesion();
        // The listing is built after login so the drawer has a user to show.
        Activity listado = Robolectric.buildActivity(ListadoActivity.class).setup().get();
        NavigationView menu = listado.findViewById(R.id.drawer);
        assertEquals(USUARIO, ((TextView) menu.getHeaderView(0).findViewById(R.id.drawer_email)).getText().toString());
        final ImageView logo = menu.getHeaderView(0).findViewById(R.id.imageViewLogoLineaDrawer);
        esperarA(() -> logo.getDrawable() != null);

        // performIdentifierAction runs the item's handler as a tap on the menu would.
        menu.getMenu().performIdentifierAction(R.id.drawer_ayuda, 0);
        Intent ayuda = shadowOf(listado).getNextStartedActivity();
        assertEquals(HtmlWebViewActivity.class.getName(), ayuda.getComponent().getClassName());
        assertEquals("ayuda.html", ayuda.getStringExtra(HtmlWebViewActivity.ARG_NAME_WHICHFILE));

        // Logout clears the session, opens the login screen and finishes the listing.
        menu.getMenu().performIdentifierAction(R.id.drawer_cerrarsesion, 0);
        assertFalse(Datos.hasUsuarioLoggeado());
        assertEquals(LoginActivity.class.getName(), shadowOf(listado).getNextStartedActivity().getComponent().getClassName());
        assertTrue(listado.isFinishing());
    }

    /** Con conexión, una sesión de más de 7 días se renueva en segundo plano; si el servidor la rechaza, se cierra. */
    @Test
    public void sesionCaducadaConConexion() throws Exception {
        // Eight days is past the 7-day limit, so with network HomeActivity renews the session.
        sesionDeHace(8, PWD);
        // antes is a minute ago; the 8-day-old login time can only pass it if a renewal writes new
        // timestamps.
        final long antes = System.currentTimeMillis() - 60000;
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Both the login time and the sync time must move forward, so the test waits for both.
        esperarA(() -> Datos.getLastLogged() > antes && Datos.getLastSynchronized() != null && Datos.getLastSynchronized() > antes);
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), idsEnBD());
        // A successful renewal keeps home open.
        assertFalse(home.isFinishing());

        // The stored password no longer matches, so the server rejects the renewal.
        sesionDeHace(8, "cambiada");
        final Activity otra = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The finish only happens after the server's answer, hence the wait.
        esperarA(otra::isFinishing);
        assertFalse(Datos.hasUsuarioLoggeado());
        assertEquals(LoginActivity.class.getName(), shadowOf(otra).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sin conexión, la sesión aguanta hasta 30 días (contando los accesos); pasado eso se cierra. */
    @Test
    public void sesionSinConexion() throws Exception {
        sinConexion();
        // Eight days offline is still inside the 30-day window.
        sesionDeHace(8, PWD);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(home.isFinishing());
        // Each offline access is counted; this is the first.
        assertEquals(1, Datos.getNumeroLoggeosSinConectividad());

        // Thirty-one days exceeds the limit, so the session is closed during setup with no
        // waiting.
        sesionDeHace(31, PWD);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.isFinishing());
        assertFalse(Datos.hasUsuarioLoggeado());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Los eventos de las pantallas llegan a FirebaseAnalytics. */
    @Test
    public void eventosDeAnalytics() throws Exception {
        // Opening the help page is expected to log an analytics event.
        Intent intent = new Intent(app(), HtmlWebViewActivity.class).putExtra(HtmlWebViewActivity.ARG_NAME_WHICHFILE, "ayuda.html");
        Robolectric.buildActivity(HtmlWebViewActivity.class, intent).setup();
        boolean llegado = false;
        // Robolectric's ShadowLog keeps log output by tag; a message counts only if it holds both
        // view_item and Ayuda, and once one matches the flag stays true.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("FirebaseAnalytics"))
            llegado |= item.msg.contains("view_item") && item.msg.contains("Ayuda");
        assertTrue(llegado);
    }
}
