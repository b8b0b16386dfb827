/* Stand-in for the Cognito user-pool SDK (aws-android-sdk-cognitoidentityprovider below 2.16.0); no service is called. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.SharedPreferences;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool.fail;
import static com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool.post;

/** A user of the stand-in pool, named by username or verified email; the work is done at the call. */
public class CognitoUser {
    private static final String CODE_MISMATCH = "Invalid verification code provided, please try again.";
    private static final String NOT_FOUND = "Username/client id combination not found.";

    private final CognitoUserPool pool;
    private final SharedPreferences store;
    private final String userId;

    CognitoUser(CognitoUserPool pool, String userId) {
        this.pool = pool;
        this.store = pool.store;
        this.userId = userId;
    }

    public String getUserPoolId() {
        return pool.getUserPoolId();
    }

    public void signOut() {
        String username = pool.username(userId);
        if (username != null) {
            pool.setSignedIn(username, false);
        }
    }

    public void globalSignOutInBackground(GenericHandler callback) {
        String username = pool.username(userId);
        if (username == null) {
            fail("UserNotFoundException", "User does not exist.", callback::onFailure);
            return;
        }
        // Signs out on this phone only, where the SDK's global sign-out has the service revoke
        // every token the user holds.
        pool.setSignedIn(username, false);
        post(callback::onSuccess);
    }

    public void deleteUserInBackground(GenericHandler callback) {
        String username = pool.username(userId);
        if (username == null) {
            fail("UserNotFoundException", "User does not exist.", callback::onFailure);
            return;
        }
        pool.setSignedIn(username, false);
        SharedPreferences.Editor editor = store.edit();
        for (String key : store.getAll().keySet()) {
            if (key.startsWith(username + "/")) {
                editor.remove(key);
            }
        }
        editor.apply();
        post(callback::onSuccess);
    }

    /** Asks the handler for the password through getAuthenticationDetails, then checks it. */
    public void getSessionInBackground(final AuthenticationHandler callback) {
        final AuthenticationContinuation continuation = new AuthenticationContinuation() {
            private AuthenticationDetails details;

            @Override
            public void setAuthenticationDetails(AuthenticationDetails authenticationDetails) {
                details = authenticationDetails;
            }

            @Override
            public void continueTask() {
                authenticate(details, callback);
            }
        };
        // Always asks for details, where the SDK first hands back a still-valid cached session, or
        // refreshes it, without calling getAuthenticationDetails.
        post(() -> callback.getAuthenticationDetails(continuation, userId));
    }

    private void authenticate(AuthenticationDetails details, final AuthenticationHandler callback) {
        final String username = pool.username(details.getUserId());
        if (username == null) {
            fail("UserNotFoundException", "User does not exist.", callback::onFailure);
        } else if (!store.getString(username + "/password", "").equals(details.getPassword())) {
            fail("NotAuthorizedException", "Incorrect username or password.", callback::onFailure);
        } else if (!store.getBoolean(username + "/confirmed", false)) {
            fail("UserNotConfirmedException", "User is not confirmed.", callback::onFailure);
        } else {
            pool.setSignedIn(username, true);
            post(() -> callback.onSuccess(new CognitoUserSession(username), null));
        }
    }

    /** forcedAliasCreation is not used: a verified email names its user whether or not another has it. */
    public void confirmSignUpInBackground(String confirmationCode, boolean forcedAliasCreation, GenericHandler callback) {
        String username = pool.username(userId);
        if (username == null) {
            fail("UserNotFoundException", NOT_FOUND, callback::onFailure);
        } else if (store.getBoolean(username + "/confirmed", false)) {
            fail("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED", callback::onFailure);
        } else if (!confirmationCode.equals(store.getString(username + "/code/confirm", null))) {
            fail("CodeMismatchException", CODE_MISMATCH, callback::onFailure);
        } else {
            store.edit().putBoolean(username + "/confirmed", true)
                    .putString(username + "/attr/email_verified", "true")
                    .remove(username + "/code/confirm").apply();
            post(callback::onSuccess);
        }
    }

    public void resendConfirmationCodeInBackground(final VerificationHandler callback) {
        String username = pool.username(userId);
        if (username == null) {
            fail("UserNotFoundException", NOT_FOUND, callback::onFailure);
        } else if (store.getBoolean(username + "/confirmed", false)) {
            fail("InvalidParameterException", "User is already confirmed.", callback::onFailure);
        } else {
            final CognitoUserCodeDeliveryDetails details = pool.deliverCode(username, "confirm", "email");
            post(() -> callback.onSuccess(details));
        }
    }

    public void forgotPasswordInBackground(final ForgotPasswordHandler callback) {
        final String username = pool.username(userId);
        if (username == null) {
            fail("UserNotFoundException", NOT_FOUND, callback::onFailure);
            return;
        }
        if (!"true".equals(store.getString(username + "/attr/email_verified", null))) {
            fail("InvalidParameterException",
                    "Cannot reset password for the user as there is no registered/verified email or phone_number",
                    callback::onFailure);
            return;
        }
        final CognitoUserCodeDeliveryDetails details = pool.deliverCode(username, "forgot", "email");
        final ForgotPasswordContinuation continuation = new ForgotPasswordContinuation() {
            private String password;
            private String verificationCode;

            @Override
            public CognitoUserCodeDeliveryDetails getParameters() {
                return details;
            }

            @Override
            public void setPassword(String password) {
                this.password = password;
            }

            @Override
            public void setVerificationCode(String verificationCode) {
                this.verificationCode = verificationCode;
            }

            @Override
            public void continueTask() {
                String code = store.getString(username + "/code/forgot", null);
                if (code == null || !code.equals(verificationCode)) {
                    fail("CodeMismatchException", CODE_MISMATCH, callback::onFailure);
                    return;
                }
                // Any new password is taken here, where the service rejects one that breaks the
                // pool's password policy.
                store.edit().putString(username + "/password", password).remove(username + "/code/forgot").apply();
                post(callback::onSuccess);
            }
        };
        post(() -> callback.getResetCode(continuation));
    }

    /** A changed email is unverified until verifyAttributeInBackground gets the code sent to it. */
    public void updateAttributesInBackground(CognitoUserAttributes attributes, final UpdateAttributesHandler callback) {
        String username = pool.username(userId);
        if (username == null) {
            fail("UserNotFoundException", "User does not exist.", callback::onFailure);
            return;
        }
        final List<CognitoUserCodeDeliveryDetails> verifications = new ArrayList<>();
        for (Map.Entry<String, String> attribute : attributes.attributes.entrySet()) {
            store.edit().putString(username + "/attr/" + attribute.getKey(), attribute.getValue()).apply();
            if ("email".equals(attribute.getKey())) {
                store.edit().putString(username + "/attr/email_verified", "false").apply();
                verifications.add(pool.deliverCode(username, "email", "email"));
            }
        }
        post(() -> callback.onSuccess(verifications));
    }

    public void verifyAttributeInBackground(String attributeName, String verificationCode, GenericHandler callback) {
        String username = pool.username(userId);
        if (username == null) {
            fail("UserNotFoundException", "User does not exist.", callback::onFailure);
        } else if (!verificationCode.equals(store.getString(username + "/code/" + attributeName, null))) {
            fail("CodeMismatchException", CODE_MISMATCH, callback::onFailure);
        } else {
            store.edit().putString(username + "/attr/" + attributeName + "_verified", "true")
                    .remove(username + "/code/" + attributeName).apply();
            post(callback::onSuccess);
        }
    }
}
