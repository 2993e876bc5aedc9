/*
 * About screen: it inflates its layout, tints the status bar on newer devices, fills the info text
 * with a fixed notice and release line, and sets the title image. Going back plays the slide-out
 * transition.
 */
package com.veldavan.android.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavan.android.R;
import com.veldavan.android.ui.helpers.AnimationHelper;

public class AcercaDeActivity extends ActionBarActivity {

    ImageView img_titulo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acerda_de_activity);

        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the
        // default bar. The system-bar flag must be added first or the color is not drawn.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            // enable status bar tint
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // set a custom tint color for statusbar
            getWindow().setStatusBarColor(getResources().getColor(R.color.rosado_top));

        }

        TextView tv = (TextView)findViewById(R.id.acercaDeInfo);
        tv.setText("Mujer Alerta © Mobile se encuentra actualmente en etapa de desarrollo, por lo tanto te pedimos nos disculpes por cualquier inconveniente que puedas experimentar a partir del uso de nuestras aplicaciones. Te invitamos a que nos contactes via www.app-contacto.example para informarnos de cualquier falla; con el propósito de integrar una solución a la brevedad.. \n\n Release: 1.1 - Junio 2015");


        /**
         * Cambiar la imagen titulo.
         */
        img_titulo = (ImageView)findViewById(R.id.img_titulo);
        img_titulo.setImageResource(R.drawable.titulo);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out transition is requested after the default back handling has begun
        // finishing this screen.
        AnimationHelper.slideOut(this);
    }
}
