/* Stand-in for the Cognito user-pool SDK (aws-android-sdk-cognitoidentityprovider below 2.16.0); no service is called. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.List;

public interface ChooseMfaContinuation extends ChallengeContinuation {
    List<String> getMfaOptions();
}
