/*
 * Runs the receipt-entry screen. The user picks one of several value/code slots, types a registry
 * number, total, quantity and phone, and the screen shows the tax split computed by Tatwar.
 * sendData checks the form, saves the slots to shared preferences and posts the receipt; a
 * successful reply is stored in BarimtDB, printed and offered as an SMS before the form resets.
 * Other handlers look up a company by registry number, trigger a throttled sync and switch the
 * Bluetooth printer. Printer and company settings live in StaticLib static fields, refreshed from
 * the settings database and preferences in onCreate and onResume, and all requests share one
 * lazily created Volley queue.
 */
package mn.btgt.btgtbarimt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mn.btgt.btgtbarimt.database.BarimtDB;
import mn.btgt.btgtbarimt.database.Noatus;
import mn.btgt.btgtbarimt.database.Tatwar;
import mn.btgt.btgtbarimt.library.CustomRequest;
import mn.btgt.btgtbarimt.library.CustomRequestObject;
import mn.btgt.btgtbarimt.library.StaticLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Request code that onActivityResult must see with RESULT_OK before it opens the returned
     * Bluetooth address.
     */
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;

    /**
     * Read from preferences in onCreate and passed as credentials to the receipt and sync posts;
     * the company lookup passes empty strings instead.
     */
    private String myIMEI, myDevID, myPass;
    /**
     * Number of slot buttons and slots saved; the "max_count" setting replaces the default 5 only
     * when it is between 1 and 10, so 12 or 0 leaves 5.
     */
    private int maxCount = 5;
    /**
     * Only one dialog is referenced at a time: startPD assigns a new one and stopPD dismisses it
     * and sets the field to null.
     */
    private ProgressDialog pd;
    // one Volley queue for the screen's requests, stopped with it
    private RequestQueue queue;
    private android.content.SharedPreferences sharedPrefs;
    private Context my_context;
    /**
     * Slot number (starting at 1) to a "value|code" string; an empty slot holds "|" or has no
     * entry.
     */
    private HashMap<Integer, String> vals;
    /**
     * Slot number to its button, so a click can un-highlight the old slot and highlight the new
     * one.
     */
    private HashMap<Integer, Button> Btns;
    private LinearLayout lay_invoice;
	private BarimtDB db;

    /**
     * Company name from the last registry lookup; emptied by clearFlds and by a failed or negative
     * lookup.
     */
    private String ShopName = "";
    private EditText txtVal;
    private EditText txtCode;
    private EditText txtTotal;
    /**
     * Currently selected slot, 1-based; replaced in onCreate by the saved "selected_value".
     */
    private int activVal = 2;
    /**
     * Tax type settings from the settings database, passed to every Tatwar built on this screen.
     */
    private int noat_type,nhat_type;
    public static ToggleButton togglePrinter;
    private TextView vShopName;

    /**
     * Dialogs made here are not cancelable, so each one stays until a response or error callback
     * calls stopPD. An empty text falls back to the loading string.
     */
    private void startPD(String Text) {
        String s = "";
        if (Text.equals("")) {
            s = getString(R.string.loading);
        } else {
            s = Text;
        }
        pd = new ProgressDialog(this);

        pd.setMessage(s);
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();
    }

    /**
     * A failing dismiss is swallowed, and in that case pd keeps its reference.
     */
    private void stopPD() {
        if (pd != null) {
            try {
                pd.dismiss();
                pd = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * new Handler() is bound to the calling thread's looper, and Volley delivers responses on the
     * main thread, so printing runs there. With copyQty 3 the same receipt prints at 1 s, 2 s and
     * 3 s.
     */
    public void printText(final Noatus noat) {
        Handler handler = new Handler();

        // one print job per copy, a second apart
        for (int i = 1; i <= StaticLib.copyQty; i++) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    StaticLib.printBill(noat, false);
                }
            }, i * 1000);
        }
    }

    /**
     * Nothing happens for a phone of 5 characters or fewer. Otherwise the SMS template's marker
     * tokens are replaced by the formatted noat, nhat and grand total and by the ddtd and loto
     * strings, and the messaging app opens.
     */
    public void sendSMS(Noatus noat) {
        if (noat.get_phone().length() > 5) {
            String phone = noat.get_phone();
            String msg = getString(R.string.payment_sms);
            msg = msg.replace("C1C", StaticLib.formatNumber(noat.get_noat()) );
            msg = msg.replace("C2C", StaticLib.formatNumber(noat.get_nhat()) );
            msg = msg.replace("C3C", StaticLib.formatNumber(noat.get_GrandTotal()) );

            msg = msg.replace("AAA", noat.get_ddtd());
            msg = msg.replace("BBB", noat.get_loto());

            sendSMS_intent(phone, msg);
        }
    }

    /**
     * Both fields are cleared first, so a slot with no entry, or one of at most 2 characters such
     * as "|", shows as empty. "abc|12" splits into value "abc" and code "12". "abc|" splits into
     * just ["abc"] because split drops trailing empty strings, so only the value is filled.
     */
    private void setValActive() {

        String valStr = vals.get(activVal);
        Log.d("ganaa log", "ganaa log = " + activVal + " : " + valStr);
        txtVal.setText("");
        txtCode.setText("");
        if (valStr != null && valStr.length() > 2) {
            String[] selVal = valStr.split("\\|");
            if (selVal.length == 2) {
                txtVal.setText(selVal[0]);
                txtCode.setText(selVal[1]);
            } else {

                txtVal.setText(selVal[0]);
            }
        }

    }

    /**
     * Resets the form for the next receipt but reloads the active slot rather than emptying it.
     * Unchecking the not-company box with setChecked does not fire its click listener, so the
     * registry field is re-enabled here directly.
     */
    private void clearFlds() {
        EditText txtRD = (EditText) findViewById(R.id.txtRegister);
        CheckBox chkIos = (CheckBox) findViewById(R.id.txtNotCompany);
        EditText txtQty = (EditText) findViewById(R.id.txtQty);
        EditText txtMobile = (EditText) findViewById(R.id.txtMobile);
        CheckBox checkType = (CheckBox) findViewById(R.id.ChkBarimtType);

        txtRD.setText("");
        setValActive();

        txtQty.setText("1");
        // Once the TextWatcher is attached, setting the total to "" makes its parse fail and the
        // tax labels show "0.0".
        txtTotal.setText("");
        txtMobile.setText("");
        vShopName.setText("");
        vShopName.setVisibility(View.GONE);
        lay_invoice.setVisibility(View.GONE);
        ShopName = "";
        checkType.setChecked(false);
        txtRD.setEnabled(true);
        chkIos.setChecked(false);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Makes the toggle show whether StaticLib reports a printer connection when the screen
        // comes back.
        if(StaticLib.checkprinter())togglePrinter.setChecked(true);
        else togglePrinter.setChecked(false);


        // Re-read on every resume, so setting values changed while the screen was paused take
        // effect without recreating it.
        StaticLib.printer_font = db.getSetting("printer_font");
        StaticLib.codePage = db.getSettingINT("printer_codepage");
        StaticLib.printer_port = db.getSettingINT("print_port");
        StaticLib.printer_ip = String.valueOf(db.getSetting("print_ip"));

        noat_type= db.getSettingINT("tax_noat_type");
        nhat_type= db.getSettingINT("tax_nhat_type");
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle(getText(R.string.app_name) + " " + StaticLib.myAppVersion(this));
        // The same preferences file, opened with mode 0 (private), is used later to save slots,
        // the selected slot and the last sync time.
        sharedPrefs= getSharedPreferences("manager_preferences", 0);

		String last_printer_address=sharedPrefs.getString("printer_address", "");


        my_context = getApplicationContext();
        db = new BarimtDB(my_context);

        // An empty string stands in for any credential not yet saved.
        myIMEI = sharedPrefs.getString("device_imei", "");
        myDevID = sharedPrefs.getString("device_android_id", "");
        myPass = sharedPrefs.getString("password", "");
		
		StaticLib.printer_font = db.getSetting("printer_font");
        StaticLib.codePage = db.getSettingINT("printer_codepage");
        StaticLib.printer_port = db.getSettingINT("print_port");
        StaticLib.printer_ip = String.valueOf(db.getSetting("print_ip"));
		
		// The logo prints only when the "print_logo" setting equals 1.
		StaticLib.show_Logo = (db.getSettingINT("print_logo") == 1);

        // Copies are clamped to at least 1, so a missing or zero setting still prints once.
        int copyqty = db.getSettingINT("copyqty");
        StaticLib.copyQty = copyqty > 1 ? copyqty : 1;

        int maxC = db.getSettingINT("max_count");
        if (maxC > 0 && maxC <= 10) maxCount = maxC;

        StaticLib.userlogo = sharedPrefs.getString("company_logo", "ekacc.png");
        StaticLib.company_rd = db.getSetting("company_rd");
		StaticLib.company_name= sharedPrefs.getString("company","Company Name");

        StaticLib.padaan_head = sharedPrefs.getString("head", "");
        StaticLib.padaan_foot = sharedPrefs.getString("foot", "");

        StaticLib.last_printer_address=last_printer_address;

        // The saved slot number defaults to 1 and overrides the field's initial 2; a slot beyond
        // maxCount has no button, so slot 1 takes its place.
        activVal = sharedPrefs.getInt("selected_value", 1);
        // For example, a saved slot 7 with maxCount 5 starts on slot 1.
        if (activVal > maxCount) activVal = 1;

        ((EditText) findViewById(R.id.txtQty)).setText("1");
        txtCode = ((EditText) findViewById(R.id.txtCode));
        txtVal = ((EditText) findViewById(R.id.txtValue));

        // The two strings hold one value or code per slot, joined by "|", as written by sendData;
        // on first run the value is the default text and the code is empty.
        final String default_value = sharedPrefs.getString("default_value", getString(R.string.default_value_text));
        final String default_code = sharedPrefs.getString("default_code", "");
        vals = new HashMap<Integer, String>();
        Btns = new HashMap<Integer, Button>();

        Log.d("ganaa", "ganaa val (" + maxCount + ")" + default_value);
        Log.d("ganaa", "ganaa code " + default_code);


        // Several saved slots are split in parallel: value "A|B" and code "1|2" give slot 1 "A|1"
        // and slot 2 "B|2". Slots beyond the saved count get no entry, which setValActive and
        // sendData treat as empty.
        if (default_value.contains("|")) {
            String[] lines = default_value.split("\\|");
            String[] codes = default_code.split("\\|");
            for (int i = 1; i <= lines.length; i++) {
                String val = lines[i - 1] + "|" + codes[i - 1];
                vals.put(i, val);
            }
        } else {
            // A single saved slot always goes to slot 1, and every other slot up to maxCount
            // starts as "|".
            String val = default_value + "|" + default_code;
            vals.put(1, val);
            for (int i = 2; i <= maxCount; i++) {
                val = "|";
                vals.put(i, val);
            }
        }

        // Buttons are created at run time, one per slot; the tag carries the slot number back to
        // the click handler.
        LinearLayout btnLayer = (LinearLayout) findViewById(R.id.buttonsS);
        for (int i = 1; i <= maxCount; i++) {
            Button btnValSel;
            btnValSel = new Button(this);
            btnValSel.setText(" " + i + " ");
            btnValSel.setTag(i);
            btnValSel.setMinWidth(35);
            if (activVal == i) {
                btnValSel.setTypeface(Typeface.DEFAULT_BOLD);
                btnValSel.setTextColor(my_context.getResources().getColor(R.color.Blue));

            } else {
                btnValSel.setTypeface(Typeface.DEFAULT);
                btnValSel.setTextColor(my_context.getResources().getColor(R.color.Black));

            }
            Btns.put(i, btnValSel);
            btnLayer.addView(btnValSel);
            btnValSel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The tag is the Integer set above, so its text parses back to the slot
                    // number.
                    String tag = view.getTag().toString();
                    int indx = Integer.parseInt(tag);

                    Button bb = Btns.get(activVal);
                    bb.setTypeface(Typeface.DEFAULT);
                    bb.setTextColor(my_context.getResources().getColor(R.color.Black));

                    // The current field text is saved into the old slot before switching, so edits
                    // survive a switch. Clicking the active slot saves it and reloads it
                    // unchanged.
                    String cVal = txtVal.getText().toString();
                    String cCode = txtCode.getText().toString();
                    String save = cVal + "|" + cCode;
                    vals.put(activVal, save);

                    activVal = indx;

                    bb = Btns.get(indx);
                    bb.setTypeface(Typeface.DEFAULT_BOLD);
                    bb.setTextColor(my_context.getResources().getColor(R.color.Blue));

                    setValActive();

                }
            });

        }

        noat_type= db.getSettingINT("tax_noat_type");
        nhat_type= db.getSettingINT("tax_nhat_type");


        // These views must be assigned before clearFlds and addListenerOnChkIos, which use
        // txtTotal, vShopName, lay_invoice and togglePrinter.
        txtTotal = ((EditText) findViewById(R.id.txtTotal));
        togglePrinter= (ToggleButton) findViewById(R.id.toggleButtonPrinter);
        lay_invoice = (LinearLayout) findViewById(R.id.layout_invoice);
        vShopName = (TextView) findViewById(R.id.txt_company);

        // clearFlds runs before the TextWatcher is attached, so this first reset does not update
        // the tax labels.
        clearFlds();
       addListenerOnChkIos();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only after a first request, hence the null check; stop ends its
        // dispatcher threads.
        if (queue != null) queue.stop();
    }

    /**
     * Attaches the listeners for the not-company box, the total field and the printer toggle;
     * onCreate calls it once after the views are assigned.
     */
    public void addListenerOnChkIos() {


        CheckBox chkIos = (CheckBox) findViewById(R.id.txtNotCompany);

        chkIos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EditText txtRD = (EditText) findViewById(R.id.txtRegister);
                // A checked box means no registry number is sent, so the field is emptied and
                // locked; sendData then skips its length check.
                if (((CheckBox) v).isChecked()) {

                    txtRD.setEnabled(false);
                    txtRD.setText("");
                } else {
                    txtRD.setEnabled(true);
                }

            }

        });

        // Recomputes the tax labels after every edit of the total.
        txtTotal.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            TextView noat = (TextView) findViewById(R.id.textNoatAmount);
            TextView nhat = (TextView) findViewById(R.id.textNhatAmount);
            TextView grandTotal = (TextView) findViewById(R.id.textGrandTotalValue);
                try {
                    // Any parse failure, such as "" or "12a", or a Tatwar error falls to the
                    // catch, which shows "0.0" in all three labels.
                    Double total = Double.valueOf(String.valueOf(txtTotal.getText()));
                    Tatwar tatwar = new Tatwar(total, noat_type, nhat_type);
                    Log.d("Tatwar  type","t:"+ total +", noat:"+noat_type+", "+nhat_type);
                    noat.setText(StaticLib.formatNumber(tatwar.get_noat()));
                    nhat.setText(StaticLib.formatNumber(tatwar.get_nhat()));
                    grandTotal.setText(StaticLib.formatNumber(tatwar.get_GrandTotal()));
                } catch (Exception ex) {
                    noat.setText("0.0");
                    nhat.setText("0.0");
                    grandTotal.setText("0.0");
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        togglePrinter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Being checked after a click means the user asked to connect. findBT starts that,
                // and toggle() turns the button back off; onResume later sets it from
                // StaticLib.checkprinter().
                if (togglePrinter.isChecked()) {
                    StaticLib.findBT(MainActivity.this);
                    togglePrinter.toggle();
                } else {
                    // Unchecking closes the Bluetooth printer connection through StaticLib.
                    StaticLib.closeBT();
                }

                // The toggle is disabled after either action. onActivityResult re-enables it when
                // the result code is RESULT_CANCELED.
                togglePrinter.setEnabled(false);


            }

        });


    }

    public void sendSMS_intent(String number, String body) {
        // ACTION_VIEW on an "sms:" URI with the "sms_body" extra opens a messaging app with the
        // number and text filled in; the user still sends it.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
        sendIntent.putExtra("sms_body", body);
        startActivity(sendIntent);
    }

    private void sendBarimt_ToServer(HashMap<String, String> mRequestParams) {
        String Url = StaticLib.URL_SEND_BARIMT;

        Log.d("get NOATUS SEND", Url);

        // Created on first use and reused by every later request on this screen.
        if (queue == null) queue = Volley.newRequestQueue(this);
        CustomRequest jsObjRequest = new CustomRequest(
                Method.POST, Url,
                myIMEI, myDevID, myPass,
                mRequestParams,
                new Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {


                        // The dialog closes before parsing, so it also goes away if the reply
                        // throws a JSONException.
                        stopPD();

                        try {
                            JSONObject data = response.getJSONObject(0);
                            // Only the first object of the reply array is read. The success/error
                            // pair 0/1 gives a generic failure, 0/2 the server's own message and
                            // 1/0 a saved receipt; any other pair only closes the dialog.
                            if (data.getInt("success") == 0 && data.getInt("error") == 1) {
                                Toast.makeText(my_context, R.string.alert_not_sent, Toast.LENGTH_SHORT).show();
                            } else if (data.getInt("success") == 0 && data.getInt("error") == 2) {
                                String msg = data.getString("msg");
                                Toast.makeText(my_context, msg, Toast.LENGTH_LONG).show();


                            } else if (data.getInt("success") == 1 && data.getInt("error") == 0) {
                                // Every field below is read with a throwing getter, so one missing
                                // key ends in the catch with nothing saved, printed or cleared.
                                List<Noatus> dbNList = new ArrayList<Noatus>();

                                Log.e("json ", "title: " + data.getString("title"));
                                Log.e("json ", "ddtd : " + data.getString("ddtd"));
                                Log.e("json ", "loto : " + data.getString("loto"));

                                Noatus noat = new Noatus();

                                noat.set_rd(data.getString("rd") );
                                noat.set_code(data.getString("code") );
                                noat.set_value(data.getString("value") );

                                noat.set_title( data.getString("title") );
                                noat.set_loto( data.getString("loto") );
                                noat.set_qrdata(data.getString("qrdata") );
                                noat.set_ddtd( data.getString("ddtd") );

                                noat.set_datex( data.getString("date") );
                                // "total" in the reply is the grand total; the stored total is
                                // that minus both taxes, e.g. 112 minus nhat 1 minus noat 10 gives
                                // 101.
                                Double grandT= data.getDouble("total");
                                noat.set_qty(data.getDouble("qty") );
                                noat.set_padaan_head( data.getString("phead") );
                                noat.set_padaan_rows( data.getString("prows") );
                                noat.set_padaan_foot( data.getString("pfoot") );
                                noat.set_noat(data.getDouble("noat") );
                                noat.set_nhat(data.getDouble("nhat") );
                                noat.set_phone( data.getString("phone") );
								
								// The second header, footer and QR text are read only when "qr2"
								// equals 1.
								if(data.getInt("qr2")==1)
								{
									noat.set_head2(data.getString("head2"));
									noat.set_foot2(data.getString("foot2"));
									noat.set_qr2(data.getString("qr2_data"));
								}
                                noat.set_total( (grandT-noat.get_nhat()-noat.get_noat()) );
                                dbNList.add(noat);

                                // The list holds only the receipt just built, so it is stored in
                                // the local database.
                                if (dbNList.size() > 0) {
                                    db.addNoatusMultiple(dbNList);
                                }

                                // Printing is only scheduled here, so the copies come out after
                                // clearFlds has run; they use the saved Noatus, not the form.
                                printText(noat);

                                sendSMS(noat);

                                clearFlds();
                                Toast.makeText(my_context, R.string.alert_successful_sent, Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                },

                new ErrorListener() {
                    // On a network or server error the form is kept, so the user can send again.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d("volley Error", error.toString());
                        Toast.makeText(my_context,  R.string.alert_not_sent, Toast.LENGTH_SHORT).show();
                        stopPD();
                    }

                }

        );
        queue.add(jsObjRequest);
    }

    /**
     * Does nothing while the registry field is empty; otherwise it starts the company lookup for
     * the typed number.
     */
    public void get_varRD(View view) {

        EditText txt_rd = (EditText) findViewById(R.id.txtRegister);
        if (txt_rd.getText().length() > 0) {


            getName_fromServer(txt_rd.getText().toString());


        }

    }

    private void getName_fromServer(String rd) {
        String Url = StaticLib.URL_VAT_INFO;

        Log.d("get requist", Url);

        if (queue == null) queue = Volley.newRequestQueue(this);
        HashMap<String, String> mRequestParams = new HashMap<String, String>();

        // The registry number goes URI-encoded into a "regno" query parameter of a GET. This
        // request uses empty credentials and an empty parameter map.
        CustomRequestObject jsObjRequest = new CustomRequestObject(
                Method.GET, Url + "?regno=" + Uri.encode(rd),
                "", "",
                mRequestParams,
                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("response vat", response.toString());


                        try {
                            // All four keys are read before "found" is checked. A missing key
                            // jumps to the catch, with ShopName possibly already set and the view
                            // unchanged.
                            ShopName = response.getString("name");
                String citypayer = response.getString("citypayer");
                String vatpayer= response.getString("vatpayer");
                Boolean Has = response.getBoolean("found");
                            // A found company shows its name and the invoice section; otherwise
                            // both are hidden and ShopName is reset.
                            if (Has) {
                    Toast.makeText(my_context, "Компани нэр : " + ShopName+ "\n НӨАТ Төлөгч : " + vatpayer +"\n НХАТ төлөгч : " + citypayer ,
                                        Toast.LENGTH_LONG).show();

                    vShopName.setText(ShopName);
                    lay_invoice.setVisibility(View.VISIBLE);

                    vShopName.setVisibility(View.VISIBLE);

                            } else {
                                Toast.makeText(my_context, R.string.not_company, Toast.LENGTH_LONG).show();
                                ShopName = "";
                                vShopName.setText("");
                                vShopName.setVisibility(View.GONE);
                                lay_invoice.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                },

                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ShopName = "";
                        vShopName.setText("");
                        vShopName.setVisibility(View.GONE);
                        lay_invoice.setVisibility(View.GONE);
                        Log.d("volley Error", error.toString());
                        // No dialog is started for a lookup, and stopPD does nothing when pd is
                        // null.
                        stopPD();
                    }

                }

        );
        queue.add(jsObjRequest);
    }

    public void sendData(View view) {

        EditText txtRD = (EditText) findViewById(R.id.txtRegister);
        EditText txtTotal = (EditText) findViewById(R.id.txtTotal);
        EditText txtQty = (EditText) findViewById(R.id.txtQty);
        EditText txtPhone = (EditText) findViewById(R.id.txtMobile);
        CheckBox chkIos = (CheckBox) findViewById(R.id.txtNotCompany);
        CheckBox chkType = (CheckBox) findViewById(R.id.ChkBarimtType);

        String type_str = "0";
        // The checkbox maps to "1" when checked and "0" otherwise, sent as the "type" parameter.
        if (chkType.isChecked()) {
            type_str = "1";
        }

        // The receipt goes ahead only if the "not company" box is checked or the registry number
        // has at least 7 characters, the value has at least 3, the total is a number and the
        // quantity is a number above 0.
        if (((chkIos.isChecked() || (txtRD.getText().length() >= 7)) && (txtVal.getText().length() >= 3))
                && StaticLib.isNumeric(String.valueOf(txtTotal.getText()))
                && StaticLib.isNumeric(String.valueOf(txtQty.getText())) && Double.valueOf(String.valueOf(txtQty.getText())) > 0
                ) {

            // The active slot takes the current field text first, so the preferences saved below
            // include unsaved edits.
            String cVal = String.valueOf(txtVal.getText());
            String cCode = String.valueOf(txtCode.getText());
            vals.put(activVal, cVal + "|" + cCode);

            // Slots are saved before the limit and connection checks, so they persist even when
            // nothing is sent.
            SharedPreferences.Editor editor = getSharedPreferences("manager_preferences", 0).edit();

            String saveVal = "";
            String saveCode = "";
            String tas = "";
            for (int i = 1; i <= maxCount; i++) {
                String cLine = vals.get(i);
                // Only slots that split into exactly two parts are kept. For slots {1:"A|1",
                // 2:"|", 3:"B|"}, slot 2 is too short and slot 3 splits to ["B"], leaving "A" and
                // "1". tas becomes "|" after the first kept slot so later ones are joined by it.
                if (cLine != null && cLine.length() > 2) {
                    String[] tmp = cLine.split("\\|");
                    if (tmp.length == 2) {
                        saveVal += tas + tmp[0];
                        saveCode += tas + tmp[1];

                        tas = "|";
                    }
                }

            }

            Log.d("ganaa", "ganaa val " + saveVal);
            Log.d("ganaa", "ganaa code " + saveCode);
            editor.putString("default_value", saveVal);
            editor.putString("default_code", saveCode);
            // commit writes synchronously, so the next onCreate reads these values.
            editor.putInt("selected_value", activVal);
            editor.commit();

            // Built from the same total, types and Tatwar as the live labels, so the limit check
            // and the sent amounts match what the user saw.
            Tatwar tax = new Tatwar(Double.valueOf(String.valueOf(txtTotal.getText())),noat_type, nhat_type );
            // Over-limit totals or quantities clear the form and send nothing.
            if (tax.get_GrandTotal() > StaticLib.MAX_AMOUNT) {
                clearFlds();

                Toast.makeText(getApplicationContext(), R.string.alert_max_amount, Toast.LENGTH_LONG).show();
            } else   if (Double.valueOf(String.valueOf(txtQty.getText())) > StaticLib.MAX_AMOUNT_QTY) {
                clearFlds();
                Toast.makeText(getApplicationContext(), R.string.alert_max_amount_qty, Toast.LENGTH_LONG).show();

            } else {

                // Without a connection a toast is shown and the form is kept.
                if (StaticLib.isConnectedToInternet(getApplicationContext())) {
                    Log.d("INTERNET", "connected to internet");
                    startPD(getString(R.string.noat_uploading));
                    HashMap<String, String> mRequestParams = new HashMap<String, String>();


                    // Amounts are sent as the Double strings from Tatwar; quantity, registry
                    // number, value, code and phone are sent as typed.
                    mRequestParams.put("total", tax.get_total().toString());
                    mRequestParams.put("nhat", tax.get_nhat().toString());
                    mRequestParams.put("noat", tax.get_noat().toString());
                    mRequestParams.put("grandtotal", tax.get_GrandTotal().toString());
                    mRequestParams.put("qty", String.valueOf(txtQty.getText()));
                    mRequestParams.put("rd", String.valueOf(txtRD.getText()) );
                    mRequestParams.put("value", String.valueOf(txtVal.getText()) );
                    mRequestParams.put("code", String.valueOf(txtCode.getText()) );
                    mRequestParams.put("phone", String.valueOf(txtPhone.getText()));
                    mRequestParams.put("type", type_str);

                    // The progress dialog started above is closed by this request's response or
                    // error callback.
                    sendBarimt_ToServer(mRequestParams);

                } else {
                    Toast.makeText(getApplicationContext(), R.string.not_connect_internet, Toast.LENGTH_SHORT).show();
                }
            }
        } else {

            Toast.makeText(my_context, R.string.alert_wrong_input, Toast.LENGTH_SHORT).show();

        }
    }


    public void switchval(View v) {

    }


    public void goHistory(View view) {

        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);


    }

    public void goConfig(View view) {

        Intent intent = new Intent(my_context, Settings_activity.class);
        startActivity(intent);

    }

    public void goReturn(View view) {

        // Opens the same history screen as goHistory.
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);

    }

    public void goSync(View view) {

		// at most one sync every 10 minutes
		Long lastSend=sharedPrefs.getLong("last_send_mta", 1);
		// "last_send_mta" is written only after a successful sync, so a failed one can be retried
		// at once. With the default of 1, a first sync passes whenever the current time exceeds 1
		// plus the delay.
		if(System.currentTimeMillis()<lastSend+StaticLib.LAST_SEND_DELAY)
		{
			Toast.makeText(my_context,  R.string.alert_delay_not, Toast.LENGTH_SHORT).show();
			return;
		}


        if (StaticLib.isConnectedToInternet(getApplicationContext())) {

            // The button stays disabled while the request runs; both callbacks re-enable it.
            final Button syncB = (Button) findViewById(R.id.buttonSync);
            syncB.setEnabled(false);

            Log.d("INTERNET", "connected to internet");
            startPD(getString(R.string.noat_uploading));
            HashMap<String, String> mRequestParams = new HashMap<String, String>();
            // The post carries one parameter, "code" set to "senddata", along with the device
            // credentials.
            mRequestParams.put("code", "senddata");
			String Url = StaticLib.URL_SEND_MTA;
			Log.d("get NOATUS SEND", Url);

			if (queue == null) queue = Volley.newRequestQueue(this);
			CustomRequest jsObjRequest = new CustomRequest(
                    Method.POST, Url,
                    myIMEI, myDevID, myPass,
                    mRequestParams,
                    new Listener<JSONArray>() {

                        @Override
                        public void onResponse(JSONArray response) {


                            // Dialog and button are restored before parsing, so a malformed reply
                            // does not leave them stuck.
                            stopPD();
                            syncB.setEnabled(true);

                            try {
                                JSONObject data = response.getJSONObject(0);
								
								// A false "success" shows the server's "message"; true records the
								// time that the throttle above checks.
								if (data.getBoolean("success") == false) 
								{
									Toast.makeText(my_context, data.getString("message") , Toast.LENGTH_SHORT).show();
								}
								else if (data.getBoolean("success")) 
								{

                                    SharedPreferences.Editor editor = getSharedPreferences("manager_preferences", 0).edit();
									editor.putLong("last_send_mta", System.currentTimeMillis());
									editor.commit();

									Toast.makeText(my_context,  R.string.alert_successful_mta, Toast.LENGTH_SHORT).show();
								}

							} catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    },

                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.d("volley Error", error.toString());
                            // The error toast uses a different message from the receipt send's
                            // error toast.
                            Toast.makeText(my_context,  R.string.alert_not_sentmta, Toast.LENGTH_SHORT).show();
                            stopPD();
                            syncB.setEnabled(true);
                        }

                    }

            );
            queue.add(jsObjRequest);

        } else {
            Toast.makeText(getApplicationContext(), R.string.not_connect_internet, Toast.LENGTH_SHORT).show();
        }


    }



   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the cancel and device-picker results arrive here after the printer toggle was
        // disabled in its click listener.
        Log.d("ACTIVRES", "BT onActivityResult " + resultCode);


        // RESULT_CANCELED only re-enables the printer toggle. RESULT_OK for the device picker
        // opens the chosen address and remembers it. Other results are ignored.
        if (resultCode==RESULT_CANCELED) {
            togglePrinter.setEnabled(true);
         }
        else  if (resultCode == RESULT_OK && requestCode == REQUEST_CONNECT_DEVICE_SECURE) {

            // The chosen address comes back as an extra under DeviceListActivity's address key and
            // goes straight to StaticLib.openBT.
            Bundle extras = data.getExtras();
            String address = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

            Log.d("ACTIVRES", "BT onActivityResult address : " + address);
            StaticLib.openBT(MainActivity.this,address );
        }

    }


}
