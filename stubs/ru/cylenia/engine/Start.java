package ru.cylenia.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The README's start (test code only): plays the parts of Android and of the person using the phone.
 * It runs the program's real classes under Robolectric and takes commands, one per line on standard
 * input or one in the arguments; see the README for the list. It holds no program logic.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Runs the commands, then exits with 0 when all of them worked. */
    public static void main(String[] args) {
        System.setProperty("start.command", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println("FAILED: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The activity on screen, null before one is opened. */
    Activity activity;

    Context context;

    Speaker speaker;

    /** The library calls' commands, made on first use. */
    LibraryCommands library;

    @Test
    public void run() throws Exception {
        context = org.robolectric.RuntimeEnvironment.getApplication();
        speaker = new Speaker(context, this::idle);
        String command = System.getProperty("start.command", "");
        if (!command.isEmpty()) {
            execute(command);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null)
            if (!line.isBlank() && !line.startsWith("#"))
                execute(line);
    }

    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)").matcher(line);
        while (m.find())
            words.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"").replace("\\n", "\n") : m.group(2));
        return words;
    }

    void execute(String line) throws Exception {
        System.out.println("> " + line);
        List<String> w = words(line);
        String name = w.get(0);
        List<String> args = w.subList(1, w.size());
        switch (name) {
            case "lexx" -> Files.copy(Paths.get(args.get(0)), new File(context.getFilesDir(), "Yandex.lexx").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            case "lexx-show" -> {
                File file = new File(context.getFilesDir(), "Yandex.lexx");
                System.out.println(file.exists() ? Files.readString(file.toPath()) : "(no Yandex.lexx)");
            }
            case "open" -> open(args);
            case "type" -> {
                EditText field = (EditText) view(args.get(0));
                field.requestFocus();
                field.setText(args.size() > 1 ? args.get(1) : "");
                field.setSelection(field.length());
                idle(0);
            }
            case "tap" -> {
                view(args.get(0)).performClick();
                idle(0);
            }
            case "longtap" -> {
                view(args.get(0)).performLongClick();
                idle(0);
            }
            case "page" -> {
                pager(activity.getWindow().getDecorView()).setCurrentItem(Integer.parseInt(args.get(0)), false);
                idle(0);
            }
            case "select" -> select(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)));
            case "screen" -> org.robolectric.RuntimeEnvironment.setQualifiers(args.get(0));
            case "clip" -> ((android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(android.content.ClipData.newPlainText("text", args.get(0)));
            case "wait" -> idle(Long.parseLong(args.get(0)));
            case "show" -> show();
            case "shot" -> shot(args.get(0));
            case "pref" -> speaker.pref(args.get(0), args.get(1));
            case "net" -> speaker.network(args.get(0).equals("on"));
            case "tts" -> tts(args);
            case "server" -> server(args.get(0));
            case "spot", "vocalize", "recognize", "register", "identify", "sound" ->
                    (library == null ? library = new LibraryCommands(this) : library).execute(name, args);
            case "mic", "grant", "deny", "choose", "result" -> RecognizerStart.execute(this, name, args);
            default -> throw new IllegalArgumentException("unknown command: " + name);
        }
    }

    /** Set by "server stop": tts then leaves the server stopped. */
    boolean serverStopped;

    /** server start|stop: the stand-in HTTP API (TtsServer); start points the ttsUrl setting at it. */
    void server(String action) throws Exception {
        serverStopped = action.equals("stop");
        if (serverStopped)
            TtsServer.stop();
        else
            speaker.pref("ttsUrl", TtsServer.start());
        System.out.println("  server: " + (serverStopped ? "stopped" : TtsServer.url()));
    }

    /** With an HTTP voice (pos_Voice 6 and up) starts the server if none runs and none was stopped, then speaks. */
    void tts(List<String> args) throws Exception {
        boolean http = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getInt("pos_Voice", 1) >= 6;
        if (http && TtsServer.url() == null && !serverStopped)
            server("start");
        int asked = TtsServer.texts.size(), shown = ShadowToast.shownToastCount();
        speaker.tts(args);
        if (http) {
            System.out.println("  server asked for: " + TtsServer.texts.subList(asked, TtsServer.texts.size()));
            List<Toast> toasts = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts();
            for (Toast toast : toasts.subList(shown, toasts.size()))
                System.out.println("  shown: " + String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(toast), "text")).replace("\n", " "));
        }
    }

    void open(List<String> args) throws Exception {
        if (args.get(0).equals("ylexx")) {
            Intent intent = new Intent(context, Ylexx.class);
            if (args.size() > 1)
                intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, args.get(1));
            activity = Robolectric.buildActivity(Ylexx.class, intent).setup().get();
            idle(0);
        } else if (args.get(0).equals("recognizer")) {
            RecognizerStart.open(this, args);
        } else {
            throw new IllegalArgumentException("unknown screen: " + args.get(0));
        }
    }

    /** Selects START..END of the recent text (page 2) and picks the selection's action, as the person does. */
    void select(int start, int end) {
        TextView text = (TextView) view("text_view");
        android.text.Selection.setSelection((android.text.Spannable) text.getText(), start, end);
        android.view.ActionMode.Callback callback = text.getCustomSelectionActionModeCallback();
        android.view.Menu menu = new android.widget.PopupMenu(activity, text).getMenu();
        android.view.MenuItem copy = menu.add(0, android.R.id.copy, 0, android.R.string.copy);
        if (callback.onCreateActionMode(null, menu))
            callback.onActionItemClicked(null, copy);
        idle(0);
    }

    /** Lets the main looper run its due tasks and real threads work for the given milliseconds. */
    void idle(long millis) {
        long start = System.currentTimeMillis(), done = 0;
        do {
            ViewPager frames = activity == null ? null : pager(activity.getWindow().getDecorView());
            if (frames != null)
                frames.computeScroll(); // as each frame the phone draws moves a smooth page scroll on
            try {
                Thread.sleep(millis > 0 ? 50 : 0);
            } catch (InterruptedException ignored) {
            }
            // The main looper's clock follows the real time that the workers (a microphone) see.
            long due = Math.min(millis, System.currentTimeMillis() - start);
            ShadowLooper.idleMainLooper(due - done, java.util.concurrent.TimeUnit.MILLISECONDS);
            done = due;
        } while (done < millis);
        ShadowLooper.idleMainLooper();
    }

    View view(String idName) {
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        View view = id == 0 ? activity.getWindow().getDecorView().findViewWithTag(idName) : activity.findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view with id " + idName);
        return view;
    }

    static ViewPager pager(View root) {
        if (root instanceof ViewPager)
            return (ViewPager) root;
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager found = pager(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Prints the text of each shown text view, by id name, of the page on screen. */
    void show() {
        View root = activity.getWindow().getDecorView();
        ViewPager pager = pager(root);
        if (pager != null)
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (page.getLeft() - pager.getScrollX() == 0)
                    root = page;
            }
        print(root);
        if (ShadowToast.shownToastCount() > toastsShown)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toastsShown = ShadowToast.shownToastCount();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("  dialog: " + Shadows.shadowOf(dialog).getTitle() + ": " + Shadows.shadowOf(dialog).getMessage());
    }

    /** Toasts shown when show last printed one. */
    int toastsShown;

    void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView text) {
            String id = view.getId() == View.NO_ID ? String.valueOf(view.getTag()) : context.getResources().getResourceEntryName(view.getId());
            String state = view instanceof android.widget.CompoundButton box ? (box.isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println("  " + id + ": " + state + text.getText());
        }
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i));
    }

    void shot(String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        idle(0);
        root.jumpDrawablesToCurrentState(); // state animations (check boxes) end as they would on the phone
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + path + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
