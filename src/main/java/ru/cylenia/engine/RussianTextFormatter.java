/*
 * Prepares text for reading aloud in Russian. It cleans typography, swaps Latin look-alike letters
 * for Cyrillic ones, puts back the letter ё, applies user phrase and regex rules, marks stress
 * with a '+' before the stressed position, capitalizes sentences and trims stray punctuation. The
 * tables live in static fields of Main, and each table has a flag that formatText checks before
 * using it. loadReplacementTables fills Main.wordEndings before it calls loadStressTables, which
 * needs those endings to expand its stems. loadDictionaryFile fills the user regex, phrase and
 * word tables separately, and only reparses when the file's modification time changes.
 */
package ru.cylenia.engine;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipInputStream;

class RussianTextFormatter {
    /**
     * Sorts every lookup table and drives every binary search over them, so any search must use
     * this same comparator or it will miss entries.
     */
    private static final Comparator<String> CYRILLIC_ORDER = (a, b) -> compareCyrillic(a, b);
    private static final Charset utf8 = StandardCharsets.UTF_8;

    static final String[] nounEndingsMasc = {"а", "ам", "ами", "ах", "е", "ев", "ей", "ем", "и", "ов", "ом", "у", "ы", "о"};
    static final String[] nounEndingsFem = {"а", "ам", "ами", "ах", "е", "ей", "ею", "и", "ой", "ою", "у", "ы"};
    static final String[] nounEndingsNeuter = {"е", "ев", "ей", "ем", "ею", "и", "й", "ю", "я", "ям", "ями", "ях", "ь", "ью"};
    static final String[] adjEndingsA = {"ая", "ее", "ей", "ого", "ое", "ой", "ом", "ому", "ою", "ую", "ые", "ый", "ым", "ыми", "ых"};
    static final String[] adjEndingsB = {"ая", "его", "ее", "ей", "ем", "ему", "ею", "ие", "ий", "им", "ими", "их", "ую", "яя", "юю"};
    static final String[] adjEndingsC = {"ая", "ие", "ий", "им", "ими", "их", "ого", "ое", "ой", "ом", "ому", "ою", "ую"};
    static final String[] reflexiveParticiples = {"аяся", "егося", "ееся", "ейся", "емся", "емуся", "еюся", "иеся", "ийся", "имся", "имися", "ихся", "уюся"};
    static final String[] verbEndingsI = {"ем", "ет", "ете", "ешь", "емся", "ется", "етесь", "ешься", "у", "ут", "усь", "утся", "ю", "ют", "юсь", "ются"};
    static final String[] verbEndingsStressed = {"\u0451\u0301\u043c", "\u0451\u0301\u0442", "\u0451\u0301\u0442\u0435",
            "\u0451\u0301\u0448\u044c", "\u0451\u0301\u043c\u0441\u044f", "\u0451\u0301\u0442\u0441\u044f",
            "\u0451\u0301\u0442\u0435\u0441\u044c", "\u0451\u0301\u0448\u044c\u0441\u044f", "\u0443\u0301",
            "\u0443\u0301\u0442", "\u0443\u0301\u0441\u044c", "\u0443\u0301\u0442\u0441\u044f", "\u044e\u0301",
            "\u044e\u0301\u0442", "\u044e\u0301\u0441\u044c", "\u044e\u0301\u0442\u0441\u044f"};
    static final String[] verbEndingsII = {"им", "ит", "ите", "ишь", "имся", "ится", "итесь", "ишься", "я", "ят", "ясь", "ятся", "а", "ат", "ась", "атся"};
    static final String[] verbEndingsPast = {"л", "ла", "ло", "ли", "в", "ть", "лся", "лась", "лось", "лись", "вшись", "ться", "й", "йся", "йте", "йтесь", "я"};
    static final String[] pluralEndings = {"а", "ам", "ами", "ах", "е", "ев", "ей", "ем", "ею", "и", "ов", "ой", "ом", "ою", "у", "ы", "ю", "я", "ям", "ями", "ях"};
    static final String[] reflexiveEndings = {"ся", "ась", "ись", "ось", "усь", "юсь", "ясь"};
    static final String[] adjEndingsD = {"ая", "его", "ее", "ей", "ем", "ему", "ею", "ие", "ий", "им", "ими", "их", "ого", "ое", "ой", "ом", "ому", "ою", "ую", "ые", "ый", "ым", "ыми", "ых", "юю", "яя"};
    static final String[] reflexiveParticiplesB = {"аяся", "егося", "ееся", "ейся", "емся", "емуся", "еюся", "иеся", "ийся", "имся", "имися", "ихся", "уюся"};
    static final String[] verbEndingsShort = {"ем", "емся", "ет", "ется", "ете", "етесь", "ешь", "ешься", "ут", "утся", "ют", "ются"};
    static final String[] verbEndingsShortB = {"им", "имся", "ит", "ится", "ите", "итесь", "ишь", "ишься", "ят", "ятся", "ат", "атся"};

    static String recentText = "";
    static String pasteWord = "";

    private static boolean isAsciiDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Letters are ASCII digits, Latin letters, the basic Cyrillic block А–я, and Ё/ё, which lie
     * outside that block and so are listed apart.
     */
    private static boolean isWordChar(char c) {
        return (c >= '0' && c <= '9')
                || (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '\u0410' && c <= '\u044f')
                || c == '\u0451' || c == '\u0401';
    }

