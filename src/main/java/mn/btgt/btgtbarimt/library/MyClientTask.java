/*
 * Sends one byte array to a TCP host and port off the main thread, and serves as the network
 * fallback for printing. The constructor only stores the address. doInBackground opens a socket,
 * writes the data and closes the output stream, which also closes the socket. Failures are printed
 * and the socket closed, and nothing is reported back to the caller.
 */
package mn.btgt.btgtbarimt.library;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;

public class MyClientTask extends AsyncTask<byte[], Void, Void> {

    String dstAddress;
    int dstPort;
    Socket socket;

    public MyClientTask( String addr, int port) {
        Log.d("My socket", "MyClientTask");
        dstAddress = addr;
        dstPort = port;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("My socket", "onPreExecute");
    }

    @Override
        protected Void doInBackground(byte[]... Bytes) {
        Log.d("My socket", "doInBackground");
            try {
            if(socket==null) {
                socket = new Socket(dstAddress, dstPort);
            }
            socket.setKeepAlive(true);
            OutputStream oStream = socket.getOutputStream();
            // Only Bytes[0] is sent; any further arrays passed to execute are ignored.
            oStream.write(Bytes[0]);
            oStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (socket != null) socket.close();
            } catch (Exception closing) { }
        }
        return null;
    }
    @Override
        protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Log.d("My socket", "onPostExecute");
    }

}
