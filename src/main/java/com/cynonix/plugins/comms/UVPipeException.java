/*
 * Exception carrying an error category, the underlying exception and the command text, which
 * getErrorObject turns into the JSON object sent to the Cordova error callback, while getErrorType
 * lets comms pick the ReConnect retry path.
 */
package com.cynonix.plugins.comms;

import org.json.JSONException;
import org.json.JSONObject;

public class UVPipeException extends Exception {

    private Exception _baseException;
    private String _baseCommand;
    private UVPipeErrorType _errorType;

    public UVPipeException(UVPipeErrorType et,Exception baseException,String command) {
        _errorType = et;
        _baseException = baseException;
        _baseCommand = command;
    }

    /**
     * Builds keys errorCode, exception (the base exception's message) and errorDesc.
     */
    public JSONObject getErrorObject() throws JSONException {

        JSONObject errObj = new JSONObject();

        errObj.put("errorCode",_errorType);
        errObj.put("exception",_baseException.getMessage());
        String errDesc = "Unknown";
        // Each listed category maps to its own name; any other value keeps "Unknown".
        switch (_errorType) {
            case Connection:
                errDesc = "Connection";
                break;
            case Communication:
                errDesc = "Communication";
                break;
            case Response:
                errDesc = "Response";
                break;
            case ReConnect:
                errDesc = "ReConnect";
                break;
        }

        errObj.put("errorDesc",errDesc);

        return errObj;
    }

    public UVPipeErrorType getErrorType() {
        return _errorType;
    }


}