    /**
     * Treats the apostrophe as a Latin letter, so normalizeTypography keeps an apostrophe that has
     * a Latin letter beside it, and containsLetter counts it as a letter.
     */
    private static boolean isLatinLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '\'';
    }

    /**
     * Covers 18 Latin characters, each of which has a matching case in the switch inside
     * normalizeTypography.
     */
    private static boolean isLatinHomoglyph(char c) {
        return c == 'A' || c == 'a' || c == 'C' || c == 'c' || c == 'E' || c == 'e'
                || c == 'O' || c == 'o' || c == 'P' || c == 'p' || c == 'X' || c == 'x'
                || c == 'B' || c == 'H' || c == 'K' || c == 'M' || c == 'T' || c == 'y';
    }

    private static boolean isCyrillicLetter(char c) {
        return (c >= '\u0410' && c <= '\u044f') || c == '\u0451' || c == '\u0401';
    }

    /**
     * Counting '+' as part of a word keeps stress marks inside a word token when text is split
     * into words.
     */
    private static boolean isCyrillicOrPlus(char c) {
        return c == '+' || (c >= '\u0410' && c <= '\u044f') || c == '\u0451' || c == '\u0401';
    }

    /**
     * Orders strings from longest to shortest; subtraction cannot overflow because lengths are
     * never negative.
     */
    private static int compareByLength(String a, String b) {
        return b.length() - a.length();
    }

    /**
     * Compares by each character's position in the alphabet below, where ё sits between е and ж;
     * for example "ёж" against "еж" gives 6 > 5, so the result is 1. Any character not in the
     * string, including uppercase Cyrillic, digits and '+', maps to -1 and ties with the others.
     * When one string is a prefix of the other, the shorter comes first: "дом" against "дома"
     * gives 3 - 4 = -1. An empty string comes before any non-empty one.
     */
    private static int compareCyrillic(String a, String b) {
        final String alphabet = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
        if (a.length() == 0 && b.length() == 0) {
            return 0;
        } else if (a.length() == 0) {
            return -1;
        } else if (b.length() == 0) {
            return 1;
        } else {
            char[] as = a.toCharArray();
            char[] bs = b.toCharArray();
            int len = Math.min(a.length(), b.length());
            for (int i = 0; i < len; i++) {
                int aa = alphabet.indexOf(as[i]);
                int bb = alphabet.indexOf(bs[i]);
                if (aa < bb) {
                    return -1;
                } else if (aa > bb) {
                    return 1;
                }
            }
            return a.length() - b.length();
        }
    }

    /**
     * Parses the user dictionary only when the file exists, is non-empty and its modification time
     * differs from the last one loaded.
     */
    static void loadDictionaryFile(File dictionaryFile) {
        if (dictionaryFile.exists() && dictionaryFile.length() > 0 && dictionaryFile.lastModified() != Main.dictionaryModified) {
            // The new time is recorded before parsing, so a file that fails to parse is not
            // retried until it changes again.
            Main.dictionaryModified = dictionaryFile.lastModified();
            StringBuilder wordLines = new StringBuilder();
            StringBuilder phraseLines = new StringBuilder();
            StringBuilder regexLines = new StringBuilder();
            // Flags drop first so that no table is used while it is half rebuilt; each is set true
            // again only after its arrays are filled.
            Main.userDictionaryLoaded = false;
            Main.phrasesLoaded = false;
            Main.regexLoaded = false;
            try {
                String line;
                int wordCount = 0, phraseCount = 0, regexCount = 0;
                FileInputStream fip = new FileInputStream(dictionaryFile);
                InputStreamReader ipsr = new InputStreamReader(fip, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(ipsr);
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // A usable line needs '=' after its first character and must not end with '='.
                    // Any line with a quote is a phrase rule; a phrase line that also contains
                    // regex", "=" and ends with a quote is a regex rule; every other line is a
                    // word rule.
                    if (line.indexOf('=') > 0 && !line.endsWith("=")) {
                        if (line.contains("regex\"") && line.contains("\"=\"") && line.endsWith("\"")) {
                            regexLines.append(line);
                            regexLines.append("\n");
                            regexCount++;
                        } else if (line.contains("\"")) {
                            phraseLines.append(line);
                            phraseLines.append("\n");
                            phraseCount++;
                        } else {
                            wordLines.append(line);
                            wordLines.append("\n");
                            wordCount++;
                        }
                    }
                }
                reader.close();
                ipsr.close();
                fip.close();
                if (regexCount > 0) {
                    // Removes the final newline before splitting, so the line count matches
                    // regexCount.
                    regexLines.deleteCharAt(regexLines.lastIndexOf("\n"));
                    String[] lines = regexLines.toString().split("\n");
                    Main.regexPatterns = new String[regexCount];
                    Main.regexReplacements = new String[regexCount];
                    // Trace for regex"a+"="b": a newline is added, the regex" prefix is removed,
                    // the closing quote and newline are removed, and "=" becomes a newline, so the
                    // result is "a+\nb", giving pattern a+ and replacement b.
                    for (int i = 0; i < regexCount; i++) {
                        lines[i] += "\n";
                        lines[i] = lines[i].replace("regex\"", "");
                        lines[i] = lines[i].replace("\"\n", "");
                        lines[i] = lines[i].replace("\"=\"", "\n");
                        String[] tokens = lines[i].split("\n", -1);
                        Main.regexPatterns[i] = tokens[0];
                        Main.regexReplacements[i] = tokens[1];
                    }
                    Main.regexLoaded = true;
                }
                if (phraseCount > 0) {
                    phraseLines.deleteCharAt(phraseLines.lastIndexOf("\n"));
                    String[] lines = phraseLines.toString().split("\n");
                    Main.phrasePatterns = new String[phraseCount];
                    Main.phraseReplacements = new String[phraseCount];
                    // Whole lines are sorted from longest to shortest, so
                    // applyCompoundReplacements tries longer rules before shorter ones they may
                    // contain.
                    Arrays.sort(lines, (a, b) -> compareByLength(a, b));
                    for (int i = 0; i < phraseCount; i++) {
                        // Quotes are removed and punctuation is padded with spaces to match the
                        // spacing normalizeTypography produces. For example "т.е."="то есть"
                        // becomes "т . е . " = "то есть". With the limit -1, a rule such as "a"=""
                        // keeps its empty replacement.
                        lines[i] = lines[i].replace("\"", "").replace(",", " , ").replace(".", " . ").replace("!", " ! ").replace("?", " ? ").replace(":", " : ").replace(";", " ; ");
                        lines[i] = lines[i].replaceAll("[ ]{2,}", " ");
                        String[] tokens = lines[i].split("=", -1);
                        Main.phrasePatterns[i] = tokens[0];
                        Main.phraseReplacements[i] = tokens[1];
                    }
                    Main.phrasesLoaded = true;
                }
                if (wordCount > 0) {
                    wordLines.deleteCharAt(wordLines.lastIndexOf("\n"));
                    String[] lines = wordLines.toString().split("\n");
                    Main.userWords = new String[wordCount];
                    Main.userReplacements = new String[wordCount];
                    // Sorting the whole "word=replacement" lines puts userWords in CYRILLIC_ORDER,
                    // so applyDictionaryStress can binary search them.
                    Arrays.sort(lines, CYRILLIC_ORDER);
                    for (int i = 0; i < wordCount; i++) {
                        String[] tokens = lines[i].split("=");
                        Main.userWords[i] = tokens[0];
                        Main.userReplacements[i] = tokens[1];
                    }
                    Main.userDictionaryLoaded = true;
                }
            } catch (Exception e) {
                Main.userDictionaryLoaded = false;
                Main.phrasesLoaded = false;
                Main.regexLoaded = false;
            }
        }
    }

    /**
     * Unpacks the stress resource into Main.stressWords and Main.stressedForms. It reads
     * Main.wordEndings, so loadReplacementTables must have filled those first; it does so by
     * calling this method afterwards.
     */
    static void loadStressTables(Resources res) {
        try {
            Main.stressLoaded = false;
            StringBuilder sb = new StringBuilder();
            byte[] buf = new byte[1024];
            // Leading bytes of a ZIP local file header; the packed blocks are stored without them
            final byte[] zipHeader = {80, 75, 3, 4, 20, 0, 0, 8, 8, 0};
            byte[] packed;
            InputStream stream = res.openRawResource(R.raw.zyz);
            packed = new byte[stream.available()];
            int totalLen = stream.read(packed);
            stream.close();
            // Block lengths are stored as little-endian 16-bit values at the start of the resource
            int formsLength = (((packed[0] & 0xff)) + ((packed[1] & 0xff) * 256));
            int stemsLength = (((packed[2] & 0xff)) + ((packed[3] & 0xff) * 256));
            byte[] formsBlock = new byte[formsLength];
            System.arraycopy(packed, 4, formsBlock, 0, formsLength);
            // Each block is made readable as a ZIP entry by prefixing the header bytes, then read
            // as a stream.
            ZipInputStream formsZip = new ZipInputStream(new ByteArrayInputStream(SpeechUtil.concatBytes(zipHeader, formsBlock)));
            formsZip.getNextEntry();
            int len;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the decompressed entry until read returns -1, then decodes it as UTF-8 lines.
            while ((len = formsZip.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            formsZip.closeEntry();
            formsZip.close();
            Main.stressedForms = new String(out.toByteArray(), utf8).split("\n");
            out.close();
            byte[] stemsBlock = new byte[stemsLength];
            System.arraycopy(packed, formsLength + 4, stemsBlock, 0, stemsLength);
            ZipInputStream stemsZip = new ZipInputStream(new ByteArrayInputStream(SpeechUtil.concatBytes(zipHeader, stemsBlock)));
            stemsZip.getNextEntry();
            out = new ByteArrayOutputStream();
            while ((len = stemsZip.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            stemsZip.closeEntry();
            stemsZip.close();
            String[] stems = new String(out.toByteArray(), utf8).split("\n");
            out.close();
            // The third block takes every byte left after the two length-prefixed blocks and the
            // 4-byte header; e.g. totalLen 1000, formsLength 300, stemsLength 200 gives 496 bytes.
            byte[] codesBlock = new byte[totalLen - formsLength - stemsLength - 4];
            System.arraycopy(packed, formsLength + stemsLength + 4, codesBlock, 0, totalLen - formsLength - stemsLength - 4);
            ZipInputStream codesZip = new ZipInputStream(new ByteArrayInputStream(SpeechUtil.concatBytes(zipHeader, codesBlock)));
            codesZip.getNextEntry();
            out = new ByteArrayOutputStream();
            while ((len = codesZip.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            codesZip.closeEntry();
            codesZip.close();
            String[] endingCodes = new String(out.toByteArray(), utf8).split("\n");
            out.close();
            int cnt = 0;
            // Each stem pairs with the codes line at the same index. An empty codes line yields
            // the bare stem. Otherwise each code character yields one word: 11 gives the stem
            // alone, and any other code c gives stem plus Main.wordEndings[c - 12]. With the codes
            // 11 and 13, stem "дом" yields "дом" and "дом" plus wordEndings[1]. Too few codes
            // lines, or a code below 12 other than 11, throws and is caught below.
            for (String s : stems) {
                if (endingCodes[cnt].equals("")) {
                    sb.append(s);
                    sb.append(" ");
                } else {
                    char[] codes = endingCodes[cnt].toCharArray();
                    for (char code : codes) {
                        if (code == 11) {
                            sb.append(s);
                        } else {
                            sb.append(s);
                            sb.append(Main.wordEndings[code - 12]);
                        }
                        sb.append(" ");
                    }
                }
                cnt++;
            }
            // Drops the trailing space. If no word was produced, lastIndexOf returns -1 and this
            // throws, so the table stays unloaded.
            sb.deleteCharAt(sb.lastIndexOf(" "));
            Main.stressWords = sb.toString().split(" ");
            sb = new StringBuilder();
            // After sorting, stressedForms[i] describes the i-th word in sorted order, so the
            // forms block must list entries in that same order and count.
            Arrays.sort(Main.stressWords, CYRILLIC_ORDER);
            cnt = 0;
            for (String s : Main.stressWords) {
                // A one-character entry encodes where the stress goes: its value minus 12 is the
                // index at which '+' is inserted. For example, 14 with "мама" gives index 2 and
                // the form "ма+ма". Longer entries are ready-made forms and are kept as they are.
                if (Main.stressedForms[cnt].length() == 1) {
                    int stressIndex = Main.stressedForms[cnt].charAt(0) - 12;
                    String stressed;
                    if (stressIndex == 0) {
                        stressed = "+" + s;
                    } else {
                        stressed = s.substring(0, stressIndex) + "+" + s.substring(stressIndex);
                    }
                    // Rewrites ц only in generated forms. For example "+цирк" becomes "+тсырк",
                    // and a д before ц ends up as "дс".
                    if (stressed.contains("ц")) {
                        stressed = stressed.replace("ц+и", "тс+ы").replace("ци", "тсы").replace("ц+е", "тс+э").replace("це", "тсэ").replace("ц", "тс").replace("дтс", "дс");
                    }
                    Main.stressedForms[cnt] = stressed;
                }
                cnt++;
            }
            Main.stressLoaded = true;
        } catch (Exception e) {
            Main.stressLoaded = false;
        }
    }

    /**
     * Unpacks the ё resource into Main.wordEndings, Main.yoPositions and Main.yoWords, then loads
     * the stress tables.
     */
    static void loadReplacementTables(Resources res) {
        try {
            Main.yoLoaded = false;
            StringBuilder sb = new StringBuilder();
            byte[] buf = new byte[1024];
            // Leading bytes of a ZIP local file header; the packed blocks are stored without them
            final byte[] zipHeader = {80, 75, 3, 4, 20, 0, 0, 8, 8, 0};
            byte[] packed;
            InputStream stream = res.openRawResource(R.raw.zez);
            packed = new byte[stream.available()];
            int totalLen = stream.read(packed);
            stream.close();
            // Block lengths are stored as little-endian 16-bit values at the start of the resource
            int endingsLength = (((packed[0] & 0xff)) + ((packed[1] & 0xff) * 256));
            int positionsLength = (((packed[2] & 0xff)) + ((packed[3] & 0xff) * 256));
            int codesLength = (((packed[4] & 0xff)) + ((packed[5] & 0xff) * 256));
            byte[] endingsBlock = new byte[endingsLength];
            System.arraycopy(packed, 6, endingsBlock, 0, endingsLength);
            ZipInputStream endingsZip = new ZipInputStream(new ByteArrayInputStream(SpeechUtil.concatBytes(zipHeader, endingsBlock)));
            endingsZip.getNextEntry();
            int len;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((len = endingsZip.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            endingsZip.closeEntry();
            endingsZip.close();
            Main.wordEndings = new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n");
            out.close();
            byte[] positionsBlock = new byte[positionsLength];
            System.arraycopy(packed, endingsLength + 6, positionsBlock, 0, positionsLength);
            ZipInputStream positionsZip = new ZipInputStream(new ByteArrayInputStream(SpeechUtil.concatBytes(zipHeader, positionsBlock)));
            positionsZip.getNextEntry();
            out = new ByteArrayOutputStream();
            while ((len = positionsZip.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            positionsZip.closeEntry();
            positionsZip.close();
            // One char per word; its numeric value is the index of the letter in that word that
            // becomes ё. It is indexed in the same sorted order as yoWords.
            Main.yoPositions = new String(out.toByteArray(), StandardCharsets.UTF_8).toCharArray();
            out.close();
            byte[] codesBlock = new byte[codesLength];
            System.arraycopy(packed, endingsLength + positionsLength + 6, codesBlock, 0, codesLength);
            ZipInputStream codesZip = new ZipInputStream(new ByteArrayInputStream(SpeechUtil.concatBytes(zipHeader, codesBlock)));
            codesZip.getNextEntry();
            out = new ByteArrayOutputStream();
            while ((len = codesZip.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            codesZip.closeEntry();
            codesZip.close();
            String[] endingCodes = new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n");
            out.close();
            byte[] stemsBlock = new byte[totalLen - endingsLength - positionsLength - codesLength - 6];
            System.arraycopy(packed, endingsLength + positionsLength + codesLength + 6, stemsBlock, 0, totalLen - endingsLength - positionsLength - codesLength - 6);
            ZipInputStream stemsZip = new ZipInputStream(new ByteArrayInputStream(SpeechUtil.concatBytes(zipHeader, stemsBlock)));
            stemsZip.getNextEntry();
            out = new ByteArrayOutputStream();
            while ((len = stemsZip.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            stemsZip.closeEntry();
            stemsZip.close();
            Main.yoWords = new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n");
            out.close();
            int cnt = 0;
            // Expands stems with the same code scheme as loadStressTables, then replaces yoWords
            // with the expanded, sorted list.
            for (String s : Main.yoWords) {
                if (endingCodes[cnt].equals("")) {
                    sb.append(s);
                    sb.append(" ");
                } else {
                    char[] codes = endingCodes[cnt].toCharArray();
                    for (char code : codes) {
                        if (code == 11) {
                            sb.append(s);
                        } else {
                            sb.append(s);
                            sb.append(Main.wordEndings[code - 12]);
                        }
                        sb.append(" ");
                    }
                }
                cnt++;
            }
            sb.deleteCharAt(sb.lastIndexOf(" "));
            Main.yoWords = sb.toString().split(" ");
            sb = new StringBuilder();
            Arrays.sort(Main.yoWords, CYRILLIC_ORDER);
            Main.yoLoaded = true;
            // Runs only after wordEndings is set. It catches its own errors, so a stress failure
            // leaves yoLoaded true.
            loadStressTables(res);
        } catch (Exception e) {
            Main.yoLoaded = false;
        }
    }

    /**
     * Returns true on the first Cyrillic or Latin letter, ASCII digit or apostrophe; an empty
     * string gives false.
     */
    static boolean containsLetter(String source) {
        for (char c : source.toCharArray()) {
            if (isCyrillicLetter(c) || isLatinLetter(c) || isAsciiDigit(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites punctuation, symbols and letters one character at a time. Each Cyrillic word is
     * emitted with a space on both sides, with ё restored from the tables. A chain of regex passes
     * then collapses and respaces punctuation.
     */
    private static String normalizeTypography(String source) {
        StringBuilder sb = new StringBuilder();
        boolean word = false;
        StringBuilder wordbuilder = new StringBuilder();
        // One leading and four trailing spaces keep chars[j - 1] and chars[j + 1] in range. The
        // loop covers the source plus the first padding space, which closes the last word.
        char[] chars = " ".concat(source).concat("    ").toCharArray();
        int len = chars.length - 3;
        boolean html = false;
        for (int j = 1; j < len; j++) {
            // An HTML entity like "&amp;" is dropped up to its first non-alphanumeric char, which
            // is replaced by a space.
            if (chars[j] == '&') {
                html = true;
                continue;
            } else if (html) {
                if (!isLatinLetter(chars[j]) && !isAsciiDigit(chars[j]) && chars[j] != '#') {
                    html = false;
                    chars[j] = ' ';
                } else {
                    continue;
                }
            } else {
                if (chars[j] == '\u275b' || chars[j] == '\u275c' || chars[j] == '\u2018' || chars[j] == '\u2019') {
                    chars[j] = '\'';
                }
                // An apostrophe with no Latin letter on either side becomes a dash. "don't" keeps
                // it, while 'привет' gets dashes.
                if (chars[j] == '\'' && !isLatinLetter(chars[j - 1]) && !isLatinLetter(chars[j + 1])) {
                    chars[j] = '\u2014';
                }
                if (chars[j] == '"' || chars[j] == '\u00ab' || chars[j] == '\u00bb' || chars[j] == '(' || chars[j] == ')' || chars[j] == '\u201e' || chars[j] == '\u201d' || chars[j] == '\u275d' || chars[j] == '\u275e') {
                    chars[j] = '\u2014';
                }
                if (chars[j] == '*' || chars[j] == '^' || chars[j] == '`' || chars[j] == '_' || chars[j] == '#' || chars[j] == '\\' || chars[j] == '/') {
                    chars[j] = ' ';
                }
                // Runs after the quote rules, so a quote or dash between two word characters
                // becomes a hyphen. "кто-то" and a"b both end with '-'.
                if (chars[j] == '-' || chars[j] == '\u2010' || chars[j] == '\u2011' || chars[j] == '\u2012' || chars[j] == '\u2013' || chars[j] == '\u2014' || chars[j] == '\u2015') {
                    if (isWordChar(chars[j - 1]) && isWordChar(chars[j + 1])) {
                        chars[j] = '-';
                    } else {
                        chars[j] = '\u2014';
                    }
                }
                // Zero-width characters are skipped without closing the current word, so the
                // pieces on either side join into one word.
                if (chars[j] == '\u200b' || chars[j] == '\u200c' || chars[j] == '\u200d') {
                    continue;
                }
                if (chars[j] == '\u2026') {
                    chars[j] = '.';
                }
                // Latin letters that look like Cyrillic ones next to Cyrillic text are swapped for the Cyrillic letters
                if (isLatinHomoglyph(chars[j])) {
                    // The left neighbour has already been converted, so a run of look-alikes after
                    // a Cyrillic letter converts in full: "кOO" becomes "кОО".
                    if (isCyrillicLetter(chars[j - 1]) || isCyrillicLetter(chars[j + 1])) {
                        switch (chars[j]) {
                            case 'A':
                                chars[j] = '\u0410';
                                break;
                            case 'a':
                                chars[j] = '\u0430';
                                break;
                            case 'C':
                                chars[j] = '\u0421';
                                break;
                            case 'c':
                                chars[j] = '\u0441';
                                break;
                            case 'E':
                                chars[j] = '\u0415';
                                break;
                            case 'e':
                                chars[j] = '\u0435';
                                break;
                            case 'O':
                                chars[j] = '\u041e';
                                break;
                            case 'o':
                                chars[j] = '\u043e';
                                break;
                            case 'P':
                                chars[j] = '\u0420';
                                break;
                            case 'p':
                                chars[j] = '\u0440';
                                break;
                            case 'X':
                                chars[j] = '\u0425';
                                break;
                            case 'x':
                                chars[j] = '\u0445';
                                break;
                            case 'B':
                                chars[j] = '\u0412';
                                break;
                            case 'H':
                                chars[j] = '\u041d';
                                break;
                            case 'K':
                                chars[j] = '\u041a';
                                break;
                            case 'M':
                                chars[j] = '\u041c';
                                break;
                            case 'T':
                                chars[j] = '\u0422';
                                break;
                            case 'y':
                                chars[j] = '\u0443';
                                break;
                            default:
                                chars[j] = chars[j];
                                break;
                        }
                    }
                }
                // Control characters and everything past 'z' become a space, unless they are in
                // the symbol list or Cyrillic. This includes '{', '|', '}' and '~'.
                if (chars[j] < ' ' || chars[j] > 'z') {
                    if (chars[j] != '\u00f7' && chars[j] != '\u00b0' && chars[j] != '\u00d7' && chars[j] != '\u221a' && chars[j] != '\u00a2' && chars[j] != '\u00a5' && chars[j] != '\u20ac' && chars[j] != '\u00a3' && chars[j] != '\u03b1' && chars[j] != '\u03b2' && chars[j] != '\u03b3' && chars[j] != '\u0394' && chars[j] != '\u03a3' && chars[j] != '\u03bb' && chars[j] != '\u03bc' && chars[j] != '\u03b5' && chars[j] != '\u03c6' && chars[j] != '\u03c0' && chars[j] != '\u03c9' && chars[j] != '\u03c4' && chars[j] != '\u03a9' && chars[j] != '\u2116' && chars[j] != '\u00a7' && chars[j] != '$' && chars[j] != '\u00bd' && chars[j] != '\u2153' && chars[j] != '\u00bc' && chars[j] != '\u2155' && chars[j] != '\u2159' && chars[j] != '\u2154' && chars[j] != '\u00be' && chars[j] != '\u215b' && chars[j] != '\u2014' && !isCyrillicLetter(chars[j])) {
                        chars[j] = ' ';
                    }
                }
            }
            if (isCyrillicOrPlus(chars[j])) {
                if (!word) {
                    word = true;
                }
                wordbuilder.append(chars[j]);
            } else {
                if (word) {
                    word = false;
                    String accent = wordbuilder.toString();
                    wordbuilder = new StringBuilder();
                    if (Main.yoLoaded) {
                        // Lookup uses the lowercased word. The marked letter becomes Ё if it
                        // equals its own uppercase form, otherwise ё. For example "Елка" with
                        // position 0 gives "Ёлка".
                        int wordIndex = Arrays.binarySearch(Main.yoWords, accent.toLowerCase(), CYRILLIC_ORDER);
                        if (wordIndex >= 0) {
                            char[] acet = accent.toCharArray();
                            if (acet[Main.yoPositions[wordIndex]] == (Character.toUpperCase(acet[Main.yoPositions[wordIndex]]))) {
                                acet[Main.yoPositions[wordIndex]] = '\u0401';
                            } else {
                                acet[Main.yoPositions[wordIndex]] = '\u0451';
                            }
                            accent = new String(acet);
                        }
                    }
                    sb.append(' ').append(accent).append(' ');
                }
                sb.append(chars[j]);
            }
        }
        String result = sb.toString();
        sb = new StringBuilder();
        result = result.replaceAll("[=][=]+", " ");
        result = result.replaceAll("[ ]{2,}", " ");
        // Words arrive as " черно - белый ". This step gives " черно- белый ", the fixed prefixes
        // below then match " черно- ", and the "- " step joins them into " чёрно-белый ".
        result = result.replace(" -", "-");
        result = result.replace(" Черно- ", " Чёрно- ");
        result = result.replace(" черно- ", " чёрно- ");
        result = result.replace(" Зелено- ", " Зелёно- ");
        result = result.replace(" зелено- ", " зелёно- ");
        result = result.replace(" Желто- ", " Жёлто- ");
        result = result.replace(" желто- ", " жёлто- ");
        result = result.replace(" Темно- ", " Тёмно- ");
        result = result.replace(" темно- ", " тёмно- ");
        result = result.replace(" Все- ", " Всё- ");
        result = result.replace(" все- ", " всё- ");
        result = result.replace(" В чем- ", " В чём- ");
        result = result.replace(" в чем- ", " в чём- ");
        result = result.replace(" О чем- ", " О чём- ");
        result = result.replace(" о чем- ", " о чём- ");
        result = result.replace(" На чем- ", " На чём- ");
        result = result.replace(" на чем- ", " на чём- ");
        result = result.replace("- ", "-");
        // Each pass collapses a run of spaces and punctuation around the strongest mark into that
        // mark plus a space. The ranking is ? ! : ; . , —, so "что!?" becomes "что? " and " , . "
        // becomes ". ".
        result = result.replaceAll("[—[ ][,][;][:][.][!]]*[?][[ ][,][;][:][.][!][?]]*", "? ");
        result = result.replaceAll("[—[ ][,][;][:][.]]*[!][[ ][,][;][:][.][!]]*", "! ");
        result = result.replaceAll("[—[ ][,][;][.]]*[:][[ ][,][;][:][.]]*", ": ");
        result = result.replaceAll("[—[ ][,][.]]*[;][[ ][,][.][;]]*", "; ");
        result = result.replaceAll("[—[ ][,]]*[.][[ ][,][.]]*", ". ");
        result = result.replaceAll("[—[ ]]*[,][[ ][,]]*", ", ");
        result = result.replaceAll("[ ]*[—][— ]*", " — ");
        result = result.replaceAll("[. ]*[]][ .]*", "]. ");
        result = result.replace(",", " , ").replace(".", " . ").replace("!", " ! ").replace("?", " ? ").replace(":", " : ").replace(";", " ; ").replace("—", " — ");
        result = result.replaceAll("[ ]{2,}", " ");
        // Rejoins numbers split by the padding above: "3.14" became "3 . 14" and goes back to
        // "3.14".
        result = result.replaceAll("(\\d)[ ]([.,:])[ ](\\d)", "$1$2$3");
        return result;
    }

    /**
     * Typography runs after the user regexes, so those see nearly raw text. Lowercasing happens
     * inside the phrase step when phrases are loaded. The user dictionary step falls back to the
     * stress table by itself, so the stress table is used directly only without a dictionary.
     */
    static String formatText(String source) {
        String raw = source;
        raw = raw.replaceAll("[ ]{2,}", " ");
        raw = normalizeTypography(Main.regexLoaded ? applyRegexReplacements(raw) : raw);
        String output = Main.phrasesLoaded ? applyCompoundReplacements(raw) : toLowerCaseCyrillic(raw);
        if (Main.userDictionaryLoaded) {
            output = applyDictionaryStress(output);
        } else if (Main.stressLoaded) {
            output = applyStressTable(output);
        }
        // Pulls punctuation back onto the previous word and spaces dashes as " — ", which is the
        // form capitalizeSentences looks for.
        output = output.replace(" ,", ",").replace(" .", ".").replace(" !", "!").replace(" ?", "?").replace(" :", ":").replace(" ;", ";").replace("—", " — ").replaceAll("[ ]{2,}", " ");
        output = capitalizeSentences(output);
        return trimTrailingPunctuation(output);
    }

    /**
     * A run of Cyrillic letters and '+' forms a token, closed by the next other character. An
     * exact match in stressWords is swapped for its stressed form. A token that already has '+' is
     * not in the table, so it stays as it is.
     */
    private static String applyStressTable(String text) {
        StringBuilder sb = new StringBuilder();
        StringBuilder buffer = new StringBuilder();
        boolean word = false;
        for (char c : text.toCharArray()) {
            if (isCyrillicOrPlus(c)) {
                if (!word) {
                    word = true;
                }
                buffer.append(c);
            } else {
                if (word) {
                    word = false;
                    String token = buffer.toString();
                    buffer = new StringBuilder();
                    int index = Arrays.binarySearch(Main.stressWords, token, CYRILLIC_ORDER);
                    if (index >= 0) {
                        token = Main.stressedForms[index];
                    }
                    sb.append(token);
                }
                sb.append(c);
            }
        }
        String result = sb.toString();
        sb = new StringBuilder();
        return result;
    }

    /**
     * User entries win over the stress table. The stress table is tried only for words the user
     * dictionary lacks, and only if it is loaded.
     */
    private static String applyDictionaryStress(String text) {
        StringBuilder sb = new StringBuilder();
        StringBuilder buffer = new StringBuilder();
        boolean word = false;
        for (char c : text.toCharArray()) {
            if (isCyrillicOrPlus(c)) {
                if (!word) {
                    word = true;
                }
                buffer.append(c);
            } else {
                if (word) {
                    word = false;
                    String token = buffer.toString();
                    buffer = new StringBuilder();
                    int index = Arrays.binarySearch(Main.userWords, token, CYRILLIC_ORDER);
                    if (index >= 0) {
                        token = Main.userReplacements[index];
                    } else if (Main.stressLoaded) {
                        int secondIndex = Arrays.binarySearch(Main.stressWords, token, CYRILLIC_ORDER);
                        if (secondIndex >= 0) {
                            token = Main.stressedForms[secondIndex];
                        }
                    }
                    sb.append(token);
                }
                sb.append(c);
            }
        }
        String result = sb.toString();
        sb = new StringBuilder();
        return result;
    }

    /**
     * Patterns that have uppercase letters run on the text before lowercasing, so "США" matches
     * only capitalized text. All-lowercase patterns run after lowercasing. Within each pass, rules
     * apply in length-sorted order, each on the output of the one before.
     */
    private static String applyCompoundReplacements(String text) {
        int length = Main.phrasePatterns.length;
        for (int i = 0; i < length; i++) {
            if (!Main.phrasePatterns[i].toLowerCase().equals(Main.phrasePatterns[i])) {
                text = text.replace(Main.phrasePatterns[i], Main.phraseReplacements[i]);
            }
        }
        String result = toLowerCaseCyrillic(text);
        for (int i = 0; i < length; i++) {
            if (Main.phrasePatterns[i].toLowerCase().equals(Main.phrasePatterns[i])) {
                result = result.replace(Main.phrasePatterns[i], Main.phraseReplacements[i]);
            }
        }
        return result;
    }

    /**
     * Patterns apply one after another, each on the previous result. An invalid pattern throws out
     * of formatText.
     */
    private static String applyRegexReplacements(String text) {
        int length = Main.regexPatterns.length;
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                text = text.replaceAll(Main.regexPatterns[i], Main.regexReplacements[i]);
            }
        }
        return text;
    }

    /**
     * Only Cyrillic letters are lowered; Latin text keeps its case.
     */
    private static String toLowerCaseCyrillic(String source) {
        StringBuilder sb = new StringBuilder();
        for (char c : source.toCharArray()) {
            if (isCyrillicLetter(c)) {
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Skips leading characters until the first Cyrillic letter, '+', Latin letter, digit, '?' or
     * '!', then cuts after the last such character. ", привет, мир. " becomes "привет, мир", and
     * input with none of these characters becomes "". Character.isDigit also accepts non-ASCII
     * digits.
     */
    static String trimTrailingPunctuation(String source) {
        if (source.isEmpty()) {
            return source;
        }
        StringBuilder sb = new StringBuilder();
        int index = 0;
        boolean started = false;
        for (char c : source.toCharArray()) {
            if (!started && !isCyrillicOrPlus(c) && !isLatinLetter(c) && !Character.isDigit(c) && c != '?' && c != '!') {
                continue;
            }
            started = true;
            sb.append(c);
            if (isCyrillicOrPlus(c) || isLatinLetter(c) || Character.isDigit(c) || c == '?' || c == '!') {
                index = sb.length();
            }
        }
        sb.setLength(index);
        return sb.toString();
    }

    /**
     * Requires Main.recentLines to have at least 15 slots. The oldest line drops off, input goes
     * last, and non-null lines are joined with a trailing newline each; after two calls on an
     * all-null array with "a" and "b", the result is "a\nb\n".
     */
    static String pushRecentLine(String input) {
        String[] updated = new String[15];
        System.arraycopy(Main.recentLines, 1, updated, 0, 14);
        updated[14] = input;
        Main.recentLines = updated;
        StringBuilder sb = new StringBuilder();
        for (String line : Main.recentLines) {
            if (line != null) {
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Two leading and six trailing spaces keep the look-ahead up to chars[j + 5] in range. The
     * loop visits exactly the source characters, so the output length equals the input length.
     */
    private static String capitalizeSentences(String source) {
        boolean capitalize = true;
        StringBuilder sb = new StringBuilder();
        char[] chars = "  ".concat(source).concat("      ").toCharArray();
        int len = chars.length - 6;
        for (int j = 2; j < len; j++) {
            // Only the first Cyrillic letter in the text ends this state; leading Latin text is
            // left as it is.
            if (capitalize && isCyrillicLetter(chars[j])) {
                chars[j] = Character.toUpperCase(chars[j]);
                capitalize = false;
            }
            // After ':', '.', '?' or '!' and a space, the next Cyrillic letter is uppercased, even
            // behind '+' or " — ". For example "да. — нет" becomes "Да. — Нет". Letters ahead of j
            // are changed in the array and appended when the loop reaches them.
            if (chars[j] == ':' || chars[j] == '.' || chars[j] == '?' || chars[j] == '!') {
                if (chars[j + 1] == ' ' && isCyrillicLetter(chars[j + 2])) {
                    chars[j + 2] = Character.toUpperCase(chars[j + 2]);
                }
                if (chars[j + 1] == ' ' && chars[j + 2] == '+' && isCyrillicLetter(chars[j + 3])) {
                    chars[j + 3] = Character.toUpperCase(chars[j + 3]);
                }
                if (chars[j + 1] == ' ' && chars[j + 2] == '—' && chars[j + 3] == ' ' && isCyrillicLetter(chars[j + 4])) {
                    chars[j + 4] = Character.toUpperCase(chars[j + 4]);
                }
                if (chars[j + 1] == ' ' && chars[j + 2] == '—' && chars[j + 3] == ' ' && chars[j + 4] == '+' && isCyrillicLetter(chars[j + 5])) {
                    chars[j + 5] = Character.toUpperCase(chars[j + 5]);
                }
            }
            sb.append(chars[j]);
        }
        return sb.toString();
    }


}
