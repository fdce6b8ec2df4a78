/*
 * Stand-in for the POS base service's AIDL interface (jalrarix.sdk4.base.IBaseService), written by
 * hand as aidl emits it, with only the printer calls that jalrarix.sdk4.libbasebinder.Printer makes.
 */
package jalrarix.sdk4.base;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBaseService extends IInterface {

    abstract class Stub extends Binder implements IBaseService {
        private static final String DESCRIPTOR = "jalrarix.sdk4.base.IBaseService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBaseService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IBaseService ? (IBaseService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    int getPrinterStatus(int[] status) throws RemoteException;

    int printInit() throws RemoteException;

    int printPaper(int step) throws RemoteException;

    int printFinish() throws RemoteException;

    int printString(String content, int fontSize, int align, boolean isBold, boolean isItalic) throws RemoteException;

    int printImage(Bitmap bitmap, int height, int align) throws RemoteException;

    int printBarCode(String barCode, int height, boolean displayCode) throws RemoteException;

    int printQRCode(String qrCode) throws RemoteException;
}
