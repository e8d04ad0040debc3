/*
 * Parses a reply body whose first character is a status flag: it records whether the reply is an
 * error, drops the flag and CR LF pairs, and exposes the result as a JSON object for the success
 * callback or as a Response-type UVPipeException.
 */
package com.cynonix.plugins.comms;

import org.json.JSONException;
import org.json.JSONObject;

public class UVPipeResponse {

    private static final String LOG_TAG = "U2Pipe";
    private boolean _isError;
    private String _response;
    private String _request;

    private static String _newLine;

    /**
     * Builds the two-character CR LF sequence from char codes 13 and 10.
     */
    static
    { char[] newline = { 13 , 10 };
        _newLine = String.valueOf(newline);}

    public UVPipeResponse(String response,String request) {

        String _isErrorFormat = "0";

        // A null or empty reply counts as an error and leaves _response null.
        if (response == null || response.isEmpty()) {
            _isError = true;
        } else {
            /*----------------------------------------------------------------*/
            /* First char indicates if error or not. 0 = Error                */
            /*----------------------------------------------------------------*/
            if (response.startsWith(_isErrorFormat)) {
                // Only a leading "0" marks an error; any other first character is success.
                _isError = true;
            }
            // For example, "1OK\r\n" becomes "OK\r\n" here and "OK" after the step below.
            _response = response.substring(1);

            /*----------------------------------------------------------------*/
            /* In some responses a carridge return is added                   */
            /*----------------------------------------------------------------*/
            if (_response.endsWith(_newLine)) {
                // Removes every CR LF pair in the text, not only the trailing one, and only when
                // the text ends with one.
                _response = _response.replaceAll(_newLine,"");
            }
        }
        _request = request;
    }

    /**
     * Returns keys error, response and request for the success callback.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("error", _isError);
        ret.put("response", _response);
        ret.put("request", _request);
        return ret;
    }

    public boolean IsError() {
        return _isError;
    }

    public UVPipeException BuildUVPipeException() {
        // The reply text becomes the base exception's message, so getErrorObject reports it under
        // "exception".
        Exception ex = new Exception(_response);
        return new UVPipeException(UVPipeErrorType.Response,ex,_request);
    }

}
