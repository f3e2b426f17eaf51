/*
 * Two start-up checks, each first writing its own lexicon into the app's files directory. One
 * opens the editor activity and reads its title and the first entry rows. The other creates the
 * engine service and then calls the static formatter, which must turn «еще молоко» into «Ещё
 * молок+о»: capitalised, with ё and a stress mark.
 */
package ru.cylenia.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void editorOpensOnTheLexiconAndShowsItsEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Files.writeString(new File(context.getFilesDir(), "Yandex.lexx").toPath(), "кот=к+от\nмолоко=малако\n");
        Ylexx editor = Robolectric.buildActivity(Ylexx.class).setup().get();
        // The title holds the entry count, 2 for the two lines written. With the fields empty,
        // textview2 and textview3 show the two entries in file order.
        assertEquals("2", ((TextView) editor.findViewById(R.id.btn_Title)).getText().toString());
        assertEquals("кот=к+от", ((TextView) editor.findViewById(R.id.textview2)).getText().toString());
        assertEquals("молоко=малако", ((TextView) editor.findViewById(R.id.textview3)).getText().toString());
    }

    @Test
    public void engineLoadsItsYoAndStressTables() throws Exception {
        // A lexicon of its own, so that one left behind by another test is not applied
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Yandex.lexx").toPath(), "кот=к+от\n");
        Robolectric.buildService(Main.class).create();
        assertEquals("Ещё молок+о", RussianTextFormatter.formatText("еще молоко"));
    }
}
