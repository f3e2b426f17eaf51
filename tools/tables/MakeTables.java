import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.UnaryOperator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Makes src/main/res/raw/zez (ё table) and zyz (stress table) from yo.txt and stress.txt in the
 * format RussianTextFormatter.loadReplacementTables / loadStressTables read. Run from the project
 * root: java tools/tables/MakeTables.java
 * zez: endings / ё positions (one char per sorted word) / code lines / stems.
 * zyz: stressed forms (one line per sorted word) / stems / code lines.
 * A code line holds one char per form: U+000B is the stem alone, 12 + i the stem + ending i.
 */
public class MakeTables {
    static final String ALPHABET = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";

    // The same order as RussianTextFormatter.compareCyrillic.
    static int compare(String a, String b) {
        for (int i = 0; i < Math.min(a.length(), b.length()); i++) {
            int d = ALPHABET.indexOf(a.charAt(i)) - ALPHABET.indexOf(b.charAt(i));
            if (d != 0) {
                return d;
            }
        }
        return a.length() - b.length();
    }

    static List<String[]> read(Path file) throws Exception {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line.trim().split("\\s+"));
            }
        }
        return lines;
    }

    static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    /** Adds each word of the stem lines to words (key -> written form); returns stems and code lines. */
    static String[] expand(List<String[]> lines, UnaryOperator<String> key, List<String> endings, TreeMap<String, String> words) {
        StringBuilder stems = new StringBuilder();
        StringBuilder codes = new StringBuilder();
        for (int n = 0; n < lines.size(); n++) {
            String[] line = lines.get(n);
            boolean bare = line.length == 1;
            StringBuilder code = new StringBuilder();
            for (int i = bare ? 0 : 1; i < line.length; i++) {
                String ending = bare || line[i].equals("-") ? "" : line[i];
                code.append(ending.isEmpty() ? '\u000b' : (char) (12 + endings.indexOf(key.apply(ending))));
                String word = key.apply(line[0] + ending);
                for (char c : word.toCharArray()) {
                    if (ALPHABET.indexOf(c) < 0) {
                        fail("not a lower-case Cyrillic word: " + word);
                    }
                }
                if (words.put(word, line[0] + ending) != null) {
                    fail("twice: " + word);
                }
            }
            // split("\n") drops trailing empty lines, so the last stem always gets its code.
            stems.append(n > 0 ? "\n" : "").append(key.apply(line[0]));
            codes.append(n > 0 ? "\n" : "").append(bare && n < lines.size() - 1 ? "" : code);
        }
        return new String[] {stems.toString(), codes.toString()};
    }

    /** A zip local file entry without its first 10 bytes (signature, version, flags, method). */
    static byte[] entry(String name, String text) {
        byte[] data = text.getBytes(UTF_8);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            packed.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        CRC32 crc = new CRC32();
        crc.update(data);
        byte[] nameBytes = name.getBytes(UTF_8);
        ByteBuffer bb = ByteBuffer.allocate(20 + nameBytes.length + packed.size()).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) 0).putShort((short) ((44 << 9) | (1 << 5) | 1)); // 2024-01-01 00:00
        bb.putInt((int) crc.getValue()).putInt(packed.size()).putInt(data.length);
        bb.putShort((short) nameBytes.length).putShort((short) 0).put(nameBytes).put(packed.toByteArray());
        return bb.array();
    }

    /** Block lengths (all but the last) as little-endian uint16, then the blocks. */
    static void write(Path file, byte[]... blocks) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < blocks.length - 1; i++) {
            if (blocks[i].length > 0xffff) {
                fail("block too long");
            }
            out.write(blocks[i].length & 0xff);
            out.write(blocks[i].length >> 8);
        }
        for (byte[] block : blocks) {
            out.write(block);
        }
        Files.write(file, out.toByteArray());
        System.out.println(file + ": " + out.size() + " bytes");
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("tools", "tables");
        Path raw = Path.of("src", "main", "res", "raw");
        List<String[]> yo = read(dir.resolve("yo.txt"));
        List<String[]> stress = read(dir.resolve("stress.txt"));
        UnaryOperator<String> yoKey = s -> s.replace('ё', 'е');
        UnaryOperator<String> stressKey = s -> s.replace("+", "");
        TreeSet<String> endingSet = new TreeSet<>();
        for (String[] line : yo) {
            for (int i = 1; i < line.length; i++) {
                endingSet.add(yoKey.apply(line[i]));
            }
        }
        for (String[] line : stress) {
            for (int i = 1; i < line.length; i++) {
                endingSet.add(stressKey.apply(line[i]));
            }
        }
        endingSet.remove("-");
        List<String> endings = new ArrayList<>(endingSet);

        TreeMap<String, String> yoWords = new TreeMap<>(MakeTables::compare);
        String[] yoStems = expand(yo, yoKey, endings, yoWords);
        StringBuilder positions = new StringBuilder();
        for (String word : yoWords.values()) {
            int at = word.indexOf('ё');
            if (at < 0 || word.indexOf('ё', at + 1) >= 0) {
                fail("not one ё: " + word);
            }
            positions.append((char) at);
        }

        TreeMap<String, String> stressWords = new TreeMap<>(MakeTables::compare);
        String[] stressStems = expand(stress, stressKey, endings, stressWords);
        List<String> forms = new ArrayList<>();
        for (String form : stressWords.values()) {
            int at = form.indexOf('+');
            if (at < 0 || "аеёиоуыэюя".indexOf(form.charAt(at + 1)) < 0) {
                fail("no stressed vowel: " + form);
            }
            if (yoWords.containsKey(stressKey.apply(form))) {
                fail("the ё step changes this word first, write it with ё: " + form);
            }
            // One '+' is kept as its position; the loader turns "ц" into "тс" in such forms.
            boolean position = form.indexOf('+', at + 1) < 0 && form.indexOf('ц') < 0;
            forms.add(position ? String.valueOf((char) (12 + at)) : form);
        }

        write(raw.resolve("zez"), entry("endings", String.join("\n", endings)), entry("yo", positions.toString()),
                entry("codes", yoStems[1]), entry("stems", yoStems[0]));
        write(raw.resolve("zyz"), entry("stressed", String.join("\n", forms)), entry("stems", stressStems[0]),
                entry("codes", stressStems[1]));
        System.out.println(endings.size() + " endings, " + yo.size() + " ё stems / " + yoWords.size() + " words, "
                + stress.size() + " stress stems / " + stressWords.size() + " words");
    }
}
