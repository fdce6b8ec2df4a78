package jalrarix.sdk4.libbasebinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import jalrarix.sdk4.base.IBaseService;

/**
 * A simple printer service class
 */
public class Printer extends BaseBinder {

    static final String TAG = "Printer";

    static public final int INIT        = 1;
    static public final int DATA        = 2;
    static public final int PAPER       = 3;
    static public final int FINISH      = 10;
    /**
     * Align left
     */
    static public final int ALIGN_LEFT = 0;
    /**
     * Align Center
     */
    static public final int ALIGN_CENTER = 1;
    /**
     * Align right
     */
    static public final int ALIGN_RIGHT = 2;

    /**
     * Assigned only in the constructor. Every print call goes through this one service object.
     */
    private IBaseService mService;

    /**
     * Constructor
     * @param ctx: a context
     */
    public Printer(Context ctx) {
        // getInstance is called with the context before queryBinder, and its result is not kept
        // here. Keep this order when changing the constructor.
        getInstance(ctx);
        IBinder service = queryBinder(BASE_SERVICE);
        // asInterface returns null for a null binder. In that case every method below throws
        // NullPointerException rather than RemoteException.
        mService = IBaseService.Stub.asInterface(service);
    }

    /**
     * Gets printer status
     * @param status: receives the status of the printer
     * @return the result code of the service
     */
    public int getPrinterStatus(int[] status) throws RemoteException {
        // Each method passes its call straight through. A RemoteException from a failed binder
        // call is not caught here and reaches the caller.
        return mService.getPrinterStatus(status);
    }
    
    /**
     * Initializes the printer
     * @return the result code of the service
     */
    public int printInit() throws RemoteException {
        return mService.printInit();
    }

    /**
     * Feeds paper
     * @param step: amount of paper to feed
     * @return the result code of the service
     */
    public int printPaper(int step) throws RemoteException {
        return mService.printPaper(step);
    }

    /**
     * Finishes printing
     * @return the result code of the service
     */
    public int printFinish() throws RemoteException {
        return mService.printFinish();
    }

    /**
     * Prints String
     * @param content: the str to print
     * @param fontSize: font size
     * @param align: align the string. chose in [ALIGN_LEFT,ALIGN_CENTER,ALIGN_RIGHT]
     * @param isBold: bold text
     * @param isItalic: italic text
     * @return the result code of the service
     */
    public int printString(String content, int fontSize, int align, boolean isBold, boolean isItalic) throws RemoteException {
        // align is passed on unchecked, so values other than ALIGN_LEFT, ALIGN_CENTER or
        // ALIGN_RIGHT reach the service as given.
        return mService.printString(content,fontSize,align,isBold,isItalic);
    }

    /**
     * Prints image
     * @param bitmap: image data
     * @param height: image height
     * @param align: align, the image
     * @return the result code of the service
     */
    public int printImage(Bitmap bitmap, int height, int align) throws RemoteException {
        return mService.printImage(bitmap,height,align);
    }

    /**
     * Prints Bar
     * @param barCode: string code
     * @param height: height
     * @param displayCode: show the code text
     * @return the result code of the service
     */
    public int printBarCode(String barCode, int height, boolean displayCode) throws RemoteException {
        return mService.printBarCode(barCode,height,displayCode);
    }

    /**
     * Prints QR Code
     * @param qrCode: string code
     * @return the result code of the service
     */
    public int printQRCode(String qrCode) throws RemoteException {
        return mService.printQRCode(qrCode);
    }
}
