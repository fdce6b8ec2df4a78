/*
 * Stand-in for the Feitian SmartPos SDK's ServiceManager: binds the POS server (action
 * com.ftpos.apiservice.SERVICE in package com.ftpos.apiservice) and keeps its IIcReader binder for
 * IcReader. A refused bind or a binder that is not an IIcReader reports onFail.
 */
package com.ftpos.library.smartpos.servicemanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ftpos.library.smartpos.icreader.IIcReader;

public final class ServiceManager {
    public static final int ERR_BIND = -1;

    private static Context sContext;
    private static ServiceConnection sConnection;
    private static IIcReader sIcReader;

    public static synchronized void bindPosServer(Context context, final OnServiceConnectCallback callback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                sIcReader = IIcReader.Stub.asInterface(service);
                if (sIcReader != null) callback.onSuccess();
                else callback.onFail(ERR_BIND);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                sIcReader = null;
            }
        };
        Intent intent = new Intent("com.ftpos.apiservice.SERVICE").setPackage("com.ftpos.apiservice");
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            sContext = context;
            sConnection = connection;
        } else {
            callback.onFail(ERR_BIND);
        }
    }

    public static synchronized void unbindPosServer() {
        if (sConnection != null) sContext.unbindService(sConnection);
        sContext = null;
        sConnection = null;
        sIcReader = null;
    }

    /** The bound server's IC reader interface, or null when not bound. */
    public static IIcReader icReaderService() {
        return sIcReader;
    }
}
