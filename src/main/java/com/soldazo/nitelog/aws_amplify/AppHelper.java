/*
 * Keeps, in static fields, the Cognito user pool built by init and the values the sign-in screens
 * hand over: the user name, session, new device and a first sign-in's attributes. getPool returns
 * null until init has run, and each later call to init replaces the pool. The setters only store
 * the given references, and each call overwrites the previous value.
 */
package com.soldazo.nitelog.aws_amplify;

import android.content.Context;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the app's Cognito user pool and what the sign-in screens hand over.
 */
public class AppHelper {
    /**
     * The pool id, app client id, client secret and region that init passes to the CognitoUserPool
     * constructor.
     */
    private static final String userPoolId = "YOUR_USER_POOL_ID";
    private static final String clientId = "YOUR_APP_CLIENT_ID";
    private static final String clientSecret = "YOUR_APP_CLIENT_SECRET";
    private static final Regions cognitoRegion = Regions.US_EAST_2;

    // Sign-up and profile view hints (and labels) to Cognito attribute names.
    private static final Map<String, String> signUpFieldsC2O = new HashMap<>();

    static {
        // Values are standard Cognito attribute names, or custom attributes carrying the "custom:"
        // prefix.
        signUpFieldsC2O.put("Given name", "given_name");
        signUpFieldsC2O.put("Family name", "family_name");
        signUpFieldsC2O.put("Name", "name");
        signUpFieldsC2O.put("Birthdate", "birthdate");
        signUpFieldsC2O.put("Patient ID", "custom:patientId");
        signUpFieldsC2O.put("Email", "email");
        signUpFieldsC2O.put("Phone number", "phone_number");
        signUpFieldsC2O.put("Sleep Start Time", "custom:sleepTime");
    }

    /**
     * Static, so one copy is shared by every screen for the life of the process.
     */
    private static CognitoUserPool userPool;
    private static String user;
    private static CognitoUserSession currSession;
    private static CognitoDevice newDevice;
    private static Map<String, String> firstTimeLogInUserAttributes;
    private static List<String> firstTimeLogInRequiredAttributes;

    public static void init(Context context) {
        userPool = new CognitoUserPool(context, userPoolId, clientId, clientSecret, cognitoRegion);
    }

    public static CognitoUserPool getPool() {
        return userPool;
    }

    /**
     * Returns the map itself rather than a copy, so a caller's changes alter the shared map.
     */
    public static Map<String, String> getSignUpFieldsC2O() {
        return signUpFieldsC2O;
    }

    /** The service's own message, without the " (Service: ...)" suffix the SDK appends. */
    public static String formatException(Exception exception) {
        if (exception instanceof AmazonServiceException) {
            return ((AmazonServiceException) exception).getErrorMessage();
        }
        // For any other exception this is getMessage, which may be null.
        return exception.getMessage();
    }

    public static void setUser(String newUser) {
        user = newUser;
    }

    public static void setCurrSession(CognitoUserSession session) {
        currSession = session;
    }

    public static void newDevice(CognitoDevice device) {
        newDevice = device;
    }

    public static void setUserAttributeForDisplayFirstLogIn(Map<String, String> currAttributes, List<String> requiredAttributes) {
        // Stores the given map and list themselves, not copies.
        firstTimeLogInUserAttributes = currAttributes;
        firstTimeLogInRequiredAttributes = requiredAttributes;
    }
}
