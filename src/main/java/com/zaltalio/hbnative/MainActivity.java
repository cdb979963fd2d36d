/*
 * A splash screen that starts crash reporting, Firebase and the image loader, then settles ad
 * consent before anything else proceeds. Outside the EEA ads are set up as personalized; inside it
 * a stored choice is reused, or the consent SDK is asked and its form shown when the status is
 * unknown. Every consent path ends in doLogin, which signs in to Firebase anonymously if needed
 * and starts preloading. goToMainActivity then polls until both the static timerOk flag and the
 * needCloseTaskCount counter allow moving on, and swaps the splash for the next activity.
 */
package com.zaltalio.hbnative;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hvcb.crush_quotes.R;
import com.inmobi.sdk.InMobiSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zaltalio.hbnative.Advert.AdvertHelper;
import com.zaltalio.hbnative.Const.AppConst;
import com.zaltalio.hbnative.Preloaders.TinderPreload;

import io.fabric.sdk.android.Fabric;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	static final String LogTAG = "MainActivityLog";

	static final boolean isDebug = false;

	// Load timer -----
	static volatile boolean timerOk = false;
	/**
	 * Counter handed to TinderPreload.Preload; goToMainActivity keeps waiting while it is above
	 * zero.
	 */
	static final AtomicInteger needCloseTaskCount = new AtomicInteger(0);
	// Wait dots counter
	private static volatile int loadingDotCount = 0;
	// Timers -----
	protected long _goToMainActivity_start_wait = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set context to application
		TinderBackgroundImagesAdapter.setAppContext(this);

		Log.d(LogTAG, "getPackageName: " + getApplication().getPackageName());

		setContentView(R.layout.activity_main);

		// When the splash label resource is empty, the message view is hidden instead of showing a
		// blank line.
		if (getResources().getText(R.string.splash_label).toString().equals(""))
			this.findViewById(R.id.splash_message).setVisibility(View.GONE);

		// Gives the splash a minimum time of 3 seconds: goToMainActivity won't leave until this
		// sets timerOk, however fast login and preloading finish.
		new Handler()
				.postDelayed(new Runnable() {
					@Override
					public void run() {
						timerOk = true;
					}
				}, 3000);



		Fabric.with(this, new Crashlytics());
		Log.d(LogTAG, "Crashlytics: ident = " + Crashlytics.getInstance().getIdentifier() + "; version = " + Crashlytics.getInstance().getVersion());

		// Enable Firestore logging
		FirebaseApp.initializeApp(this);
		FirebaseFirestore.setLoggingEnabled(true);

		// Create default options which will be used to create the ImageLoader
		// configuration.
		ImageLoaderConfiguration configuration =
				ImageLoaderConfiguration.createDefault(this);

		// Initialize ImageLoader with created configuration.
		ImageLoader.getInstance().init(configuration);



		final Activity activity = this;

		// GDPR
		// check consent status
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);

		// Location is not in EEA or unknown. Show regular advert
		if(!consentInformation.isRequestLocationInEeaOrUnknown()) {
			// Outside the EEA no consent is asked, so ads are configured straight away and login
			// starts.
			setAdvertNotInEEA();

			doLogin();

			return;
		}

		// Location in EEA or unknown. Show consent dialog & regular advert (if user agrees)
		final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored choice: 0 means not asked yet, 1 personalized ads, 2 non-personalized ads.
		final int consentValue = appPreferences.getInt("GDPR_admob_consent", 0);

		// user specified use/deny consent earlier (consentValue != 0)
		if(consentValue != 0) {
			// A stored answer is reused without asking the consent SDK again.
			setAdMobConsent(consentValue);

			doLogin();

			return;
		}

		// consentValue = 0 => user did not yet specified consent
		String[] publisherIds = { getResources().getString(R.string.admob_app_id) };

		// Cut the ID at the '~' separator
		int tildeIndex = publisherIds[0].indexOf('~');
		// The AdMob app id holds the publisher id before '~', e.g. "ca-app-pub-123~456" becomes
		// "ca-app-pub-123"; an id without '~' is used whole.
		if(tildeIndex != -1)
			publisherIds[0] = publisherIds[0].substring(0, tildeIndex);

		// The answer comes back asynchronously, so login is started from inside the callbacks
		// rather than after this call.
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			@SuppressLint("ApplySharedPref")
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				Log.d("HB:GDPR", "consentInformation::onConsentInfoUpdated: " + consentStatus.toString());

				// A known status is stored and applied at once; only UNKNOWN needs the user to
				// pick in the consent form.
				switch (consentStatus) {
					case PERSONALIZED: {
						SharedPreferences.Editor prefEditor = appPreferences.edit();
						prefEditor.putInt("GDPR_admob_consent", 1);
						// commit writes synchronously, so the choice is on disk before login goes
						// on, and the next launch takes the stored-answer branch.
						prefEditor.commit();

						setAdMobConsent(1);
						doLogin();
					}
					break;
					case NON_PERSONALIZED: {
						SharedPreferences.Editor prefEditor = appPreferences.edit();
						prefEditor.putInt("GDPR_admob_consent", 2);
						prefEditor.commit();

						setAdMobConsent(2);
						doLogin();
					}
					break;
					case UNKNOWN: {
						// If the URL can't be parsed, privacyUrl stays null and is still passed to
						// the form builder.
						URL privacyUrl = null;

						try {
							privacyUrl = new URL("https://docs.example/privacy-policy");
						} catch (MalformedURLException e) {
							e.printStackTrace();
							Crashlytics.logException(e);
						}

						// A one-element array lets the listener, built before the form exists,
						// reach the form later; a plain local would have to be effectively final.
						final ConsentForm[] form = { null };

						form[0] = new ConsentForm.Builder(activity, privacyUrl)
								.withListener(new ConsentFormListener() {
									@Override
									public void onConsentFormLoaded() {
										Log.d("HB:GDPR", "ConsentForm::onConsentFormLoaded");

										// Consent form loaded successfully.
										form[0].show();
									}

									@Override
									public void onConsentFormOpened() {
										Log.d("HB:GDPR", "ConsentForm::onConsentFormOpened");

										// Consent form was displayed.
									}

									@Override
									public void onConsentFormClosed(
											ConsentStatus consentStatus, Boolean userPrefersAdFree) {
										Log.d("HB:GDPR", "ConsentForm::onConsentFormClosed: " + consentStatus.toString() + ", userPrefersAdFree: " + userPrefersAdFree.toString());

										// Consent form was closed.
										SharedPreferences.Editor prefEditor = appPreferences.edit();

										// Anything other than PERSONALIZED, including UNKNOWN, is
										// stored and applied as non-personalized (2).
										int consent = consentStatus == ConsentStatus.PERSONALIZED ? 1 : 2;
										prefEditor.putInt("GDPR_admob_consent", consent);
										prefEditor.commit();

										setAdMobConsent(consent);

										doLogin();
									}

									@Override
									public void onConsentFormError(String errorDescription) {
										Log.d("HB:GDPR", "ConsentForm::onConsentFormError: " + errorDescription);

										// No answer counts as a form closed without consent.
										onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false);
									}
								})
								.withPersonalizedAdsOption()
								.withNonPersonalizedAdsOption()
								.build();

						// Loading is asynchronous; the form is shown from onConsentFormLoaded once
						// it is ready.
						form[0].load();
					}
					break;
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
				// User's consent status failed to update.
				Log.d("HB:GDPR", "consentInformation::onFailedToUpdateConsentInfo: " + errorDescription);

				// No answer counts as non-personalized, as a consent form closed without consent does.
				onConsentInfoUpdated(ConsentStatus.NON_PERSONALIZED);
			}
		});
	}

	// Firebase
	protected void doLogin() {
		// Signs in anonymously when no Firebase user exists, otherwise goes on at once; either way
		// it ends in startPreloading followed by goToMainActivity.
		final FirebaseAuth mAuth = FirebaseAuth.getInstance();

		// An already signed-in user skips the network sign-in entirely.
		boolean gotoMainActivity = (mAuth.getCurrentUser() != null);

		if (!gotoMainActivity) {
			final Activity activity = this;

			// Passing the activity ties the listener to its lifecycle, so the callback is dropped
			// if the activity stops first.
			mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(@NonNull Task<AuthResult> task) {
					if (task.isSuccessful()) {
						Log.d("FFStore", "signInAnonymously:success");
						Log.d("FFStore", mAuth.getCurrentUser().toString());

						startPreloading();

						goToMainActivity();
					} else {
						Log.w("FFStore", "signInAnonymously:failure", task.getException());
						Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();

						// The splash can't go on without a user, so sign-in is tried again.
						new Handler()
								.postDelayed(new Runnable() {
									@Override
									public void run() {
										doLogin();
									}
								}, 3000);
					}
				}
			});
		}

		// Kept apart from the branch above because there the preload and navigation run later,
		// inside the sign-in callback.
		if (gotoMainActivity) {
			startPreloading();
			goToMainActivity();
		}
	}

	protected void goToMainActivity() {
		// Both conditions must hold: the 3-second timer has fired and the preload counter is zero
		// or below. Otherwise this method reschedules itself.
		if (timerOk && needCloseTaskCount.get() <= 0) {
			if (_goToMainActivity_start_wait != -1)
				Log.d(LogTAG, "waited: " + (SystemClock.uptimeMillis() - _goToMainActivity_start_wait) * 1e-3 + " seconds");

			// AppConst.IsTinderApp picks which screen follows the splash.
			startActivity(new Intent(this, AppConst.IsTinderApp ? TinderActivity.class : Main2Activity.class));

			// Finishing removes the splash from the back stack, so Back doesn't return to it.
			finish();

			return;
		}

		// The -1 sentinel records only the first failed attempt, so the logged wait covers the
		// whole delay.
		if (_goToMainActivity_start_wait == -1)
			_goToMainActivity_start_wait = SystemClock.uptimeMillis();

		Log.d(LogTAG, "Wait for main loading complete. timerOk = " + timerOk + "\ttask count = " + needCloseTaskCount.get());

		// The dots cycle from 1 to 9 and then back to none: after nine dots the count becomes 10
		// and is reset to 0.
		++loadingDotCount;

		if (loadingDotCount >= 10)
			loadingDotCount = 0;

		StringBuilder sb = new StringBuilder();

		sb.append("Loading\n");

		for (int i = 0; i < loadingDotCount; i++)
			sb.append(".");

		TextView tv = findViewById(R.id.splash_loading_message);
		tv.setVisibility(View.VISIBLE);
		tv.setText(sb);

		// Polls again every 100 ms until the conditions above are met.
		new Handler()
				.postDelayed(new Runnable() {
					@Override
					public void run() {
						goToMainActivity();
					}
				}, 100);
	}

	/**
	 * Ad setup used when the location is outside the EEA: AdMob consent is set to personalized and
	 * the interstitial is prepared.
	 */
	protected void setAdvertNotInEEA() {
		Log.d("HB:Splash", "In setAdvertNotInEEA");

		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(this, getResources().getText(R.string.admob_app_id).toString());

		ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);

		AdvertHelper.prepareAdMobInterstitial(this);

		JSONObject consent = new JSONObject();

		try {
			// Same consent object as in setAdMobConsent with action 1, so InMobi here always gets
			// gdpr "1".
			consent.put("gdpr_consent_available", true);
			// can be 1 or 0, 1 would indicate GDPR is applicable, 0 would indicate not
			consent.put("gdpr", "1");
		} catch (JSONException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}

		// Start inMobi SDK
		InMobiSdk.init(this, "", consent);

		InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
	}

	/**
	 * action 1 maps to personalized ads and gdpr "1"; any other value, such as 2, maps to
	 * non-personalized and gdpr "0".
	 */
	protected void setAdMobConsent(int action) {
		Log.d("HB:Splash", "In setAdMobConsent =\t" + action);

		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(this, getResources().getText(R.string.admob_app_id).toString());

		ConsentInformation.getInstance(this).setConsentStatus(action == 1 ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);

		AdvertHelper.prepareAdMobInterstitial(this);

		JSONObject consent = new JSONObject();

		try {
			consent.put("gdpr_consent_available", true);
			// can be 1 or 0, 1 would indicate GDPR is applicable, 0 would indicate not
			consent.put("gdpr", action == 1 ? "1" : "0");
		} catch (JSONException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}

		// Start inMobi SDK
		InMobiSdk.init(this, "", consent);

		InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
	}

	/**
	 * Shares the static counter with the preloader, and goToMainActivity watches that counter to
	 * decide when loading is done.
	 */
	private static void startPreloading() {
		TinderPreload.Preload(needCloseTaskCount);
	}
}
