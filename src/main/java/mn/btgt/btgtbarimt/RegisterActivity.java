/*
 * Shows a registration form whose seven text fields are prefilled from the "manager_preferences"
 * store, and sends them to the server. sendRegister, which takes a View as a click handler does,
 * checks connectivity, shows a progress dialog, saves the typed values back to the same
 * preferences, and hands them with the stored device ids to sendRegister_toServer for a Volley
 * POST. On a response the dialog is dismissed, a toast shown and the activity finished. On an
 * error only the dialog is dismissed, so the form stays open. The dialog pd is shared by startPD
 * and stopPD, and the queue is created on the first send and stopped in onDestroy.
 */
package mn.btgt.btgtbarimt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import mn.btgt.btgtbarimt.database.BarimtDB;
import mn.btgt.btgtbarimt.library.CustomRequest;
import mn.btgt.btgtbarimt.library.StaticLib;

import org.json.JSONArray;

public class RegisterActivity extends Activity {
	Context my_context;
	BarimtDB db;
	TextView txt_my_imei,txt_my_company;
	SharedPreferences sharedPrefs;
	/**
	 * Both ids are read once in onCreate and default to "" when never stored, so empty values are
	 * then sent as request parameters.
	 */
	private String myIMEI,myANDROID;
	Button btn_register,btn_login;
	EditText edit_password;
	TextView txt_registration;
	/**
	 * Set by startPD and reset to null by stopPD, so a second stopPD call does nothing.
	 */
	private ProgressDialog pd;
	// one Volley queue for the form's sends, stopped with it
	private RequestQueue queue;
    String username="",company="",password="",registration="",userlogo="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        my_context = this.getApplicationContext();
	    db = new BarimtDB(my_context);
		sharedPrefs  = this.getSharedPreferences(
			      "manager_preferences", Context.MODE_PRIVATE);
		myIMEI = sharedPrefs.getString("device_imei", "");
		myANDROID = sharedPrefs.getString("device_android_id", "");
        EditText txt_name = (EditText) findViewById(R.id.txt_name);
        EditText txt_company = (EditText) findViewById(R.id.txt_company);
        EditText txt_rd = (EditText) findViewById(R.id.txt_rd);
        EditText txt_uil = (EditText) findViewById(R.id.txt_uil);
        EditText txt_phone = (EditText) findViewById(R.id.txt_phone);
        EditText txt_address = (EditText) findViewById(R.id.txt_address);
        EditText txt_duureg = (EditText) findViewById(R.id.txt_duureg);

