// Stand-in for the Facebook SDK (a sign-in service, not rebuilt).
// A click asks for a sign-in with startActivityForResult; CallbackManager takes the result.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button implements View.OnClickListener {
    public static final String EXTRA_TOKEN = "access_token";
    public static final int REQUEST_CODE = 0xface;
    private List<String> readPermissions = new ArrayList<>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A click here always requests sign-in; the Facebook SDK's button offers logout instead
        // when a user is already signed in.
        Intent request = new Intent("com.facebook.LOGIN").putExtra("permissions", readPermissions.toString());
        ((Activity) getContext()).startActivityForResult(request, REQUEST_CODE);
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.loginCallback = callback;
    }
}
