// Stand-in for the Facebook SDK (a sign-in service, not rebuilt).
// It hands LoginButton's sign-in result (RESULT_OK with EXTRA_TOKEN, RESULT_CANCELED) to its callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class CallbackManager {
    public FacebookCallback<LoginResult> loginCallback;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginCallback == null || requestCode != LoginButton.REQUEST_CODE) {
            return;
        }
        String token = data == null ? null : data.getStringExtra(LoginButton.EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            loginCallback.onSuccess(new LoginResult(new AccessToken(token)));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else {
            loginCallback.onError(new FacebookException());
        }
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
