/*
 * Home screen shown after login. It writes the name from Datos.getLlamarPor, loads the stored logo
 * bitmap through Glide when there is one, and opens ListadoActivity from the continue button. The
 * session check comes from ActivityBase.onResume. Because this class is HomeActivity, an offline
 * login inside the allowed window is also counted there.
 */
package com.synolor.manualesamir.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolor.manualesamir.Datos;
import com.synolor.manualesamir.R;
import com.bumptech.glide.Glide;

/**
 * Pantalla principal luego de logearse.
 * Muestra el usuario y su logotipo; al pulsar el botón de continuar
 * se abre el listado de manuales.
 */
public class HomeActivity extends ActivityBase {

    private static final boolean D = true;
    private static final String TAG = "HomeActivity";

    private ImageView logoUsuario;

    private Button btnContinuarHome;

    private TextView txtViewNombreLogged;

    private TextView textViewSlogan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        btnContinuarHome = findViewById(R.id.btn_continuar_home);

        txtViewNombreLogged = findViewById(R.id.txt_logged_user);

        textViewSlogan = findViewById(R.id.textviewslogan);

        logoUsuario = findViewById(R.id.imageViewLogoLinea);

        txtViewNombreLogged.setText(Datos.getLlamarPor());

        // getLogotipo can return null. In that case Glide is not called and the image view keeps
        // what the layout gives it.
        Bitmap logo = Datos.getLogotipo(this);
        if (logo != null){
            Glide.with(this).load(logo).into(logoUsuario);
        }

        btnContinuarHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No flags are set, so Back from the list returns to this screen.
                Intent i = new Intent(HomeActivity.this,ListadoActivity.class);
                startActivity(i);
            }
        });


        // The slogan view is emptied every time the screen is created.
        textViewSlogan.setText("");

    }

    @Override
    protected void onResume() {

        super.onResume();
    }



}
