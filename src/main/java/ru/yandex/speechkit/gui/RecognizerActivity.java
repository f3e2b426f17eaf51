/*
 * Hosts the recognition panel and turns its outcome into an activity result. onCreate copies the
 * launching intent's extras into the shared SpeechConfig and builds a RecognizerPanel whose
 * dismissal finishes the activity. Each resume checks the record-audio permission and either
 * requests it with code 100 or shows the panel. The cancel, error and result paths each set a
 * result code and an intent carrying the language, then close the panel with a sound. Back presses
 * and onPause go through finishRecognition, which prefers an error held by the error fragment over
 * a plain cancel.
 */
package ru.yandex.speechkit.gui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import java.util.Locale;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;
import app.config.SpeechConfig;
import app.sound.SoundPlayer;
import ru.yandex.speechkit.ActivityLayoutIds;
import ru.yandex.speechkit.AudioProcessingMode;
import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Language;
import ru.yandex.speechkit.OnlineModel;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.StyleIds;
import ru.yandex.speechkit.internal.SKLog;

public final class RecognizerActivity extends FragmentActivity {

	/**
	 * Built once per activity and handed to fragments through getSounds.
	 */
	private final RecognitionWithAudio sounds =
			new RecognitionWithAudio.Builder().build();

	private Recognition recognition;
	private ResultHandler resultHandler = NullRecognizerListener.create();

	private RecognizerPanel panel;

	/**
	 * The stored recognition is read only by finishWithResult; while it is null, neither biometry
	 * nor handler extras are attached.
	 */
	void setRecognition(Recognition recognition) {
		this.recognition = recognition;
	}

