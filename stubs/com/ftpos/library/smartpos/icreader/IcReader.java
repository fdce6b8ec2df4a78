/*
 * Stand-in for the Feitian SmartPos SDK's IcReader: the contact card slot, driven through the
 * IIcReader interface of the POS server that ServiceManager bound.
 */
package com.ftpos.library.smartpos.icreader;

import android.content.Context;
import android.os.RemoteException;

import com.ftpos.library.smartpos.datautils.IntTypeValue;
import com.ftpos.library.smartpos.servicemanager.ServiceManager;

import java.util.Arrays;

public class IcReader {
    public static final int ERR_NOT_BOUND = 0x8001;
    public static final int ERR_REMOTE = 0x8002;
    public static final int ERR_NO_RESPONSE = 0x8003;
    public static final int ERR_BUFFER = 0x8004;

    private IcReader() {
    }

    public static IcReader getInstance(Context context) {
        return new IcReader();
    }

    public int getCardStatus(IntTypeValue status) {
        IIcReader service = ServiceManager.icReaderService();
        if (service == null) return ERR_NOT_BOUND;
        int[] value = new int[1];
        try {
            int rc = service.getCardStatus(value);
            status.setData(value[0]);
            return rc;
        } catch (RemoteException e) {
            return ERR_REMOTE;
        }
    }

    public void openCard(int slot, OnIcReaderCallback callback) {
        IIcReader service = ServiceManager.icReaderService();
        try {
            if (service == null) callback.onError(ERR_NOT_BOUND);
            else service.openCard(slot, callback);
        } catch (RemoteException e) {
            callback.onError(ERR_REMOTE);
        }
    }

    public int close() {
        IIcReader service = ServiceManager.icReaderService();
        try {
            return service == null ? ERR_NOT_BOUND : service.close();
        } catch (RemoteException e) {
            return ERR_REMOTE;
        }
    }

    public int sendApduCustomer(byte[] cmd, int cmdLength, byte[] response, int[] responseLength) {
        IIcReader service = ServiceManager.icReaderService();
        if (service == null) return ERR_NOT_BOUND;
        try {
            byte[] r = service.sendApdu(Arrays.copyOf(cmd, cmdLength));
            if (r == null) return ERR_NO_RESPONSE;
            if (r.length > response.length) return ERR_BUFFER;
            System.arraycopy(r, 0, response, 0, r.length);
            responseLength[0] = r.length;
            return 0;
        } catch (RemoteException e) {
            return ERR_REMOTE;
        }
    }
}
