/* Stand-in for the Cognito user-pool SDK (aws-android-sdk-cognitoidentityprovider below 2.16.0); no service is called. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserCodeDeliveryDetails {
    private final String destination;
    private final String deliveryMedium;
    private final String attributeName;

    CognitoUserCodeDeliveryDetails(String destination, String deliveryMedium, String attributeName) {
        this.destination = destination;
        this.deliveryMedium = deliveryMedium;
        this.attributeName = attributeName;
    }

    public String getDestination() {
        return destination;
    }

    public String getDeliveryMedium() {
        return deliveryMedium;
    }

    public String getAttributeName() {
        return attributeName;
    }
}
