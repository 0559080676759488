/*
 * Login screen that admits the user to the main activity only when the typed password matches the
 * one stored in the "manager_preferences" preferences. On start it reads a device identity (device
 * id, serial and a hash of the serial) from a file, accepts it only if the hash matches, and opens
 * a settings dialog when there is no valid serial; saving that dialog writes the identity back to
 * the file in the same format. Registration sends the serial, device id and password to the server
 * through a Volley POST, and the first row of the reply fills the preferences and the database
 * settings table and enables login. The preferences are shared state: onCreate, the dialog, the
 * server callback and actionLogin all read or write the same keys. A background task downloads the
 * company logo into external storage when it is missing.
 */
package mn.btgt.btgtbarimt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mn.btgt.btgtbarimt.database.BarimtDB;
import mn.btgt.btgtbarimt.database.Settings;
import mn.btgt.btgtbarimt.library.CustomRequest;
import mn.btgt.btgtbarimt.library.StaticLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields username, company and password hold the values shown on screen or received from the
 * server, while myIMEI, myDevId and myPass are the credentials sent with the registration request.
 */
public class LoginActivity extends Activity{
    String username ="";
    String company ="";
    String password ="";
    String registration ="";
    String userlogo ="";
    Button btn_login;
    Button btn_register;
    SharedPreferences sharedPrefs;
    Context my_context;
    TextView txt_my_imei;
    TextView txt_registration;
    TextView txt_my_company;
    EditText edit_password;
    BarimtDB db ;
    private ProgressDialog pd;
    // one Volley queue for the screen's requests, stopped with it
    private RequestQueue queue;
    /**
     * Both ids start as "0" in onCreate and are replaced only by a file record whose hash checks
     * out or by the settings dialog.
     */
    private String myIMEI;
    private String myDevId;
    private String myPass;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        my_context = getApplicationContext();

        db = new BarimtDB(my_context);
        db.dbcheck();

        txt_my_imei = (TextView)findViewById(R.id.txt_my_imei);
        txt_registration = (TextView)findViewById(R.id.txt_registration);
        txt_my_company = (TextView)findViewById(R.id.txt_my_company);
        edit_password = (EditText)findViewById(R.id.edit_password);
        btn_login = (Button)findViewById(R.id.btn_login);

