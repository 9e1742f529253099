/*
 * Fills the screen with one logout button built in code; a tap starts LoginActivity with extra
 * "logout" set to "1".
 */
package com.zennotro.droid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/** The screen a login ends on; its logout button has LoginActivity clear the stored session. */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button logoutButton = new Button(this);
        logoutButton.setText(R.string.logout);
        logoutButton.setOnClickListener(this);
        setContentView(logoutButton);
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(this, LoginActivity.class).putExtra("logout", "1"));
        // Finishing drops this screen from the back stack, so Back from the login screen cannot
        // return to it.
        finish();
    }
}
