/*
 * Stand-in for the POS base (printer) service: the IBaseService binder that the service hands out.
 * It records each printed item as a line in `printed`; with `paper` false every call reports
 * PAPER_OUT. getPrinterStatus gives the last step (Printer.INIT, DATA, PAPER, FINISH; 0 before init).
 */
package standin;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jalrarix.sdk4.base.IBaseService;
import jalrarix.sdk4.libbasebinder.Printer;

public class PosBaseService extends IBaseService.Stub {

    public static final int OK = 0;
    public static final int PAPER_OUT = -2;

    public final List<String> printed = new ArrayList<>();
    public boolean paper = true;
    private int step;

    private int print(int newStep, String line) {
        if (!paper) {
            return PAPER_OUT;
        }
        step = newStep;
        if (line != null) {
            printed.add(line);
        }
        return OK;
    }

    @Override
    public int getPrinterStatus(int[] status) {
        status[0] = step;
        return paper ? OK : PAPER_OUT;
    }

    @Override
    public int printInit() {
        return print(Printer.INIT, "init");
    }

    @Override
    public int printPaper(int step) {
        return print(Printer.PAPER, "paper " + step);
    }

    @Override
    public int printFinish() {
        return print(Printer.FINISH, "finish");
    }

    @Override
    public int printString(String content, int fontSize, int align, boolean isBold, boolean isItalic) {
        return print(Printer.DATA, "text " + fontSize + " align " + align + (isBold ? " bold" : "")
                + (isItalic ? " italic" : "") + ": " + content);
    }

    @Override
    public int printImage(Bitmap bitmap, int height, int align) {
        return print(Printer.DATA, "image " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " height " + height + " align " + align);
    }

    @Override
    public int printBarCode(String barCode, int height, boolean displayCode) {
        return print(Printer.DATA, "bar " + height + (displayCode ? " shown" : "") + ": " + barCode);
    }

    @Override
    public int printQRCode(String qrCode) {
        return print(Printer.DATA, "qr: " + qrCode);
    }
}
