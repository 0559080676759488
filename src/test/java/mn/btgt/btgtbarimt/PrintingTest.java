package mn.btgt.btgtbarimt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ToggleButton;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import mn.btgt.btgtbarimt.database.Noatus;
import mn.btgt.btgtbarimt.library.StaticLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import standin.NetworkPrinter;
import standin.ReceiptServer;

/** Printing to the network printer stand-in at the Settings screen's address, and over Bluetooth. */
public class PrintingTest extends AppTest {
    private static final byte[] CUT = {0x1D, 'V', 66, 0};
    private static final byte[] RASTER = {0x1D, 'v', '0', 0};
    private NetworkPrinter printer;

    @Before
    public void printerOnThisMachine() throws Exception {
        printer = new NetworkPrinter(9100);
    }

    @After
    public void printerOff() throws Exception {
        printer.close();
    }

    private void printerSettings(String codePage, String copies, int font) {
        Settings_activity settings = Robolectric.buildActivity(Settings_activity.class).setup().get();
        type(settings, R.id.txtPrinterIP, "127.0.0.1");
        type(settings, R.id.txtPort, "9100");
        type(settings, R.id.txtFont, codePage);
        type(settings, R.id.txtCopy, copies);
        settings.findViewById(font).performClick();
        tap(settings, R.string.setting_save);
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        }
        return -1;
    }

    private static void assertHas(byte[] data, byte[] part) {
        assertTrue("missing " + Arrays.toString(part), indexOf(data, part) >= 0);
    }

    private static boolean endsWithCut(byte[] data) {
        return data.length > 4 && Arrays.equals(Arrays.copyOfRange(data, data.length - 4, data.length), CUT);
    }

    private Noatus storedBill() {
        Noatus bill = new Noatus();
        bill.set_ddtd("000000000000000000000000000000042");
        bill.set_loto("AB 12345678");
        bill.set_qrdata("123456789");
        bill.set_title("№1 Талх");
        bill.set_datex("2026-12-16 10:00:00");
        bill.set_padaan_head("Тэмүүлэл ХХК\n");
        bill.set_padaan_rows("Талх 01\n1 x 1000 = 1000\n");
        bill.set_padaan_foot("Нийт: 1000\n");
        bill.set_total(1000);
        db().addNoatusMultiple(Collections.singletonList(bill));
        return bill;
    }

    @Test
    public void receiptIsPrintedInItsCopiesAfterASale() throws Exception {
        ReceiptServer.start();
        signedIn();
        printerSettings("46", "2", R.id.fontASCII);
        sale("1000", "");
        waitForToast(app.getString(R.string.alert_successful_sent));
        Noatus bill = db().getNoatus().get(0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> printer.jobs().size() == 2);
        byte[] job = printer.jobs().get(0);
        assertArrayEquals(job, printer.jobs().get(1));
        assertArrayEquals(new byte[]{0x1B, '@', 0x1B, 't', 46}, Arrays.copyOf(job, 5));
        Charset cp1251 = Charset.forName("windows-1251");
        assertHas(job, new byte[]{0x1B, 'a', 1});
        assertHas(job, RASTER);
        assertHas(job, ("ЛОТО : " + bill.get_loto()).getBytes(cp1251));
        assertHas(job, ("Ддтд : " + bill.get_ddtd()).getBytes(cp1251));
        assertTrue(endsWithCut(job));
    }

    @Test
    public void historyCopyMasksTheLotteryNumber() {
        printerSettings("17", "1", R.id.fontLATIN);
        storedBill();
        Robolectric.buildActivity(MainActivity.class).setup();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ExpandableListView list = history.findViewById(R.id.report_list);
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        row.findViewById(R.id.history_btn_print).performClick();
        waitFor(() -> printer.jobs().size() == 1);
        byte[] job = printer.jobs().get(0);
        assertHas(job, "LOTO : ** *****78".getBytes());
        assertEquals(-1, indexOf(job, "12345678".getBytes()));
    }

    @Test
    public void settingsPrintATestPage() {
        app.getSharedPreferences("manager_preferences", 0).edit().putString("company", "Тэмүүлэл").commit();
        printerSettings("17", "1", R.id.fontASCII);
        Settings_activity settings = Robolectric.buildActivity(Settings_activity.class).setup().get();
        tap(settings, R.string.action_printerTest);
        waitFor(() -> printer.jobs().size() == 1);
        byte[] job = printer.jobs().get(0);
        assertArrayEquals(new byte[]{0x1B, '@', 0x1B, 't', 17}, Arrays.copyOf(job, 5));
        // PC866, with the Mongolian ү in the place of ї
        assertHas(job, new byte[]{(byte) 0x92, (byte) 0xED, (byte) 0xAC, (byte) 0xF5, (byte) 0xF5, (byte) 0xAB, (byte) 0xED, (byte) 0xAB});
        assertTrue(endsWithCut(job));
    }

    private File png(int width, int height) throws Exception {
        File file = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void pickedImageIsPrintedWithinItsSizeLimits() throws Exception {
        printerSettings("17", "1", R.id.fontLATIN);
        Settings_activity settings = Robolectric.buildActivity(Settings_activity.class).setup().get();
        tap(settings, R.string.action_file);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(384, 100))));
        assertEquals("Зургыг хэмжээ хэвийн байна", ShadowToast.getTextOfLatestToast());
        waitFor(() -> printer.jobs().size() == 1);
        assertHas(printer.jobs().get(0), new byte[]{0x1D, 'v', '0', 0, 48, 0, 100, 0});

        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(401, 10))));
        assertEquals("Зургын өргөн 400px ээс их байж болохгүй.", ShadowToast.getTextOfLatestToast());
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(10, 801))));
        assertEquals("Зургын өндөр 800px ээс их байж болохгүй.", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(1, printer.jobs().size());
    }

    @Test
    public void bluetoothPrinterIsPickedConnectedAndPrintedTo() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Noatus bill = storedBill();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ToggleButton toggle = main.findViewById(R.id.toggleButtonPrinter);
        toggle.performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        assertFalse(toggle.isChecked());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55"));
        waitFor(toggle::isChecked);
        assertTrue(StaticLib.checkprinter());

        Field socketField = BluetoothPrintService.class.getDeclaredField("mSocket");
        socketField.setAccessible(true);
        InputStream sink = shadowOf((BluetoothSocket) socketField.get(StaticLib.mPrintService)).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (Exception e) {
                // the test is over
            }
        });
        reader.setDaemon(true);
        reader.start();

        StaticLib.printBill(bill, false);
        waitFor(() -> {
            synchronized (received) {
                return endsWithCut(received.toByteArray());
            }
        });
        assertHas(received.toByteArray(), "LOTO : AB 12345678".getBytes());
        assertTrue(printer.jobs().isEmpty());

        // The picked printer is remembered: at the next start the toggle connects to it directly.
        assertEquals("00:11:22:33:44:55", app.getSharedPreferences(StaticLib.SHARED_PREF_NAME, 0)
                .getString(StaticLib.PREF_PRINTER_ADDRESS, ""));
        StaticLib.closeBT();
        ShadowBluetoothDevice.reset(); // a new process gets a new socket
        freshApp();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToggleButton again = next.findViewById(R.id.toggleButtonPrinter);
        again.performClick();
        assertNull(shadowOf(next).getNextStartedActivity());
        waitFor(again::isChecked);
    }
}
