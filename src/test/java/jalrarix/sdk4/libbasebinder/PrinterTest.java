package jalrarix.sdk4.libbasebinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.PosBaseService;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    private final PosBaseService service = new PosBaseService();
    private Printer printer;

    @Before
    public void bind() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("jalrarix.sdk4.base", "jalrarix.sdk4.base.BaseService"), service);
        printer = new Printer(app);
    }

    @Test
    public void printsReceipt() throws Exception {
        int[] status = new int[1];
        assertEquals(0, printer.printInit());
        assertEquals(0, printer.printString("MyKad check", 24, Printer.ALIGN_CENTER, true, false));
        assertEquals(0, printer.printBarCode("900101145678", 80, true));
        assertEquals(0, printer.printQRCode("https://example.com/r/1"));
        assertEquals(0, printer.printImage(Bitmap.createBitmap(384, 120, Bitmap.Config.ARGB_8888), 120, Printer.ALIGN_RIGHT));
        assertEquals(0, printer.printPaper(3));
        assertEquals(0, printer.getPrinterStatus(status));
        assertEquals(Printer.PAPER, status[0]);
        assertEquals(0, printer.printFinish());
        assertEquals(Arrays.asList("init", "text 24 align 1 bold: MyKad check", "bar 80 shown: 900101145678",
                "qr: https://example.com/r/1", "image 384x120 height 120 align 2", "paper 3", "finish"),
                service.printed);
    }

    @Test
    public void paperOutReachesCaller() throws Exception {
        assertEquals(0, printer.printInit());
        service.paper = false;
        assertEquals(PosBaseService.PAPER_OUT, printer.getPrinterStatus(new int[1]));
        assertEquals(PosBaseService.PAPER_OUT, printer.printString("x", 24, Printer.ALIGN_LEFT, false, false));
        assertEquals(Arrays.asList("init"), service.printed);
    }
}
