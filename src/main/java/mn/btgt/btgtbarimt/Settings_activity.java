/*
 * Lets the user view and edit receipt-printer and tax settings, test the printer, and print a
 * picked image. onCreate loads stored values from BarimtDB into the text fields and radio buttons,
 * then attaches listeners that keep fontSelect, noat_type and nhat_type in step with the radio
 * groups. saveSettings validates the fields, writes every setting in one batch of key/value
 * Settings rows, and copies the printer values into StaticLib's static fields for the running
 * session. printFontTest and printFile act on the current, unsaved screen state and never write to
 * the database.
 */
package mn.btgt.btgtbarimt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mn.btgt.btgtbarimt.database.BarimtDB;
import mn.btgt.btgtbarimt.database.Settings;
import mn.btgt.btgtbarimt.library.EscPosPrinter;
import mn.btgt.btgtbarimt.library.StaticLib;

public class Settings_activity extends Activity {

    /**
     * Opened in onCreate; read there and written only by saveSettings.
     */
    private BarimtDB db;
    /**
     * Read only by printFontTest, for the company name, header and footer it places on StaticLib.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Passed to startActivityForResult by printFile and matched again in onActivityResult.
     */
    private static final int PICKFILE_REQUEST_CODE = 950;
    private static final int PICKFILE_REQUEST_CODE_KITKAT = 951;
    private String selectedImagePath;

    /**
     * Holds "ASCII" or "LATIN" once the user clicks a font button; otherwise it keeps whatever
     * onCreate loaded, and it is saved as printer_font.
     */
    private String fontSelect = "";
    /**
     * Tax modes held as StaticLib constants, changed by the radio listeners and saved as decimal
     * strings.
     */
    private int noat_type = 0, nhat_type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        EditText cp = (EditText)findViewById(R.id.txtFont);
        EditText ip = (EditText)findViewById(R.id.txtPrinterIP);
        EditText pr = (EditText)findViewById(R.id.txtPort);
        EditText cy = (EditText)findViewById(R.id.txtCopy);

