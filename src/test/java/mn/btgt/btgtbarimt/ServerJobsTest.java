package mn.btgt.btgtbarimt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mn.btgt.btgtbarimt.database.Noatus;
import mn.btgt.btgtbarimt.library.StaticLib;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ReceiptServer;

/** The jobs that talk to the receipt server and merchant info, against the stand-in. */
public class ServerJobsTest extends AppTest {
    private SharedPreferences prefs;

    @Before
    public void standIn() throws Exception {
        ReceiptServer.start();
        prefs = app.getSharedPreferences("manager_preferences", 0);
    }

    @Test
    public void deviceSetUpIsSavedAndCheckedAtTheNextStart() throws Exception {
        setUpDevice();
        String serial = prefs.getString("device_imei", "");
        assertEquals(15, serial.length());
        assertEquals("7", prefs.getString("device_android_id", ""));
        assertEquals(app.getString(R.string.app_setting_saved), ShadowToast.getTextOfLatestToast());

        ShadowDialog.reset();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(serial, text(again, R.id.txt_my_imei));
        assertNull(ShadowDialog.getLatestDialog());

        File config = new File(Environment.getExternalStorageDirectory(), "data/btgt_config.file");
        java.nio.file.Files.writeString(config.toPath(), "7|" + serial + "|00000000000000000000");
        ShadowToast.reset();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("imei str wrong"));
    }

    @Test
    public void accountComesFromTheServerOnlyForARegisteredDevice() {
        LoginActivity login = setUpDevice();
        tap(login, R.string.registration);
        waitForToast(app.getString(R.string.not_registered_imei));
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());

        register("2345678");
        tap(login, R.string.registration);
        waitFor(() -> login.findViewById(R.id.btn_login).isEnabled());
        assertEquals(app.getString(R.string.successful_registered), ShadowToast.getTextOfLatestToast());
        assertEquals("Бат", text(login, R.id.txt_registration));
        assertEquals("Тэмүүлэл ХХК", prefs.getString("company", ""));
        assertEquals("4321", prefs.getString("password", ""));
        assertEquals("2345678", db().getSetting("company_rd"));
        assertEquals(17, db().getSettingINT("printer_codepage"));
        assertTrue(prefs.getBoolean("is_noat", false));
        assertEquals(View.GONE, login.findViewById(R.id.btn_registerfrom).getVisibility());
    }

    @Test
    public void loginOpensTheMainScreenOnlyWithTheRightPassword() {
        LoginActivity login = signedIn();
        type(login, R.id.edit_password, "0000");
        tap(login, R.string.str_login);
        assertEquals("Таны нууц үг буруу байна!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.edit_password, "4321");
        tap(login, R.string.str_login);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // a password typed in the set-up dialog logs in only after the server has given the account
        login.findViewById(R.id.txt_my_imei).performClick();
        saveSetUpDialog("1");
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        type(login, R.id.edit_password, "1");
        login.actionLogin(null);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registrationFormIsPrefilledSavedAndSent() {
        LoginActivity login = setUpDevice();
        tap(login, R.string.str_register_and_form);
        assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putString("nx_phone", "99001122").commit();
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals("99001122", text(form, R.id.txt_phone));
        register("3456789");
        assertEquals(app.getString(R.string.send_register_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("3456789", prefs.getString("nx_rd", ""));
        // the server knows the device now
        tap(login, R.string.registration);
        waitFor(() -> login.findViewById(R.id.btn_login).isEnabled());
        assertEquals("Тэмүүлэл ХХК", text(login, R.id.txt_my_company));
    }

    @Test
    public void logoIsDownloadedAtStartWhenMissing() {
        signedIn(); // its first start, without an account, fetches the default logo
        File def = new File(Environment.getExternalStorageDirectory(), StaticLib.URL_LOGO_DEF);
        waitFor(() -> def.length() > 0);
        File logo = new File(Environment.getExternalStorageDirectory(), "logo_2345678.png");
        assertFalse(logo.exists());
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor(logo::exists);
    }

    @Test
    public void buyerCompanyIsLookedUpByRegistryNumber() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.txtRegister, "1234567");
        tap(main, R.string.getRD);
        waitFor(() -> main.findViewById(R.id.layout_invoice).getVisibility() == View.VISIBLE);
        assertEquals("Сүүн Тэрэг ХХК", text(main, R.id.txt_company));

        type(main, R.id.txtRegister, "7654321");
        tap(main, R.string.getRD);
        waitForToast(app.getString(R.string.not_company));
        assertEquals(View.GONE, main.findViewById(R.id.layout_invoice).getVisibility());
    }

    @Test
    public void receiptIsIssuedStoredAndSentBySms() {
        signedIn();
        db().addOrUpdateSettings("tax_noat_type", "1");
        MainActivity main = sale("1100", "99112233");
        waitForToast(app.getString(R.string.alert_successful_sent));

        List<Noatus> kept = db().getNoatus();
        assertEquals(1, kept.size());
        Noatus bill = kept.get(0);
        assertEquals(33, bill.get_ddtd().length());
        assertEquals(1100, bill.get_GrandTotal(), 0.001);
        assertEquals(100, bill.get_noat(), 0.001);

        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("sms:99112233", sms.getDataString());
        assertEquals("НӨАТ: 100, НХАТ: 0, Нийт: 1,100. ДДТД: " + bill.get_ddtd() + ", Сугалаа: " + bill.get_loto(),
                sms.getStringExtra("sms_body"));
        assertEquals("", text(main, R.id.txtTotal));
        assertEquals("", text(main, R.id.txtMobile));
    }

    @Test
    public void wrongInputLimitsAndServerErrorsAreToasted() {
        signedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.txtTotal, "1000");
        tap(main, R.string.PrintBill);
        assertEquals(app.getString(R.string.alert_wrong_input), ShadowToast.getTextOfLatestToast());
        // an empty quantity or a lone decimal point is wrong input, not a crash
        ((android.widget.CheckBox) main.findViewById(R.id.txtNotCompany)).performClick();
        type(main, R.id.txtQty, "");
        ShadowToast.reset();
        tap(main, R.string.PrintBill);
        assertEquals(app.getString(R.string.alert_wrong_input), ShadowToast.getTextOfLatestToast());
        type(main, R.id.txtQty, "1");
        type(main, R.id.txtTotal, ".");
        ShadowToast.reset();
        tap(main, R.string.PrintBill);
        assertEquals(app.getString(R.string.alert_wrong_input), ShadowToast.getTextOfLatestToast());

        sale("20000000", "");
        assertEquals(app.getString(R.string.alert_max_amount), ShadowToast.getTextOfLatestToast());

        MainActivity unknownBuyer = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Талх", text(unknownBuyer, R.id.txtValue));
        type(unknownBuyer, R.id.txtRegister, "7654321");
        type(unknownBuyer, R.id.txtTotal, "1000");
        tap(unknownBuyer, R.string.PrintBill);
        waitForToast("Регистр 7654321 олдсонгүй");
        assertTrue(db().getNoatus().isEmpty());
    }

    @Test
    public void syncWithTheTaxOfficeWaitsTenMinutes() {
        signedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.string.mtaSync);
        waitForToast(app.getString(R.string.alert_successful_mta));
        assertTrue(prefs.getLong("last_send_mta", 0) > 0);
        ShadowToast.reset();
        tap(main, R.string.mtaSync);
        assertEquals(app.getString(R.string.alert_delay_not), ShadowToast.getTextOfLatestToast());
    }

    private HistoryActivity downloadedHistory() {
        sale("1000", "");
        waitForToast(app.getString(R.string.alert_successful_sent));
        sale("500", "");
        waitFor(() -> db().getNoatus().size() == 2);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ShadowToast.reset();
        db().clear_noatus();
        tap(history, R.string.action_download);
        waitFor(() -> db().getNoatus().size() == 2);
        return history;
    }

    @Test
    public void historyOfTheDateRangeIsDownloaded() {
        signedIn();
        HistoryActivity history = downloadedHistory();
        assertEquals("1,500", text(history, R.id.textTotal));
        assertEquals(2, ((ExpandableListView) history.findViewById(R.id.report_list)).getExpandableListAdapter().getGroupCount());

        // a range that ends before today: the server has none, the local list empties
        history.findViewById(R.id.btn_day2).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2020-01-31", text(history, R.id.btn_day2));
        tap(history, R.string.action_download);
        waitForToast(app.getString(R.string.alert_not_list_noat));
        assertTrue(db().getNoatus().isEmpty());
    }

    @Test
    public void returnedReceiptIsCancelledAndRemoved() {
        signedIn();
        HistoryActivity history = downloadedHistory();
        ExpandableListView list = history.findViewById(R.id.report_list);
        String ddtd = db().getNoatus().get(0).get_ddtd();
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        row.findViewById(R.id.history_btn_return).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Баримт буцаагдлаа");
        assertEquals(1, db().getNoatus().size());
        assertNotEquals(ddtd, db().getNoatus().get(0).get_ddtd());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
    }
}
