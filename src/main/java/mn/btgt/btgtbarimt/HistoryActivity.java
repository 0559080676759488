/*
 * Shows a local history of receipt records (Noatus) in an expandable list, with one group per
 * record and its printable text as the only child, plus the sum of their grand totals. On start it
 * copies printer settings from BarimtDB into StaticLib, reads device credentials from shared
 * preferences, sets the date range to the first of the current month through today, and lists what
 * is already stored. A download for the chosen range replaces the local table with the server's
 * rows and rebuilds the list. Each child row offers a reprint and a confirmed return request; a
 * successful return deletes that record locally and rebuilds the list. Both network calls share
 * one lazily created Volley queue.
 */
package mn.btgt.btgtbarimt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mn.btgt.btgtbarimt.database.BarimtDB;
import mn.btgt.btgtbarimt.database.Noatus;
import mn.btgt.btgtbarimt.library.CustomRequest;
import mn.btgt.btgtbarimt.library.StaticLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity {
    /**
     * The range as yyyy-MM-dd strings, sent as day1 and day2 by the list request; the date pickers
     * rewrite them and the two buttons display them.
     */
    private String str_day1 = "";
    private String str_day2 = "";
    private String myIMEI, myDevID, myPass;
    
    Context myContext;
    SharedPreferences sharedPrefs;
    BarimtDB db;
    ExpandableListView ex_list;
    List<String> header;
    HashMap<String, List<String>> child;
    ExpandableListAdapter exAdapter;
    /**
     * Holds the records in the same order as header, so one group position indexes both; the
     * adapter's buttons rely on this.
     */
    List<Noatus> nList;
    /**
     * pd is the dialog opened by startPD and closed by stopPD.
     */
    private ProgressDialog pd, pDialog;
    // one Volley queue for the screen's requests, stopped with it
    private RequestQueue queue;
    private String userlogo, company_rd="", company_name;
    /**
     * Seed values for both date pickers; month is zero-based as Calendar returns it, and either
     * picker overwrites all three fields.
     */
    private int year, month, day;
    private int month2, day2;
    private TextView txtTotal, txt_day2;
    private Button btn_day1, btn_day2;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        
        

        db = new BarimtDB(this);
        // Integer.valueOf throws NumberFormatException unless the stored codepage setting is an
        // integer string.
        StaticLib.codePage = Integer.valueOf(db.getSetting("printer_codepage"));
        StaticLib.printer_ip =  db.getSetting("print_ip");
        StaticLib.printer_port =db.getSettingINT("print_port");
        StaticLib.printer_font = db.getSetting("printer_font");
        // The logo is enabled only when the setting is stored as "1"; any other value turns it
        // off.
        StaticLib.show_Logo = db.getSetting("print_logo").equals("1");
        
        myContext = getApplicationContext();
        ex_list = (ExpandableListView) findViewById(R.id.report_list);
        // These preferences supply the IMEI, Android id and password that both requests pass to
        // CustomRequest.
        sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
        String last_printer_address=sharedPrefs.getString("printer_address", "");
        myIMEI= sharedPrefs.getString("device_imei", "");
        myDevID= sharedPrefs.getString("device_android_id", "");
        myPass= sharedPrefs.getString("password", "");
        
        //set default dates
        btn_day1 = (Button)findViewById(R.id.btn_day1);
        btn_day2 = (Button)findViewById(R.id.btn_day2);
        //set Now Date
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        // Starting day is 1, so the first picker opens on the first of the current month.
        day = 1;
        
        
        
        month2 = c.get(Calendar.MONTH);
        day2 = c.get(Calendar.DAY_OF_MONTH);
        
        
        c.add(Calendar.DAY_OF_YEAR, 0);
        year = c.get(Calendar.YEAR);
        // If today is the 7th of March, Calendar.MONTH is 2, so s_month is "03" and s_day is "07".
        // The range becomes year-03-01 to year-03-07.
        String s_month = String.format("%02d", month + 1);// Month start is 0
        String s_day = String.format("%02d", day2);
        str_day1 = year + "-" + s_month + "-01";
        str_day2 = year + "-" + s_month + "-" + s_day;
        btn_day1.setText(str_day1);
        btn_day2.setText(str_day2);
        
        // Ids 111 and 112 select the start and end cases in onCreateDialog.
        btn_day1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(111);
            }
        });
        btn_day2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(112);
            }
        });
        

        txtTotal = (TextView)findViewById(R.id.textTotal);
        
        // The list is built from the local database before any download, so history saved earlier
        // shows without a connection.
        populateList();
        StaticLib.last_printer_address = last_printer_address;
    }
    
    /**
     * Choosing the 5th of November gives selectedMonth 10, so mon is "11", dday is "05", and
     * str_day1 ends in "-11-05". It also updates the shared year, month and day fields.
     */
    private DatePickerDialog.OnDateSetListener pickerListener1 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            String mon = String.format("%02d", month + 1);
            day = selectedDay;
            String dday = String.format("%02d", day);
            str_day1 = year + "-" + mon + "-" + dday;
            btn_day1.setText(str_day1);
            
        }
    };
    /**
     * Same conversion as pickerListener1, but it writes str_day2 and the end button.
     */
    private DatePickerDialog.OnDateSetListener pickerListener2 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            String mon = String.format("%02d", month + 1);
            day = selectedDay;
            String dday = String.format("%02d", day);
            str_day2 = year + "-" + mon + "-" + dday;
            btn_day2.setText(str_day2);
        }
    };
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only after a request has been made, hence the null check. Stopping it
        // halts Volley's dispatcher threads for this screen.
        if (queue != null) queue.stop();
    }
    
    /**
     * REQUEST_CONNECT_DEVICE_SECURE marks the Bluetooth device picker; its result carries the
     * chosen address under DeviceListActivity.EXTRA_DEVICE_ADDRESS.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ACTIVRES", "BT onActivityResult " + resultCode);
        // Device chosen in DeviceListActivity
        if (requestCode == StaticLib.REQUEST_CONNECT_DEVICE_SECURE && resultCode == Activity.RESULT_OK) {
            // On RESULT_OK the returned intent must carry extras, because the address is read from
            // them directly.
            StaticLib.openBT(this,data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        }
    }
    /**
     * With showDialog the activity calls this only the first time an id is shown and reuses that
     * dialog afterwards. Each picker's initial date is therefore the year, month and day at its
     * first opening.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 111:
            return new DatePickerDialog(this, pickerListener1, year, month, day);
        case 112:
            return new DatePickerDialog(this, pickerListener2, year, month, day);
        }
        // Any other id produces no dialog.
        return null;
    }
    /**
     * Rebuilds the list data from the database. Each header is "date title", each child is the
     * head, rows and foot text joined, and the total sums grand totals. For example, two records
     * of 1500 and 2500 give 4000, formatted by StaticLib.formatNumber.
     */
    private void populateList() {
        double Total = 0;
        if(nList!=null) nList.clear();
        nList = db.getNoatus();
        header = new ArrayList<String>();
        child = new HashMap<String, List<String>>();
        
        for (Noatus noat : nList) {
            String head= noat.get_datex() + " " + noat.get_title();
            header.add(head);
            List<String> l = new ArrayList<String>();
            l.add(noat.get_padaan_head()+noat.get_padaan_rows()+noat.get_padaan_foot());
            // The map is keyed by group position, so records with equal date and title each keep
            // their own text.
            child.put(String.valueOf(header.size() - 1), l);
            Total+= noat.get_GrandTotal();
        }
        txtTotal.setText(StaticLib.formatNumber(Total));
        // A new adapter is set each time, because the adapter holds references to the header and
        // child objects replaced above.
        exAdapter = new ExpandableListAdapter(HistoryActivity.this, header, child);
        ex_list.setAdapter(exAdapter);
    }
   
    /**
     * Called with a View, so it can serve as a layout click handler. Without a connection it only
     * shows a toast; otherwise it opens the progress dialog before sending the list request.
     */
    public void getNoatusList(View v){
        if (StaticLib.isConnectedToInternet(this)) {
            startPD(getString(R.string.downloading_noat_list));
            getNoatList_fromServer();
        } else {
            Toast.makeText(this, R.string.not_connect_internet, Toast.LENGTH_LONG).show();
        }
    }
    
    private void startPD(String Text) {
        // An empty message falls back to the generic loading string.
        String text_show = Text.equals("") ? getString(R.string.loading) : Text;
        pd = new ProgressDialog(this);
        pd.setMessage(text_show);
        pd.setIndeterminate(false);
        // The dialog cannot be cancelled, so it stays until a response or error handler calls
        // stopPD.
        pd.setCancelable(false);
        pd.show();
    }
    /**
     * The null check lets handlers call this when no dialog is open, as with the return request.
     * If dismiss throws, the exception is swallowed and pd keeps its value.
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
     * Posts the record's billedID and date to the return URL. The response must be a JSON array
     * whose first object has success and message. On success the local record with that billedID
     * is deleted and the list rebuilt; the message is shown in either case.
     */
    private void getReturn_fromServer(final String billedID, final String dateX){
        if (!StaticLib.isConnectedToInternet(this)) {
            Toast.makeText(this, R.string.not_connect_internet, Toast.LENGTH_LONG).show();
            return;
        }
        Log.d("get password requist", StaticLib.URL_RETURN_BARIMT);
        // The queue is created on first use and shared with the list request.
        if (queue == null) queue = Volley.newRequestQueue(this);
        final HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("billedID", billedID);
        mRequestParams.put("date", dateX);
        mRequestParams.put("xyz", "adsf");
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, StaticLib.URL_RETURN_BARIMT,
        		myIMEI, myDevID,myPass,
        		
                mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                stopPD();
                

                try {
                    // An empty array makes getJSONObject(0) throw JSONException, and the catch
                    // below swallows it, so no message appears.
                    JSONObject res = response.getJSONObject(0);
                    if(res.getBoolean("success")){
                    	db.deleteNoat(mRequestParams.get("billedID"));
                    	populateList();
                    }
                    Toast.makeText(myContext, res.getString("message"), Toast.LENGTH_SHORT).show();
                    
                } catch (JSONException ex) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                stopPD();
                Toast.makeText(myContext,R.string.noat_tatah_aldaa, Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(jsObjRequest);
    }
    
    
    
    /**
     * Sends the selected range and replaces the whole local history with the rows returned.
     */
    private void getNoatList_fromServer(){
        Log.d("get password requist", StaticLib.URL_LIST_BARIMT);
        if (queue == null) queue = Volley.newRequestQueue(this);
        final HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("day1", str_day1);
        mRequestParams.put("day2", str_day2);
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, StaticLib.URL_LIST_BARIMT,
        		myIMEI, myDevID,myPass,
                mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                stopPD();
                
                // The table is cleared before parsing, so a successful response replaces all
                // stored history, even when the server returns no rows.
                db.clear_noatus();
                List<Noatus> dbNList = new ArrayList<Noatus>();
                Log.d("data_post", response.toString());
                for (int i = 0; i < response.length(); i++) {
                	Log.d("REPOT1", String.valueOf(response.length()));
                    Noatus noat = new Noatus();
                    // A row missing any field, or with a value that cannot be converted, throws
                    // here. That row is skipped and the remaining rows are still saved.
                    try {
                        JSONObject row = response.getJSONObject(i);
                        noat.set_rd(row.getString("rd"));
                        noat.set_ddtd(row.getString("ddtd"));
                        noat.set_code(row.getString("code"));
                        noat.set_datex(row.getString("date"));
                        noat.set_value(row.getString("value"));
                        noat.set_title(row.getString("title"));
                        noat.set_loto(row.getString("loto"));
                        noat.set_qrdata(row.getString("qrdata"));
                        noat.set_total(row.getDouble("total"));
                        noat.set_qty(row.getDouble("qty"));
                        noat.set_padaan_head(row.getString("phead"));
                        noat.set_padaan_rows(row.getString("prows"));
                        noat.set_padaan_foot(row.getString("pfoot"));
                      
                        dbNList.add(noat);
                    } catch (JSONException ex) {
                    }
                }
                // The parsed rows are inserted together, then the list is rebuilt from the
                // database rather than from dbNList, so the screen shows what was stored.
                db.addNoatusMultiple(dbNList);
                populateList();
                // An empty array leaves the table empty and shows a "no list" message.
                if(response.length()==0)
                Toast.makeText(myContext, R.string.alert_not_list_noat, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                stopPD();
                Toast.makeText(myContext,R.string.noat_tatah_aldaa, Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(jsObjRequest);
    }
    /**
     * The adapter keeps references to the lists it is given; populateList replaces them and
     * sets a new adapter each time.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<String> header;
        /**
         * Keyed by the group position as a string; populateList gives each group a one-element
         * list.
         */
        private HashMap<String, List<String>> child;
        public ExpandableListAdapter(Activity context, List<String> header, HashMap<String, List<String>> listChildData) {
            this.context = context;
            this.header = header;
            this.child = listChildData;
        }
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Looks up the child by the group position's string key; for a group position with no
            // entry, get returns null and the call fails.
            return child.get(String.valueOf(groupPosition)).get(childPosition);
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final String childText = (String) getChild(groupPosition, childPosition);
            // Row views are recycled, so the listeners below are set again on every call to bind
            // them to the current group.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_item_history, null);
            }            
            // The group position doubles as an index into nList, which populateList fills in the
            // same order as header.
            final int barimtIndex = groupPosition;
            TextView history_content = (TextView) convertView.findViewById(R.id.history_content);
            Button h_return = (Button) convertView.findViewById(R.id.history_btn_return);
            Button h_print = (Button) convertView.findViewById(R.id.history_btn_print);
            
            h_print.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StaticLib.printBill(nList.get(barimtIndex), true);
                }
            });
            h_return.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record's ddtd value is sent as billedID, together with its date, once
                    // the user confirms.
                    showReturnDlg(context, nList.get(barimtIndex).get_ddtd(),nList.get(barimtIndex).get_datex());
                }
            });            
            history_content.setText(childText);
            return convertView;
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            return child.get(String.valueOf(groupPosition)).size();
        }
        @Override
        public Object getGroup(int groupPosition) {
            return header.get(groupPosition);
        }
        @Override
        public int getGroupCount() {
            return header.size();
        }
        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which is why hasStableIds returns false; they change
            // whenever the list is rebuilt.
            return groupPosition;
        }
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_item_header, null);
            }
            TextView lblListHeader = (TextView) convertView.findViewById(R.id.item_header);
            lblListHeader.setText(headerTitle);           
            return convertView;
        }
        @Override
        public boolean hasStableIds() {
            return false;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
    
    
    /**
     * Asks for confirmation before sending a return request. The positive button starts the
     * request; the negative button only shows a toast.
     */
    public void showReturnDlg(Context context, final String billedID, final String dateX) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        getReturn_fromServer(billedID, dateX);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Toast.makeText(myContext, "Clicked Үгүй", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.send_data_alert).setPositiveButton("Тийм", dialogClickListener).setNegativeButton("Үгүй", dialogClickListener).show();
    }
    
        /**
         * Closes the screen; the View parameter lets a layout click handler call it.
         */
        public void goBack(View v){
            finish();
        }

}