        db = new BarimtDB(getApplicationContext());
        sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);

        // Empty stored text falls back to a default value. For example, an empty printer_codepage
        // shows "6", and a stored copyqty of 0 or less shows 1.
        try {
            String ipv = String.valueOf(db.getSetting("print_ip"));
            String prv = String.valueOf(db.getSetting("print_port"));
            String cpv = String.valueOf(db.getSetting("printer_codepage"));
            int cpy = db.getSettingINT("copyqty");

            cp.setText((cpv.length() > 0)?cpv:"6" );
            pr.setText((prv.length() > 0)?prv:"9100" );
            ip.setText((ipv.length() > 0)?ipv:"192.168.1.114" );
            cy.setText(((cpy > 0)?cpy:1) + "");
            fontSelect = String.valueOf(db.getSetting("printer_font"));

            noat_type = db.getSettingINT("tax_noat_type");
            nhat_type = db.getSettingINT("tax_nhat_type");

            // A stored value that matches none of the cases leaves this group with no button
            // checked. Both groups share TAX_NOT_ACCEPT as their "not" value.
            switch (noat_type) {
                case StaticLib.TAX_NOT_ACCEPT:
                    RadioButton r1 = (RadioButton)findViewById(R.id.noat_not);
                    r1.setChecked(true);
                    break;
                case StaticLib.TAX_NOAT_ORSON:
                    RadioButton r2 = (RadioButton)findViewById(R.id.noat_orson);
                    r2.setChecked(true);
                    break;
                case StaticLib.TAX_NOAT_NEMEH:
                    RadioButton r3 = (RadioButton)findViewById(R.id.noat_nemeh);
                    r3.setChecked(true);
                    break;
            }
            switch (nhat_type) {
                case StaticLib.TAX_NOT_ACCEPT:
                    RadioButton r4 = (RadioButton)findViewById(R.id.nhat_not);
                    r4.setChecked(true);
                    break;
                case StaticLib.TAX_NHAT_ORSON:
                    RadioButton r5 = (RadioButton)findViewById(R.id.nhat_orson);
                    r5.setChecked(true);
                    break;
                case StaticLib.TAX_NHAT_NEMEH:
                    RadioButton r6 = (RadioButton)findViewById(R.id.nhat_nemeh);
                    r6.setChecked(true);
                    break;
            }

            // Any stored font other than exactly "ASCII", empty included, checks LATIN. fontSelect
            // itself is not changed here, because the listeners are attached only afterwards.
            if (fontSelect.equals("ASCII")) {
                RadioButton ac =  (RadioButton)findViewById(R.id.fontASCII);
                ac.setChecked(true);
            } else {
                RadioButton lt =  (RadioButton)findViewById(R.id.fontLATIN);
                lt.setChecked(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the initial setChecked calls, so loading the screen does not fire the
        // listeners or show their toasts.
        rgOnchanged();
    }

    /**
     * Each of the three listeners only updates its field, shows a toast and logs all three values.
     * Nothing reaches the database until saveSettings.
     */
    private void rgOnchanged() {
        RadioGroup radioFont = (RadioGroup) findViewById(R.id.groupFontSelect);
        radioFont.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checkedId matching neither branch, such as -1 after the group is cleared,
                // leaves fontSelect unchanged.
                if (checkedId == R.id.fontLATIN) {
                    fontSelect = "LATIN";
                    Toast.makeText(getApplicationContext(), "font: Mongol hel", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.fontASCII) {
                    fontSelect = "ASCII";
                    Toast.makeText(getApplicationContext(), "font: Молгол хэл", Toast.LENGTH_SHORT).show();
                }
                Log.d("tax type", "nhat_type : "+ nhat_type +", noat_type : "+ noat_type + ", font : "+ fontSelect);
            }
        });
        RadioGroup radioNOAT = (RadioGroup) findViewById(R.id.groupTaxSelect);
        radioNOAT.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // As with the font group, an unmatched id leaves noat_type as it was.
                if (checkedId == R.id.noat_orson) {
                    noat_type = StaticLib.TAX_NOAT_ORSON;
                    Toast.makeText(getApplicationContext(), "НӨАТ : шингээж тооцоно", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.noat_nemeh) {
                    noat_type = StaticLib.TAX_NOAT_NEMEH;
                    Toast.makeText(getApplicationContext(), "НӨАТ : нэмэж тооцоно", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.noat_not) {
                    noat_type = StaticLib.TAX_NOT_ACCEPT;
                    Toast.makeText(getApplicationContext(), "НӨАТ : татвар тооцохгүй", Toast.LENGTH_SHORT).show();
                }
                Log.d("tax type", "nhat_type : "+ nhat_type +", noat_type : "+ noat_type + ", font : "+ fontSelect);
            }
        });
        RadioGroup radioNHAT = (RadioGroup) findViewById(R.id.groupNTaxSelect);
        radioNHAT.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unmatched id leaves nhat_type as it was.
                if (checkedId == R.id.nhat_orson) {
                    nhat_type = StaticLib.TAX_NHAT_ORSON;
                    Toast.makeText(getApplicationContext(), "НХАТ : шингээж тооцоно", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.nhat_nemeh) {
                    nhat_type = StaticLib.TAX_NHAT_NEMEH;
                    Toast.makeText(getApplicationContext(), "НХАТ : нэмэж тооцоно", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.nhat_not) {
                    nhat_type = StaticLib.TAX_NOT_ACCEPT;
                    Toast.makeText(getApplicationContext(), "НХАТ : татвар тооцохгүй", Toast.LENGTH_SHORT).show();
                }
                Log.d("tax type", "nhat_type : "+ nhat_type +", noat_type : "+ noat_type + ", font : "+ fontSelect);
            }
        });


    }

    /**
     * Closes without saving, so field edits and radio choices made on this screen are dropped.
     */
    public void exitSetting(View v) {
        finish();
    }

    /**
     * Reads the four text fields, validates them, stores all seven settings together, and updates
     * StaticLib so later prints use the new printer values.
     */
    public void saveSettings(View v) {
        EditText cp = (EditText)findViewById(R.id.txtFont);
        EditText ip = (EditText)findViewById(R.id.txtPrinterIP);
        EditText pr = (EditText)findViewById(R.id.txtPort);
        EditText cy = (EditText)findViewById(R.id.txtCopy);

        String codePage = String.valueOf(cp.getText());
        String address = String.valueOf(ip.getText());
        String port = String.valueOf(pr.getText());
        String copy = String.valueOf(cy.getText());
        int copy1 = 1;

        // Non-numeric text leaves copy1 at 1, and values above 5 are capped. For example, "8"
        // becomes 5 and "abc" becomes 1.
        try {
            copy1 = Integer.parseInt(copy);
            if (copy1 > 5 ) copy1 = 5;
        } catch (Exception e) { e.printStackTrace(); }
        // Length checks only: the code page must be non-empty, the address longer than 6
        // characters and the port longer than 3. For example, "9100" passes and "910" fails. The
        // copy count is not part of this check.
        if (codePage.length() > 0 && address.length() > 6 && port.length() > 3) {
            List<Settings> SList = new ArrayList<>();
            SList.add(new Settings("printer_codepage", codePage));
            SList.add(new Settings("print_ip", address));
            SList.add(new Settings("print_port", port));
            // Stores the capped copy1 rather than the raw text, so "8" is saved as "5".
            SList.add(new Settings("copyqty", copy1 + ""));
            SList.add(new Settings("printer_font", fontSelect));
            SList.add(new Settings("tax_noat_type", String.valueOf(noat_type)));
            SList.add(new Settings("tax_nhat_type", String.valueOf(nhat_type)));

            // apply the new printer settings to the running session
            StaticLib.printer_port = Integer.valueOf(String.valueOf(pr.getText()));
            StaticLib.printer_ip = String.valueOf(ip.getText());
            StaticLib.codePage = Integer.valueOf(String.valueOf(cp.getText()));
            StaticLib.printer_font = fontSelect;

            // The copy count and the tax types are not copied to StaticLib here; they are only
            // persisted.
            db.addOrUpdateSettingsMultiple(SList);
            // Reached only when validation passes. On failure the screen stays open and shows the
            // toast instead.
            finish();
        } else {
            Toast.makeText(getApplicationContext(), R.string.alert_wrong_input, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends test data built from the current screen values, which need not have been saved. The
     * same length checks as in saveSettings apply.
     */
    public void printFontTest(View v) {
        EditText cp = (EditText) findViewById(R.id.txtFont);
        EditText ip = (EditText) findViewById(R.id.txtPrinterIP);
        EditText pr = (EditText) findViewById(R.id.txtPort);

        String codePage = String.valueOf(cp.getText());
        String address = String.valueOf(ip.getText());
        String port = String.valueOf(pr.getText());

        if (codePage.length() > 0 && address.length() > 6 && port.length() > 3) {
            // Missing preference keys fall back to "Company Name" and empty strings.
            StaticLib.company_name = sharedPrefs.getString("company", "Company Name");
            StaticLib.padaan_head = sharedPrefs.getString("head", "");
            StaticLib.padaan_foot = sharedPrefs.getString("foot", "");

            // Only the code page from the field and the current fontSelect are passed. The address
            // and port are checked for length but not passed to this call.
            StaticLib.sendData(EscPosPrinter.getTestData80(fontSelect, Integer.valueOf(codePage), this));
        } else {
            Toast.makeText(getApplicationContext(), R.string.alert_wrong_input, Toast.LENGTH_SHORT).show();
        }
    }

    // GET FILE
    public void printFile(View v) {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(getIntent, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {pickIntent});

        // The result comes back through onActivityResult under PICKFILE_REQUEST_CODE.
        startActivityForResult(chooserIntent, PICKFILE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, other request codes and a missing data Uri are all ignored without
        // any message.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICKFILE_REQUEST_CODE ) {
                Uri uri;
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                    String filePath = getPath(uri);
                    Toast.makeText(this, "f:"+ filePath, Toast.LENGTH_SHORT).show();
                    // Each of the four handled return codes shows its own toast. Any other code
                    // shows only the path toast above.
                    int printResult = StaticLib.printPhoto(filePath);
                    switch (printResult) {
                        case 10:
                            Toast.makeText(this, "Зургын өргөн 400px ээс их байж болохгүй.", Toast.LENGTH_SHORT).show();
                            break;
                        case 11:
                            Toast.makeText(this, "Зургын өндөр 800px ээс их байж болохгүй.", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(this, "Зургыг хэмжээ хэвийн байна", Toast.LENGTH_SHORT).show();
                            break;
                        case 0:
                            Toast.makeText(this, "Файл сонгогдоогүй байна.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Queries the Uri's content provider for the media DATA column and returns the first row's
     * value. If the query returns no cursor, it falls back to the Uri's own path, and a null Uri
     * returns null.
     */
    public String getPath(Uri uri) {
        if( uri == null ) {
            return null;
        }
        // try to retrieve the image from the media store first
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to this activity's lifecycle.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if( cursor != null ){
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        // this is our fallback here
        return uri.getPath();
    }
}
