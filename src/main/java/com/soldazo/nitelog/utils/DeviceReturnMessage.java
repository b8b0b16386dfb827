/*
 * Holds one status reply from the device: a numeric return code, a readable name for it, a
 * locked-control flag and the raw reply bytes. set_returnCode refreshes the name through the
 * private switch each time it is called, so the name follows the code. Calling set_returnCodeText
 * afterwards replaces the name only until the next code is set. Until set_returnCode is first
 * called, the code is 0 (the MSG_Acknowledged value) while the name is still null.
 */
package com.soldazo.nitelog.utils;

/*
 Universal status message from the device
*/

public class DeviceReturnMessage {

    private int _returnCode;
    private String _returnCodeText;
    private boolean _lockedControl;
    /**
     * Package-visible raw reply; the setter stores the caller's array reference itself, so later
     * changes to that array show up here.
     */
    byte[] returnMessage;

    public int get_returnCode() {
        return _returnCode;
    }

    public void set_returnCode(int _returnCode) {
        this._returnCode = _returnCode;

        // Recomputed on every code change, so the name never lags behind the code, unless
        // set_returnCodeText is called later.
        SetReturnCodeText();
    }

    public String get_returnCodeText() {
        return _returnCodeText;
    }

    /**
     * Overrides the derived name; the next set_returnCode call overwrites this text again.
     */
    public void set_returnCodeText(String _returnCodeText) {
        this._returnCodeText = _returnCodeText;
    }

    public byte[] getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(byte[] returnMessage) {
        this.returnMessage = returnMessage;
    }

    public boolean is_lockedControl() {
        return _lockedControl;
    }

    public void set_lockedControl(boolean _lockedControl) {
        this._lockedControl = _lockedControl;
    }

    /**
     * The case labels mix int and byte constants; the byte ones widen to int, so -2 matches
     * MSG_BadCheckSum. Code -8 is both MSG_NoResponse and MSG_NoFlowSensor, so it always yields
     * "MSG_NoResponse".
     */
    private void SetReturnCodeText() {

        switch (_returnCode) {
            case MessageReturnCodes.MSG_Acknowledged:
                _returnCodeText = "MSG_Acknowledged";
                break;
            case MessageReturnCodes.MSG_UnknownMessage:
                _returnCodeText = "MSG_UnknownMessage";
                break;
            case MessageReturnCodes.MSG_BadCheckSum:
                _returnCodeText = "MSG_BadCheckSum";
                break;
            case MessageReturnCodes.MSG_CommsAreLocked:
                _returnCodeText = "MSG_CommsAreLocked";
                break;
            case MessageReturnCodes.MSG_PasswordDoesNotMatch:
                _returnCodeText = "MSG_PasswordDoesNotMatch";
                break;
            case MessageReturnCodes.MSG_NotInStandby:
                _returnCodeText = "MSG_NotInStandby";
                break;
            case MessageReturnCodes.MSG_ValueOutOfRange:
                _returnCodeText = "MSG_ValueOutOfRange";
                break;
            case MessageReturnCodes.MSG_FileError:
                _returnCodeText = "MSG_FileError";
                break;
            case MessageReturnCodes.MSG_ParameterLocked:
                _returnCodeText = "MSG_ParameterLocked";
                break;
            case MessageReturnCodes.MSG_NoResponse:
                _returnCodeText = "MSG_NoResponse";
                break;
            case MessageReturnCodes.MSG_UploadFailedInProgress:
                _returnCodeText = "MSG_UploadFailedInProgress";
                break;
            case MessageReturnCodes.MSG_UploadCompletedInProgress:
                _returnCodeText = "MSG_UploadCompletedInProgress";
                break;
            case MessageReturnCodes.MSG_FunctionNotSupported:
                _returnCodeText = "MSG_FunctionNotSupported";
                break;
            case MessageReturnCodes.MSG_MessageConflict:
                _returnCodeText = "MSG_MessageConflict";
                break;
            case MessageReturnCodes.MSG_MessageNotSent:
                _returnCodeText = "MSG_MessageNotSent";
                break;
            case MessageReturnCodes.MSG_DeviceNotConnected:
                _returnCodeText = "MSG_DeviceNotConnected";
                break;
            case MessageReturnCodes.MSG_MessageFailed:
                _returnCodeText = "MSG_MessageFailed";
                break;
            case MessageReturnCodes.MSG_UnknownMessage_Z1:
                _returnCodeText = "MSG_UnknownMessage_Z1";
                break;
            case MessageReturnCodes.MSG_UnknownMessage_V5060:
                _returnCodeText = "MSG_UnknownMessage_V5060";
                break;
            case MessageReturnCodes.MSG_UnknownMessage_V45:
                _returnCodeText = "MSG_UnknownMessage_V45";
                break;
            // Any value without a case lands here, for example -13
            // (MSG_UploadIncompleteInProgress) or -100.
            default:
                _returnCodeText = "Unknown Return Code";
        }
    }
}
