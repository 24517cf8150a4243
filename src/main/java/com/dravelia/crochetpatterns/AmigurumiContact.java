/*
 * Collects a name, email address and message from a contact form and posts them, with a device
 * code, to a server endpoint in the background. onCreate derives cepkod from the Android ID
 * through AppUtils.getDeviceId before inflating the layout. initViews binds the three fields,
 * fills the email from the default SharedPreferences key "eposta_adres" and swaps hints on focus
 * changes. mesajGonder checks connectivity, validates the fields and then calls sendMessage, whose
 * response handler dismisses the progress dialog and reports the outcome through showDialog.
 */
package com.dravelia.crochetpatterns;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

public class AmigurumiContact extends Activity {

	EditText perAd;
	AutoCompleteTextView perEposta;
	EditText perMesaj;
	String cepkod;
	private AppUtils utils = new AppUtils();

	/**
	 * iconNo 1 selects the info icon and 0 selects the alert icon; any other value leaves icon at
	 * 0. The Ok listener does nothing, so the button only closes the dialog.
	 */
	private void showDialog(String title, String message, int iconNo) {
		int icon = 0;

		if (iconNo == 1) {
			icon = android.R.drawable.ic_dialog_info;
		}
		if (iconNo == 0) {
			icon = android.R.drawable.ic_dialog_alert;
		}
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message).setIcon(icon).setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	private void initViews() {
		perAd = (EditText) findViewById(R.id.perName);
		perMesaj = (EditText) findViewById(R.id.perMesaj);
		// The hint is cleared while the field has focus so it does not sit behind typed text, and
		// it is restored from str_mAd when focus leaves.
		perAd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					perAd.setHint("");
				} else {
					perAd.setHint(getResString(R.string.str_mAd));
				}
			}
		});
		perEposta = (AutoCompleteTextView) findViewById(R.id.perEposta);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Falls back to an empty field when no address was stored under "eposta_adres".
		perEposta.setText(settings.getString("eposta_adres", ""));
		perEposta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					perEposta.setHint("");
				} else {
					perEposta.setHint(R.string.str_Email);
				}
			}
		});
	}

	public String getResString(int id) {
		return getResources().getString(id);
	}

	public void sendMessage(final String adi, String eposta, String mesaj) {
		// The indeterminate progress dialog is shown before the request starts; both response
		// callbacks dismiss it, so it stays up until the server answers or the request fails.
		final 	ProgressDialog pd = ProgressDialog.show(AmigurumiContact.this, "",
				getResString(R.string.act_Mes3), true);
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();	
		params.put("adi", adi);
		params.put("eposta", eposta);
		// cepkod is filled in onCreate, so it is set before any send can happen.
		params.put("cepkod",cepkod);
		params.put("message", mesaj);	
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();	
		client.post("http://patternshop.example/android/iletisim.php", params,new com.loopj.android.http.AsyncHttpResponseHandler() {
			
			public void onStart() {				
			}

			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				pd.dismiss();
				// Only the message is cleared on success, so the name and email stay filled for
				// another message.
				perMesaj.setText("");
				showDialog("", getResString(R.string.act_Mes4), 1);
			}

			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable e) {
				pd.dismiss();
				showDialog(getResString(R.string.act_Hata),
						getResString(R.string.act_Mes5), 0);

			}
			
		});	
	}

	public boolean isNetworkAvailable() {
		// A connecting network also counts as available, so a send can still fail later and is
		// then reported through onFailure.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null
		// otherwise check if we are connected
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public void mesajGonder(View v) {
		// Errors from an earlier attempt are cleared first so that only the current problems are
		// marked.
		perEposta.setError(null);
		perAd.setError(null);

		if (isNetworkAvailable()==false) {
			showDialog("", getResString(R.string.act_Gon7), 0);
		} else {

			// All three checks run, so each bad field gets its own error, and focusView ends on
			// the last failing one; for example, with both name and message empty, focus goes to
			// the message field.
			boolean cancel = false;
			View focusView = null;
			String eposta = perEposta.getText().toString().trim();
			String adi = perAd.getText().toString().trim();
			String mesaj = perMesaj.getText().toString().trim();

			if (adi.isEmpty()) {
				perAd.setError(getResString(R.string.act_Mes1));
				focusView = perAd;
				cancel = true;
			}

			// An empty address and one rejected by utils.isValidEmail both show the same
			// error_field_required text.
			if (TextUtils.isEmpty(eposta) || !utils.isValidEmail(eposta)) {
				perEposta.setError(getString(R.string.error_field_required));
				focusView = perEposta;
				cancel = true;
			}

			if (mesaj.isEmpty()) {
				perMesaj.setError(getResString(R.string.act_Mes2));
				focusView = perMesaj;
				cancel = true;
			}

			if (cancel) {
				focusView.requestFocus();
			} else {
				sendMessage(adi, eposta, mesaj);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device code is computed before the layout is set and is reused for every message
		// sent from this screen.
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		cepkod = utils.getDeviceId(androidId);
		setContentView(R.layout.activity_mesajgonder);
		initViews();
	}
}
