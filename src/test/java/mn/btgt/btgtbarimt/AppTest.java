/*
 * Base for the Robolectric tests: each test starts with the app's static printer and logo fields
 * reset. It also provides helpers that drive the screens as a user would. Views are found by their
 * label or id, and text is typed straight into fields. The main looper is run after each click, or
 * polled until work from other threads has landed. The higher-level helpers chain together:
 * setUpDevice answers the first-run dialog, register sends the registration form, and signedIn
 * combines them until login is enabled. sale fills and prints one receipt.
 */
package mn.btgt.btgtbarimt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mn.btgt.btgtbarimt.database.BarimtDB;
import mn.btgt.btgtbarimt.library.StaticLib;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up: the app's static state is reset, as at a fresh start of the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context app;

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
        // Grants the network and storage permissions, so screens that check them at runtime go on
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // StaticLib's static fields outlive each test's application, so without this a printer
        // service, printer address or logo from one test would carry into the next.
        StaticLib.mPrintService = null;
        StaticLib.last_printer_address = "";
        StaticLib.userlogo = "";
    }

    protected BarimtDB db() {
        // Each call builds a new BarimtDB on the test application.
        return new BarimtDB(app);
    }

    /** Clicks the view whose text is the given string, as a user taps a labelled button. */
    protected static void tap(Activity a, int textRes) {
        // Finds the view by its visible label in the current language, and fails with that label
        // when nothing matches.
        View v = find(a.getWindow().getDecorView(), a.getString(textRes));
        if (v == null) throw new AssertionError("no view labelled " + a.getString(textRes));
        v.performClick();
        // Runs the main-looper work that the click queued, so the test sees its effect.
        idle();
    }

    /**
     * Depth-first search that returns the first match; buttons match too, since they are
     * TextViews.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        // Runs every task queued on the main looper, which Robolectric otherwise leaves pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as answers from other threads arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 seconds. Each pass runs the looper before checking, and the 20 ms
        // sleeps let background threads post their results.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The device set-up dialog that the login screen opens on a device without a config file. */
    protected LoginActivity setUpDevice() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // setup() has already run onCreate through onResume, so the set-up dialog is open by now.
        saveSetUpDialog("4321");
        return login;
    }

    /** Types device id 7 and the password into the open set-up dialog and saves it. */
    protected static void saveSetUpDialog(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> inputs = new ArrayList<>();
        // The inputs are collected in layout order: the first is taken as the device id and the
        // second as the password.
        collect(dialog.getWindow().getDecorView(), inputs);
        inputs.get(0).setText("7");
        inputs.get(1).setText(password);
        // The positive button saves the dialog, and idle() lets what it queued run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            // Depth-first, so the list follows the order of the views in the layout.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    protected void register(String rd) {
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(form, R.id.txt_name, "Бат");
        type(form, R.id.txt_company, "Тэмүүлэл ХХК");
        type(form, R.id.txt_rd, rd);
        type(form, R.id.txt_address, "Сүхбаатар дүүрэг");
        tap(form, R.string.register_send);
        // Waits until the form has finished itself after the send, instead of for a fixed time.
        waitFor(form::isFinishing);
    }

    /** Set-up, registration and the account from the server: the login screen ready to log in. */
    protected LoginActivity signedIn() {
        LoginActivity login = setUpDevice();
        register("2345678");
        tap(login, R.string.registration);
        // An enabled login button is taken as the sign that the account has arrived.
        waitFor(() -> login.findViewById(R.id.btn_login).isEnabled());
        return login;
    }

    protected static void waitForToast(String text) {
        // Polls, because the toast can come from a reply that arrives on another thread.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected MainActivity sale(String total, String phone) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.widget.CheckBox) main.findViewById(R.id.txtNotCompany)).performClick();
        type(main, R.id.txtValue, "Талх");
        type(main, R.id.txtCode, "01");
        type(main, R.id.txtTotal, total);
        type(main, R.id.txtMobile, phone);
        tap(main, R.string.PrintBill);
        // Returns right after the tap, without waiting for printing or for any reply.
        return main;
    }

}
