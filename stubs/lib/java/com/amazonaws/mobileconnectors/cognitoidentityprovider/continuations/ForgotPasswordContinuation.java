/* Stand-in for the Cognito user-pool SDK (aws-android-sdk-cognitoidentityprovider below 2.16.0); no service is called. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public interface ForgotPasswordContinuation {
    /** Where the reset code went. */
    CognitoUserCodeDeliveryDetails getParameters();

    void setPassword(String password);

    void setVerificationCode(String verificationCode);

    /** Sets the new password if the code matches, then answers the handler. */
    void continueTask();
}
