/*
 * Checks RussianTextFormatter.formatText after the replacement tables load from app resources and
 * a lexicon file loads before each test; the lexicon holds plain, quoted-phrase and regex rules.
 * The expected strings start with a capital letter.
 */
package ru.cylenia.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RussianTextFormatterTest {
    File lexicon;

    @Before
    public void loadTablesAndLexicon() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RussianTextFormatter.loadReplacementTables(context.getResources());
        lexicon = new File(context.getFilesDir(), "Yandex.lexx");
        write("кот=к+от\n\"добрый день\"=\"здр+авствуйте\"\n\"Большой Театр\"=\"Больш+ой т+еатр\"\nregex\"(\\d+) руб\\.\"=\"$1 рублей\"\n", 1000);
        RussianTextFormatter.loadDictionaryFile(lexicon);
    }

    /**
     * The modification time is set explicitly because the lexicon reloads only when that time
     * differs from the last load.
     */
    void write(String text, long modified) throws Exception {
        Files.writeString(lexicon.toPath(), text);
        lexicon.setLastModified(modified);
    }

    static String format(String text) {
        return RussianTextFormatter.formatText(text);
    }

    @Test
    public void typography() {
        assertEquals("Привет — сказал он", format("«Привет» - сказал он"));
        assertEquals("Скобки — кавычки — don't", format("(скобки) 'кавычки' don't"));
        // The first word mixes Latin p into Cyrillic and comes out all Cyrillic, while the Latin
        // word stays as it was.
        assertEquals("Пример Hello", format("Пpимеp Hello"));
        assertEquals("К+от пьёт", format("Кот&nbsp;пьет"));
        assertEquals("А б в г", format("а/б*в_г"));
    }

    @Test
    public void yoStressAndLexicon() {
        assertEquals("Ещё, ещё; её", format("ЕЩЕ, еще; ее"));
        // The stress on молоко is not in the lexicon, so it comes from the tables, and it applies
        // whatever the letter case.
        assertEquals("Молок+о молок+о", format("молоко МОЛОКО"));
        assertEquals("К+от-молок+о", format("кот-молоко"));
        assertEquals("Здр+авствуйте, здр+авствуйте", format("Добрый день, добрый день"));
        // The quoted rule written with capitals changes only the capitalised phrase; the
        // lower-case one gets only the table stress.
        assertEquals("Больш+ой т+еатр больш+ой театр", format("Большой Театр большой театр"));
        assertEquals("Стоит 10 рублей", format("стоит 10 руб."));
    }

    @Test
    public void punctuationCapitalsAndTrailingPunctuation() {
        assertEquals("Да! Нет? Ну. А, б; в", format("да!! нет?! ну... а,, б;; в::"));
        assertEquals("Привет. Как дела? Хорош+о", format("привет.как дела?хорошо"));
        assertEquals("Число 3.14 и 12:30", format("число 3.14 и 12:30"));
        assertEquals("Привет", format(" ...привет... "));
        assertEquals("Хм, ладно", format(" — хм, ладно —"));
    }

    @Test
    public void lexiconReloadsOnlyWhenTheFileChanged() throws Exception {
        // This keeps time 1000, the same as the file loaded in setup, so its content is ignored
        // until the time becomes 2000.
        write("кот=к+отик\n", 1000);
        RussianTextFormatter.loadDictionaryFile(lexicon);
        assertEquals("К+от", format("кот"));
        lexicon.setLastModified(2000);
        RussianTextFormatter.loadDictionaryFile(lexicon);
        assertEquals("К+отик", format("кот"));
    }

    @Test
    public void aRuleWithAnEmptyReplacementDeletesAndKeepsTheOtherRules() throws Exception {
        // Time 3000 forces a reload. The empty quoted rule deletes a word, and the regex rule
        // removes the space and the bracketed number.
        write("кот=к+от\n\"очень\"=\"\"\nregex\" \\(\\d+\\)\"=\"\"\n", 3000);
        RussianTextFormatter.loadDictionaryFile(lexicon);
        assertEquals("К+от рад", format("кот очень рад (12)"));
    }
}
