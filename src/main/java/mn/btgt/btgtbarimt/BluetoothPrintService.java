/*
 * Keeps one Bluetooth RFCOMM link to a printer and reports its progress to a Handler. connect()
 * closes any earlier link and opens the socket on a new thread. On success connected() stores the
 * socket and its output stream and posts the device name; a failed connect, or a write that fails,
 * closes the link through stop() and posts a toast. Every method that reads or changes mState,
 * mSocket and mOutStream is synchronized on the instance, so those fields change together. write()
 * only works after a connect has succeeded and before the next stop().
 */
package mn.btgt.btgtbarimt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import mn.btgt.btgtbarimt.library.StaticLib;

/**
 * The Bluetooth serial (SPP) link to the receipt printer. The handler gets MESSAGE_DEVICE_NAME
 * once the printer is connected, and MESSAGE_TOAST when connecting fails or the link is lost.
 */
public class BluetoothPrintService {
    /**
     * The standard Serial Port Profile service UUID, looked up by both the secure and the insecure
     * socket in connect().
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * There is no state 1: a link is either absent, being opened, or open.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Context mContext;
    private final Handler mHandler;
    private int mState = STATE_NONE;
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;

    public BluetoothPrintService(Context context, Handler handler) {
        // Only the application context is kept, and it is used just to look up the toast text in
        // failed().
        mContext = context.getApplicationContext();
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    /** Connects in the background; a link already open is closed first. */
    public synchronized void connect(final BluetoothDevice device, final boolean secure) {
        // Closing first means a new attempt never leaves an older socket open, and write() is
        // refused until the new link is up.
        stop();
        mState = STATE_CONNECTING;
        // socket.connect() blocks, so it runs off the caller's thread; the callbacks below take
        // the instance lock again before touching the shared fields.
        new Thread(new Runnable() {
            public void run() {
                try {
                    BluetoothSocket socket = secure
                            ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                            : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    // connected() can throw IOException from getOutputStream(), which the catch
                    // below reports as a failed connect.
                    connected(socket, device.getName());
                } catch (IOException | SecurityException e) {
                    Log.e("BluetoothPrintService", "connect failed", e);
                    failed(R.string.connect_fail);
                }
            }
        }).start();
    }

    /**
     * The state becomes CONNECTED only after the output stream is in hand, so write() never sees
     * CONNECTED with a null stream.
     */
    private synchronized void connected(BluetoothSocket socket, String name) throws IOException {
        mSocket = socket;
        mOutStream = socket.getOutputStream();
        mState = STATE_CONNECTED;
        tell(StaticLib.MESSAGE_DEVICE_NAME, StaticLib.DEVICE_NAME, name);
    }

    private synchronized void failed(int text) {
        // Closing the socket also puts the state back to NONE, so a later write() throws instead
        // of using a dead stream.
        stop();
        tell(StaticLib.MESSAGE_TOAST, StaticLib.TOAST, mContext.getString(text));
    }

    /**
     * Each message carries a single string in its Bundle under the given key; the Handler's looper
     * decides which thread receives it.
     */
    private void tell(int what, String key, String value) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /** Sends the bytes to the printer; throws when no printer is connected or the link is lost. */
    public synchronized void write(byte[] out) throws IOException {
        // Also covers the time while a connect is still running, when the stream is not set yet.
        if (mState != STATE_CONNECTED) throw new IOException("printer not connected");
        try {
            mOutStream.write(out);
            mOutStream.flush();
        } catch (IOException e) {
            // A failed write counts as a lost link: the socket is closed and the toast is posted,
            // then the error is rethrown so the caller knows the bytes did not go out.
            failed(R.string.connect_lost);
            throw e;
        }
    }

    /**
     * Can be called with no socket open; in that case it only resets the fields.
     */
    public synchronized void stop() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // A failed close is only logged; the fields below are cleared either way.
                Log.e("BluetoothPrintService", "close failed", e);
            }
        }
        mSocket = null;
        mOutStream = null;
        mState = STATE_NONE;
    }
}
