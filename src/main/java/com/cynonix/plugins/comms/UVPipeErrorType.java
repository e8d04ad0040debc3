package com.cynonix.plugins.comms;

/**
 * The kinds of failure that UVPipe reports, as errorCode and errorDesc of the error object.
 */
public enum UVPipeErrorType {
    Connection,
    Communication,
    Response,
    ReConnect
}
