/*
 * Checks the first launch with no saved session: the manifest's launcher activity must be
 * HomeActivity, which starts LoginActivity and finishes itself.
 */
package com.synolor.manualesamir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.synolor.manualesamir.activities.HomeActivity;
import com.synolor.manualesamir.activities.LoginActivity;

import org.junit.Test;

public class ArranqueTest extends PruebaBase {

    /** Sin sesión guardada, el lanzador abre HomeActivity, que manda a LoginActivity. */
    @Test
    public void sinSesionElLanzadorTerminaEnLogin() throws Exception {
        Activity home = abrirLanzador();
        assertEquals(HomeActivity.class, home.getClass());
        // getNextStartedActivity returns the intent Robolectric recorded during setup, so this
        // sees only a redirect that HomeActivity starts while it is being created.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