        // Restores the values that sendRegister last committed, so reopening the form after a
        // failed send keeps the earlier input. On first use every field is empty.
        txt_name.setText(sharedPrefs.getString("nx_name", ""));
        txt_company.setText(sharedPrefs.getString("nx_company", ""));
        txt_rd.setText(sharedPrefs.getString("nx_rd", ""));
        txt_duureg.setText(sharedPrefs.getString("nx_duureg", ""));
        txt_phone.setText(sharedPrefs.getString("nx_phone", ""));
        txt_uil.setText(sharedPrefs.getString("nx_uil", ""));
        txt_address.setText(sharedPrefs.getString("nx_address", ""));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only after the first send, hence the null check.
        if (queue != null) queue.stop();
    }
    
    private void sendRegister_toServer (HashMap mRequestParams) {
    	Log.d("get password requist", StaticLib.URL_SEND_REGISTER);
        // Created lazily and reused, so repeated taps share one queue.
        if (queue == null) queue = Volley.newRequestQueue(this);
        // The response is parsed as a JSONArray. Volley delivers both listeners on the main
        // thread, so they may touch the dialog and call finish().
        CustomRequest jsObjRequest = new CustomRequest(
		  Request.Method.POST, StaticLib.URL_SEND_REGISTER, myIMEI, "1", "1", mRequestParams,
		  new Response.Listener<JSONArray>() {
		      @Override
		      public void onResponse(JSONArray response) {
		    	  // Dismissed before finish() so the dialog is not left on a closing activity.
		    	  stopPD();
		    	  Log.d("response", response.toString());
	          	Toast.makeText(my_context, R.string.send_register_ok, Toast.LENGTH_LONG).show();
	          	finish();
		      }
		  },
		  new Response.ErrorListener() {
		      @Override
		      public void onErrorResponse(VolleyError error) {
		    	  Log.d("volley Error",error.toString());
		    	  // The values were already committed to preferences, so a retry starts from the
		    	  // same input.
		    	  stopPD();
		      }
		  }
		);
        queue.add(jsObjRequest);
      }
    public void sendRegister(View v){
    	// When offline, nothing is saved or sent; only the toast in the else branch is shown.
    	if(StaticLib.isConnectedToInternet(this)) {
    		Log.d("INTERNET","connected to internet");
    		startPD(getString(R.string.getpassword));
    		SharedPreferences pref = this.getSharedPreferences("manager_preferences",
			        Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit(); 

    		EditText txt_name = (EditText) findViewById(R.id.txt_name);
    		EditText txt_company = (EditText) findViewById(R.id.txt_company);
            EditText txt_rd = (EditText) findViewById(R.id.txt_rd);
            EditText txt_uil = (EditText) findViewById(R.id.txt_uil);
            EditText txt_phone = (EditText) findViewById(R.id.txt_phone);
            EditText txt_address = (EditText) findViewById(R.id.txt_address);
            EditText txt_duureg = (EditText) findViewById(R.id.txt_duureg);

            String tname = txt_name.getText().toString();
            String tcom = txt_company.getText().toString();
            String trd = txt_rd.getText().toString();
            String tuil = txt_uil.getText().toString();
            String tphone = txt_phone.getText().toString();
            String taddr = txt_address.getText().toString();
            String tduur = txt_duureg.getText().toString();

            editor.putString("nx_name",tname);
            editor.putString("nx_company",tcom);
            editor.putString("nx_rd",trd);
            editor.putString("nx_uil",tuil);
            editor.putString("nx_phone",tphone);
            editor.putString("nx_address",taddr);
            editor.putString("nx_duureg",tduur);
            // commit() writes synchronously before the request is queued, so the values persist
            // whether or not the send succeeds.
            editor.commit();

            // The keys match the preference keys, plus "App" and the two device ids.
            HashMap<String, String> mRequestParams = new HashMap<String, String>();            
            mRequestParams.put("App", "btgt_barimt");
            mRequestParams.put("nx_name", tname);
            mRequestParams.put("nx_company", tcom);
            mRequestParams.put("nx_rd", trd);
            mRequestParams.put("nx_uil", tuil);
            mRequestParams.put("nx_phone", tphone);
            mRequestParams.put("nx_address", taddr);
            mRequestParams.put("nx_duureg", tduur);
            mRequestParams.put("myImei", myIMEI);
            mRequestParams.put("myAndroidId", myANDROID);
            sendRegister_toServer(mRequestParams);

    	} else {
    		Toast.makeText(this, "Интернэтэд холбогдоогүй байна!", Toast.LENGTH_LONG).show();
    	}
    }
    private void startPD(String Text){
    	// An empty text falls back to the loading string. Text must not be null, since equals is
    	// called on it.
    	if(Text.equals("")) Text = getString(R.string.loading);
		pd = new ProgressDialog(this);
		pd.setMessage(Text);
		pd.setIndeterminate(false);
		// Not cancelable, so only stopPD, called from either listener, removes it.
		pd.setCancelable(false);
		pd.show();
	}
	private void stopPD() {
		if(pd!=null) {
			// Any exception from dismiss, for example when the window is already gone, is
			// swallowed. In that case pd keeps its reference.
			try {
				pd.dismiss();
				pd = null;
			} catch ( Exception e ) { }
		}
	}
}
