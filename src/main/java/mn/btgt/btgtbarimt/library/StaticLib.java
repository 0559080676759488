/*
 * Holds the app's shared constants, preference keys and mutable static state, plus the Bluetooth
 * receipt printing path and small helpers. findBT stores the application context and Bluetooth
 * adapter and calls openBT, which creates one BluetoothPrintService wired to mHandler. The handler
 * reports connection results by toast and updates MainActivity.togglePrinter. printBill and
 * printPhoto build ESC/POS bytes with EscPosPrinter and pass them to sendData, which writes to the
 * Bluetooth service and falls back to MyClientTask over TCP. The printer settings and receipt
 * texts in the static fields must be filled in before printing, since printBill reads them without
 * null checks.
 */
package mn.btgt.btgtbarimt.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import mn.btgt.btgtbarimt.BluetoothPrintService;
import mn.btgt.btgtbarimt.DeviceListActivity;
import mn.btgt.btgtbarimt.MainActivity;
import mn.btgt.btgtbarimt.database.Noatus;

public class StaticLib {
    public static final double MAX_AMOUNT = 10000000.0d;
    public static final double MAX_AMOUNT_QTY = 10000.0d;

    public static final String APP_NAME = "btgt_barimt";
    /**
     * Sent as the appV header by CustomRequest; this is separate from the installed package
     * version read by myAppVersion.
     */
    public static final int CODE_VERSION = 28;
    public static final String URL_DOMAIN = "https://api.service.example/barimt.php/";
    public static final String URL_SEND_REGISTER = "https://api.service.example/barimt.php/barimt_register";
    public static final String URL_SEND_BARIMT = "https://api.service.example/barimt.php/barimt_billing_send2";
    public static final String URL_LIST_BARIMT = "https://api.service.example/barimt.php/barimt_billing_list";
    public static final String URL_GET_PASS = "https://api.service.example/barimt.php/pass";
    public static final String URL_SEND_MTA = "https://api.service.example/barimt.php/barimt_sync_mta";
    public static final String URL_RETURN_BARIMT = "https://api.service.example/barimt.php/barimt_return";
    public static final String URL_LOGO_PATH = "https://files.service.example/logos/";
    public static final String URL_LOGO_DEF = "ekacc.png";

    public static final String URL_VAT_INFO = "http://info.ebarimt.mn/rest/merchant/info";

    public static final String FILE_KEY = "$BTGT";
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    public static final int PRINTER_CHAR_WIDTH = 60;
    public static final String DEFAULT_PRINTER_FONT = "LATIN";

    public static final String SHARED_PREF_NAME = "manager_preferences";
    public static final String SETTINGS_KEY_MAXVALUES = "max_count";
    public static final String SETTINGS_KEY_PRINTER_IP = "print_ip";
    public static final String SETTINGS_KEY_PRINT_WIDTH = "print_chars";
    public static final String SETTINGS_KEY_PRINT_LOGO = "print_logo";
    public static final String SETTINGS_KEY_PRINTER_CODEPAGE = "printer_codepage";
    public static final String SETTINGS_KEY_PRINTER_FONT = "printer_font";
    public static final String SETTINGS_KEY_PRINTER_PORT = "print_port";
    public static final String SETTINGS_COPY_QTY = "copyqty";
    public static final String SETTINGS_KEY_RD = "company_rd";
    public static final String SETTINGS_KEY_TAX_NOAT_TYPE = "tax_noat_type";
    public static final String SETTINGS_KEY_TAX_NHAT_TYPE = "tax_nhat_type";

    public static final int TAX_NOT_ACCEPT = 0;
    public static final int TAX_NOAT_ORSON = 1;
    public static final int TAX_NOAT_NEMEH = 2;
    public static final int TAX_NHAT_ORSON = 3;
    public static final int TAX_NHAT_NEMEH = 4;

