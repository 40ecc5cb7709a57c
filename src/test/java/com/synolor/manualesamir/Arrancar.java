package com.synolor.manualesamir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Arranque de la app (la orden del README): abre la actividad MAIN/LAUNCHER del manifiesto bajo Robolectric,
 * sigue las pantallas que abre e imprime la que queda a la vista, con sus textos visibles.
 */
public class Arrancar extends PruebaBase {

    @Test
    public void arrancar() throws Exception {
        Activity pantalla = abrirLanzador();
        // Robolectric records started activities without opening them, so each one is followed by
        // hand. The loop stops at the first screen that starts nothing else.
        Intent siguiente;
        while ((siguiente = shadowOf(pantalla).getNextStartedActivity()) != null) pantalla = abrir(siguiente);
        System.out.println("Pantalla: " + pantalla.getClass().getSimpleName());
        imprimir(pantalla.getWindow().getDecorView());
    }

    private static void imprimir(View vista) {
        // A hidden view is skipped with its whole subtree, since its children are not on screen
        // either.
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            // An empty field prints its hint in brackets, so input boxes still appear in the
            // output.
            if (texto.getText().length() > 0) System.out.println("  " + texto.getText());
            else if (texto.getHint() != null) System.out.println("  [" + texto.getHint() + "]");
        }
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) imprimir(((ViewGroup) vista).getChildAt(i));
    }
}
