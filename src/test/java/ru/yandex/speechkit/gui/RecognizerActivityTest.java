/*
 * Drives the library's RecognizerActivity under Robolectric, with the microphone fed through
 * RecognizerStart.microphone a 48 kHz WAV of ToneCodec tones. Each activity test sets what the
 * microphone says before opening the activity. It then waits, running the main looper in step with
 * wall time, until the activity finishes or a view shows the expected text, and reads the result
 * code and extras from the shadow. The last two tests build a DragTouchListener and an
 * AutoResizeTextView directly, without the activity.
 */
package ru.yandex.speechkit.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.cylenia.engine.RecognizerStart;
import ru.yandex.speechkit.R;
import ru.yandex.speechkit.SingletonSpeechKit;
import ru.yandex.speechkit.internal.ToneCodec;

@RunWith(RobolectricTestRunner.class)
public class RecognizerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RecognizerActivity activity;

    @Before
    public void initialiseTheLibraryAndGrantTheMicrophone() throws Exception {
        SingletonSpeechKit.getInstance().initialize(app, "YOUR_API_KEY");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The microphone says the text as the engine's tones in a 48 kHz WAV, then stays silent. */
    private static void say(String text) {
        // null hands the microphone no WAV; the silence test uses this to reach the no-speech
        // error.
        RecognizerStart.microphone(text == null ? null : RecognizerStart.wav(ToneCodec.encode(text, 48000), 48000));
    }

    private void open() {
        // The language extra must come back unchanged in the result intent.
        Intent intent = new Intent(app, RecognizerActivity.class).putExtra("ru.yandex.speechkit.gui.language", "ru-RU");
        activity = Robolectric.buildActivity(RecognizerActivity.class, intent).setup().get();
    }

    /** Runs the main looper in step with real time (the microphone's) until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // done is how far the looper has been run. Each round advances it by the wall time passed
        // since, so posted delays line up with the microphone's real-time audio. The wait fails
        // after 15 s.
        long start = System.currentTimeMillis(), done = 0;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", done < 15000);
            Thread.sleep(20);
            long due = System.currentTimeMillis() - start;
            ShadowLooper.idleMainLooper(due - done, TimeUnit.MILLISECONDS);
            done = due;
        }
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // A view missing from the current screen reads as empty text, so a condition can poll
        // before that screen appears.
        return view == null ? "" : view.getText().toString();
    }

    private ShadowActivity result() throws InterruptedException {
        // Waits for finish() before reading the result the activity set.
        await(activity::isFinishing);
        return shadowOf(activity);
    }

    @Test
    public void returnsThePhraseSpokenIntoTheMicrophone() throws Exception {
        say("привет мир");
        open();
        assertEquals(Activity.RESULT_OK, result().getResultCode());
        assertEquals("привет мир", shadowOf(activity).getResultIntent().getStringExtra("ru.yandex.speechkit.gui.result"));
        assertEquals("ru-RU", shadowOf(activity).getResultIntent().getStringExtra("ru.yandex.speechkit.gui.language"));
    }

    @Test
    public void severalHypothesesAreListedAndTheChosenOneReturned() throws Exception {
        // This text gives two hypotheses, listed as «кот» then «код».
        say("кот|код");
        open();
        await(() -> activity.findViewById(R.id.ys_hypotheses_list) != null
                && ((ListView) activity.findViewById(R.id.ys_hypotheses_list)).getChildCount() == 2);
        ListView list = activity.findViewById(R.id.ys_hypotheses_list);
        assertEquals("код", ((TextView) list.getChildAt(1).findViewById(R.id.ys_hypothesis_text)).getText().toString());
        // Clicking row 1 must return its hypothesis as the result.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, result().getResultCode());
        assertEquals("код", shadowOf(activity).getResultIntent().getStringExtra("ru.yandex.speechkit.gui.result"));
    }

    @Test
    public void silenceShowsTheErrorScreenWhoseRetryListensAgainAndBackThenCancels() throws Exception {
        say(null);
        open();
        String noSpeech = app.getString(R.string.ys_error_no_speech);
        // Silence leads to the no-speech error text; retry then listens again, and the new phrase
        // reaches the result view.
        await(() -> text(R.id.ys_error_text).equals(noSpeech));
        say("ещё раз");
        activity.findViewById(R.id.ys_error_retry).performClick();
        await(() -> text(R.id.ys_result_text).equals("ещё раз"));
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, result().getResultCode());
    }

    @Test
    public void partialResultsShowWhileRecordingAndBackCancels() throws Exception {
        // A long phrase gives time to see a partial result before recognition ends; whatever shows
        // must be a prefix of the phrase.
        String phrase = "раз два три четыре пять шесть семь восемь девять десять";
        say(phrase);
        open();
        await(() -> !text(R.id.ys_result_text).isEmpty());
        assertTrue(text(R.id.ys_result_text), phrase.startsWith(text(R.id.ys_result_text)));
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, result().getResultCode());
    }

    @Test
    public void deniedMicrophoneFinishesWithAnError() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test answers the permission request with a denial; the activity must finish with
        // result code 1 and an Error of code 14 in the extras.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, result().getResultCode());
        assertEquals(14, ((ru.yandex.speechkit.Error) shadowOf(activity).getResultIntent()
                .getSerializableExtra("ru.yandex.speechkit.gui.error")).getCode());
    }

    private static void touch(DragTouchListener listener, FrameLayout panel, int action, float y) {
        // A MotionEvent with both times 0, at x 0 and the given y.
        listener.onTouch(panel, MotionEvent.obtain(0, 0, action, 0, y, 0));
    }

    @Test
    public void aSecondDragOfThePanelSnappedOpenStartsWhereItRests() {
        FrameLayout panel = new FrameLayout(app);
        panel.setLayoutParams(new FrameLayout.LayoutParams(100, 400));
        // Created for a 1000 px tall area with a 400 px panel.
        DragTouchListener listener = DragTouchListener.create(null, panel, 1000, 400);
        // The hypotheses list has grown the panel it shares to full height.
        panel.getLayoutParams().height = 1000;
        // The first drag moves up 100 px and is released. The second starts at 400 and moves down
        // 50 px, which must count from where the first drag left the panel: translation 650.
        touch(listener, panel, MotionEvent.ACTION_DOWN, 500);
        touch(listener, panel, MotionEvent.ACTION_MOVE, 400);
        touch(listener, panel, MotionEvent.ACTION_UP, 400);
        touch(listener, panel, MotionEvent.ACTION_DOWN, 400);
        touch(listener, panel, MotionEvent.ACTION_MOVE, 450);
        assertEquals(1000 - 350, panel.getTranslationY(), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resultTextCutInATinyViewKeepsItsLastCharacters() {
        AutoResizeTextView view = new AutoResizeTextView(app, null);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setText("привет мир");
        // A 20 by 50 px box forces the text to be cut; the assert checks that the end of the text
        // survives, not its start.
        view.fitText(20, 50);
        assertTrue(view.getText().toString(), "привет мир".endsWith(view.getText().toString()));
    }
}
