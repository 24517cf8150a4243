/*
 * Main screen that lists crochet patterns in the chosen language and filters them by free or
 * premium through a navigation drawer. The list text is cached in the PATTERNS table, one row per
 * language under CAT "anasayfa", with the day of the year. dbCalis shows the cached text when it
 * is from today or when offline; otherwise TarifListeGetir downloads liste_url, shows it and
 * stores it through saveToCache. The list holds records separated by "<|>", each with
 * "|"-separated id, name, image and paid flag; showPatterns filters them by tarifDur and opens
 * ShowPatterns on a click.
 */
package com.dravelia.crochetpatterns;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;

public class CrochetPatterns extends AppCompatActivity implements
		NavigationView.OnNavigationItemSelectedListener {

	private SQLiteDatabase veri=null;	
	ListView liste;
	private SwipeRefreshLayout tarifYenile;
	String liste_url;
	/**
	 * patternIds is reallocated by dbCalis and filled by showPatterns, so its positions match the
	 * list rows.
	 */
	String lang,patternIds[];
	/**
	 * tarifDur selects the filter: 0 keeps records whose flag is not "1", 1 keeps records whose
	 * flag is not "0", and 2 keeps all; the drawer items set it.
	 */
	int tarifDur=2;
	private AppUtils utils = new AppUtils();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
				
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			// With the drawer open, back closes it and returns without calling super.onKeyDown.
			if (drawer.isDrawerOpen(Gravity.START)) {
				drawer.closeDrawer(Gravity.START);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items, so the options menu has no entries.
		return true;
	}

	private class TarifListeGetir extends AsyncTask<String, Void, String> {
		String str = "";

		@Override
		protected String doInBackground(String... urls) {

			str = utils.fetchUrl(urls[0]).trim();

			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			// A trimmed reply of 70 characters or fewer is treated as a connection error; it is
			// neither shown nor cached, so an earlier cache row stays.
			if (str.length() > 70) {				
				showPatterns(str);
				saveToCache(str);
			} else {
				Toast.makeText(getBaseContext(), getResString(R.string.bag_hata),
						Toast.LENGTH_SHORT).show();
			}
			// Two loading indicators exist: the swipe spinner during a pull-to-refresh, or the
			// rotating sayfaYukleme image started in onPreExecute. This stops whichever one was
			// used.
			if (tarifYenile.isRefreshing()) {
				tarifYenile.setRefreshing(false);
			} else {
				ImageView yukleme = (ImageView) findViewById(R.id.sayfaYukleme);
				yukleme.clearAnimation();
				yukleme.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			if (tarifYenile.isRefreshing() == false) {
				// Spins the image a full turn around its centre once per second, repeating until
				// clearAnimation.
				RotateAnimation rotate = new RotateAnimation(0, 359,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
				rotate.setRepeatCount(Animation.INFINITE);
				rotate.setDuration(1000);
				ImageView yukleme = (ImageView) findViewById(R.id.sayfaYukleme);
				yukleme.setVisibility(View.VISIBLE);
				yukleme.startAnimation(rotate);
			}
		}
	}

	private void showPatterns(String liste) {

		findViewById(R.id.gizli).setVisibility(View.GONE);

		// The number of "<|>" markers sets the array sizes. For example,
		// "5|Bear|b.jpg|1<|>7|Cat|c.jpg|0<|>" gives 2; with tarifDur 0 only the second record is
		// kept, so k ends at 1 and patternIds[0] is "7".
		final int uzun = utils.countOccurrences("<|>", liste);
		String[] satir = utils.splitBy(liste, "<|>");
		final String[] tarifAdi = new String[uzun];
		final String[] no = new String[uzun];
		final String[] resim = new String[uzun];
		final String[] ucretli = new String[uzun];		
		int k = 0;
		for (int i = 0; i < uzun; i++) {
			
		String[]dizi=utils.splitBy(satir[i],"|");
			// The two nested tests apply the tarifDur filter to field 3.
			if(!(tarifDur==1 && dizi[3].trim().equals("0")))
			{
			if(!(tarifDur==0 && dizi[3].trim().equals("1")))				
			{
			tarifAdi[k]=dizi[1];		
			resim[k]=dizi[2].trim();
			no[k]=dizi[0].trim();
			ucretli[k]=dizi[3].trim();
			// k advances only for kept records, so the kept entries sit together from index 0 and
			// list position n refers to entry n of each array.
			patternIds[k++]=dizi[0].trim();
			}			
		}
		}		
		// no is cut down to k entries and passed to the adapter together with the other arrays.
		PatternListAdapter patternAdaptor = new PatternListAdapter(this, tarifAdi,
				resim, Arrays.copyOf(no, k), ucretli);
		this.liste = (ListView) findViewById(R.id.list);
		this.liste.setAdapter(patternAdaptor);
		this.liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position indexes the arrays built above, giving the id, image link
				// and name passed to ShowPatterns.
				String patternId = patternIds[position];
				Intent i = new Intent(CrochetPatterns.this, ShowPatterns.class);
				i.putExtra("makaleNo", patternId);
				i.putExtra("resLink", resim[position]);
				i.putExtra("tarifAdi",tarifAdi[position]);
				startActivity(i);
			}
		});
	}
	
	private void dbCalis() {
		
		// A fresh array is allocated on every reload, with room for 5000 kept records.
		patternIds = new String[5000];
		try{
		DatabaseHelper sqliteHelper = new DatabaseHelper(this);
		veri = sqliteHelper.getReadableDatabase();
		// Looks up the single cache row for the current language.
		Cursor cursor =veri.query("PATTERNS", null, "CAT = ? and LANG = ?", new String[] { "anasayfa" ,lang }, null, null, null);	
		if(cursor.moveToFirst()){
			// Column indexes 1 and 5 are read as the stored day of the year and the list text.
			int trh=cursor.getInt(1);
			Calendar cal = Calendar.getInstance();
			int bugunTrh=cal.get(Calendar.DAY_OF_YEAR);
			String icerik=cursor.getString(5);
			// Only the day of the year is compared; a row from today is shown without any network
			// request.
			if(trh==bugunTrh)
				showPatterns(icerik);
			else{
				if (isNetworkAvailable())
				new TarifListeGetir().execute(liste_url);
				else
				showPatterns(icerik);
				}
			}
			else{
				if (isNetworkAvailable())
					new TarifListeGetir().execute(liste_url);
					else{
						// With no cached row and no network, the gizli view is shown instead of a
						// list.
						findViewById(R.id.gizli).setVisibility(View.VISIBLE);									
					}
				}
				cursor.close();
				veri.close();
			} catch (SQLiteException sqle) {
				// On a database error the list is fetched without checking the network.
				new TarifListeGetir().execute(liste_url);
			}
		// Stops a swipe spinner that was running when the reload came from the cache.
		if (tarifYenile.isRefreshing()) {
			tarifYenile.setRefreshing(false);
		}			
	}
	
	private void dilAyarla() {

		// uygulama ayarlarından dil bilgisini alıncak
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The default language is the applang resource. That value uses the ana_liste resource
		// URL, "tr" uses the trListe endpoint, and any other value uses the enListe endpoint.
		lang = settings.getString("tarifDili", getResString(R.string.applang));
		if (lang.equals(getResString(R.string.applang))) {			
			liste_url = getResString(R.string.ana_liste);
		} else if (lang.equals("tr")) {			
			liste_url = "http://patternshop.example/android/trListe.php";
		} else {
			liste_url = "http://patternshop.example/android/enListe.php";
		}
	}
	
	public String getResString(int id) {
		return getResources().getString(id);
	}

	boolean isdbExists;
	/**
	 * Writes today's list for the current language: it updates the existing "anasayfa" row or
	 * inserts a new one with CAT set.
	 */
	public void saveToCache(String liste) {
		
		isdbExists = false;
		Calendar cal = Calendar.getInstance();
		int bugunTrh = cal.get(Calendar.DAY_OF_YEAR);
		
		ContentValues values = new ContentValues();
		// The day of the year is stored as text in TRH; dbCalis reads it back as an int.
		values.put("TRH", Integer.toString(bugunTrh));
		values.put("ICERIK", liste);
		values.put("LANG", lang);
					
		DatabaseHelper sqliteHelper = new DatabaseHelper(this);
		try{
			veri = sqliteHelper.getReadableDatabase();
			Cursor cursor = veri.query("PATTERNS", null, "CAT = ? and LANG = ?", new String[] { "anasayfa", lang }, null, null, null);
		
			if(cursor.moveToFirst()){	isdbExists = true;	}
			cursor.close();
								
			// The read handle is used only for the existence check; the write goes through a
			// writable database.
			veri = sqliteHelper.getWritableDatabase();
		
			if(!isdbExists){				
				values.put("CAT", "anasayfa");
				veri.insert("PATTERNS", null, values);
			}else{				
				veri.update("PATTERNS", values, "CAT = ? and LANG = ?", new String[] { "anasayfa", lang });
		}
		veri.close();		
		} catch (SQLiteException sqle) {	Toast.makeText(this,getResString(R.string.veri_hata), Toast.LENGTH_SHORT).show();}
	}
	
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {	
		
		int id = item.getItemId();
		
		// Handle navigation view item clicks here.
		if (id == R.id.nav_free) {
			// Each filter item clears the list and reloads through dbCalis, which reuses today's
			// cache without going to the network.
			tarifDur=0;
			liste.setAdapter(null);
			dbCalis();
		} else if (id == R.id.nav_premium) {
			tarifDur=1;
			liste.setAdapter(null);
			dbCalis();
		} else if (id == R.id.nav_allpatterns) {
			tarifDur=2;
			liste.setAdapter(null);
			dbCalis();
		} else if (id == R.id.nav_etsy) {
			Uri uri = Uri.parse(getResString(R.string.etsy_link));
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), ""));
		} else if (id == R.id.nav_facebook) {
			Uri uri = Uri.parse(getResString(R.string.face_link));
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), ""));
		} else if (id == R.id.nav_contact) {
			Intent iletisim = new Intent(CrochetPatterns.this, AmigurumiContact.class);
			startActivity(iletisim);
		} else if (id == R.id.nav_dil) {
			Intent dilAyarla = new Intent(CrochetPatterns.this, DilSecimi.class);
			// Request code 3 is the one onActivityResult watches to apply a new language.
			startActivityForResult(dilAyarla, 3);
		} else if (id == R.id.app_exit) {
			finish();
		}

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);
		return true;
	}

	public void dilAyarlar(View btnDil) {
		Intent dilAyarla = new Intent(CrochetPatterns.this, DilSecimi.class);
		startActivityForResult(dilAyarla, 3);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
		
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
						
		// DilSecimi sets RESULT_OK when it is created, so returning from it always re-reads the
		// language and reloads the list.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 3:
				dilAyarla();
				liste.setAdapter(null);
				dbCalis();
				break;
			}
		}	
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestFeature has to be called before setContentView, which Android needs for window
		// features.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		// lang and liste_url have to be set before dbCalis queries the cache and builds the
		// download.
		dilAyarla();
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		//duyuru var mı diye bakma işine başlama
		startService(new Intent(this,DuyuruKontrol.class));
		
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		// toggle tanımlama ve toggle animasyonu ekleme
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		// tarıflık ücretsizlik filtreleme için navigationview tanımlama
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// Obtain handle to SwipeRefreshLayout
		tarifYenile = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		// tarifYenile and liste have to be assigned before dbCalis, which reads tarifYenile's
		// refresh state.
		liste = (ListView) findViewById(R.id.list);
		
		dbCalis();

		tarifYenile
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Offline, a pull-to-refresh falls back to the cached list after a toast.
						if (isNetworkAvailable()) {
							new TarifListeGetir().execute(liste_url);
						} else {
							Toast.makeText(CrochetPatterns.this, getResString(R.string.main_internet),
									Toast.LENGTH_SHORT).show();
							liste.setAdapter(null);
							dbCalis();
				}
			}
		});
	}
}
