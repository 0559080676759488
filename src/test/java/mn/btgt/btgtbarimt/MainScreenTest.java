/*
 * Robolectric tests of the main screens, driven as a user would drive them through the AppTest
 * helpers. They cover the launcher entry and the unregistered login screen, and saving settings
 * that MainActivity then loads. They also check the tax preview as the total is typed, the
 * not-company box, and the value slots. The rest cover the printer picker, the buttons that open
 * other screens, and the history list with its date pickers. Each test seeds what it needs through
 * db(), shared preferences or Bluetooth shadows before it builds an activity.
 */
package mn.btgt.btgtbarimt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import mn.btgt.btgtbarimt.database.Noatus;

import mn.btgt.btgtbarimt.library.StaticLib;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {

    @Test
    public void appStartsAtLoginWithItsLayout() {
        // Resolves the launcher intent for this package, so the test checks the manifest's start
        // screen, not just a class name.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On a fresh app there is no registration, so login stays disabled.
        assertEquals("Бүртгэлгүй!", text(login, R.id.txt_registration));
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void settingsAreSavedAndReadBackByTheMainScreen() {
        Settings_activity settings = Robolectric.buildActivity(Settings_activity.class).setup().get();
        type(settings, R.id.txtPrinterIP, "127.0.0.1");
        type(settings, R.id.txtPort, "9101");
        type(settings, R.id.txtFont, "17");
        type(settings, R.id.txtCopy, "9");
        settings.findViewById(R.id.fontASCII).performClick();
        settings.findViewById(R.id.noat_orson).performClick();
        settings.findViewById(R.id.nhat_orson).performClick();
        tap(settings, R.string.setting_save);
        assertTrue(settings.isFinishing());

        // Clearing the field first makes the next assertion show that MainActivity reloads the
        // printer address from the saved settings.
        StaticLib.printer_ip = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("127.0.0.1", StaticLib.printer_ip);
        assertEquals(9101, StaticLib.printer_port);
        assertEquals(17, StaticLib.codePage);
        assertEquals("ASCII", StaticLib.printer_font);
        // A typed copy count of 9 is expected back as 5.
        assertEquals(5, StaticLib.copyQty);
        // NOAT and NHAT both included: 1120 holds 1000 + 100 + 20
        type(main, R.id.txtTotal, "1120");
        assertEquals("100", text(main, R.id.textNoatAmount));
        assertEquals("20", text(main, R.id.textNhatAmount));

        // A new settings screen shows the saved port and the ASCII font.
        Settings_activity again = Robolectric.buildActivity(Settings_activity.class).setup().get();
        assertEquals("9101", text(again, R.id.txtPort));
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.fontASCII)).isChecked());
        // A port of 91 counts as wrong input: the screen stays open and shows the alert toast.
        type(again, R.id.txtPort, "91");
        tap(again, R.string.setting_save);
        assertFalse(again.isFinishing());
        assertEquals(app.getString(R.string.alert_wrong_input), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void taxPreviewFollowsTheTypedTotal() {
        // With these stored tax types the taxes are added on top of the typed total, unlike the
        // included case above: 1000 becomes 1000 + 100 + 20, shown grouped as 1,120.
        db().addOrUpdateSettings("tax_noat_type", "2");
        db().addOrUpdateSettings("tax_nhat_type", "4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.txtTotal, "1000");
        assertEquals("100", text(main, R.id.textNoatAmount));
        assertEquals("20", text(main, R.id.textNhatAmount));
        assertEquals("1,120", text(main, R.id.textGrandTotalValue));
        type(main, R.id.txtTotal, "");
        // An empty total shows 0.0, which is not grouped like the other values.
        assertEquals("0.0", text(main, R.id.textGrandTotalValue));
        type(main, R.id.txtTotal, "-1000");
        // A negative total keeps its sign in the taxed and grouped sum.
        assertEquals("-1,120", text(main, R.id.textGrandTotalValue));
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY); // a comma decimal separator
            type(main, R.id.txtTotal, "1000");
            // The grand total is formatted with the default locale at the moment of typing, so the
            // German grouping dot replaces the comma.
            assertEquals("1.120", text(main, R.id.textGrandTotalValue));
        } finally {
            // Restored in finally, so a failed assertion does not leave the German locale set for
            // later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void notCompanyBoxEmptiesAndLocksTheRegistryField() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.txtRegister, "1234567");
        CheckBox person = main.findViewById(R.id.txtNotCompany);
        // Ticking the box empties the registry field and disables it; unticking enables it again
        // but leaves it empty.
        person.performClick();
        assertEquals("", text(main, R.id.txtRegister));
        assertFalse(main.findViewById(R.id.txtRegister).isEnabled());
        person.performClick();
        assertTrue(main.findViewById(R.id.txtRegister).isEnabled());
    }

    @Test
    public void valueSlotsKeepTheirEditsWhenSwitched() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout slots = main.findViewById(R.id.buttonsS);
        // Five slot buttons; slot 0 starts with the default text and slot 1 starts empty.
        assertEquals(5, slots.getChildCount());
        assertEquals(app.getString(R.string.default_value_text), text(main, R.id.txtValue));
        slots.getChildAt(1).performClick();
        assertEquals("", text(main, R.id.txtValue));
        type(main, R.id.txtValue, "Хоол");
        type(main, R.id.txtCode, "77");
        // Switching away and back restores each slot's own name and code.
        slots.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.default_value_text), text(main, R.id.txtValue));
        slots.getChildAt(1).performClick();
        assertEquals("Хоол", text(main, R.id.txtValue));
        assertEquals("77", text(main, R.id.txtCode));

        // a saved slot beyond a lowered max_count: slot 1 is active, and switching works
        app.getSharedPreferences("manager_preferences", 0).edit().putInt("selected_value", 7).commit();
        MainActivity lowered = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the out-of-range saved slot, the screen shows the default text as slot 0 does
        // above, and tapping child 1 still opens its own empty slot.
        assertEquals(app.getString(R.string.default_value_text), text(lowered, R.id.txtValue));
        ((LinearLayout) lowered.findViewById(R.id.buttonsS)).getChildAt(1).performClick();
        assertEquals("", text(lowered, R.id.txtValue));
    }

    @Test
    public void deviceListReturnsAPairedPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter is switched on and given a single bonded device named Printer, which
        // DeviceListActivity then lists.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        // The first paired row reads "Printer\n00:11:22:33:44:55", and its last 17 characters are
        // the address that comes back.
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("00:11:22:33:44:55",
                shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void mainScreenOpensHistoryReturnAndSettings() {
        db().addOrUpdateSettings("printer_codepage", "17");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.string.History);
        // getNextStartedActivity takes the started intents one at a time, so each check sees the
        // activity opened by the tap just before it.
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, R.string.returnBill);
        // Returning a bill opens the same history screen.
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, R.string.config);
        assertEquals(Settings_activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyListsStoredReceiptsWithTheirGrandTotal() {
        db().addOrUpdateSettings("printer_codepage", "17");
        Noatus[] bills = {new Noatus(), new Noatus()};
        // Both receipts have the same title and the same amounts, and differ only in their rows.
        for (int i = 0; i < 2; i++) {
            bills[i].set_title("№1");
            bills[i].set_padaan_rows("row " + i);
            bills[i].set_total(1000);
            bills[i].set_noat(100);
            bills[i].set_nhat(20);
        }
        db().addNoatusMultiple(Arrays.asList(bills));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Two receipts of 1000 + 100 + 20 each add up to 2240, shown as 2,240.
        assertEquals("2,240", text(history, R.id.textTotal));
        android.widget.ExpandableListAdapter list = ((ExpandableListView) history.findViewById(R.id.report_list)).getExpandableListAdapter();
        assertEquals(2, list.getGroupCount());
        // equal date and title: each group shows its own receipt
        assertNotEquals(list.getChild(0, 0), list.getChild(1, 0));

        history.findViewById(R.id.btn_day1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so month 10 appears as 11 on the button.
        picker.updateDate(2026, 10, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2026-11-05", text(history, R.id.btn_day1));
        // the other picker opens at the month picked
        history.findViewById(R.id.btn_day2).performClick();
        // getMonth also counts from 0, so 10 means the second picker opens at the month picked in
        // the first.
        assertEquals(10, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMonth());
    }
}
