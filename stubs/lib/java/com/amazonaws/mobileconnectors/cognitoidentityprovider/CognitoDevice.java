/* Stand-in for the Cognito user-pool SDK (aws-android-sdk-cognitoidentityprovider below 2.16.0); no service is called. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

/** A remembered device; this stand-in pool does not track devices, so sign-in hands on null. */
public class CognitoDevice {
}
