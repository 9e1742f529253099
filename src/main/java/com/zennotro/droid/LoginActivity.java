/*
 * Signs a user in either with a username and password or with a Facebook login, stores the session
 * in the private preferences file "com.zennotro.droid.myData", and moves on to MainActivity.
 * onCreate pre-fills the saved username, clears the session keys when launched with a logout
 * extra, and wires up both login paths. Each path starts an AsyncTask: its doInBackground calls
 * excutePost, and its onPostExecute parses the '#'-separated reply on the UI thread. The Facebook
 * path depends on onActivityResult forwarding results to the shared CallbackManager. A reply
 * marking a new Facebook account sends the user to Register instead of MainActivity.
 */
package com.zennotro.droid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class LoginActivity extends AppCompatActivity {

    /**
     * Held so the anonymous listeners and inner tasks can build Intents with this activity as
     * their context.
     */
    AppCompatActivity myActivity;
    LoginButton loginButton;
    TextView tv;
    TextView privacyTv;
    TextView termsTv;
    CallbackManager callbackManager;
    private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me?scope=email&access_token=";
    String access_token_fb = "";
    TextView stateInfoView;
    EditText inputUsername;
    EditText inputPassword;
    Button nameLoginButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every read and write in this class uses this same file name, so keys like "logedin" and
        // "sess_user_key" are shared between onCreate, the click handler and both tasks.
        SharedPreferences sharedPref = getSharedPreferences("com.zennotro.droid.myData", Context.MODE_PRIVATE);
        supportRequestWindowFeature (Window.FEATURE_NO_TITLE);

        String myUserName=sharedPref.getString("myUserName","");
        String myPassword=sharedPref.getString("myPassword","");
        String isLoggedIn=sharedPref.getString("logedin","");
        // Runs before setContentView so the SDK is set up when the layout's LoginButton is
        // inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.login);
        myActivity=this;
        tv = findViewById(R.id.myUserName);
        termsTv = findViewById(R.id.textTerms);
        privacyTv = findViewById(R.id.textPrivacy);
        stateInfoView = findViewById(R.id.loginState);
        // tv and inputUsername both refer to the R.id.myUserName view, so this pre-fills the
        // username field with the last saved name, or with an empty string on first run.
        tv.setText(myUserName);
        inputUsername = findViewById(R.id.myUserName);
        inputPassword = findViewById(R.id.myPassword);
        Bundle extras = getIntent().getExtras();
        nameLoginButton=findViewById(R.id.loginbutton);

        termsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(myActivity, Terms.class);
                startActivity(intent);
            }
        });
        privacyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(myActivity, Privacy.class);
                startActivity(intent);
            }
        });
        // Clear the stored session when started with a logout request
        try{
            // If extras is null or has no "logout" key, this call throws and the empty catch lets
            // startup continue without touching the stored session. Only the value "1" clears it,
            // and "myUserName" is kept so the field is still pre-filled.
            if(extras.getString("logout").equals("1")) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("logedin", "");
                editor.putString("sess_user_key", "");
                editor.putString("sess_user_id", "");
                editor.putString("myPassword", "");
                editor.putString("myHash", "");

                // commit writes synchronously, so the cleared values are stored before either
                // login handler can run.
                editor.commit();
            }
        }
        catch(Exception e){

        }

        callbackManager  = CallbackManager.Factory.create();
        loginButton = findViewById(R.id.login_button);
        loginButton.setReadPermissions (Arrays.asList ("email"));

        loginButton.registerCallback (callbackManager, new FacebookCallback <LoginResult> (){
            @Override
            public void onSuccess (LoginResult loginResult) {
                // Only the token string is passed on; LoginAjaxFb sends it to the server, which
                // answers with the session values.
                String token = loginResult.getAccessToken ().getToken ();
                Log.v ("LoginActivity", "Facebook access token received");

                stateInfoView.setText ("Signing in... ");
                LoginAjaxFb myTask=new LoginAjaxFb(token);
                myTask.execute("login");
            }
            @Override
            public void onCancel () {
                stateInfoView.setText ("Login canceled.. ");
            }

            @Override
            public void onError (FacebookException e) {
                stateInfoView.setText ("Login failed..");
            }
        });
        nameLoginButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SharedPreferences sharedPref = getSharedPreferences ("com.zennotro.droid.myData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit ();
                EditText usrNm = findViewById (R.id.myUserName);

                editor.putString ("myUserName", usrNm.getText () + "");
                EditText passwd = findViewById (R.id.myPassword);
                // The stored password is the MyMd5 hash of what was typed, the same value
                // LoginAjax keeps in myHash.
                editor.putString("myPassword", new MyMd5().md5(passwd.getText() + ""));
                editor.commit ();
                LoginAjax myTask=new LoginAjax(usrNm.getText() + "",passwd.getText() + "");
                myTask.execute ("login");
                nameLoginButton.setText("Signing in...");
                stateInfoView.setText ("Signing in..");
                // Keeps a second LoginAjax from starting while one runs; LoginAjax.onPostExecute
                // makes the button clickable again on both its ok and failure branches.
                nameLoginButton.setClickable (false);

            }

        });

    }
    public class LoginAjaxFb extends AsyncTask<String, Integer, String>
    {
        String fb_key;
        public LoginAjaxFb(String fb_key){
            this.fb_key=fb_key;

        }
        @Override
        protected String doInBackground (String... params) {
            // The token is sent as the form field "key" and is appended without URL-encoding.
            return excutePost(getString(R.string.api_url) + "?act=loginfb&wew=1", "key=" + fb_key);


        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute (result);
            if(result!=null){
                // Expected replies are "ok#key#id#name#hash" or "new#key#id". For example,
                // "ok#K1#7#u1#H1" stores sess_user_key K1, sess_user_id 7, myUserName u1 and
                // myHash H1. A reply with fewer fields than its branch reads throws
                // ArrayIndexOutOfBoundsException.
                String []arr=result.split ("#");
                if(arr[0].equals ("ok")) {
                    SharedPreferences sharedPref = getSharedPreferences ("com.zennotro.droid.myData", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPref.edit ();
                    editor.putString ("logedin", "1");
                    editor.putString ("sess_user_key", arr[1]);
                    editor.putString ("sess_user_id", arr[2]);
                    editor.putString ("myHash", arr[4]);
                    editor.putString ("myUserName", arr[3]);
                    editor.commit ();
                    stateInfoView.setText ("");
                    nameLoginButton.setClickable (true);
                    nameLoginButton.setClickable (true);
                    nameLoginButton.setText("Login");
                    goToMain ();
                }
                else if(arr[0].equals ("new")) {
                    // A "new" reply stores only the session key and id and leaves "logedin" unset,
                    // then hands over to Register and finishes this activity.
                    SharedPreferences sharedPref = getSharedPreferences ("com.zennotro.droid.myData", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPref.edit ();

                    editor.putString ("sess_user_key", arr[1]);
                    editor.putString ("sess_user_id", arr[2]);
                    editor.commit ();
                    stateInfoView.setText ("");
                    final Intent intent = new Intent (myActivity, com.zennotro.droid.Register.class);
                    startActivity(intent);
                    finish();

                }
                else{
                    // Any other first field ends here, including the "Login failed.." string that
                    // excutePost returns on an exception.
                    stateInfoView.setText("Failed..");
                }
            }
        }

    }
    /**
     * Password login task; uName and pwd are the raw inputs read when the button was clicked.
     */
    public class LoginAjax extends AsyncTask<String, Integer, String>
    {
        String uName;
        String pwd;
        String myHash;
        public LoginAjax(String uName, String pwd){
            this.uName=uName;
            this.pwd=pwd;
            MyMd5 myMd5=new MyMd5();
            // myHash keeps a single MyMd5 hash of the raw password, the value persisted on
            // success, before doInBackground overwrites pwd.
            myHash=myMd5.md5(pwd);
        }
        @Override
        protected String doInBackground (String... params) {
            String uNm=uName;
            String pwd2=pwd;
            MyMd5 myMd5=new MyMd5();
            String theSalt=getString(R.string.salt);
            // key = md5(md5(password) + salt + today's date)
            pwd=myMd5.md5(pwd);
            SimpleDateFormat datetimeFormatter = new SimpleDateFormat( "yyyyMMdd");
            Calendar datetime = Calendar.getInstance();
            // The date uses the device's default time zone and is formatted as an eight-digit
            // yyyyMMdd string, so the key changes at local midnight and has to match the day the
            // server uses.
            String formatedDate=datetimeFormatter.format(datetime.getTime());
            pwd=myMd5.md5(pwd+theSalt+formatedDate);

            // Only the user name is URL-encoded; the key is appended exactly as MyMd5 produced it.
            return excutePost(getString(R.string.api_url)+"?act=login", "id="+Uri.encode(uName)+"&key="+pwd);


        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute (result);
            if(result!=null) {
                // Only "ok#key#id" is read here; the stored hash comes from myHash, not from the
                // reply.
                String []arr=result.split ("#");
                if(arr[0].equals ("ok")) {
                    SharedPreferences sharedPref = getSharedPreferences ("com.zennotro.droid.myData", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPref.edit ();
                    editor.putString ("logedin", "1");
                    editor.putString ("sess_user_key", arr[1]);
                    editor.putString ("sess_user_id", arr[2]);
                    editor.putString ("myHash", myHash);
                    editor.commit ();
                    nameLoginButton.setClickable (true);
                    nameLoginButton.setClickable (true);
                    nameLoginButton.setText("Login");
                    goToMain ();
                }
                else{
                    nameLoginButton.setClickable (true);
                    // The first reply field is shown as it is, so a server message or excutePost's
                    // "Login failed.." text reaches the user.
                    stateInfoView.setText(arr[0]);
                    nameLoginButton.setText("Login");
                }
            }
        }
    }
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The Facebook login screen returns its result here, and CallbackManager dispatches it to
        // the callback registered in onCreate; without this call, onSuccess, onCancel and onError
        // would not fire.
        callbackManager.onActivityResult (requestCode, resultCode, data);
    }
    /**
     * Blocking HTTP POST that both tasks run off the UI thread. It never returns null: it gives
     * the trimmed response body on success and "Login failed.." on any exception.
     */
    public static String excutePost (String targetURL, String urlParameters) {
        URL url;
        HttpURLConnection connection = null;
        try {

            //Create connection
            url = new URL(targetURL);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            // The length counts bytes in the platform default charset, the same encoding write
            // uses below, so the header and the body agree.
            connection.setRequestProperty("Content-Length", "" +
                    Integer.toString (urlParameters.getBytes ().length));
            connection.setRequestProperty("Content-Language", "en-US");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            //Send request
            DataOutputStream wr = new DataOutputStream (
                    connection.getOutputStream());
            wr.write (urlParameters.getBytes ());
            wr.flush();
            wr.close();

            //Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                response.append(line);
                // Lines are joined with '\r' and the trailing one is removed by trim, so a
                // one-line reply like "ok#K1#7" comes back unchanged.
                response.append('\r');
            }
            rd.close();
            return response.toString().trim();

        } catch (Exception e) {

            e.printStackTrace();
            return "Login failed..";

        } finally {

            if(connection != null) {
                // Runs on both the success and the exception path, so the connection is released
                // either way.
                connection.disconnect();
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * finish removes the login screen from the back stack, so pressing Back in MainActivity does
     * not return here.
     */
    public void goToMain(){
        Intent intent = new Intent(this, com.zennotro.droid.MainActivity.class);
        startActivity(intent);
        finish ();
    }
}
