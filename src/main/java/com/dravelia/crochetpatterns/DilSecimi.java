/*
 * Shows the language preference screen defined in dil_secimi, full screen. It sets RESULT_OK at
 * creation so any return to CrochetPatterns reloads the list.
 */
package com.dravelia.crochetpatterns;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

public class DilSecimi extends PreferenceActivity {

	@Override
	   public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	      addPreferencesFromResource(R.xml.dil_secimi);
	      setResult(RESULT_OK);
	   }
}
