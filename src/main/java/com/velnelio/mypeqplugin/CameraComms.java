/*
 * Keeps a TCP connection to one device address through an AsyncServer and reports traffic in both
 * directions to a DeviceSession as small JSON notices. Outgoing strings are written to the open
 * socket, optionally after a "##" six-digit length header, or queued while a connection is still
 * being made and flushed once it completes. Incoming bytes become text, are appended to a buffer,
 * and processBuffer splits that buffer into messages by length header or by where the next
 * {"res":" or {"ioctrl":" message starts. Each message is reported as a type 2 notice, and connect
 * success and failure as types 10 and 99. Without socket reuse, each new string send drops queued
 * messages and opens a fresh connection, and the socket is closed once received data has been
 * handed on and the buffer is empty.
 */
package com.velnelio.mypeqplugin;

import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.Util;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraComms {

	private static final String TAG = "CameraComms";
	/**
	 * Every notice goes out through sendResponse(true, json), so connection events and received
	 * messages share one path.
	 */
	private com.velnelio.mypeqplugin.DeviceSession listener;
	/**
	 * When false, processBuffer hands on the whole buffer at once without splitting it.
	 */
	private boolean jsonMode;

	public InetSocketAddress address;

	private com.koushikdutta.async.AsyncSocket socket;
	private AsyncServer socketClient;
	private com.koushikdutta.async.future.Cancellable connectFuture;
	/**
	 * Strings sent while a connection is pending, oldest first; flushQueue empties it after
	 * connecting, and a non-reused send clears it.
	 */
	private List<String> pendingQueue = new ArrayList<String>();

	private int socketId;
	/**
	 * Shared by all instances; each connect completion, whether or not it succeeded, takes the
	 * next number as socketId, which is used only in log lines.
	 */
	public static int socketCount = 0; 
	private static final int TYPE_CONNECTED = 10;	// Our "connected"
	private static final int TYPE_DATA = 2;
	private static final int TYPE_ERROR = 99;	// Our "error"
	/**
	 * Received text not yet handed on; it can hold a partial message between data callbacks.
	 */
	private String buffer = "";
	private boolean framed = false;
	private boolean reuseSocket = true;
	/**
	 * Characters still owed by a framed message whose header has already been removed; 0 when no
	 * frame is in progress.
	 */
	private int expectedLength = 0;
	
	public CameraComms(String serverAddress, int port, com.velnelio.mypeqplugin.DeviceSession listener,
			boolean jsonMode, boolean reuseSocket, boolean framed) {
		this.listener = listener;
		this.jsonMode = jsonMode;
		this.address = new InetSocketAddress(serverAddress, port);
		this.reuseSocket = reuseSocket;
		this.framed = framed;
		FileLogger.debug(TAG, "Sending to: " + address.toString() + ", reuse socket = " + reuseSocket);
		this.socketClient = new AsyncServer();
		// With a reused socket the connection starts at construction; otherwise the first send
		// opens it.
		if ( reuseSocket ) {
			connect();
		}
	}

	public CameraComms(String serverAddress, int port, com.velnelio.mypeqplugin.DeviceSession listener) {
		// Defaults: JSON splitting on, socket reused, no length header.
		this(serverAddress, port, listener, true, true, false);
	}

	/**
	 * A cancelled or finished future no longer blocks a new connect.
	 */
	private boolean isConnectPending() { 
		return this.connectFuture != null && !this.connectFuture.isCancelled() && !this.connectFuture.isDone();
	}
	
	private synchronized void connect() {
		
		// Repeated sends during a pending connect start only one connection.
		if ( socket == null && !isConnectPending() ) {
			this.connectFuture = this.socketClient.connectSocket(
					this.address,
					new com.koushikdutta.async.callback.ConnectCallback() {
						public void onConnectCompleted(Exception ex, com.koushikdutta.async.AsyncSocket s) {
							// Taken before ex is checked, so failed attempts also use up a number.
							socketId = socketCount ++;
							FileLogger.debug(TAG, "[Socket " + socketId + "] Socket connected " + address.toString());
							if (ex == null) {
								socket = s;
								
								socket.setDataCallback(new com.koushikdutta.async.callback.DataCallback() {
									public void onDataAvailable(com.koushikdutta.async.DataEmitter emitter, com.koushikdutta.async.ByteBufferList bb) {
										// Only bytes before the first zero byte are kept, decoded
										// with the platform default charset; anything after it in
										// the chunk is dropped.
										byte[] data = bb.getAllByteArray();
										int i;
										for( i=0; i<data.length; i++ ) {
											if( data[i] == 0 ) break;
										}
										String str = new String(data, 0, i);
										// A "}" followed by CRLF becomes "}", so the line ending
										// is not carried into the message handed on.
										str = str.replaceAll("\\}\\r\\n", "\\}");
										
										FileLogger.debug(TAG, "[Socket " + socketId + "] Received message " + str);
										// Normalise whitespace in the ioctrl/res message prefixes
										str = str.replaceAll("\\{\\s*\"ioctrl\"\\s*:\\s*\"", "\\{\"ioctrl\":\"");
										// Only the exact single-space form after "res": is fixed;
										// unlike ioctrl, other spacing is left as it is.
										str = str.replaceAll("\\{\"res\": \"", "\\{\"res\":\"");
										buffer += str;
										processBuffer();
									}
								});
								socket.setClosedCallback(new com.koushikdutta.async.callback.CompletedCallback() {
									public void onCompleted(Exception ex) {
										// Clearing the socket makes the next send call connect
										// again.
										socket = null;
										FileLogger.debug(TAG, "[Socket " + socketId + "] Closed connection" + 
												(ex != null ? " - EXCEPTION: " + ex.toString() : ""));
									}
								});
								
								socket.setEndCallback(new com.koushikdutta.async.callback.CompletedCallback() {
									public void onCompleted(Exception ex) {
										socket = null;
										FileLogger.debug(TAG, "[Socket " + socketId + "] End connection" + 
												(ex != null ? " - EXCEPTION: " + ex.toString() : ""));
									}
								});
								
								// The session learns of the connection before any queued messages
								// are written.
								listener.sendResponse(true, "{\"type\": " + TYPE_CONNECTED + "}");
								flushQueue();
							} else {
								FileLogger.logError(TAG, "[Socket " + socketId + "] Socket connection FAILED ", ex);
								// No retry here; the future is done, so the next send starts a new
								// attempt.
								listener.sendResponse(true, "{\"type\": " + TYPE_ERROR + "}");
							}
						}
					});
		}
	}

	private synchronized boolean disconnect() {
		boolean retVal = false;
		if ( this.isConnectPending() ) {
			FileLogger.debug(TAG, "[Socket " + this.socketId + "] Cancelling connecting socket: " + address.toString());
			this.connectFuture.cancel();
		}
		if ( socket != null ) {
			FileLogger.debug(TAG, "[Socket " + this.socketId + "] Closing socket: " + this.address.toString());
			// With no-op handlers, closing fires none of the handlers set in connect, and nothing
			// more is added to the buffer.
			this.socket.setDataCallback(new com.koushikdutta.async.callback.DataCallback.NullDataCallback());
			this.socket.setEndCallback(new com.koushikdutta.async.callback.CompletedCallback.NullCompletedCallback());
			this.socket.setClosedCallback(new com.koushikdutta.async.callback.CompletedCallback.NullCompletedCallback());
			this.socket.close();
			this.socket = null;
			retVal = true;
		}
		// True only when an open socket was closed; cancelling a pending connect alone returns
		// false.
		return retVal;
	}
	
	private synchronized void flushQueue() {
		// Counting down only repeats the loop size times; remove(0) sends the oldest first, and
		// with flushQ true a message that still finds no socket is not queued again.
		for ( int i=this.pendingQueue.size()-1; i>=0; i-- ) {
			String msg = this.pendingQueue.remove(0);
			FileLogger.debug(TAG, "[Socket " + this.socketId + "] Sending queued message = " + msg);
			send(msg, true);
		}
	}
	
	public boolean send(final String msg, boolean flushQ) {
		boolean retVal = true;
		// Applies only to new messages, not queue flushes, which would otherwise tear down the
		// connection they are flushing into.
		if ( !flushQ && !this.reuseSocket ) {
			// Clear out any queued messages
			this.pendingQueue.clear();
			disconnect();
		}
		
		connect();

		if (this.socket == null) {
			if (this.isConnectPending()) {
				// A message waits in the queue and true is returned; during a flush it is dropped
				// instead.
				if ( !flushQ ) {
					// Queue pending connection...
					this.pendingQueue.add(msg);
				}
			} else {
				FileLogger.error(TAG, "Sending FAILED - no open socket (" + msg + ")");
				// False only when there is neither a socket nor a pending connection.
				retVal = false;
			}

		} else {
			String msgToSend = msg;
			if (this.framed) {
				// Example: "hello" becomes "##000005hello"; the length counts the characters of
				// msg.
				msgToSend = String.format("##%06d", msg.length()) + msg;
			}
			
			FileLogger.debug(TAG, "[Socket " + this.socketId + "] Sending: " + msgToSend + " to: " + this.address.toString());
			final String sent = msgToSend;
			// The write completes asynchronously, so returning true means only that it was
			// started; failures are only logged.
			Util.writeAll(this.socket, msgToSend.getBytes(), new com.koushikdutta.async.callback.CompletedCallback() {
				public void onCompleted(Exception ex) {
					if (ex != null) {
						FileLogger.logError(TAG, "Sending FAILED", ex);
					} else {
						Log.d(TAG, "Sending complete, msg: " + sent);
					}
				}
			});
		}

		return retVal;
	}


	public boolean send(final String msg) {
		return send(msg, false);
	}

	/**
	 * No queue and no framing; while a connection is pending the socket is null, so this returns
	 * false.
	 */
	public boolean send(final byte[] msg) {
		connect();
		boolean retVal = true;
		
		if ( this.socket == null ) {
			FileLogger.error(TAG, "Sending FAILED - no open socket (<bytes>)");
			retVal = false;
		} else {
			FileLogger.debug(TAG, "[Socket " + this.socketId + "] Sending <bytes> to: " + this.address.toString());
			Util.writeAll(this.socket, msg, new com.koushikdutta.async.callback.CompletedCallback() {
		       public void onCompleted(Exception ex) {
		          if (ex != null) {
		        	  FileLogger.logError(TAG, "Sending FAILED", ex);
		          }
		       }
			});
		}
		return retVal;
	}
	
	private int findPrefixIndex(String s) {
		int idx = -1;
		// Finds "##" followed by exactly six digits; only the first match's start is used, and -1
		// means none.
		Pattern pattern = Pattern.compile("##[0-9]{6}");
		Matcher matcher = pattern.matcher(s);
		while ( matcher.find() ) {
			idx = matcher.start();
			break;
		}
		return idx;
	}
	
	public synchronized void processBuffer() {
		FileLogger.debug(TAG, "[Socket " + this.socketId + "] Processing current buffer: " + buffer);
		if ( !this.jsonMode ) {
			// The whole buffer, whatever it holds, becomes one quoted type 2 notice.
			listener.sendResponse(true, "{\"type\": " + TYPE_DATA + ", \"msg\": " + JSONObject.quote(buffer) + "}");
			buffer = "";
			if ( !reuseSocket ) {
				disconnect();
			}
		} else {
			String s = "";
			
			int idx = findPrefixIndex(buffer);
			// Framed data ("##" + 6-digit length) or the rest of a partly received framed message
			if ( (framed && idx >= 0) || expectedLength > 0 ) {
				// A new frame starts before the expected message is complete
				if ( idx > 0 && (idx < expectedLength || expectedLength==0)) {
					// The data before the new frame is invalid so axe it
					Log.e(TAG, "[Socket " + this.socketId + "] Invalid data: Expected msg length remaining: " + expectedLength + ", found " + idx + ": " + buffer.substring(0, idx));
					buffer = buffer.substring(idx);
					
					expectedLength = 0;
					idx = findPrefixIndex(buffer);
				}
				
				// A header at the very start replaces any count still owed; because the pattern
				// matched, the six characters always parse as digits.
				if ( idx == 0 ) {
					try {
						// Pull off header
						expectedLength = Integer.parseInt(buffer.substring(2, 8));
						buffer = buffer.substring(8);
					} catch ( Exception e ) {
						
					}
				}
				
				if ( expectedLength > 0 ) {
					// The header is already removed and the count kept, so the next call resumes
					// with the body.
					if ( expectedLength > buffer.length() ) {
						// Not got the whole message yet...
						return;
					}
					// Example: "##000005helloXY" gives 5, "hello" is handed on and "XY" stays.
					s = buffer.substring(0, expectedLength);
					buffer = buffer.substring(expectedLength);
					expectedLength = 0;
					
					// Check there isn't another framed message in the buffer
					idx = findPrefixIndex(buffer);
				} 
				
				// A zero-length frame hands nothing on; leftover text without a header, such as
				// "XY", goes through the unframed branch on the recursive call.
				if ( s.length() > 0 ) {
					listener.sendResponse(true, "{\"type\": " + TYPE_DATA + ", \"msg\": " + JSONObject.quote(s) + "}");
					
					if ( buffer.length() > 0 ) {
						processBuffer();
					} else if ( !reuseSocket ) {
						disconnect();
					}
				}
			} else {
				
				// Need to try different parsing methods depending on the response format
				int nextRes = buffer.indexOf("{\"res\":\"", "{\"res\":\"".length());
				int nextIoctrl = buffer.indexOf("{\"ioctrl\":\"", "{\"ioctrl\":\"".length());
				
				// nextIoctrl becomes whichever following message start comes first.
				if ( nextRes >= 0 && (nextRes < nextIoctrl || nextIoctrl < 0) ) {
					nextIoctrl = nextRes;
				} 
				
				if ( buffer.startsWith("{\"res\":\"") || buffer.startsWith("{\"ioctrl\":\"") || nextIoctrl >= 0 ) {
					
					s = "";
					if ( nextIoctrl >= 0 ) {
						// There is more than one message, there should be only ONE
						s = buffer.substring(0, nextIoctrl);
						buffer = buffer.substring(nextIoctrl);
					} else if ( isJson(buffer) ) {
						s = buffer;
						buffer = "";
					}
						
					if ( s.length() > 0 ) {
						listener.sendResponse(true, "{\"type\": " + TYPE_DATA + ", \"msg\": " + JSONObject.quote(s) + "}");
						
						if ( buffer.length() > 0 ) {
							processBuffer();
						} else if ( !reuseSocket ) {
							disconnect();
						}
					}
				} else {
					FileLogger.error(TAG, "[Socket " + this.socketId + "] Invalid data");
					// Text with no known message start is discarded whole.
					buffer = "";
				}	
			}
		}
	}
	
	/**
	 * True when the text parses as either a JSON object or a JSON array.
	 */
	public boolean isJson(String data) {
		try {
			JSONObject json = new JSONObject(data);
		} catch (JSONException ex) {
			try {
				JSONArray json = new JSONArray(data);
			} catch (JSONException ex1) {
				return false;
			}
		}
		return true;
	}
}
