/*
 * Drives a Bluetooth fingerprint scanner through the FPS and Setup library classes. initScanner
 * readies the Bluetooth link and the library, then builds the FPS object that verifyFingerprint
 * uses, and finalizeScanner drops it. The public constructor lets this class open and close its
 * own socket; the package constructor takes a socket and streams opened elsewhere, which are only
 * checked here, never closed. Error codes are 0x3000 plus the shared FPScanner codes.
 */
package com.calsanix.reader.myid.readers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.impress.api.FPS;
import com.impress.api.FpsConfig;
import com.impress.api.Setup;
import com.calsanix.reader.myid.MyIDFP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Identi5 implements FPScanner {

    private final Context context;
    private final BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket = null;

    private InputStream btIStream = null;
    private OutputStream btOStream = null;
    private Setup setup;
    private FPS fps = null;

    private static final int ERR_IDENTI = 0x3000;
    private static final int ERR_IDENTI_FP_NOT_INIT = ERR_IDENTI + ERR_FP_NOT_INIT;
    private static final int ERR_IDENTI_FP_INVALID_PARAMETER = ERR_IDENTI + ERR_FP_INVALID_PARAMETER;
    private static final int ERR_IDENTI_FP_VERIFY_FINGERPRINT = ERR_IDENTI + ERR_FP_VERIFY_FINGERPRINT;
    private static final int ERR_IDENTI_FP_SCAN_TIMEOUT = ERR_IDENTI + ERR_FP_SCAN_TIMEOUT;
    /**
     * True when the socket and streams came from the caller; it decides whether initScanner opens
     * the socket and whether finalizeScanner closes it.
     */
    private boolean externalBTConnect;

    private static final String TAG = "Identi5";

    Identi5(Context context, Setup setup, BluetoothSocket bluetoothSocket, InputStream btIStream, OutputStream btOStream) {
        this.context = context;
        this.setup = setup;
        bluetoothDevice = bluetoothSocket.getRemoteDevice();
        this.bluetoothSocket = bluetoothSocket;
        this.btIStream = btIStream;
        this.btOStream = btOStream;
        externalBTConnect = true;
    }

    public Identi5(Context context, BluetoothDevice bluetoothDevice) {
        this.context = context;
        this.bluetoothDevice = bluetoothDevice;
        externalBTConnect = false;
    }

    @Override
    public boolean initScanner() {
        try {
            if (!externalBTConnect) {
                // A socket opened by an earlier call is kept, with its streams and scanner, while it
                // is connected; one that is no longer connected is closed, and its scanner dropped.
                if (bluetoothSocket == null || !bluetoothSocket.isConnected()) {
                    finalizeScanner();
                    bluetoothSocket = BluetoothConnection.open(bluetoothDevice);
                    if (bluetoothSocket == null) {
                        Log.e(TAG, "Fail to connect to bluetooth device " + bluetoothDevice.getName());
                        return false;
                    }
                }

                if (setup == null)
                    setup = new Setup();

                // The library is activated on every call, even when the socket was kept from an
                // earlier one.
                if (!setup.blActivateLibrary(context, 0)) {
                    return false;
                }

                btIStream = bluetoothSocket.getInputStream();
                btOStream = bluetoothSocket.getOutputStream();

                // A return of 10 is treated as connected; anything else gets one try at
                // reinitializing the streams, which must also return 10.
                int retCode = setup.iIsDeviceConnected(btOStream, btIStream);

                if (retCode != 10) {
                    retCode = setup.iReInitializeStreams(btOStream, btIStream);
                    if (retCode != 10) {
                        return false;
                    }
                }
            } else {
                // With a caller-supplied socket only the connection is checked; setup and the
                // streams are used as given to the constructor.
                if (!bluetoothSocket.isConnected())
                    return false;
            }

            // Created once per connection and reused on repeated initScanner calls.
            if (fps == null) {
                fps = new FPS(setup, btOStream, btIStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void finalizeScanner() {
        if (fps != null) {
            fps = null;
        }

        if (!externalBTConnect && bluetoothSocket != null)
            BluetoothConnection.close(bluetoothSocket);

    }

    @Override
    public int verifyFingerprint(byte[][] fingerprintData, int timeout, MyIDFP result) {

        if ((fingerprintData == null) || (timeout < 0)) {
            return ERR_IDENTI_FP_INVALID_PARAMETER;
        }

        // fps is null before a successful initScanner and after finalizeScanner, so either case
        // reports not-initialized.
        if (fps == null) {
            return ERR_IDENTI_FP_NOT_INIT;
        }

        int retCode = 0;
        int noOfTemplate = fingerprintData.length;

        // timeout is narrowed to a byte, so only 0 to 127 pass through unchanged; 200, for
        // example, becomes -56.
        retCode = fps.iFpsVerifyManyPKMAT(fingerprintData, new FpsConfig(0, (byte) timeout));
        Log.i(TAG, "Error verify finger: " + retCode);

        // A result from 1 to the template count counts as a match: with 3 templates, 2 returns 0,
        // while 0 or 4 fail; -2 is mapped to the timeout code and other failures to the verify
        // code.
        if (retCode <= 0
                || retCode > noOfTemplate) {
            if (retCode == -2)
                return ERR_IDENTI_FP_SCAN_TIMEOUT;
            else
                return ERR_IDENTI_FP_VERIFY_FINGERPRINT;
        }

        return 0;
    }

    @Override
    public Object getDeviceObject() {
        return bluetoothDevice;
    }

}
