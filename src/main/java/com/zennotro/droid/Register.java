/*
 * Fills the screen with the register string; LoginActivity opens it when a Facebook sign-in comes
 * back as a new user.
 */
package com.zennotro.droid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class Register extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.register);
        setContentView(text);
    }
}