    public static final String PREF_COMPANY_LOGO = "company_logo";
    public static final String PREF_PRINTER_ADDRESS = "printer_address";
    public static final String PREF_COMPANY = "company";
    public static final String PREF_HEAD = "head";
    public static final String PREF_DEFAULT_VALUE = "default_value";
    public static final String PREF_DEFAULT_CODE = "default_code";
    public static final String PREF_FOOT = "foot";
    public static final String PREF_USERNAME = "username";
    public static final String PREF_PASSWORD = "password";
    public static final String PREF_NHAT = "is_nhat";
    public static final String PREF_NOAT = "is_noat";
    public static final String SELECTED_VALUE = "selected_value";
    public static final String PREF_ANDROID = "device_android_id";
    public static final String PREF_IMEI = "device_imei";
    public static final String PREF_LOCK_PRICE = "lockprice";
    public static final String PREF_LOCK_DISCOUNT = "lockdiscount";
    public static final String PREF_INFO_COMPANY = "nx_company";
    public static final String PREF_INFO_UIL = "nx_uil";
    public static final String PREF_INFO_RD = "nx_rd";
    public static final String PREF_INFO_NAME = "nx_name";
    public static final String PREF_INFO_ADDRESS = "nx_address";
    public static final String PREF_INFO_PHONE = "nx_phone";
    public static final String PREF_INFO_DUUREG = "nx_duureg";

    public static final String PREF_LAST_SEND_MTA = "last_send_mta";

    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 10;
    public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;

    /**
     * Empty means no printer is chosen, and openBT then opens the device list. The handler clears
     * it after a failed connection, so the next findBT asks for a printer again.
     */
    public static String last_printer_address = "";
    /**
     * printBill calls length() on padaan_head, padaan_foot and company_rd, so these must be set,
     * even to empty strings, before a receipt is printed.
     */
    public static String padaan_head, padaan_foot;
    public static String company_name;
    public static String company_rd;
    public static String userlogo = "";
    /**
     * Set by findBT; the handler's toasts use it, so findBT has to run before any connection
     * message arrives.
     */
    public static Context my_context;
    public static int codePage;
    public static String printer_font;
    public static String printer_ip;
    public static int printer_port;
    public static int copyQty;
    public static Boolean show_Logo;
    /**
     * Stays "error" until myAppVersion succeeds once.
     */
    public static String appV = "error";
    public static final long LAST_SEND_DELAY = 600000;// 10 минутаар

    public static final int put_offline_interval = 20;
    public static final int MIN_TIME_BW_UPDATES = 1000 * 5;// мин 5 сек
    public static final String CONFIG_FILE_NAME = "btgt_config.file";
    public static final String PRODUCT_PHOTO_DIR = "BTGTManager_products";

    // Message types sent from the BluetoothPrintService Handler
    public static final int MESSAGE_DEVICE_NAME = 1;
    public static final int MESSAGE_TOAST = 2;
    public static final int MESSAGE_READ = 3;

