/* Stand-in for the Cognito user-pool SDK (aws-android-sdk-cognitoidentityprovider below 2.16.0); no service is called. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.regions.Regions;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A user pool kept on the phone: its users (password, confirmed state, attributes, pending codes) live in
 * the app's SharedPreferences file "CognitoStandIn.&lt;pool id&gt;", under keys "&lt;username&gt;/...".
 * Each verification code is "delivered" by writing it to the log (tag "CognitoStandIn"). Handlers are
 * answered on the main thread's Looper.
 */
public class CognitoUserPool {
    static final String TAG = "CognitoStandIn";
    private static final String LAST_AUTH_USER = "lastAuthUser";
    private static final SecureRandom random = new SecureRandom();

    private final String userPoolId;
    final SharedPreferences store;

    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
        this.userPoolId = userPoolId;
        store = context.getApplicationContext().getSharedPreferences(TAG + "." + userPoolId, Context.MODE_PRIVATE);
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(this, userId);
    }

    /** The user who signed in last and has not signed out, or null. */
    public CognitoUser getCurrentUser() {
        String username = store.getString(LAST_AUTH_USER, null);
        return username == null ? null : getUser(username);
    }

    public void signUpInBackground(final String userId, String password, CognitoUserAttributes userAttributes,
                                   Map<String, String> validationData, final SignUpHandler callback) {
        if (store.contains(userId + "/password")) {
            fail("UsernameExistsException", "User already exists", callback::onFailure);
            return;
        }
        SharedPreferences.Editor editor = store.edit()
                .putString(userId + "/password", password)
                .putBoolean(userId + "/confirmed", false);
        for (Map.Entry<String, String> attribute : userAttributes.attributes.entrySet()) {
            editor.putString(userId + "/attr/" + attribute.getKey(), attribute.getValue());
        }
        editor.apply();
        final CognitoUser user = getUser(userId);
        final CognitoUserCodeDeliveryDetails details = deliverCode(userId, "confirm", "email");
        post(() -> callback.onSuccess(user, false, details));
    }

    String getUserPoolId() {
        return userPoolId;
    }

    /** The username that userId names: a username, or the verified email of one user; null if none. */
    String username(String userId) {
        if (store.contains(userId + "/password")) {
            return userId;
        }
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.endsWith("/attr/email") && entry.getValue().equals(userId)) {
                String username = key.substring(0, key.length() - "/attr/email".length());
                if ("true".equals(store.getString(username + "/attr/email_verified", null))) {
                    return username;
                }
            }
        }
        return null;
    }

    void setSignedIn(String username, boolean signedIn) {
        if (signedIn) {
            store.edit().putString(LAST_AUTH_USER, username).apply();
        } else if (username.equals(store.getString(LAST_AUTH_USER, null))) {
            store.edit().remove(LAST_AUTH_USER).apply();
        }
    }

    /** Makes a new code for purpose, keeps it as the user's pending one and writes it to the log. */
    CognitoUserCodeDeliveryDetails deliverCode(String username, String purpose, String attributeName) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        String destination = store.getString(username + "/attr/email", username);
        store.edit().putString(username + "/code/" + purpose, code).apply();
        Log.i(TAG, "Verification code (" + purpose + ") for " + destination + ": " + code);
        return new CognitoUserCodeDeliveryDetails(destination, "EMAIL", attributeName);
    }

    /** Answers on the main thread, as the SDK does after its background work. */
    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    interface Failure {
        void onFailure(Exception exception);
    }

    /** Posts a service error formatted as the AWS SDK formats them. */
    static void fail(String errorCode, String message, final Failure callback) {
        final AmazonServiceException exception = new AmazonServiceException(message);
        exception.setServiceName("AmazonCognitoIdentityProvider");
        exception.setStatusCode(400);
        exception.setErrorType(AmazonServiceException.ErrorType.Client);
        exception.setErrorCode(errorCode);
        exception.setRequestId(UUID.randomUUID().toString());
        post(() -> callback.onFailure(exception));
    }
}
