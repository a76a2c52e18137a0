/*
 * Shows a fixed about layout with the action bar hidden; the back image only finishes the
 * activity, returning to whichever screen opened it.
 */
package com.torlarel.kikupartner;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A plain screen about the app.
 */
public class DriverAboutActivity extends AppCompatActivity {

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_driver_about);
        getSupportActionBar ().hide ();

        ImageView backImageButton = findViewById (R.id.backImageButton);
        backImageButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                finish ();
            }
        });
    }
}