    /**
     * Set only by findBT; openBT and checkprinter read it, so findBT must run first.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Created when StaticLib is first loaded. Handler() binds to that thread's Looper, so the
     * class must first be touched on a thread that has one, normally the main thread.
     */
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("printer handler ", "msg : " + msg.toString());
            switch (msg.what) {
                // Connection failed: the toggle is unchecked but re-enabled. The remembered
                // address is cleared so the next findBT opens the device list instead of retrying
                // the same printer.
                case MESSAGE_TOAST:
                    Toast.makeText(StaticLib.my_context, "BT Printer NOT connect!", Toast.LENGTH_SHORT).show();
                    MainActivity.togglePrinter.setChecked(false);
                    MainActivity.togglePrinter.setEnabled(true);
                    last_printer_address = "";
                    break;
                // Connected: the toggle shows on. MESSAGE_READ and other codes match no case and
                // are only logged.
                case MESSAGE_DEVICE_NAME:
                    Toast.makeText(StaticLib.my_context, "BT Printer connected", Toast.LENGTH_SHORT).show();
                    MainActivity.togglePrinter.setChecked(true);
                    MainActivity.togglePrinter.setEnabled(true);
                    break;
            }
        }
    };

    // Member object for the services
    public static BluetoothPrintService mPrintService;

    public static boolean isConnectedToInternet(Context myContext) {
        ConnectionDetector cd = new ConnectionDetector( myContext);
        return cd.isConnectingToInternet();
    }

    /**
     * Hashes the string with MD5 and returns lowercase hex. Signum 1 keeps the BigInteger
     * positive, and toString(16) writes no leading zeros, so a digest that begins with zero bits
     * yields fewer than 32 characters.
     */
    public static String MD5_Hash ( String s)  {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(s.getBytes(),0,s.length());
        String hash = new BigInteger(1, m.digest()).toString(16);
        return hash ;
    }

    /**
     * Builds v + versionName + . + versionCode and caches it in appV; for example, versionName 1.4
     * and versionCode 28 give v1.4.28. If the package cannot be found it returns 00 and leaves
     * appV unchanged.
     */
    public static String myAppVersion(Context myContext) {
        try {
            PackageInfo pi = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
            appV ="v" + pi.versionName + "." + pi.versionCode;
            return appV;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "00";
        }
    }
    /**
     * CustomRequest calls this with the same time it sends in the Time header, so the hash always
     * corresponds to the Imei and Time headers of that request.
     */
    public static String getSecretCode(String imei , String time ){
        return MD5_Hash( imei+"-SECRET_SALT-" + time );
    }

    public static boolean isNumeric(String str)
    {
        // Accepts an optional minus sign, then digits, then an optional dot followed by digits:
        // 12, -3 and 4.50 match, while an empty string, 1., .5 and 1e3 do not.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Draws each character independently from the 20-character ALLOWED_CHARACTERS, so values can
     * repeat across calls. A size of 0 gives an empty string, and a negative size makes the
     * StringBuilder constructor throw.
     */
    public static String getRandomString(int sizeOfRandomString){

        Random random=new Random();
        StringBuilder sb=new StringBuilder(sizeOfRandomString);

        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));

        return sb.toString();
    }

    private static final String ALLOWED_CHARACTERS ="0123456789ABDCEFGHKP";

    /**
     * Formats a millisecond epoch value as year/month/day hour:minute in 24-hour form, using the
     * device's default time zone.
     */
    public static CharSequence longToStrDateTime(long longDate) {
        Date date = new Date(longDate);
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String dateText = df2.format(date);
        return dateText;
    }
    /**
     * %.2f needs a floating-point or BigDecimal argument; an Integer or Long throws
     * IllegalFormatConversionException. The value is rounded to two places in US form, parsed
     * back, then grouped by the default locale. For example, 1234567.891 gives 1234567.89 and then
     * 1,234,567.89, while 5.0 prints as 5 because # drops trailing zeros.
     */
    public static String formatNumber(Object ob) {
        Double amount = Double.valueOf(String.format(Locale.US, "%.2f", ob).replaceAll("[^0-9\\.-]",""));
        DecimalFormat formatter =new DecimalFormat("#,###.##");
        // Keeps only digits, dot, comma and minus, which removes characters such as a non-breaking
        // grouping space used by some locales.
        return formatter.format(amount).replaceAll("[^0-9\\.\\,-]","");
    }

    /**
     * Null data is ignored. Any exception from the Bluetooth write, including the one thrown while
     * mPrintService is still null, sends the same bytes to printer_ip and printer_port over TCP
     * instead.
     */
    public static void sendData(byte[] data){
        if (data == null) {return;}
        try{
            mPrintService.write(data);
        }catch (Exception e) {
            e.printStackTrace();
            new MyClientTask(printer_ip, printer_port ).execute(data);
        }
    }
    /**
     * Keeps the application context for the handler's toasts, then connects only when needed. A
     * missing or disabled adapter shows a toast, a connected service is left alone, and otherwise
     * openBT is called with the remembered address. Exceptions are printed and not rethrown.
     */
    public static void findBT( Activity act) {
        my_context = act.getApplicationContext();
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Toast.makeText(act.getApplicationContext(), "No bluetooth adapter available", Toast.LENGTH_LONG).show();
            } else {
                if (!mBluetoothAdapter.isEnabled()) {
                    Toast.makeText(act.getApplicationContext(), "bluetooth -г асаана уу", Toast.LENGTH_LONG).show();
                } else {
                    if( mPrintService == null){
                        openBT(act, last_printer_address);
                    }else{
                        if( mPrintService.getState() == BluetoothPrintService.STATE_CONNECTED) {
                            Log.d("bt printer", "connected baina");
                        }else {
                            openBT(act,last_printer_address);
                        }
                    }
                }
            }
        }catch ( NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mBluetoothAdapter must already be set by findBT. The service is created only once and keeps
     * mHandler for every later connection.
     */
    public static void openBT( Activity act, String printer_address){
        Log.d("printer open", "open printer address : "+ printer_address);
        if(  mPrintService == null)
            mPrintService = new BluetoothPrintService(act, mHandler);
        if (printer_address == null || printer_address.length() == 0){
            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(act,DeviceListActivity.class);
            act.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            Toast.makeText(act.getApplicationContext(), "Bluetooth printer not selected", Toast.LENGTH_LONG).show();
        } else {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; here it is
            // caught only when openBT is reached through findBT.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printer_address);
            // A new address is saved with commit, which writes synchronously, before connecting,
            // so it persists even if the connection then fails; the handler clears only the
            // in-memory copy.
            if (!last_printer_address.equals( printer_address ) ){
                SharedPreferences.Editor editor = act.getSharedPreferences(SHARED_PREF_NAME,0).edit();
                editor.putString(PREF_PRINTER_ADDRESS,printer_address);
                editor.commit();
                last_printer_address = printer_address;
            }
            mPrintService.connect(device, true);
        }
    }
    /**
     * Stops the service only when it reports STATE_CONNECTED; the service object is kept for reuse
     * by openBT.
     */
    public static void closeBT(){
        if (mPrintService!=null && mPrintService.getState() == BluetoothPrintService.STATE_CONNECTED )
            mPrintService.stop();
    }
    /**
     * True only when both the service and the adapter exist and the service reports
     * STATE_CONNECTED.
     */
    public static boolean checkprinter(){
        if (mPrintService == null)
            return false;
        else if ( mBluetoothAdapter == null  )
            return false;
        return mPrintService.getState() == BluetoothPrintService.STATE_CONNECTED;
    }
    /**
     * Builds the whole receipt in one EscPosPrinter and sends it with a single sendData call. The
     * order is: optional logo, header, company lines, bill head, rows and foot, QR code, lottery
     * line, ddtd and footer, then an optional second block and a cut. When copy is true the
     * lottery value is masked, so ABC123 prints as ** *****23.
     */
    public static void printBill( Noatus noat, boolean copy)
    {
        Log.d("printer settings", printer_font+ " , cp :" +codePage+ " , logo:" + show_Logo);
        EscPosPrinter my_print = new EscPosPrinter(printer_font, codePage, show_Logo);
        // userlogo is a path relative to external storage. A value of four characters or fewer
        // skips the logo, and a file that is missing or fails to decode is skipped silently.
        if (userlogo.length() > 4) {
            File sd = Environment.getExternalStorageDirectory();
            File banner = new File(sd, userlogo );
            if (banner.exists()) {
                Bitmap largeIcon = BitmapFactory.decodeFile(banner.getAbsolutePath());
                my_print.set_align("CENTER");
                if (largeIcon != null) {
                    my_print.image(largeIcon, largeIcon.getWidth(), largeIcon.getHeight());
                }
            }
        }

        if (padaan_head.length() > 2){
            my_print.set_align("CENTER");
            my_print.text(padaan_head);
        }

        my_print.text(company_name);
        if (company_rd.length() > 2) {
            my_print.text("РД : " + company_rd);
        }

        // The ddtd length picks the marker. Under 2 characters, such as an empty string, prints
        // the offline line; over 2 prints the ddtd value below the QR code; exactly 2 characters
        // prints neither.
        if( noat.get_ddtd() != null && noat.get_ddtd().length() < 2){
            my_print.set_align("CENTER");
            my_print.text("---- ТҮР БАРИМТ / OFFLINE ----");
        }

        my_print.set_align("LEFT");
        my_print.text(noat.get_padaan_head());
        my_print.text( noat.get_padaan_rows() );
        my_print.set_align( "RIGHT");
        my_print.set_charType("B");
        my_print.text( noat.get_padaan_foot() );
        my_print.set_charType("NORMAL");
        my_print.set_align( "CENTER");

        my_print.qrcode(noat.get_qrdata(), 300, 300);
        Log.d("print loto", "loto : " +  noat.get_loto());
        // Printed only when longer than 2 characters, which also keeps substring(length - 2) in
        // range for the masked copy.
        if( noat.get_loto() != null && noat.get_loto().length() > 2) {
            my_print.set_charType("B");
            if( copy ) {
                my_print.text("ЛОТО : ** *****" + noat.get_loto().substring( noat.get_loto().length() -2));
            }else{
                my_print.text("ЛОТО : " + noat.get_loto());
            }
        }
        if( noat.get_ddtd() != null && noat.get_ddtd().length() > 2){
            my_print.set_align( "CENTER");
            my_print.set_charType("NORMAL");
            my_print.text("Ддтд : " + noat.get_ddtd());
        }

        if (padaan_foot.length() > 2) {
            my_print.set_align( "CENTER");
            my_print.text(padaan_foot );
        }

        my_print.text("");
        my_print.text("--x--x--x--x----");
        my_print.text("");
        my_print.text("");
        // The second block prints only when head2 has more than 5 characters, and then adds its
        // own QR code and foot text.
        if( noat.get_head2() != null && noat.get_head2().length() > 5  ){
            my_print.set_align( "CENTER");
            my_print.text( noat.get_head2() );
            my_print.qrcode( noat.get_qr2(), 300, 300);
            my_print.set_align( "CENTER");
            my_print.text( noat.get_foot2() );
            my_print.text("");
            my_print.text("");
        }

        my_print.text("");
        my_print.cut();
        sendData( my_print.prepare() );
        my_print.clearData();
    }
    /**
     * Decodes the image as ARGB_8888 and prints it followed by a cut; 0 means a null path or an
     * undecodable file. Width is tested first, so a 500 by 900 image returns 10, while a 400 by
     * 800 image is still printed.
     */
    public static int printPhoto(String photoPath)
    {
        //returns 10-- surah 400 hemjeenees ihe
        //returns 11-- photo ni ondor
        //returns 1 -- сайн хэвлэгдсэн
        if (photoPath == null) {
            return 0;
        }
        Log.d("printer file ", photoPath);
        EscPosPrinter my_print = new EscPosPrinter( printer_font, codePage, show_Logo);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
        if (bitmap == null) {
            return 0;
        }
        if( bitmap.getWidth() > 400 ){
            return 10;
        }else if( bitmap.getHeight() > 800 ){
            return 11;
        }

        my_print.image(bitmap, bitmap.getWidth(), bitmap.getHeight());
        my_print.text("");

        my_print.cut();
        sendData( my_print.prepare() );
        my_print.clearData();
        return 1;
    }
    /**
     * Writes sBody to data/btgt_config.file under external storage and creates the folder if
     * needed. FileWriter without the append flag truncates the file first, so each call replaces
     * the earlier contents.
     */
    public static void writeToFile(Context context, String sBody) {
        try {
            File root = new File(Environment.getExternalStorageDirectory(), "data");
            if (!root.exists()) {
                root.mkdirs();
            }
            File configFile = new File(root, CONFIG_FILE_NAME);
            FileWriter writer = new FileWriter(configFile);
            writer.append(sBody);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads the first line of the config file written by writeToFile. Exactly one file in the data
     * folder must have a name containing CONFIG_FILE_NAME. With none or several, filePath stays
     * empty, FileReader throws, and an empty string is returned. An empty file makes readLine
     * return null.
     */
    public static String readFromFile(Context context) {

        String filePath = "";
        File dir = new File(Environment.getExternalStorageDirectory(), "data");
        if(dir.isDirectory()) {
            File[] listFile = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    Log.i("config file", filename);
                    return filename.contains(CONFIG_FILE_NAME);
                }
            });
            if (listFile.length == 1) {
                filePath = listFile[0].getAbsolutePath();
            }
        }
        String text = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(filePath));

            text = br.readLine();
            br.close();
        }
        catch (IOException e) { }
        return text;
    }
}
