/* Stand-in for the Cognito user-pool SDK (aws-android-sdk-cognitoidentityprovider below 2.16.0); no service is called. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface AuthenticationContinuation {
    void setAuthenticationDetails(AuthenticationDetails authenticationDetails);

    /** Checks the details given and answers the handler of the sign-in. */
    void continueTask();
}
