package jalrarix.sdk4.libbasebinder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jalrarix.sdk4.base.IBaseService;

/**
 * Binds the POS base service (jalrarix.sdk4.base.IBaseService) and hands back its binders.
 */
public class BaseBinder {

    /**
     * queryBinder code of the base service's own binder, the IBaseService that prints.
     */
    static final int BASE_SERVICE = -1;

    private static final BaseBinder sInstance = new BaseBinder();
    private static Context sContext;
    private static IBinder sBinder;
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    private static final ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (BaseBinder.class) {
                sBinder = service;
                BaseBinder.class.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (BaseBinder.class) {
                sBinder = null;
            }
        }
    };

    /**
     * Binds the base service once for the application of ctx.
     * @param ctx: a context
     * @return the one BaseBinder
     */
    public static synchronized BaseBinder getInstance(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (app != sContext) {
            sContext = app;
            sBinder = null;
            Intent intent = new Intent(IBaseService.class.getName());
            intent.setPackage("jalrarix.sdk4.base");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                app.bindService(intent, Context.BIND_AUTO_CREATE, sExecutor, sConnection);
            } else {
                app.bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
            }
        }
        return sInstance;
    }

    /**
     * Gets a binder of the base service, waiting up to 5 s for the connection, which comes on
     * its own executor; before Android Q the main thread delivers it, so there it does not wait.
     * @param code: BASE_SERVICE (-1) for the base service's own binder
     * @return the binder, or null when not connected or for an unknown code
     */
    public IBinder queryBinder(int code) {
        synchronized (BaseBinder.class) {
            long end = System.currentTimeMillis() + 5000;
            while (sBinder == null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    || Looper.myLooper() != Looper.getMainLooper())
                    && System.currentTimeMillis() < end) {
                try {
                    BaseBinder.class.wait(end - System.currentTimeMillis());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return code == BASE_SERVICE ? sBinder : null;
        }
    }
}
