/*
 * Runs the account-choice entry screen. On creation it relaxes the main-thread StrictMode policy,
 * wires five clickable views and builds a Google sign-in client. It also signs out any user still
 * cached in the Cognito user pool. Email sign-up, login and learn-more open other activities under
 * request code 900. The Google option launches the sign-in intent under request code 1.
 * onActivityResult acts only on code 1: it passes the returned account's ID token to a Cognito
 * caching credentials provider as a Google login, then reads the resulting identity ID.
 */
package com.soldazo.nitelog.login_signup;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.soldazo.nitelog.R;
import com.soldazo.nitelog.basic.LearnMore;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Entry screen for choosing email sign-up, Google sign-in, login or learn-more. Opening it ends any
 * existing user pool session.
 */
public class ChooseAccount extends AppCompatActivity implements View.OnClickListener {

    /**
     * Replaced by a new provider on each successful Google sign-in in handleSignInResult.
     */
    CognitoCachingCredentialsProvider credentialsProvider;
    private RelativeLayout emailLay, gmailLay, signInLay;
    private ImageView iv_back;
    TextView tvLearnMore;
    Context context;
    GoogleSignInClient googleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_account);
        context = this;
        // permitAll turns off every thread-policy check, so disk and network access on the main
        // thread are not flagged on any device above API 9.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        init();
        // Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();


// Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Builds the pool client from pool id, app client id, secret and region. getCurrentUser
        // then gives the last user cached on this device for that pool, or null.
        CognitoUserPool cognitoUserPool = new CognitoUserPool(context, "YOUR_USER_POOL_ID", "YOUR_APP_CLIENT_ID", "YOUR_APP_CLIENT_SECRET", Regions.US_EAST_2);
        CognitoUser cognitoUser = cognitoUserPool.getCurrentUser();
        // A cached pool user is signed out on all devices, and then signed out locally; the account
        // stays. The background call has a handler that only logs, and the local signOut does not
        // wait for it, so the local session is cleared even if it fails.
        if (cognitoUser != null) {
            Log.e("UserIdPool", "init: " + cognitoUser.getUserPoolId());
            GenericHandler genericHandler = new GenericHandler() {
                @Override
                public void onSuccess() {
                    Log.e("onSuccess", "onSuccess: ");
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e("onFailure", "onFailure");
                }
            };
            cognitoUser.globalSignOutInBackground(genericHandler);

            cognitoUser.signOut();
        } else Log.e("user null", "init: ");

    }

    /**
     * Binds the five clickable views, all handled by this activity's onClick.
     */
    private void init() {
        emailLay = findViewById(R.id.rl_email);
        iv_back = findViewById(R.id.iv_back);
        gmailLay = findViewById(R.id.rl_gmail);
        signInLay = findViewById(R.id.ll_sign_in);
        tvLearnMore = findViewById(R.id.tvLearnMore);
        emailLay.setOnClickListener(this);
        gmailLay.setOnClickListener(this);
        signInLay.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        tvLearnMore.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Email, login and learn-more share request code 900. onActivityResult does nothing for
        // that code, so results from those screens are only passed on to super.
        switch (v.getId()) {
            case R.id.rl_email:
                startActivityForResult(new Intent(context, SignUp.class), 900);
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.rl_gmail:
                signIn();
                break;
            case R.id.ll_sign_in:
                startActivityForResult(new Intent(context, Login.class), 900);
                break;
            case R.id.tvLearnMore:
                Intent learnMore = new Intent(context, LearnMore.class);
                startActivityForResult(learnMore, 900);
                break;
        }
    }

    /**
     * Request code 1 must match the check in onActivityResult, or the Google result is not
     * handled.
     */
    private void signIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 1);
    }

    /**
     * Signs the Google account out of this client; the completion listener does nothing.
     */
    private void signOut() {
        googleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the superclass before checking for the Google sign-in code.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
// The Task returned from this call is always completed, no need to attach
// a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(
                    data);
            handleSignInResult(task);
        }
    }


    /**
     * getResult throws ApiException when sign-in failed or was cancelled. That is caught below and
     * only logged, so no provider or logins are set in that case.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "YOUR_IDENTITY_POOL_ID", // identity pool ID
                    Regions.US_EAST_2);
            // Clears any identity and credentials cached from an earlier session before the new
            // Google login is set.
            credentialsProvider.clear();

            // Called when Cognito reports a change of identity ID; it only logs.
            credentialsProvider.registerIdentityChangedListener((oldIdentityId, newIdentityId) -> Log.e("credentialsProvider", "handleSignInResult: "));

            AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
            AccountManager.get(this).getAccountsByType("com.google");

            Map<String, String> logins = new HashMap<>();
            // "accounts.google.com" is the provider key Cognito uses for Google tokens.
            // requireNonNull throws NullPointerException if the account carries no ID token.
            logins.put("accounts.google.com", Objects.requireNonNull(account.getIdToken()));
            credentialsProvider.setLogins(logins);

            // After the clear above, nothing is cached, so the provider asks the identity pool for
            // an ID using the Google login just set.
            String cognitoId = credentialsProvider.getIdentityId();
            Log.d("LogTag", "my ID is " + cognitoId);
        } catch (ApiException e) {
            // Logs the status message of the failed sign-in; the user stays on this screen.
            Log.w("ppp", "signInResult:failed code=" + e.getStatusMessage());
        }
    }


}
