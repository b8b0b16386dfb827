/*
 * Defines the device reply codes: 0 means acknowledged and every other value is negative. Small
 * codes are declared as byte and the wider device-specific codes as int, and all of them widen to
 * int when compared with a return code.
 */
package com.soldazo.nitelog.utils;

public class MessageReturnCodes {

    // Return Codes
    public final static int MSG_Acknowledged = 0;

    public final static int MSG_UnknownMessage = -1;
    public final static byte MSG_BadCheckSum = -2;
    public final static byte MSG_CommsAreLocked = -3;
    public final static byte MSG_PasswordDoesNotMatch = -4;
    public final static byte MSG_NotInStandby = -5;

    public final static byte MSG_ValueOutOfRange = -6;
    public final static byte MSG_FileError = -7;

    public final static byte MSG_ParameterLocked = -9;
    public final static byte MSG_FunctionNotSupported = -10;
    public final static byte MSG_UploadFailedInProgress = -11;
    public final static byte MSG_UploadCompletedInProgress = -12;
    public final static byte MSG_UploadIncompleteInProgress = -13;

    /**
     * The -96 to -99 group covers failures on the sending side, such as no connection or a message
     * not sent.
     */
    public final static byte MSG_MessageConflict = -96;
    public final static byte MSG_DeviceNotConnected = -97;
    public final static byte MSG_MessageNotSent = -98;
    public final static byte MSG_MessageFailed = -99;

    /**
     * These two share -8, so code that checks the value cannot tell them apart, and a switch can
     * have only one of them as a case label.
     */
    public final static byte MSG_NoFlowSensor = -8;
    public final static byte MSG_NoResponse = -8;

    // Device-specific unknown message codes
    public final static int MSG_UnknownMessage_V5060 = -301;
    public final static int MSG_UnknownMessage_Z1 = -101;
    public final static int MSG_UnknownMessage_V45 = -201;
}
