/*
 * Robolectric tests driving LoginActivity against a local ApiServer loaded once for the class from
 * stubs/users.txt. Each test stores "alice" as user name, runs AsyncTask work inline, clicks views
 * and idles the main looper. It then checks shared preferences and, through openNext, which
 * activity was started next.
 */
package com.zennotro.droid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;
import com.facebook.login.widget.LoginButton;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Shared by every test, so a Facebook sign-in with an unknown token adds a user that later
     * tests would still see.
     */
    private static ApiServer server;
    private LoginActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start("stubs/users.txt");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openLoginScreen() {
        // AsyncTask background work runs at once on the calling thread, leaving only results
        // posted to the main looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Committed before the activity is set up, since the user name field is checked right
        // after creation.
        prefs().edit().putString("myUserName", "alice").commit();
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    @Test
    public void loginScreenShowsStoredUserName() {
        assertEquals("alice", text(R.id.myUserName));
    }

    @Test
    public void nameAndPasswordLogin() {
        login("wrong");
        assertEquals("Wrong username or password", text(R.id.loginState));
        assertEquals("Login", text(R.id.loginbutton));
        assertTrue(activity.findViewById(R.id.loginbutton).isClickable());

        login("secret");
        openNext(activity, MainActivity.class);
        assertSession();
        assertNotEquals("secret", prefs().getString("myPassword", null));
    }

    @Test
    public void facebookLoginOfLinkedUserOpensMain() {
        // An empty stored name makes the later check prove that the name comes from the server's
        // reply.
        prefs().edit().putString("myUserName", "").commit();
        signInWithFacebook(Activity.RESULT_OK, "fb-token-alice");
        openNext(activity, MainActivity.class);
        assertSession();
        assertEquals("alice", prefs().getString("myUserName", null));
    }

    @Test
    public void facebookLoginOfNewUserOpensRegister() {
        // ApiServer gives an unknown token the last listed id plus one and answers "new", so "3"
        // means the users file ends with id 2.
        signInWithFacebook(Activity.RESULT_OK, "fb-token-new");
        openNext(activity, Register.class);
        assertEquals("3", prefs().getString("sess_user_id", null));
        assertFalse(prefs().contains("logedin"));
    }

    @Test
    public void facebookSignInWithoutSessionShowsWhy() {
        signInWithFacebook(Activity.RESULT_CANCELED, null);
        assertEquals("Login canceled.. ", text(R.id.loginState));
        signInWithFacebook(Activity.RESULT_FIRST_USER, null);
        assertEquals("Login failed..", text(R.id.loginState));
        // An empty token still reaches onSuccess, because CallbackManager rejects only null, and
        // ApiServer then refuses it.
        signInWithFacebook(Activity.RESULT_OK, "");
        assertEquals("Failed..", text(R.id.loginState));
        assertFalse(prefs().contains("sess_user_key"));
    }

    @Test
    public void termsOpenFromTheirLink() {
        activity.findViewById(R.id.textTerms).performClick();
        openNext(activity, Terms.class);
    }

    @Test
    public void privacyOpensFromItsLink() {
        activity.findViewById(R.id.textPrivacy).performClick();
        openNext(activity, Privacy.class);
    }

    @Test
    public void logoutClearsTheStoredSession() {
        login("secret");
        Activity main = openNext(activity, MainActivity.class);
        ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(main.isFinishing());
        openNext(main, LoginActivity.class);
        for (String key : new String[] {"logedin", "sess_user_key", "sess_user_id", "myPassword", "myHash"}) {
            // Each key must stay present with an empty value; a removed key would give the null
            // default and fail.
            assertEquals(key, "", prefs().getString(key, null));
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.zennotro.droid.myData", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertSession() {
        assertEquals("1", prefs().getString("logedin", null));
        assertEquals("1", prefs().getString("sess_user_id", null));
        // ApiServer's session key is a random UUID without its four hyphens: 36 minus 4 gives 32
        // characters.
        assertEquals(32, prefs().getString("sess_user_key", "").length());
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", prefs().getString("myHash", null));
    }

    private void login(String password) {
        ((TextView) activity.findViewById(R.id.myPassword)).setText(password);
        activity.findViewById(R.id.loginbutton).performClick();
        // Runs the reply handling posted to the main thread, so the screen and preferences are
        // updated before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signInWithFacebook(int resultCode, String token) {
        activity.findViewById(R.id.login_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult delivers the result with the request's code, which CallbackManager checks
        // against LoginButton.REQUEST_CODE; a null token leaves the extra null.
        shadowOf(activity).receiveResult(request, resultCode, new Intent().putExtra(LoginButton.EXTRA_TOKEN, token));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity openNext(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building from the started intent carries its extras, such as logout, into the new
        // activity.
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
