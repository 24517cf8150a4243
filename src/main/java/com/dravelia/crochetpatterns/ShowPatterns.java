/*
 * Shows one pattern. The name and picture come from the starting intent, and the text is fetched
 * from the shop together with this device's ID. The shop answers price|text; a price of "0" hides
 * the buy button, and any other price shows it. Tapping the button starts BuyPattern for a result,
 * and a RESULT_OK return fetches the pattern again so a completed purchase can show more text.
 */
package com.dravelia.crochetpatterns;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ShowPatterns extends Activity {

	private AppUtils utils = new AppUtils();
	/**
	 * Set once in onCreate from the intent extras makaleNo, resLink and tarifAdi.
	 */
	String patternNo, imageUrl, patternName;
	/**
	 * The price from the latest shop answer, "0" until one arrives. satinAl sends it along with
	 * the pattern number.
	 */
	String ucret = "0";

	void getPattern() {
		// getDeviceId sends a null or empty ID as "yok".
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... urls) {
				return utils.fetchUrl(urls[0]);
			}

			// cevap: ücret|metin, 0 ise tarifin tamamı
			@Override
			protected void onPostExecute(String result) {
				int ayrac = result.indexOf('|');
				// A value below 1 rejects both a missing separator (-1) and an empty price (0).
				// This also covers the empty string fetchUrl returns on failure; in that case the
				// screen keeps its current text and shows a toast.
				if (ayrac < 1) {
					Toast.makeText(ShowPatterns.this, R.string.bag_hata, Toast.LENGTH_SHORT).show();
					return;
				}
				// For example, "3|Magic ring of 6." gives the price "3", the text "Magic ring of
				// 6." and a visible buy button.
				ucret = result.substring(0, ayrac);
				((TextView) findViewById(R.id.tarifMetin)).setText(result.substring(ayrac + 1));
				findViewById(R.id.satinAlButon).setVisibility(ucret.equals("0") ? View.GONE : View.VISIBLE);
			}
		}.execute("http://patternshop.example/android/tarif.php?no=" + patternNo + "&u="
				+ utils.getDeviceId(androidId));
	}

	public void satinAl(View v) {
		Intent i = new Intent(this, BuyPattern.class);
		// The number and price are joined with no separator: pattern 102 at price 3 gives "1023".
		i.putExtra("tarifBilgi", patternNo + ucret);
		i.putExtra("tarifResim", imageUrl);
		// The picture's file path in the app cache, named by pattern number, for example 102.png.
		i.putExtra("resimDosya", new File(getCacheDir(), patternNo + ".png").getPath());
		i.putExtra("tarifAd", patternName);
		// onActivityResult reloads on any RESULT_OK, whatever the request code.
		startActivityForResult(i, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK)
			getPattern();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_patterns);
		patternNo = getIntent().getStringExtra("makaleNo");
		imageUrl = getIntent().getStringExtra("resLink");
		patternName = getIntent().getStringExtra("tarifAdi");
		((TextView) findViewById(R.id.tarifAdi)).setText(patternName);
		ImageTransform.load(this, imageUrl, findViewById(R.id.tarifResim));
		// The fetch starts after setContentView because onPostExecute writes to tarifMetin and
		// satinAlButon.
		getPattern();
	}
}
