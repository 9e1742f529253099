/*
 * Fills the screen with the terms string in one TextView; the login screen's terms link opens it.
 */
package com.zennotro.droid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class Terms extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.terms);
        setContentView(text);
    }
}
