/*
 * Shows the recognizer's alternative results as a list inside RecognizerActivity's panel. The
 * hypotheses arrive as a string array in the arguments bundle. Before they reach the adapter they
 * are trimmed, stripped of a final dot and given bold spans on the characters that differ between
 * them. Tapping an item logs it and reports it to the activity, and the retry button swaps in a
 * fresh RecognitionFragment. Each resume may play the wait sound and attaches one swipe listener
 * to both the list and the title. When the view is destroyed, the container animates back to peek
 * height.
 */
package ru.yandex.speechkit.gui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.config.SpeechConfig;
import ru.yandex.speechkit.ActivityLayoutIds;
import ru.yandex.speechkit.ViewIds;
import app.sound.SoundPlayer;
import androidx.fragment.app.Fragment;

public final class HypothesesFragment extends Fragment {

    static final String TAG = HypothesesFragment.class.getCanonicalName();

    private ListView hypothesesList;

    private TextView titleView;

    /**
     * Анимировать изменение высоты элемента
     *
     * @param finalHeight - будущая высота
     */
    private void animateHeight(final View target, final int finalHeight, final int screenHeight) {
        final ViewGroup.LayoutParams params = target.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(params.height, finalHeight);
        animator.setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animationValue = (Integer) animation.getAnimatedValue();
                params.height = animationValue;
                target.requestLayout();
                target.setTranslationY(screenHeight - animationValue);
            }
        });
        animator.start();
    }

    private String[] getHypotheses() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // This is the same key that newInstance writes. The method returns null when the
            // fragment was created without arguments.
            return arguments.getStringArray("HYPOTHESES_BUNDLE_KEY");
        }
        return null;
    }

    private RecognizerActivity getRecognizerActivity() {
        // The host must be a RecognizerActivity; any other activity makes this cast throw
        // ClassCastException.
        return (RecognizerActivity) getActivity();
    }

    private Spannable[] buildSpannables(List<String> hypotheses) {

        // Entries are keyed by hypothesis index. An index has no entry when no pair containing it
        // produced a two-list diff.
        SparseArray<Set<Integer>> highlights = HypothesisTextUtils.computeHighlights(hypotheses);
        List<Spannable> result = new ArrayList<Spannable>(hypotheses.size());
        for (int i = 0; i < hypotheses.size(); i++) {
            Set<Integer> selectors = highlights.get(i);
            SpannableStringBuilder spannableString = new SpannableStringBuilder(hypotheses.get(i));
            if (selectors != null && !selectors.isEmpty()) {
                for (Integer selector : selectors) {
                    // Each differing character gets its own one-character bold span, [selector,
                    // selector + 1). For example, "cat" and "cut" both get index 1 bolded.
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), selector, selector + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            result.add(spannableString);
        }
        return result.toArray(new Spannable[result.size()]);
    }

    /**
     * Создать новый фраг мент для списка гипотез
     *
     * @param hypotheses - гипотезы распознавания
     * @return HypothesesFragment
     */
    static HypothesesFragment newInstance(String[] hypotheses) {
        Bundle args = new Bundle();
        args.putStringArray("HYPOTHESES_BUNDLE_KEY", hypotheses);
        HypothesesFragment fragment = new HypothesesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void adjustHeight() {
        RecognizerActivity activity = getRecognizerActivity();
        final View container = activity.getContainer();
        int screenHeight = LayoutMetrics.getScreenHeight(activity);
        int peekHeight = LayoutMetrics.getPeekHeight(activity);

        // The animation runs only when the container height differs from peek height, such as
        // after the list was dragged up.
        if (container.getHeight() != peekHeight) {
            animateHeight(container, peekHeight, screenHeight);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ActivityLayoutIds.hypothesesFragment, container, false);

        final String[] hypotheses = getHypotheses();
        titleView = rootView.findViewById(ViewIds.title);
        hypothesesList = rootView.findViewById(ViewIds.hypothesesList);

        // No adapter is set when the arguments lack hypotheses or the layout lacks the list view.
        if (hypotheses != null && hypothesesList != null) {
            HypothesisAdapter adapter = new HypothesisAdapter(getActivity(), buildSpannables(HypothesisTextUtils.trimHypotheses(hypotheses)));
            hypothesesList.setAdapter(adapter);
            hypothesesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This indexes the original array, not the trimmed copy, so the reported text
                    // keeps its surrounding spaces and final dot.
                    String hypothesis = hypotheses[position];
                    LifecycleTracker.logHypothesisSelected(position, hypothesis);
                    getRecognizerActivity().reportResult(hypothesis);
                }
            });
        }

        rootView.findViewById(ViewIds.retryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LifecycleTracker.logRetry();
                // This replaces the current screen in the panel container. FragmentHelper skips
                // the swap if the activity is finishing.
                FragmentHelper.addFragmentSafely(getActivity(), RecognitionFragment.newInstanceWithEmptyScreen(true), RecognitionFragment.RECOGNITION_FRAGMENT_TAG);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The container shrinks back to peek height as this screen goes away. The view references
        // are cleared afterwards so none are held past the view's life.
        adjustHeight();
        hypothesesList = null;
        titleView = null;
    }

    void attachTouchListeners() {
        final RecognizerActivity activity = getRecognizerActivity();
        final ViewGroup container = getRecognizerActivity().getContainer();
        final int maxHeight = LayoutMetrics.getScreenHeight(activity);

        // Both views share one listener instance, so they share its drag state. The listener
        // resizes the container between peek height and full screen height.
        if (hypothesesList != null && titleView != null) {
            SwipePanelTouchListener listener = SwipePanelTouchListener.create(activity, hypothesesList, container, maxHeight, LayoutMetrics.getPeekHeight(activity));
            hypothesesList.setOnTouchListener(listener);
            titleView.setOnTouchListener(listener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The wait sound plays only when sound is enabled in SpeechConfig. The touch listeners are
        // reattached on every resume.
        if (SpeechConfig.getInstance().isSoundEnabled()) {
            SoundPlayer.getInstance().play(getRecognizerActivity().getSounds().getWaitSound());
        }
        attachTouchListeners();

        LifecycleTracker.logScreenShown();
    }

    /**
     * The adapter keeps its own reference to the spans so that getView can bind each Spannable,
     * bold spans included, straight into the row's TextView.
     */
    private static class HypothesisAdapter extends ArrayAdapter<Spannable> {

        private final Spannable[] items;

        public HypothesisAdapter(Context context, Spannable[] items) {
            super(context, ActivityLayoutIds.hypothesisItem, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = getContext();
            View view = convertView;
            final ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // for newly inflated rows.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(ActivityLayoutIds.hypothesisItem, parent, false);
                holder = new ViewHolder();
                holder.label = view.findViewById(ViewIds.hypothesisText);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.label.setText(items[position]);
            return view;
        }

        static class ViewHolder {
            public TextView label;
        }
    }
}
