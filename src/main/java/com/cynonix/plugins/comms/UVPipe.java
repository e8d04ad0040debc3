/*
 * Cordova plugin that, for the "comms" action, opens a TCP socket to a given host and port, sends
 * a command and its arguments as one length-prefixed string, reads a length-prefixed reply, and
 * passes it to the JavaScript success or error callback. Control runs from execute to comms, which
 * connects, writes the request, calls read for a six-digit length and again for the body, and
 * hands the body to UVPipeResponse. The socket and stream fields are the one connection shared by
 * comms, read and closeSocket. Failures become UVPipeException, and a ReConnect failure makes
 * comms close the socket and call itself once more.
 */
package com.cynonix.plugins.comms;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UVPipe extends CordovaPlugin {

	private static final String LOG_TAG = "U2Pipe";
	private static final String EXECUTE_ACTION = "comms";
	/**
	 * Opened in comms, read from by read, and closed and cleared by closeSocket.
	 */
	private BufferedInputStream _in;
	private BufferedOutputStream _out;
	private Socket _socket;
    /**
     * Counts ReConnect retries within one execute call.
     */
    private int _executeCount = 0;

	/**
	 * Encodes one byte per character for characters in this set, so the character count used as
	 * the length prefix matches the bytes sent.
	 */
	private final static String SERVER_ENCODING = "ISO-8859-1";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = false;

		if (action.equals(EXECUTE_ACTION)) {

			// init the conection counter
			_executeCount = 0;
			comms(args, callbackContext);
			result = true;
		}
		return result;
	}

	/**
	 * Expects args as host, port, command, array of extra arguments, and an optional read timeout
	 * in milliseconds at index 4; a missing required entry makes getString, getInt or getJSONArray
	 * throw JSONException.
	 */
	private void comms(JSONArray args , CallbackContext callbackContext ) throws JSONException  {

		int port = 0;
		String address = null;
		String txtCommand = null;
        String fullCommand;
		JSONArray argsList = null;
		int timeout = -1;

		address = args.getString(0);
		port = args.getInt(1);
		txtCommand = args.getString(2);
		argsList = args.getJSONArray(3);

		// A failed lookup is ignored, leaving the original host string for InetSocketAddress to
		// resolve.
		try {
			InetAddress inet = InetAddress.getByName(address);
            address = inet.getHostAddress();
		} catch (Exception ex) {
		}

		if (args.length() >= 5) {
			timeout = args.getInt(4);
		}

		_socket = new Socket();

		// A timeout that is missing or given as -1 becomes a 10000 ms read timeout.
		if (timeout == -1) { timeout = 10000; }

        fullCommand = txtCommand;
        // For example, command "LIST" with args ["A","B"] becomes "LIST A B".
        for (int i = 0 ; i < argsList.length() ; i ++ ) {
			fullCommand += " " + argsList.getString(i);
		}

		Log.i(LOG_TAG, "Details=" + address + "(" + port + ")");
		Log.i(LOG_TAG, "Command=" + fullCommand);

		try {

			try {

				try {

					// The 5000 ms connect timeout is fixed and separate from the read timeout set
					// below.
					_socket.connect(new InetSocketAddress(address, port), 5000);
					_socket.setSoTimeout(timeout);
					_socket.setSoLinger(false, 0);
					_in = new BufferedInputStream(_socket.getInputStream());
					_out = new BufferedOutputStream(_socket.getOutputStream());

				} catch (Exception ex) {

					Log.e(LOG_TAG,"Comms Error",ex);

					throw new UVPipeException(UVPipeErrorType.Communication,ex,fullCommand);
				}

				// Send the command followed by the args ( only comms is supported )
				/*--------------------------------------------------------------------*/
				/* Each command is preceeded by a 6 digit decimal value in ascii      */
				/* format which contains the length of the command text. The returned */
				/* response is always proceeded with the length. Simply read the      */
				/* first 6 bytes then read the amount indicated.                      */
				/*--------------------------------------------------------------------*/

                int commandLength = fullCommand.length();
                // For example, "LIST A B" has 8 characters and is sent as "000008LIST A B";
                // lengths above 999999 print more than six digits.
                NumberFormat formatter = new DecimalFormat("000000");
                String lengthPrefix = formatter.format(commandLength);

                String stringToWrite = lengthPrefix + fullCommand;
				byte[] bytesToWrite = stringToWrite.getBytes(SERVER_ENCODING);
				Log.i(LOG_TAG, "Writing " + stringToWrite);
				_out.write(bytesToWrite);
				_out.flush();

				/*----------------------------------------------------------------*/
				/* Get the response length                                        */
				/*----------------------------------------------------------------*/
				String rawResponseLength = read(6);
				Log.i(LOG_TAG, "Length to read " + rawResponseLength);

				int lengthToRead = 0;
				try {
				    // A null or non-numeric prefix leaves 0, which the check below reports as a
				    // Communication error.
				    lengthToRead = Integer.parseInt(rawResponseLength);
                } catch (NumberFormatException numex) {}

				if (lengthToRead <= 0) {
					throw new UVPipeException(UVPipeErrorType.Communication,new Exception("Unable to read data from Socket"),fullCommand);
				}

				/*----------------------------------------------------------------*/
				/* read the response                                              */
				/*----------------------------------------------------------------*/
				String rawResponse = read(lengthToRead);

				UVPipeResponse response = new UVPipeResponse(rawResponse, fullCommand);

				if (response.IsError()) {
					// Rethrown so a server-flagged error reaches the same catch and error callback
					// as other UVPipeException failures.
					throw response.BuildUVPipeException();
				} else {
					/* success */
					callbackContext.success(response.getJSONObject());
				}

			}  catch (UVPipeException u2pEx) {

				Log.e(LOG_TAG, "Comms Error", u2pEx);

				// The counter lives across recursive comms calls and is reset only in execute; a
				// ReConnect is retried once.
				if (u2pEx.getErrorType() == UVPipeErrorType.ReConnect) {
					// Closed before retrying so the recursive call opens a fresh socket into the
					// same fields.
					closeSocket();
					_executeCount+=1;
					// The first ReConnect raises the counter to 1 and retries; a ReConnect in that
					// retry raises it to 2 and stops.
					if (_executeCount < 2) {
						try { Thread.sleep( 1000 ); } catch (Exception ex) {}
						comms(args,callbackContext);
					}
				}
				callbackContext.error(u2pEx.getErrorObject());

			} catch (Exception ex) {

				// Any other failure, such as a write error or a read timeout from the socket, is
				// reported as a Connection error.
				Log.e(LOG_TAG,"Comms Error",ex);

				UVPipeException uvpipeEx = new UVPipeException(UVPipeErrorType.Connection,ex,fullCommand);

				callbackContext.error(uvpipeEx.getErrorObject());
			}

		} finally {
			// Runs on every outcome, including after a recursive retry has already closed its own
			// socket.
			closeSocket();
		}
	}

	/**
	 * Closes the streams and socket only when the socket has connected, and ignores close errors;
	 * nulling the streams keeps a second call from closing them again.
	 */
	private void closeSocket() {
		try {
			if (_socket != null) {
				if (_socket.isConnected()) {
					if (_in != null) {
						_in.close();
					}
					if (_out != null) {
						_out.close();
					}
					_socket.close();
					_in = null;
					_out = null;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Collects up to byteCount bytes in chunks of at most 1024, over at most 1000 read calls, and
	 * decodes them with the server encoding, or returns null when no bytes arrived.
	 */
	private String read(int byteCount) throws Exception {

		String returnString = "";
		Log.i(LOG_TAG, "Reading " + byteCount);

		int readLength = 0;

		ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteArrayOut);

		int readAttempt = 0;
		int maxReadAttempt = 1000;

		while (byteCount > readLength && readAttempt < maxReadAttempt) {
			readAttempt += 1;

			// On the third pass with nothing read yet, throws ReConnect, which comms turns into
			// one retry.
			if (readAttempt > 2 && readLength == 0) {
				throw new UVPipeException(UVPipeErrorType.ReConnect,new Exception("Unable to read data"),null);
			}

			// For example, byteCount 2500 asks for 1024, then 1024, then 452 if each read fills
			// its buffer.
			int attempBytes = byteCount - readLength;

			byte[] b;

			if (attempBytes < 1024) {
				//--------------------------------------------------------------------------
				// Attempt to read the remaining amount of data into the buffer - this is a blocking  method
				//--------------------------------------------------------------------------
				b = new byte[attempBytes];
			} else {
				//--------------------------------------------------------------------------
				// Don't try and read more than 1kb at a time
				//--------------------------------------------------------------------------
				b = new byte[1024];
			}

			Log.i(LOG_TAG, "Read Attempt " + readAttempt + " Remaining " + attempBytes);
			// May return fewer bytes than asked, so the loop keeps going; it blocks up to the
			// socket's read timeout.
			int readCount = _in.read(b, 0, b.length);

			dataOut.write(b, 0, readCount);
			readLength = readLength + readCount;
			Log.i(LOG_TAG, "Read Attempt Complete - " + readCount);

		}

		Log.i(LOG_TAG, "Read Complete - " + readLength);

		// store the return byte
		dataOut.flush();

		// A null result for the length prefix makes parseInt fail and the length stay 0.
		if (readLength > 0) {
			byte[] readBytes = byteArrayOut.toByteArray();
			returnString = new String(readBytes, 0, readLength, SERVER_ENCODING);
		} else {
			returnString = null;
		}

		return returnString;
	}

}
