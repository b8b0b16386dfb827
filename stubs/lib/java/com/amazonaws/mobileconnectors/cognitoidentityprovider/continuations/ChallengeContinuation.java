/* Stand-in for the Cognito user-pool SDK (aws-android-sdk-cognitoidentityprovider below 2.16.0); no service is called. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.Map;

/** A challenge during sign-in; this stand-in pool has no MFA and no admin-created users, so it sends none. */
public interface ChallengeContinuation {
    String getChallengeName();

    Map<String, String> getParameters();
}
