package com.pelnora.navigator;

import android.net.http.AndroidHttpClient;

import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Queries the version server on startup and reports to the listener whether
 * the app has expired, must be updated, or which API key and building to use.
 * 
 */
public class NavigatorStartupCheck {

	private static boolean IS_INITIAL_DUMMY_VERSION = false;

	public interface ExpiredListener {
		public void expired();

		public void forceUpdate();

		public void buildingIdToUse(String OPEN_AUTH_KEY,
				String BUILDING_ESTIMOTE_ID);

		public void notOnSite();
	}

	private static final String SERVER_URL_TO_CHECK = "http://version.example/version/navigator.json";

	ExpiredListener listener;

	public NavigatorStartupCheck(ExpiredListener listener) {
		this.listener = listener;
		new Thread(queryServerRunnable).start();
	}

	private Runnable queryServerRunnable = new Runnable() {

		@Override
		public void run() {

			try {
				AndroidHttpClient httpclient = AndroidHttpClient
						.newInstance("Awesome User Agent V/1.0");
				// connection timeout 10s
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
				// socket timeout 10s
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
				
				HttpGet httpGet = new HttpGet(SERVER_URL_TO_CHECK);
				HttpResponse serverReponse = httpclient.execute(httpGet);
				String responseString = EntityUtils.toString(serverReponse
						.getEntity());

				JSONObject json = new JSONObject(responseString);

				// check expiry date (format ddMMyyyy)
				if (json.has("expirationDate")) {

					String date = json.get("expirationDate").toString();

					Date d = new Date();
					Calendar calendar = java.util.Calendar.getInstance();
					calendar.setTime(d);

					int curYear = calendar.get(Calendar.YEAR);
					int curMonth = calendar.get(Calendar.MONTH) + 1;
					int curDay = calendar.get(Calendar.DAY_OF_MONTH);

					int expiredYear = Integer.parseInt(date.substring(4, 8));
					int expiredMonth = Integer.parseInt(date.substring(2, 4));
					int expiredDay = Integer.parseInt(date.substring(0, 2));

					httpclient.close();

					// compare as yyyyMMdd numbers
					int expiredDate = expiredYear * 10000 + expiredMonth * 100 + expiredDay;
					int currentDate = curYear * 10000 + curMonth * 100 + curDay;
					if (expiredDate <= currentDate) {
						listener.expired();
						return;
					}
				}

				// check update flag
				if (json.has("forceUpdate")) {
					if (json.getBoolean("forceUpdate")) {
						listener.forceUpdate();
						return;
					}
				}

				// this is the dummy version, so return notOnSite instead of
				// actual values
				if (IS_INITIAL_DUMMY_VERSION)
					listener.notOnSite();

				// check buildingID
				else {
					listener.buildingIdToUse(json.get("apiKey").toString(),
							json.get("buildingId").toString());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
