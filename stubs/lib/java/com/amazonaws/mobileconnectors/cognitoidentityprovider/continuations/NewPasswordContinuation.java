/* Stand-in for the Cognito user-pool SDK (aws-android-sdk-cognitoidentityprovider below 2.16.0); no service is called. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.List;
import java.util.Map;

public interface NewPasswordContinuation extends ChallengeContinuation {
    Map<String, String> getCurrentUserAttributes();

    List<String> getRequiredAttributes();
}
