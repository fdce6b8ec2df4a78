/*
 * Opens and closes RFCOMM sockets to a Bluetooth device using the serial port profile UUID in
 * BT_UUID. open returns either a connected insecure socket or null, and close logs and swallows
 * any close error.
 */
package com.calsanix.reader.myid.readers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

class BluetoothConnection {

    private static final String TAG = "MyID_BTConnect";

    /**
     * SPP UUID for device.
     * WARNING : Do not change the value below, this is predefined UUID for SPP.
     */
    private static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Open connection to BT.
     */
    public static BluetoothSocket open(BluetoothDevice device) {

        BluetoothSocket _socket = null;

        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // When the adapter is disabled this block is skipped and _socket is still null, so the
        // caller gets null just as after a failed connect.
        if(ba.isEnabled()) {
            try {
                _socket = device.createInsecureRfcommSocketToServiceRecord(BT_UUID);
                if(_socket != null) {
                    _socket.connect();
                }
            }
            catch (IOException ex) {
                Log.e(TAG, "bt_open: " + ex.getMessage());
                ex.printStackTrace();

                // discard failed connection
                if(_socket != null) {
                    // A socket that was created but failed to connect is closed here rather than
                    // returned, and null goes back instead.
                    BluetoothConnection.close(_socket);
                }
                return null;
            }
        }

        return _socket;
    }

    /**
     * Force close connection to BT.
     */
    public static void close(BluetoothSocket sockObj) {
        try {
            if(sockObj != null) {
                sockObj.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "bt_close: " + e.getMessage());
        }
    }
}
