/* Stand-in for the Cognito user-pool SDK (aws-android-sdk-cognitoidentityprovider below 2.16.0); no service is called. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.UUID;

/** The tokens of a sign-in; here random values that nothing checks. */
public class CognitoUserSession {
    private final String username;
    private final String idToken = UUID.randomUUID().toString();
    private final String accessToken = UUID.randomUUID().toString();
    private final String refreshToken = UUID.randomUUID().toString();

    CognitoUserSession(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