	/**
	 * Stretches the window to the full display size in pixels; this runs in onCreate and again
	 * after each configuration change.
	 */
	private void updateWindowLayout() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		getWindow().setLayout(dm.widthPixels, dm.heightPixels);
	}

	private void stopRecordingFragment() {
		// Only an attached fragment is told to destroy its recognizer.
		RecognizerFragment fragment = (RecognizerFragment) getSupportFragmentManager().findFragmentByTag(RecognitionFragment.RECOGNITION_FRAGMENT_TAG);
		if (fragment != null && fragment.isAdded()) {
			fragment.destroyRecognizer();
		}
	}

	void failWithPermissionDenied() {
		// Error code 4 covers the plain denial; onRequestPermissionsResult uses 14 when the system
		// no longer shows the rationale.
		reportError(new Error(4, "Record audio permission were not granted."));
	}

	void finishRecognition() {
		SKLog.logMethod();

		// An error held by the error fragment wins over a cancel, so leaving that screen reports
		// the error rather than RESULT_CANCELED.
		ErrorFragment fragment = (ErrorFragment) getSupportFragmentManager().findFragmentByTag(ErrorFragment.ERROR_FRAGMENT_TAG);
		if (fragment != null && fragment.isAdded()) {
			final Error error = fragment.getError();
			if (error != null) {
				reportError(error);
				return;
			}
		}

		stopRecordingFragment();
		finishWithCancel();
	}

	void reportError(Error error) {
		finishWithError(error);
	}

	void reportResult(String result) {
		finishWithResult(result);
	}

	private void finishWithCancel() {
		// Once the activity is finishing, the call does nothing, so a later outcome, such as
		// onPause after finish, does not replace the result already set.
		boolean finishing = isFinishing();
		SKLog.d("finishWithCancel: isFinishing(): " + finishing);
		if (!finishing) {
			Intent intent = new Intent();

			intent.putExtra("ru.yandex.speechkit.gui.language", SpeechConfig.getInstance().getLanguage().getValue());

			setResult(RESULT_CANCELED, intent);
			panel.closeWithCancelSound();
		}
	}

	private void finishWithError(Error error) {
		boolean finishing = isFinishing();
		SKLog.d("finishWithError: " + error.toString() + ", isFinishing(): " + finishing);
		if (!finishing) {
			Intent intent = new Intent();
			intent.putExtra("ru.yandex.speechkit.gui.error", error);
			intent.putExtra("ru.yandex.speechkit.gui.language", SpeechConfig.getInstance().getLanguage().getValue());

			// Errors use RESULT_FIRST_USER, which keeps them apart from RESULT_OK and
			// RESULT_CANCELED, and the Error travels in the error extra.
			setResult(RESULT_FIRST_USER, intent);
			panel.closeWithCancelSound();
		}
	}

	private void finishWithResult(String result) {
		boolean finishing = isFinishing();
		SKLog.d("finishWithResult: " + result + ", isFinishing(): " + finishing);
		if (!finishing) {
			Intent intent = new Intent();
			intent.putExtra("ru.yandex.speechkit.gui.result", result);
			intent.putExtra("ru.yandex.speechkit.gui.language", SpeechConfig.getInstance().getLanguage().getValue());

			if (recognition != null) {
				// Biometry is attached only when it was requested; the flag is set from the
				// request_biometry extra.
				if (SpeechConfig.getInstance().isBiometryRequested()) {
					intent.putExtra("ru.yandex.speechkit.biometry_results", recognition.getBiometry());
				}

				resultHandler.attachExtras(recognition, intent);
			}

			setResult(RESULT_OK, intent);
			// A successful result closes the panel with closeWithFinishSound, while cancel and error
			// use closeWithCancelSound.
			panel.closeWithFinishSound();
		}
	}

	/**
	 * Without a language extra, the device locale is joined as language-country, so a ru_RU locale
	 * yields "ru-RU". Missing boolean extras fall back to hypotheses, partial results and
	 * punctuation on, and antimat disabling, biometry and the platform recognizer off.
	 */
	private void applyIntentSettings(Intent intent) {
		SpeechConfig config = SpeechConfig.getInstance();
		config.loadResourceFlag(this);

		Language language;
		if (TextUtils.isEmpty(intent.getStringExtra("ru.yandex.speechkit.gui.language"))) {
			Configuration configuration = this.getResources().getConfiguration();
			Locale locale = configuration.locale;
			language = new Language(locale.getLanguage() + '-' + locale.getCountry());
		} else {
			language = new Language(intent.getStringExtra("ru.yandex.speechkit.gui.language"));
		}
		config.setLanguage(language);

		config.setModel(new OnlineModel(intent.getStringExtra("ru.yandex.speechkit.gui.model")));
		config.setHypothesesShown(intent.getBooleanExtra("ru.yandex.speechkit.gui.show_hypotheses", true));
		config.setPartialEnabled(intent.getBooleanExtra("ru.yandex.speechkit.gui.show_partial_results", true));
		config.setActivationModel(intent.getStringExtra("ru.yandex.speechkit.gui.retry_activation_model"));
		config.setAntimatDisabled(intent.getBooleanExtra("ru.yandex.speechkit.gui.disable_antimat", false));
		config.setPunctuationEnabled(intent.getBooleanExtra("ru.yandex.speechkit.gui.enable_punctuation", true));
		config.setBiometryRequested(intent.getBooleanExtra("ru.yandex.speechkit.gui.request_biometry", false));
		config.setGrammar(intent.getStringExtra("ru.yandex.speechkit.gui.custom_grammar"));
		// The audio processing mode extra defaults to 1 and is passed to setAudioProcessingMode.
		config.setAudioProcessingMode(new AudioProcessingMode(intent.getIntExtra("ru.yandex.speechkit.gui.audio_processing_mode", 1)));
		config.setAllowPlatformRecognizer(intent.getBooleanExtra("ru.yandex.speechkit.gui.allow_platform_recognizer", false));
	}

	private void applyThemeFromIntent(Intent intent) {
		boolean needThemeApply = intent.getBooleanExtra("ru.yandex.speechkit.gui.night_theme", false);
		if (needThemeApply) {
			// Applies the night style only when the night_theme extra is true; otherwise the
			// activity keeps its default theme.
			setTheme(StyleIds.nightThemeStyleId);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                          int[] grantResults) {

		// Code 100 matches the request in onPostResume, which asks for one permission, so a grant
		// must be the single entry.
		if (requestCode == 100) {
			if (grantResults.length == 1 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				panel.show();
			} else {
				// On API 23 and above, a denial for which the system no longer offers the
				// rationale is reported as error 14; every denial then finishes the activity
				// directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
					reportError(new Error(14,
							"Record audio permission were not granted. And won't."));
				} else {
					failWithPermissionDenied();
				}

				finish();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed();
		// The tracker sees the back press before the session is ended.
		finishRecognition();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resizes the window and panel for the new configuration, then reattaches the hypotheses
		// touch listeners and updates the recognizer fragment's layout, each only if that fragment
		// is attached.
		updateWindowLayout();
		panel.refreshLayout();

		HypothesesFragment hypothesesFragment = (HypothesesFragment) getSupportFragmentManager().findFragmentByTag(HypothesesFragment.TAG);
		if (hypothesesFragment != null && hypothesesFragment.isAdded()) {
			hypothesesFragment.attachTouchListeners();
		}
		RecognizerFragment recognizerFragment = (RecognizerFragment) getSupportFragmentManager().findFragmentByTag(RecognitionFragment.RECOGNITION_FRAGMENT_TAG);
		if (null != recognizerFragment && recognizerFragment.isAdded()) {
			recognizerFragment.updateLayout();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ActivityLayoutIds.layoutId);
		updateWindowLayout();

		Intent intent = getIntent();
		// With no intent the activity finishes early and panel stays null, so later calls
		// on it would fail.
		if (intent == null) {
			finish();
		} else {

			applyThemeFromIntent(intent);
			applyIntentSettings(intent);

			LifecycleTracker.onActivityCreated();
			resultHandler.extractResult(getIntent());
			// Finishing happens when the panel reports dismissal, so the finishWith methods only
			// set the result and start closing.
			panel = new RecognizerPanel(this, new PanelListener() {
				@Override public void onPanelDismissed(final RecognizerPanel panel) {
					finish();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared sound player is stopped so no panel sound continues after the activity is
		// gone.
		SoundPlayer.getInstance().stop();
		LifecycleTracker.onActivityDestroyed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground ends the session the same way as back: with a pending error or a
		// cancel.
		finishRecognition();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		final int permissionCode = PermissionChecker.checkSelfPermission(getApplicationContext(),
				Manifest.permission.RECORD_AUDIO);
		if (permissionCode != PackageManager.PERMISSION_GRANTED) {
			// Below API 23 the permission cannot be requested at runtime, so its absence is
			// reported at once as error 4.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
						100
				);
			} else {
				failWithPermissionDenied();
			}

			// The panel is shown only with the permission; after a grant,
			// onRequestPermissionsResult shows it.
			return;
		}

		panel.show();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		LifecycleTracker.onUserLeaveHint();
	}

	/**
	 * extractResult reads from the launching intent in onCreate, and attachExtras adds recognition
	 * data to the result intent; the default comes from NullRecognizerListener.create().
	 */
	interface ResultHandler {
		String extractResult(Intent intent);
		void attachExtras(Recognition recognition, Intent intent);
	}

	ViewGroup getContainer() {
		return panel.getPanelView();
	}

	RecognitionWithAudio getSounds() {
		return sounds;
	}

	boolean isClosing() {
		// Closing is reported as the panel's busy state.
		return panel.isBusy();
	}
}
