package ru.yandex.speechkit.internal;

/**
 * Stand-in for the speech of the library's native half (test code only): text becomes tones, one
 * 40 ms tone and 10 ms of silence per character (a space is a silent slot, '+' stress marks are
 * not spoken), 16-bit little-endian mono PCM; decode reads such tones back into text.
 */
public final class ToneCodec {
    static final String ALPHABET = " абвгдеёжзийклмнопрстуфхцчшщъыьэюяabcdefghijklmnopqrstuvwxyz0123456789.,!?:;-|'";
    private static final double SLOT = 0.05, TONE = 0.04;
    private static final int SILENCE = 400;

    private ToneCodec() {
    }

    static double frequency(int index) {
        return 400 + 40 * index;
    }

    public static byte[] encode(String text, int sampleRate) {
        String spoken = text.toLowerCase().replace("+", "");
        int slot = (int) (sampleRate * SLOT), tone = (int) (sampleRate * TONE);
        byte[] pcm = new byte[spoken.length() * slot * 2];
        for (int c = 0; c < spoken.length(); c++) {
            int index = ALPHABET.indexOf(spoken.charAt(c));
            if (index <= 0)
                continue;
            double w = 2 * Math.PI * frequency(index) / sampleRate;
            for (int i = 0; i < tone; i++) {
                double ramp = Math.min(1, Math.min(i, tone - i) / (sampleRate * 0.004));
                short s = (short) (9000 * ramp * Math.sin(w * i));
                int at = (c * slot + i) * 2;
                pcm[at] = (byte) s;
                pcm[at + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    static short sample(byte[] pcm, int i) {
        return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
    }

    /** Index of the first sample louder than silence at or after from, or -1. */
    public static int onset(byte[] pcm, int from) {
        for (int i = from; i < pcm.length / 2; i++)
            if (Math.abs(sample(pcm, i)) > SILENCE)
                return i;
        return -1;
    }

    /** Root mean square of the samples, 0..1. */
    public static float power(byte[] pcm, int offset, int length) {
        double sum = 0;
        int n = Math.max(1, length / 2);
        for (int i = 0; i < length / 2; i++) {
            double s = sample(pcm, offset / 2 + i) / 32768.0;
            sum += s * s;
        }
        return (float) Math.sqrt(sum / n);
    }

    /** The text that the tones in the PCM spell, trimmed; empty for silence. */
    public static String decode(byte[] pcm, int sampleRate) {
        StringBuilder text = new StringBuilder();
        int start = onset(pcm, 0);
        if (start < 0)
            return "";
        int slot = (int) (sampleRate * SLOT), tone = (int) (sampleRate * TONE);
        int total = pcm.length / 2;
        for (int at = start; at + tone <= total; at += slot) {
            int from = at + tone / 8, length = tone * 3 / 4;
            if (power(pcm, from * 2, length * 2) < 0.02) {
                text.append(' ');
                // Re-align on the next tone so that drift never builds up.
                int next = onset(pcm, at + slot);
                if (next < 0)
                    break;
                at = next - slot * (int) Math.round((next - at) / (double) slot);
                continue;
            }
            int best = 1;
            double bestPower = -1;
            for (int k = 1; k < ALPHABET.length(); k++) {
                double p = goertzel(pcm, from, length, frequency(k), sampleRate);
                if (p > bestPower) {
                    bestPower = p;
                    best = k;
                }
            }
            text.append(ALPHABET.charAt(best));
        }
        return text.toString().trim().replaceAll(" {2,}", " ");
    }

    private static double goertzel(byte[] pcm, int from, int length, double frequency, int sampleRate) {
        double coeff = 2 * Math.cos(2 * Math.PI * frequency / sampleRate), s1 = 0, s2 = 0;
        for (int i = 0; i < length; i++) {
            double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (length - 1));
            double s = sample(pcm, from + i) * window + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return s1 * s1 + s2 * s2 - coeff * s1 * s2;
    }
}
