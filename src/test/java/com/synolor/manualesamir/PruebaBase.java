package com.synolor.manualesamir;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.synolor.manualesamir.activities.LoginActivity;
import com.synolor.manualesamir.servidor.ServidorWebSustituto;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Base de las pruebas: arranca el sustituto del servicio web y ofrece lo que comparten todas (esperar a los
 * hilos de la app, abrir la actividad del lanzador, iniciar sesión como lo hace el alumno).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    protected static final String USUARIO = "lucia@amir.es";
    protected static final String PWD = "corazon2024";

    @Before
    public void arrancarServidor() throws Exception {
        // Runs before each test of every subclass.
        ServidorWebSustituto.arrancar();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Deja correr el looper principal (las respuestas de Volley y de las AsyncTask llegan por él) hasta que se cumpla la condición. */
    protected static void esperarA(Callable<Boolean> condicion) throws Exception {
        // 15 s limit. On timeout the test fails instead of hanging.
        long limite = System.currentTimeMillis() + 15000;
        while (!condicion.call()) {
            if (System.currentTimeMillis() > limite) fail("Tiempo agotado esperando a la app");
            // Runs the tasks posted to the main thread, where responses are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            // A short real sleep lets background threads progress between looper passes.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    protected static Activity abrir(Intent intent) throws Exception {
        // The intent must name its component. An implicit intent has no class name to load here.
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** Abre la actividad MAIN/LAUNCHER del manifiesto, como el lanzador del sistema. */
    protected static Activity abrirLanzador() throws Exception {
        return abrir(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Inicia sesión en LoginActivity con el usuario y la contraseña dados y pulsa entrar. */
    protected static LoginActivity pulsarEntrar(String usuario, String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.inputUser)).setText(usuario);
        ((EditText) login.findViewById(R.id.input_pw)).setText(pwd);
        login.findViewById(R.id.btn_enviar_login).performClick();
        return login;
    }

    /** Inicia sesión con el alumno de prueba y espera a la sincronización; devuelve el intent de HomeActivity. */
    protected static Intent iniciarSesion() throws Exception {
        final LoginActivity login = pulsarEntrar(USUARIO, PWD);
        // peek leaves the intent queued, so the next line can take it and return it.
        esperarA(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }
}
