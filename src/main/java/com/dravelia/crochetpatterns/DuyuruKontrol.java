/*
 * A started service that checks the shop's announcement once per start. onStartCommand runs an
 * AsyncTask that downloads the text on a worker thread. onPostExecute then runs on the main
 * thread: it posts a notification only when the text is non-empty and differs from the one stored
 * under son_duyuru in the default shared preferences, stores the new text, and stops the service.
 */
package com.dravelia.crochetpatterns;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

// dükkanın duyurusu varsa ve daha önce gösterilmediyse bildirim olarak gösterir
public class DuyuruKontrol extends Service {

	private AppUtils utils = new AppUtils();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... urls) {
				// trim makes text that differs only in surrounding spaces or a trailing newline
				// count as the same announcement. A failed fetch gives empty text, which is never
				// shown.
				return utils.fetchUrl(urls[0]).trim();
			}

			@Override
			protected void onPostExecute(String duyuru) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DuyuruKontrol.this);
				if (!duyuru.isEmpty() && !duyuru.equals(settings.getString("son_duyuru", ""))) {
					showNotification(duyuru);
					// The text is stored right after notifying, so a later start that gets the
					// same announcement posts nothing.
					settings.edit().putString("son_duyuru", duyuru).apply();
				}
				// Runs on both branches, so the service ends after this one check whether or not
				// anything was shown.
				stopSelf();
			}
		}.execute("http://patternshop.example/android/duyuru.php");
		// START_NOT_STICKY means Android does not recreate the service if its process is killed
		// before it stops itself.
		return START_NOT_STICKY;
	}

	private void showNotification(String duyuru) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists is allowed. On Android 8 and later the
		// channel must exist before a notification can be posted to it.
		nm.createNotificationChannel(new NotificationChannel("duyuru", getString(R.string.duyuru),
				NotificationManager.IMPORTANCE_DEFAULT));
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, CrochetPatterns.class),
				PendingIntent.FLAG_IMMUTABLE);
		// The fixed id 1 makes a newer announcement replace the earlier notification instead of
		// adding a second one.
		nm.notify(1, new Notification.Builder(this, "duyuru").setSmallIcon(R.drawable.crochet_placeholder)
				.setContentText(duyuru).setContentIntent(open).build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
