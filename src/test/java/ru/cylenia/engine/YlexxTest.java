/*
 * Drives the lexicon editor activity under Robolectric. Each test writes or leaves the lexicon
 * file, opens the activity, types into the two fields and taps buttons, then checks the views, the
 * file text or the static formatter. Every helper works on the one activity that open stores in
 * editor, so open must run first. tap clicks and then advances the main looper by 150 ms, so work
 * posted with a shorter delay is done before the next check. Saving and deleting each take two
 * taps: the first only changes the title to a confirmation question.
 */
package ru.cylenia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.internal.ShadowVocalizerJniImpl;

@RunWith(RobolectricTestRunner.class)
public class YlexxTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The lexicon lives in the application's files directory; file() reads it back so asserts
     * compare the exact text written.
     */
    final File lexx = new File(context.getFilesDir(), "Yandex.lexx");
    Ylexx editor;

    /**
     * Writes content as the whole lexicon unless it is null; null leaves the file as it is, which
     * lets a test start without one.
     */
    void open(String content, Intent intent) throws Exception {
        if (content != null)
            Files.writeString(lexx.toPath(), content);
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        editor = Robolectric.buildActivity(Ylexx.class, intent).setup().get();
    }

    void open(String content) throws Exception {
        open(content, new Intent(context, Ylexx.class));
    }

    /**
     * Focuses the field before setting the text and moves the caret to the end afterwards, so the
     * activity sees the text in the focused field as if typed.
     */
    void type(int id, String text) {
        EditText field = editor.findViewById(id);
        field.requestFocus();
        field.setText(text);
        field.setSelection(field.length());
    }

    void tap(int id) {
        editor.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    }

    /**
     * The ViewPager is taken as the first child of the content frame; setCurrentItem with false
     * jumps without scrolling, and idling runs what the page change posted.
     */
    void page(int n) {
        ((ViewPager) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)).setCurrentItem(n, false);
        ShadowLooper.idleMainLooper();
    }

    String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /**
     * The variant check boxes are found anywhere in the window by their tags chBox0, chBox1 and so
     * on, not by id.
     */
    CheckBox box(int i) {
        return editor.getWindow().getDecorView().findViewWithTag("chBox" + i);
    }

    /**
     * Gives null instead of throwing when the lexicon is absent, so an assert can tell a deleted
     * file from an emptied one.
     */
    String file() throws Exception {
        return lexx.exists() ? Files.readString(lexx.toPath()) : null;
    }

    @Test
    public void aSavedEntryIsWrittenSortedAndTheEngineSpeaksIt() throws Exception {
        // Creating the service first loads the formatter's tables, which formatText needs below.
        Robolectric.buildService(Main.class).create();
        open("кот=к+от\nмолоко=малако\n");
        type(R.id.edittext1, "лось");
        type(R.id.edittext2, "л+ось");
        tap(R.id.btn_Save);
        // The first tap only asks for confirmation; the file is written on the second, with the
        // new entry placed between the old ones in sorted order.
        assertEquals("Are you sure?", text(R.id.btn_Title));
        tap(R.id.btn_Save);
        assertEquals("кот=к+от\nлось=л+ось\nмолоко=малако\n", file());
        // Reloading the saved file makes the new entry apply, so «вот лось» comes back capitalised
        // and stressed as in the entry.
        RussianTextFormatter.loadDictionaryFile(lexx);
        assertEquals("Вот л+ось", RussianTextFormatter.formatText("вот лось"));
    }

    @Test
    public void speakingTheEntryTurnsTheButtonRedUntilTheLibraryVoiceIsDone() throws Exception {
        open("кот=к+от\n");
        type(R.id.edittext1, "лось");
        type(R.id.edittext2, "л+ось");
        editor.findViewById(R.id.btn_Speak).performClick();
        // The Speak button is red at once. The loop then runs real time and looper time together
        // in 50 ms steps, up to 60 times (about 3 s), until the background is dark grey again.
        ColorDrawable background = (ColorDrawable) editor.findViewById(R.id.btn_Speak).getBackground();
        assertEquals(0xffff0000, background.getColor());
        for (int i = 0; i < 60 && background.getColor() != 0xff222222; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(0xff222222, background.getColor());
        // The last text the vocalizer shadow recorded is the whole entry in key=form shape.
        assertEquals("лось=л+ось", ShadowVocalizerJniImpl.texts.get(ShadowVocalizerJniImpl.texts.size() - 1));
    }

    @Test
    public void typingShowsThePlaceAndMarksADuplicateKey() throws Exception {
        open("кот=к+от\nмолоко=малако\n");
        // «ко» sorts before every entry, so the row above shows the beginning marker and the
        // middle row the typed entry; with the form field empty, the form repeats the key.
        type(R.id.edittext1, "ко");
        assertEquals(" ★ Beginning of Yandex.lexx ★|ко=ко|кот=к+от",
                text(R.id.textview1) + "|" + text(R.id.textview2) + "|" + text(R.id.textview3));
        // Teal marks a following entry with another key; once the typed key equals «кот», that row
        // turns light red as a duplicate.
        assertEquals(0xff009999, ((TextView) editor.findViewById(R.id.textview3)).getCurrentTextColor());
        type(R.id.edittext1, "кот");
        assertEquals(0xffff6666, ((TextView) editor.findViewById(R.id.textview3)).getCurrentTextColor());
    }

    @Test
    public void deleteAsksFirstAndDeletingTheLastEntryRemovesTheFile() throws Exception {
        open("кот=к+от\nмолоко=малако\n");
        type(R.id.edittext1, "молоко");
        tap(R.id.btn_Save);
        tap(R.id.btn_Delete);
        assertEquals("Are you sure?", text(R.id.btn_Title));
        assertEquals("молоко=малако", text(R.id.textview2));
        assertEquals(0xff009999, ((TextView) editor.findViewById(R.id.textview3)).getCurrentTextColor());
        assertEquals("кот=к+от\nмолоко=малако\n", file());
        // The second tap removes «молоко». The next pair of taps removes the remaining entry and
        // deletes the file with it, and a further pair does not bring the file back.
        tap(R.id.btn_Delete);
        assertEquals("кот=к+от\n", file());
        tap(R.id.btn_Delete);
        tap(R.id.btn_Delete);
        assertFalse(lexx.exists());
        tap(R.id.btn_Delete);
        tap(R.id.btn_Delete);
        assertFalse(lexx.exists());
    }

    @Test
    public void saveIsRefusedWithoutLettersOrForm() throws Exception {
        open("кот=к+от\n");
        type(R.id.edittext1, "-+-");
        tap(R.id.btn_Save);
        tap(R.id.btn_Save);
        type(R.id.edittext1, "лось");
        type(R.id.edittext2, " ");
        tap(R.id.btn_Save);
        tap(R.id.btn_Save);
        // Neither a key of only '-' and '+' nor a blank form is saved: after both double taps the
        // count is still 1 and the file is unchanged.
        assertEquals("1", text(R.id.btn_Title));
        assertEquals("кот=к+от\n", file());
    }

    @Test
    public void variantSetsFollowTheEndingAndTheCheckedOnesAreSaved() throws Exception {
        // null leaves the lexicon absent, so the save below creates the file holding only the
        // checked variant.
        open(null);
        type(R.id.edittext1, "дом");
        type(R.id.edittext2, "д+ом");
        page(0);
        assertEquals("Noun", text(R.id.btn_Noun));
        assertEquals("д+ома", box(0).getText().toString());
        assertFalse(box(13).isChecked());
        // Each tap on the class button moves to the next word class and rebuilds the boxes from
        // the same stem, here from noun to adjective.
        tap(R.id.btn_Noun);
        assertEquals("Adj д+омая д+омее", text(R.id.btn_Noun) + " " + box(0).getText() + " " + box(1).getText());
        // With boxes 2 to 16 unchecked, the file ends up with box 0's word alone, so box 1 was not
        // checked to begin with.
        for (int i = 2; i < 17; i++)
            box(i).setChecked(false);
        tap(R.id.btn_SaveVariants);
        tap(R.id.btn_SaveVariants);
        assertEquals("домая=д+омая\n", file());
        type(R.id.edittext1, "русск");
        type(R.id.edittext2, "р+усск");
        page(0);
        tap(R.id.btn_Noun);
        assertEquals("р+усская р+усские", box(0).getText() + " " + box(1).getText());
        type(R.id.edittext1, "чита");
        type(R.id.edittext2, "чит+а");
        page(1);
        page(0);
        tap(R.id.btn_Noun);
        tap(R.id.btn_Noun);
        // For the verb stem, the first box adds «ем» and box 12 comes already checked.
        assertEquals("Verb чит+аем чит+аю true", text(R.id.btn_Noun) + " " + box(0).getText() + " " + box(12).getText()
                + " " + box(12).isChecked());
    }

    @Test
    public void pasteBringsBackTheEntryAfterSaveAndAfterDelete() throws Exception {
        open("кот=к+от\nмолоко=малако\n");
        type(R.id.edittext1, "лось");
        type(R.id.edittext2, "л+ось");
        tap(R.id.btn_Save);
        tap(R.id.btn_Save);
        // A confirmed save clears the word field. Paste then puts the saved key back in the first
        // field and its form in the second.
        assertEquals("", text(R.id.edittext1));
        tap(R.id.btn_Paste);
        assertEquals("лось=л+ось", text(R.id.edittext1) + "=" + text(R.id.edittext2));
        type(R.id.edittext1, "молоко");
        tap(R.id.btn_Delete);
        tap(R.id.btn_Delete);
        // After a delete, Paste gives back the deleted entry's form as well, replacing the form
        // left over from the earlier paste.
        tap(R.id.btn_Paste);
        assertEquals("молоко=малако", text(R.id.edittext1) + "=" + text(R.id.edittext2));
    }

    @Test
    public void tcySpellsTsAndAddsAStressMark() throws Exception {
        open(null);
        type(R.id.edittext1, "цена");
        type(R.id.edittext2, "цена");
        ((EditText) editor.findViewById(R.id.edittext2)).setSelection(2);
        tap(R.id.btn_TC);
        assertEquals("тсэ+на", text(R.id.edittext2));
        // With a stress mark already present none is added: «отц+и» gives «оттс+ы» and «дцать»
        // gives «дсать».
        type(R.id.edittext2, "отц+и и дцать");
        tap(R.id.btn_TC);
        assertEquals("оттс+ы и дсать", text(R.id.edittext2));
    }

    @Test
    public void endingButtonsRotateAndAltSwitchesTheirSets() throws Exception {
        open(null);
        type(R.id.edittext1, "стол");
        // Two taps turn «стол» into «столам» and leave the A button's label starting with «-ами».
        tap(R.id.btn_A);
        tap(R.id.btn_A);
        assertEquals("столам -ами", text(R.id.edittext1) + " " + text(R.id.btn_A).substring(0, 4));
        // Alt swaps the ending buttons to their other set; EM then gives «столим» and its label
        // moves on to «-имся».
        tap(R.id.btn_Alt);
        tap(R.id.btn_EM);
        assertEquals("столим -имся", text(R.id.edittext1) + " " + text(R.id.btn_EM));
    }

    @Test
    public void sharedTextGoesToTheWordFieldAndTheClipboard() throws Exception {
        // A plain-text ACTION_SEND opens the editor on the shared text. The text is trimmed into
        // the word field and copied to the clipboard, and «кот», which sorts just before «кошка»,
        // shows in the row above.
        open("кот=к+от\n", new Intent(context, Ylexx.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  кошка "));
        assertEquals("кошка|кот=к+от", text(R.id.edittext1) + "|" + text(R.id.textview1));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("кошка", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