        TextView appVN =(TextView)findViewById(R.id.appVN);
        // Mode 0 is MODE_PRIVATE. The "0" defaults have length 1, so a missing username counts as
        // unregistered in the length checks in onCreate and actionLogin.
        sharedPrefs = getSharedPreferences("manager_preferences", 0);
        myPass = sharedPrefs.getString("password", "0");
        username = sharedPrefs.getString("username", "0");
        company = sharedPrefs.getString("company","0");
        userlogo = sharedPrefs.getString("company_logo","ekacc.png");
        appVN.setText("Апп хувилбар : 29" );
        // getString returns its default only when the key is absent, so an empty logo name saved
        // from a server reply needs this separate fallback.
        if (userlogo.length() == 0)
            userlogo = "ekacc.png";
        updateLogo(userlogo);
        requestAllPremissionCheck();
        myDevId = "0";
        myIMEI = "0";
        // Stored as "deviceId|imei|md5(imei + salt)"
        String imei_str = StaticLib.readFromFile(my_context);
        // Content of 20 characters or fewer is ignored, which leaves both ids at "0" and leads to
        // the settings dialog below.
        if (imei_str.length() > 20 ){
            String[] str = imei_str.split("\\|");
            for(int x = 0 ; x < str.length; x++ ){
                Log.d("imei str",x + " :" + str[x] );
            }
            // The third field must equal the hash of the serial plus the same fixed suffix that
            // the settings dialog uses when it writes the file. Only then are the ids accepted and
            // copied into preferences, which is where the dialog reads its prefilled values.
            if(str[2].equals( StaticLib.MD5_Hash(str[1] + "$BTGT"))){
                myDevId = str[0];
                myIMEI = str[1];

                SharedPreferences settings =  getSharedPreferences("manager_preferences", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("device_imei", myIMEI);
                editor.putString("device_android_id", myDevId);
                editor.commit();
            }else
                Toast.makeText(my_context,"imei str wrong" + imei_str, Toast.LENGTH_SHORT).show();
        }
        // A serial shorter than 8 characters, including the "0" default, means there is no usable
        // identity, so the settings dialog opens at once.
        if(myIMEI.length() < 8) {
            Log.d("dev log","getAndroiId getImei");
            showSettings();
        }else {
            txt_my_imei.setText(myIMEI);
        }
        // A length of 2 or less covers both the "0" default and the empty name written when the
        // password changes or registration fails. It disables the password field and the login
        // button so that only the registration path is left.
        if(username.length() <= 2){
            registration = "Бүртгэлгүй!";
            txt_registration.setTextColor(getResources().getColor(R.color.IndianRed));
            edit_password.setEnabled(false);
            btn_login.setEnabled(false);
        }
        else {
            registration = username;
            txt_registration.setTextColor(getResources().getColor(R.color.Black));
            edit_password.setEnabled(true);
            btn_login.setEnabled(true);
            hide_pre_register();
        }
        txt_registration.setText(registration);
        txt_my_company.setText(company);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is created lazily on the first registration request, so it is still null if
        // the user never registered from this screen.
        if (queue != null) queue.stop();
    }
    public void showImeiClick(View v){
        showSettings();
    }
    public   void showSettings(){
        // The dialog's layout is built in code: a serial label, then a device id field and a
        // password field, each under its own label.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView txt_Imei = new TextView(this);
        TextView txt_DeviceId = new TextView(this);
        TextView txt_pass  = new TextView(this);
        txt_DeviceId.setText("Device Id: ");
        txt_pass.setText("Password: ");

        txt_Imei.setTextColor(my_context.getResources().getColor(R.color.White));
        txt_DeviceId.setTextColor(my_context.getResources().getColor(R.color.White));
        txt_pass.setTextColor(my_context.getResources().getColor(R.color.White));

        String msg = "Тохиргоо хийх";
        final EditText inp_devId = new EditText(this);
        inp_devId.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f ));
        final EditText inp_pass = new EditText(this);
        inp_pass.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f ));
        inp_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());

        LinearLayout layout1 = new LinearLayout(this);
        layout1.setOrientation(LinearLayout.VERTICAL);
        layout1.setPadding(20,10,20,20);
        layout1.addView(txt_Imei);
        layout1.addView(txt_DeviceId);
        layout1.addView(inp_devId);
        layout1.addView(txt_pass);
        layout1.addView(inp_pass);
        alertDialogBuilder.setView(layout1);

        // Fields are prefilled from preferences; device_imei is empty until a serial has been
        // saved or restored from the file.
        String imei= sharedPrefs.getString("device_imei", "");
        String id = sharedPrefs.getString("device_android_id", "0");
        String pass = sharedPrefs.getString("password", "");

        // No stored serial yet: generate a random one
        if (imei.length()<4) imei = StaticLib.getRandomString(15);

        txt_Imei.setText("SerialNo: "+imei);
        inp_devId.setText(id);
        inp_pass.setText(pass);
        // A final copy is needed for the listener. The generated serial is persisted only when
        // Save is pressed, so cancelling discards it and the next opening generates a different
        // one.
        final String finalImei = imei;
        alertDialogBuilder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Хадгалах",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        String devId = inp_devId.getText().toString().trim();
                        String pass = inp_pass.getText().toString().trim();
                        SharedPreferences settings =  getSharedPreferences("manager_preferences", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        if (!pass.equals(settings.getString("password", ""))) {
                            // a new password logs in only once the server has given the account for it
                            editor.putString("username", "");
                            btn_login.setEnabled(false);
                        }
                        // Serial, device id and password are committed together so the preferences
                        // always describe one identity.
                        editor.putString("device_imei", finalImei);
                        editor.putString("device_android_id", devId);
                        editor.putString("password", pass);
                        editor.commit();

                        // The fields are updated as well so that a registration request made now
                        // uses the new values without a restart.
                        myIMEI = finalImei;
                        myDevId = devId;
                        myPass = pass;
                        txt_my_imei.setText(finalImei);
                        // Only a serial of exactly 15 characters gets the plain saved message; a
                        // stored serial of any other length gets the alternative one.
                        if(finalImei.length() == 15)
                            Toast.makeText(my_context,R.string.app_setting_saved,Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(my_context,R.string.app_setting_saved_not15,Toast.LENGTH_LONG).show();
                        dialog.cancel();
                        // The file record uses the "deviceId|serial|hash" layout that onCreate
                        // parses, so the next launch restores this identity.
                        StaticLib.writeToFile(my_context,myDevId + "|"+finalImei +"|" + StaticLib.MD5_Hash(finalImei +"$BTGT")   );
                    }
                }).setNegativeButton("Гарах",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }
    /**
     * Permissions are checked at runtime only on API 23 and above. INTERNET is a normal permission
     * that is always granted, so in practice the storage permissions decide whether the request
     * with code 10 is shown.
     */
    public void requestAllPremissionCheck(){
        Log.d("dev log","requestAllPremissionCheck : m=23 SDK_INT " +Build.VERSION.SDK_INT);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            if(checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ){
                Log.d("dev log","requestAllPremissionCheck requestPermissions" );
                requestPermissions(new String[]{Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},10);
            }
    }
    /**
     * The result callback is empty, so the screen continues the same way whether permissions were
     * granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults){ }
    /**
     * A download starts only when the file is missing from the external storage root and the
     * device is online. The existence check uses the userlogo field and the download uses the
     * argument; onCreate passes the same value for both.
     */
    public void updateLogo( String Logo ){
        File sd = Environment.getExternalStorageDirectory();
        File banner = new File(sd,userlogo);
        if (!banner.exists() && StaticLib.isConnectedToInternet(this))
             new DownloadImageTask(                 ).execute(Logo);
    }
    /**
     * The credentials are handed to CustomRequest together with an empty parameter map. The reply
     * is a JSON array and only its first element is used; an empty array only closes the progress
     * dialog and changes nothing.
     */
    private void getPassword_fromServer() {
        String URL = StaticLib.URL_GET_PASS;
        Log.d("get password requist",URL);
		if (queue == null) queue = Volley.newRequestQueue(this);

        HashMap<String, String> mRequestParams  = new HashMap<String, String>();
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, URL, myIMEI,myDevId,myPass,  mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The progress dialog is closed first so it never stays open, whatever the parsing
                // below does.
                stopPD();

                Log.d("response",response.toString());
                List<Settings> SList = new ArrayList<Settings>();

                if (0 < response.length()) {
                    try {
                        // Every key is read with a throwing getter. For example, if "rd" is
                        // missing, the preferences have already been committed but the settings
                        // table is not written and login is not enabled, and the catch block then
                        // blanks username and company.
                        JSONObject row = response.getJSONObject(0);
                        username = row.getString("display_name");
                        password = row.getString("pass");
                        company = row.getString("comp");

                        SharedPreferences settings =  getSharedPreferences("manager_preferences", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("username", username);
                        editor.putString("password", password);
                        editor.putString("company", company);
                        editor.putString("head", row.getString("head"));
                        editor.putString("foot", row.getString("foot"));
                        editor.putString("company_logo", row.getString("company_logo"));
                        editor.putBoolean("is_nhat", row.getBoolean("is_nhat"));
                        editor.putBoolean("is_noat", row.getBoolean("is_noat"));
                        editor.commit();

                        // Printer and receipt values go to the database settings table rather than
                        // to preferences; max is stored as a string.
                        SList.add(new Settings("printer_font", row.getString("printer_font")));
                        SList.add(new Settings("printer_codepage", row.getString("printer_codepage")));
                        SList.add(new Settings("print_logo", row.getString("print_logo")));
                        SList.add(new Settings("print_chars", row.getString("print_chars")));
                        SList.add(new Settings("company_rd", row.getString("rd")));
                        SList.add(new Settings("max_count",""+ row.getInt("max") ));
                        db.addOrUpdateSettingsMultiple(SList);

                        Log.d("NAMEPASS",username);
                        txt_registration.setText(username);
                        txt_registration.setTextColor(getResources().getColor(R.color.Black));

                        txt_my_company.setText(company);
                        txt_my_company.setTextColor(getResources().getColor(R.color.Black));

                        // These mirror the registered branch of onCreate, so the screen becomes
                        // usable without restarting the activity.
                        edit_password.setEnabled(true);
                        btn_login.setEnabled(true);
                        Toast.makeText(my_context,R.string.successful_registered,Toast.LENGTH_SHORT).show();
                        hide_pre_register();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(my_context,R.string.not_registered_imei,Toast.LENGTH_SHORT).show();
                        SharedPreferences settings =  getSharedPreferences("manager_preferences", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("username", "");
                        editor.putString("company", "");
                        editor.commit();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                stopPD();
            }
        });
        queue.add(jsObjRequest);
    }
    /**
     * Used both in onCreate for an already registered user and after a successful registration.
     */
    private void hide_pre_register(){
        Button btn_register = (Button) findViewById(R.id.btn_register);
        Button btn_form = (Button) findViewById(R.id.btn_registerfrom);
        TextView inf = (TextView) findViewById(R.id.txt_Info);

        btn_form.setVisibility(View.GONE);
        inf.setVisibility(View.GONE);

        btn_register.setText(R.string.str_register_and_get_password);
    }
    public void getPassword(View view) {
        // Connectivity is checked before the progress dialog appears, so no dialog is left open
        // when the request is never sent.
        if(StaticLib.isConnectedToInternet(this)){
            Log.d("INTERNET","connected to internet");
            startPD(getString(R.string.getpassword));
            getPassword_fromServer();
        }else{
            Toast.makeText(this,"Интернэтэд холбогдоогүй байна!",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * An empty text falls back to the loading string. The dialog cannot be cancelled, so only
     * stopPD closes it, and each call replaces the pd reference.
     */
    private void startPD( String Text )
    {
        if (Text.equals("") ) Text = getString(R.string.loading);
        pd = new ProgressDialog(this );
        pd.setMessage( Text );
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();
    }
    private void stopPD()
    {
        // The null check together with resetting pd makes repeated calls harmless; any exception
        // from dismiss is swallowed.
        if (pd != null)
        {
            try {
                pd.dismiss();
                pd = null;
            }
            catch(Exception  ex ) { }
        }
    }
    public void actionLogin(View view) {
        // Values are read from preferences on every attempt rather than from the fields, so
        // anything saved by the dialog or the server callback is used. The input is cleared
        // whether or not login succeeds.
        String shf_password =  sharedPrefs.getString("password", "0");
        String username =  sharedPrefs.getString("username", "0");
        String inp_password = edit_password.getText().toString();
        edit_password.setText("");
        // The else below belongs to this outer if: an unregistered user, such as the "0" default
        // of length 1, closes the activity instead of getting a wrong-password message.
        if(username.length() > 2)
        if(shf_password.equals(inp_password)){
            Log.d("AUTH","success");
            showMainActivity();
        }else {
            Log.d("AUTH","failed");
            Toast.makeText(my_context,"Таны нууц үг буруу байна!",Toast.LENGTH_SHORT).show();
        }
        else
            finish();
    }
    public void showMainActivity(){
        Intent intent = new Intent( this, MainActivity.class );
        startActivity(intent);
    }
    public void openRegister(View view) {
        Intent intent = new Intent( this, RegisterActivity.class );
        startActivity(intent);

    }
    /**
     * Runs from DownloadImageTask's background thread, since network access is not allowed on the
     * main thread. It returns null on an IOException, and decodeStream can also yield null for
     * data that is not an image.
     */
    public Bitmap getBitmapFromURL( String imageFile) {
       try {
            URL url = new URL(StaticLib.URL_LOGO_PATH + imageFile);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Canonical paths resolve ".." and symbolic links. Adding the separator stops a sibling such
     * as "/sdcard2" from matching the base "/sdcard". For example, with the base
     * "/storage/emulated/0", the name "../x.png" resolves to "/storage/emulated/x.png" and fails
     * the prefix test.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
    /**
     * logoUrl is saved during the background step so that onPostExecute, on the main thread, can
     * build the destination file name under the external storage root.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        String logoUrl;
        protected Bitmap doInBackground(String... urls) {
            logoUrl = urls[0];
            return getBitmapFromURL(urls[0]);
        }
        protected void onPostExecute(Bitmap result) {
            File sd = Environment.getExternalStorageDirectory();
            File dest = new File(sd,logoUrl);
            try {
                // Nothing is written when decoding failed or the name resolves outside the storage
                // root, so the file stays missing and updateLogo tries again on the next launch.
                if (result == null || !isInsideFolder(sd, dest))
                    return;
                FileOutputStream out = new FileOutputStream(dest);
                // PNG is lossless, so the quality value of 100 is ignored by the encoder.
                result.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }
}
