/*
 * Text helpers for the hypotheses screen. They trim each hypothesis and drop a trailing dot, find
 * the character positions where hypotheses differ so those can be bolded, and check whether any
 * hypothesis wraps past three lines. Comparisons lowercase both strings with a locale chosen from
 * the configured recognition language.
 */
package ru.yandex.speechkit.gui;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.config.SpeechConfig;
import ru.yandex.speechkit.DimensionIds;
import ru.yandex.speechkit.Language;
import ru.yandex.speechkit.RecognitionHypothesis;

final class HypothesisTextUtils {

    /**
     * Убирает одну точку в конце строки.
     */
    private static String normalizeHypothesis(String input) {
        // Only a dot in the very last position counts: "Yes." becomes "Yes", "a.." becomes "a.",
        // and "a.b" is unchanged.
        String result = input;
        final String dot = ".";
        int index = result.lastIndexOf(dot);
        if (index >= 0 && index == result.length() - 1) {
            result = result.substring(0, index);
        }
        return result;
    }

    /**
     * Both strings are compared position by position after lowercasing, with no alignment. Only
     * indices below the shorter length are checked, and scanning stops after six mismatches.
     * Equal-ignoring-case or empty input gives an empty list; any other input gives two lists
     * holding the same indices. For "cat" and "cut" both lists are [1]. For "cat" and "cats" both
     * lists are empty, yet two lists are still returned.
     */
    private static List<List<Integer>> diffHighlights(String a, String b) {
        List<List<Integer>> highlights;
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return new ArrayList<List<Integer>>(0);
        }
        a = a.toLowerCase(getLocale());
        b = b.toLowerCase(getLocale());
        if (a.equals(b)) {
            return new ArrayList<List<Integer>>(0);
        }
        List<Integer> aIndices = new ArrayList<Integer>(a.length());
        List<Integer> bIndices = new ArrayList<Integer>(b.length());
        int aLength = a.length();
        int bLength = b.length();
        int diffCount = 0;
        final int DIFF_LIMIT = 6;
        for (int i = 0; i < aLength && i < bLength && diffCount < DIFF_LIMIT; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                ++diffCount;
                aIndices.add(i);
                bIndices.add(i);
            }
        }
        highlights = new ArrayList<List<Integer>>(2);
        highlights.add(aIndices);
        highlights.add(bIndices);
        return highlights;
    }

    /**
     * Every pair with j ≥ i is compared, and i == j adds nothing. The positions found for a pair
     * are merged into both members' sets, so each set is the union over all partners. Pairs that
     * differ only in length create empty sets, which buildSpannables skips.
     */
    static SparseArray<Set<Integer>> computeHighlights(List<String> hypotheses) {
        SparseArray<Set<Integer>> highlights = new SparseArray<Set<Integer>>();

        for (int i = 0; i < hypotheses.size(); i++) {
            for (int j = i; j < hypotheses.size(); j++) {
                List<List<Integer>> diffHighlights = diffHighlights(hypotheses.get(i), hypotheses.get(j));
                if (diffHighlights.size() == 2) {
                    Set<Integer> selectorI = highlights.get(i);
                    Set<Integer> selectorJ = highlights.get(j);
                    if (selectorI == null) {
                        selectorI = new HashSet<Integer>();
                    }
                    if (selectorJ == null) {
                        selectorJ = new HashSet<Integer>();
                    }
                    selectorI.addAll(diffHighlights.get(0));
                    selectorJ.addAll(diffHighlights.get(1));
                    highlights.put(i, selectorI);
                    highlights.put(j, selectorJ);
                }
            }
        }

        return highlights;
    }

    /**
     * Возвращает локаль для задаваемого языка распознавания. Используется для приведения гипотез к нижнему
     * регистру при их сравнении.
     */
    private static Locale getLocale() {
        final Language language = SpeechConfig.getInstance().getLanguage();
        if (language.equals(Language.RUSSIAN)) {
            return new Locale("ru");
        }
        if (language.equals(Language.ENGLISH)) {
            return Locale.US;
        }
        if (language.equals(Language.TURKISH)) {
            return new Locale("tr");
        }
        if (language.equals(Language.UKRAINIAN)) {
            return new Locale("uk");
        }
        return new Locale(language.getValue());
    }

    /**
     * Проверяет, не слишком ли длинная гипотеза для отображения на экране. Гипотеза считается слишком длинной, если
     * при верстке в отведённых рамках экрана возникает 4 строки и более.
     */
    static boolean hasTooManyLines(Activity activity, RecognitionHypothesis[] hypotheses) {
        Resources resources = activity.getResources();
        // Text is laid out in the screen width minus the horizontal margin on each side, using the
        // configured text size.
        int width = LayoutMetrics.getScreenWidth(activity) - resources.getDimensionPixelOffset(DimensionIds.horizontalMargin) * 2;
        TextPaint paint = new TextPaint();
        paint.setTextSize(resources.getDimensionPixelSize(DimensionIds.textSize));
        for (RecognitionHypothesis hypothesis : hypotheses) {
            StaticLayout layout = new StaticLayout(hypothesis.getNormalized(), paint, width,
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            // The method returns on the first hypothesis that wraps onto a fourth line. An empty
            // array yields false.
            if (layout.getLineCount() > 3) {
                return true;
            }

        }
        return false;
    }

    static List<String> trimHypotheses(String[] hypotheses) {
        List<String> trimmedHypotheses = new ArrayList<String>(hypotheses.length);
        for (String hypothesis : hypotheses) {
            // Whitespace is trimmed before the dot check, so "yes. " becomes "yes".
            trimmedHypotheses.add(normalizeHypothesis(hypothesis.trim()));
        }
        return trimmedHypotheses;
    }
}
