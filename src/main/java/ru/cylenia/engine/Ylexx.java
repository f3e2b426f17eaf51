/*
 * Runs a three-page editor for a lexicon of key=form lines kept in one file in the app's private
 * storage. On the middle page, watchers on the word and form boxes build the current key=form
 * entry, find where the word falls among the loaded lines and show the neighbouring lines above
 * and below. Save and delete need two taps within two seconds. Each then sorts the in-memory
 * array, rewrites the whole file through writeLexFile and resets the fields. The first page builds
 * inflected variants of the entry from the ending tables in RussianTextFormatter, which can be
 * spoken or merged into the file. The third page shows RussianTextFormatter.recentText so that a
 * selection can be sent to the word box.
 */
package ru.cylenia.engine;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.core.text.HtmlCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.yandex.speechkit.Synthesizer;

public class Ylexx extends Activity {

	private Button titleButton;
	private EditText wordEditText;
	private EditText formEditText;
	private TextView prevLineView;
	private TextView curLineView;
	private TextView nextLineView;
	private TextView pageText;
	/**
	 * Seventeen checkboxes on the variants page; box i shows and selects ending i of variantSet.
	 * onCreate fills the array by looking each box up by its tag after adding it to the layout.
	 */
	private final CheckBox[] variantBoxes = new CheckBox[17];
	private Button speakVariantsButton;
	private Button saveVariantsButton;
	private Button posButton;
	private Button speakButton;
	private Button vowelOButton;
	private Button suffixAButton;
	private Button suffixAyaButton;
	private Button suffixEmButton;
	/**
	 * Plays the short tone used whenever an action is refused or a move reaches the start or end
	 * of the list; released in onDestroy.
	 */
	private final ToneGenerator beeper = new ToneGenerator(AudioManager.STREAM_DTMF,75);
	private Context appContext;
	/**
	 * Timer of the status message that showStatus is currently showing; null when none is pending,
	 * which lets the page listener put the entry count back in the title.
	 */
	private Timer resetTimer = null;
	/**
	 * In-memory lexicon: index 0 holds the begin marker, the last index the end marker, and
	 * 1..entryCount the entries in file or sorted order.
	 */
	private String[] lines;
	private Synthesizer synthesizer = null;
	private ViewPager pager;
	private File lexFile;
	/**
	 * Mirror of the word box, kept current by its watcher.
	 */
	private String wordText = "";
	/**
	 * Mirror of the form box, kept current by its watcher.
	 */
	private String formText = "";
	/**
	 * Current entry: trimmed word and form joined by '=', lowercased unless it contains a double
	 * quote.
	 */
	private String entry = "";
	/**
	 * Text read by the speak button: the typed entry while editing, or the middle-row lexicon line
	 * after a move.
	 */
	private String speakLine = "=";
	/**
	 * Time of the first tap of a two-tap confirmation; set to 0 after a confirmed action or a
	 * refused save, so the next tap starts over.
	 */
	private long lastTapTime;
	// The button whose first tap set lastTapTime; only a second tap on it confirms.
	private int tapButton;
	private ClipboardManager clipboard;
	/**
	 * Form kept from the last save or delete so that Paste can put it back in the form box;
	 * emptied once used.
	 */
	private String pendingForm = "";
	/**
	 * Number of real entries, not counting the two marker lines.
	 */
	private int entryCount = 0;
	/**
	 * Index in lines of the entry shown in the middle row; 0 marks an empty lexicon.
	 */
	private int currentIndex = 1;
	/**
	 * Ending table now offered on the variants page; compared by content with the
	 * RussianTextFormatter tables to tell which one it is.
	 */
	private String[] variantSet;
	/**
	 * key=form lines built by lexSpeakVariants from the checked boxes and merged into the file by
	 * saveVariantList; null when none were built.
	 */
	private String[] variantLines;
	/**
	 * Pager page now shown: 0 variants, 1 editor, 2 text.
	 */
	private int pageIndex = 1;
	/**
	 * Noun passes a set flag on from nounNext to adjectiveNext to verbNext and back. Each flag
	 * names the part of speech the next Noun call moves to, and Variant reads it to choose which
	 * cycle of ending tables to advance.
	 */
	private boolean adjectiveNext;
	private boolean nounNext;
	private boolean verbNext;
	/**
	 * Set while a delayed save or delete is queued, so further taps during the 100 ms delay are
	 * ignored; cleared by the action itself and by edits and moves.
	 */
	private boolean busy;
	private MediaPlayer player = null;
	/**
	 * Switches the О button and the three suffix buttons between their two sets of letters and
	 * ending tables.
	 */
	private boolean altMode;
	/**
	 * altMode as captured at the first tap of a save, brought back by Paste.
	 */
	private boolean savedAltMode;
	/**
	 * Set after the word watcher has placed currentIndex on the line just before the typed word;
	 * moveUp, moveDown and deleteEntry use it to adjust their step.
	 */
	private boolean hasPendingMove;
	/**
	 * True when the last neighbour row that the word watcher checked has the same key as the typed
	 * word; makes the save prompt beep.
	 */
	private boolean duplicateFound;
	/**
	 * Cursor positions that Paste and switchFocus restore. savedCursorSecond holds the position
	 * plus one, so 0 means unset: a form cursor at 0 is kept as 1 and restored as 0.
	 */
	private int savedCursorFirst, savedCursorSecond;
	/**
	 * Cursor positions captured by saveCursors and copied into the fields above by
	 * restoreSelectionState.
	 */
	private int cursorFirstNow, cursorSecondNow;
	/**
	 * Positions in the ending tables that rA, rAYA and rEM insert next, one per table; each wraps
	 * back to 0 at its table's length.
	 */
	private int pluralIndex, adjIndex, verbIndex, reflexiveIndex, participleIndex, verbBIndex;
	/**
	 * Snapshot of the rotation indices taken by saveCursors() and restored by
	 * restoreSelectionState(). Paste can then bring back the button labels that were showing before a
	 * save.
	 */
	private int savedPluralIndex, savedAdjIndex, savedVerbIndex, savedReflexiveIndex, savedParticipleIndex, savedVerbBIndex;

	/**
	 * Builds the three pager pages, wires their listeners, loads the lexicon file and finally
	 * takes any text shared by the launching intent. The row views and title button are found
	 * before loadLexFile runs, because it writes into them. The pager opens on the editor page.
	 */
	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		lexFile = new File(getFilesDir(), "Yandex.lexx");
		appContext = getApplicationContext();
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		lines = new String[] {" ★ Beginning of Yandex.lexx ★", "★ End of Yandex.lexx ★"};
		List<View> views = new ArrayList<>();
		// Build main layout pages //
		View pageVars = View.inflate(this, R.layout.page_var, null);
		int idx = 0;
		LinearLayout linearLayout = pageVars.findViewById(R.id.linearLayout);
		speakVariantsButton = pageVars.findViewById(R.id.btn_SpeakVariants);
		saveVariantsButton = pageVars.findViewById(R.id.btn_SaveVariants);
		posButton = pageVars.findViewById(R.id.btn_Noun);
		// Each new box is tagged chBox0..chBox16 and added to the layout. The array slot is filled
		// by looking the box up by that tag, because assigning to the loop variable b does not
		// store into the array.
		for (CheckBox b : variantBoxes) {
			b = new CheckBox(this);
			b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			b.setChecked(true);
			b.setTag("chBox" + idx);
			linearLayout.addView(b);
			variantBoxes[idx] = pageVars.findViewWithTag("chBox" + idx);
			idx++;
		}
		// Box 16 starts unchecked; for verb tables its listener below uses it as a toggle.
		variantBoxes[16].setChecked(false);
		// Update variants //
		variantBoxes[14].setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Checking box 14 while the masculine noun table is shown on the variants page clears
			// boxes 1-11 and box 14 itself and checks 13, leaving 0, 12, 15 and 16 as they were.
			// Unchecking box 14 re-enters this listener with false, which does nothing.
			if (isChecked && pageIndex == 0 && Arrays.equals(variantSet, RussianTextFormatter.nounEndingsMasc)) {
				variantBoxes[1].setChecked(false);
				variantBoxes[2].setChecked(false);
				variantBoxes[3].setChecked(false);
				variantBoxes[4].setChecked(false);
				variantBoxes[5].setChecked(false);
				variantBoxes[6].setChecked(false);
				variantBoxes[7].setChecked(false);
				variantBoxes[8].setChecked(false);
				variantBoxes[9].setChecked(false);
				variantBoxes[10].setChecked(false);
				variantBoxes[11].setChecked(false);
				variantBoxes[13].setChecked(true);
				variantBoxes[14].setChecked(false);
			}
		});
		// For verb sets, box 16 flips between two groups: 8-11 against 12-15. Which way it goes
		// depends on whether 15 is currently checked. It then resets itself to unchecked; that
		// reset re-enters this listener, which acts only when the box gets checked.
		variantBoxes[16].setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked && (Arrays.equals(variantSet, RussianTextFormatter.verbEndingsI) || Arrays.equals(variantSet, RussianTextFormatter.verbEndingsStressed) ||
					Arrays.equals(variantSet, RussianTextFormatter.verbEndingsII))) {
				if (variantBoxes[15].isChecked()) {
					variantBoxes[8].setChecked(true);
					variantBoxes[9].setChecked(true);
					variantBoxes[10].setChecked(true);
					variantBoxes[11].setChecked(true);
					variantBoxes[12].setChecked(false);
					variantBoxes[13].setChecked(false);
					variantBoxes[14].setChecked(false);
					variantBoxes[15].setChecked(false);
				} else {
					variantBoxes[8].setChecked(false);
					variantBoxes[9].setChecked(false);
					variantBoxes[10].setChecked(false);
					variantBoxes[11].setChecked(false);
					variantBoxes[12].setChecked(true);
					variantBoxes[13].setChecked(true);
					variantBoxes[14].setChecked(true);
					variantBoxes[15].setChecked(true);
				}
				variantBoxes[16].setChecked(false);
			}
		});
		views.add(pageVars);
		View pageLex = View.inflate(this, R.layout.ylexx, null);
		titleButton = pageLex.findViewById(R.id.btn_Title);
		wordEditText = pageLex.findViewById(R.id.edittext1);
		formEditText = pageLex.findViewById(R.id.edittext2);
		prevLineView = pageLex.findViewById(R.id.textview1);
		curLineView = pageLex.findViewById(R.id.textview2);
		nextLineView = pageLex.findViewById(R.id.textview3);
		Button insertStressButton = pageLex.findViewById(R.id.btn_Plus);
		Button pasteButton = pageLex.findViewById(R.id.btn_Paste);
		Button saveButton = pageLex.findViewById(R.id.btn_Save);
		speakButton = pageLex.findViewById(R.id.btn_Speak);
		Button tcyButton = pageLex.findViewById(R.id.btn_TC);
		vowelOButton = pageLex.findViewById(R.id.btn_O);
		Button buttonE = pageLex.findViewById(R.id.buttonE);
		suffixAButton = pageLex.findViewById(R.id.btn_A);
		suffixAyaButton = pageLex.findViewById(R.id.btn_AYA);
		suffixEmButton = pageLex.findViewById(R.id.btn_EM);
		ImageButton buttonLeft = pageLex.findViewById(R.id.btn_Left);
		ImageButton buttonUpDown = pageLex.findViewById(R.id.btn_UpDown);
		ImageButton buttonRight = pageLex.findViewById(R.id.btn_Right);
		ImageButton buttonDel = pageLex.findViewById(R.id.btn_Del);
		Button buttonAlt = pageLex.findViewById(R.id.btn_Alt);
		Button buttonQuot = pageLex.findViewById(R.id.btn_Quot);
		Button buttonSpace = pageLex.findViewById(R.id.btn_Sp);
		// Captions are HTML: the main glyph plus a coloured subscript, mostly the letter that a
		// long press inserts.
		insertStressButton.setText(HtmlCompat.fromHtml("+<sub><font color='#009999'>-</font></sub>", 0));
		tcyButton.setText(HtmlCompat.fromHtml("ц+тс<sub><small><font color='#009999'>regex</font></small></sub>", 0));
		vowelOButton.setText(altMode ? HtmlCompat.fromHtml("и<sub><font color='#009999'>ы</font></sub>", 0) : HtmlCompat.fromHtml("о<sub><font color='#009999'>а</font></sub>", 0));
		buttonE.setText(HtmlCompat.fromHtml("э<sub><font color='#009999'>ь</font></sub>", 0));
		buttonAlt.setText(HtmlCompat.fromHtml("ALT<sub><font color='#009999'>alt</font></sub>", 0));
		buttonQuot.setText(HtmlCompat.fromHtml("\"  \"<sub><font color='#009999'>ё</font></sub>", 0));
		buttonSpace.setText(HtmlCompat.fromHtml("space<sub><font color='#009999'>в</font></sub>", 0));
		vowelOButton.setText(HtmlCompat.fromHtml("о<sub><font color='#009999'>а</font></sub>", 0));
		suffixAButton.setText(HtmlCompat.fromHtml("-а<sub><font color='#009999'>л</font></sub>", 0));
		suffixAyaButton.setText(HtmlCompat.fromHtml("-ая<sub><font color='#009999'>й</font></sub>", 0));
		suffixEmButton.setText("-ем");
// Setup long-press listeners //
		insertStressButton.setOnLongClickListener(view -> insertDash());
		tcyButton.setOnLongClickListener(view -> insertRegex());
		vowelOButton.setOnLongClickListener(view -> insertVowelA());
		buttonE.setOnLongClickListener(view -> insertSoftSign());
		suffixAButton.setOnLongClickListener(view -> insertLetterL());
		suffixAyaButton.setOnLongClickListener(view -> insertShortI());
		pasteButton.setOnLongClickListener(view -> pasteClip());
		saveButton.setOnLongClickListener(view -> showPage());
		buttonLeft.setOnLongClickListener(view -> homeCursor());
		buttonUpDown.setOnLongClickListener(view -> showKeyboard());
		buttonRight.setOnLongClickListener(view -> endCursor());
		buttonDel.setOnLongClickListener(view -> forwardDeleteLater(view));
		buttonAlt.setOnLongClickListener(view -> lowerCaseWord(view));
		buttonQuot.setOnLongClickListener(view -> insertYo(view));
		buttonSpace.setOnLongClickListener(view -> insertVe(view));
// Setup text boxes //
		wordEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					wordText = s.toString();
					if (!wordText.isEmpty()) {
						// A non-empty typed word also becomes the word that Paste brings back.
						RussianTextFormatter.pasteWord = wordText;
					}
					// Each change to the word copies it into the form box, or a pair of quotes
					// when it contains regex. That fires the form watcher, which rebuilds the
					// entry, so typing a word discards the previous form.
					formEditText.setText(wordText.contains("regex") ? "\"\"" : wordText);
					// Clears the busy guard, so save and delete taps are accepted again after an
					// edit.
					busy = false;
					curLineView.setTextColor(0xff55ff00);
// Find the position of the word in the lexx //
					if (!wordText.equals("")) {
						// The lookup needs at least one entry; with none, lines holds only the two
						// markers.
						if (entryCount > 0) {
							int x = 0;
							int idx = 0;
							// For each prefix of the word in turn, finds the first line that sorts
							// after it; idx ends as the line before that stop on the last pass,
							// which uses the whole word. Example with lines [start, аб=x, ав=y,
							// end] and the word ав: prefix а stops at аб=x, giving idx 0; prefix
							// ав passes аб=x and stops at ав=y, giving idx 1.
							for (int j = 1; j <= wordText.length(); j++) {
								String prefix = wordText.substring(0, j);
								for (String item : lines) {
									if (item.compareTo(prefix) > 0 && x > 0) {
										idx = x - 1;
										x = 0;
										break;
									}
									x++;
								}
							}
// Update screen //
							String item = lines[idx];
							prevLineView.setText(item);
							currentIndex = idx;
							hasPendingMove = true;
							// A line counts as a duplicate when its key, the text before the first
							// '=', equals the typed word; such a row is drawn in red.
							if (item.contains(wordText + "=") && item.indexOf("=") == wordText.length()) {
								prevLineView.setTextColor(0xffff6666);
								duplicateFound = true;
							} else {
								prevLineView.setTextColor(0xff009999);
								duplicateFound = false;
							}
							// Continuing the example, the lower row shows ав=y, whose key matches
							// the word, so it turns red.
							item = idx < lines.length ? lines[idx + 1] : item;
							nextLineView.setText(item);
							if (item.contains(wordText + "=") && item.indexOf("=") == wordText.length()) {
								nextLineView.setTextColor(0xffff6666);
								duplicateFound = true;
							} else {
								nextLineView.setTextColor(0xff009999);
								duplicateFound = false;
							}
						}
					} else {
// Restore the lines around the current entry //
						if (currentIndex > 0) {
							prevLineView.setText(lines[currentIndex - 1]);
							curLineView.setText(lines[currentIndex]);
							nextLineView.setText(lines[currentIndex + 1]);
							speakLine = lines[currentIndex];
						} else {
							prevLineView.setText(lines[0]);
							nextLineView.setText(lines[1]);
						}
					}
				}
			}
		});
		formEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					formText = s.toString();
					// Example: word Кот with form к+от gives the entry кот=к+от; an entry with a
					// double quote keeps its case.
					entry = wordText.trim() + "=" + formText.trim();
					entry = entry.contains("\"") ? entry : entry.toLowerCase();
					// The typed entry becomes what the speak button reads and fills the middle
					// row.
					speakLine = entry;
					curLineView.setText(entry);
				}
			}
		});
		views.add(pageLex);
		View pageReg = View.inflate(this, R.layout.page, null);
		pageText = pageReg.findViewById(R.id.text_view);
		pageText.setText(RussianTextFormatter.recentText);
		// A selection on the text page gets a custom menu without select-all. Choosing any item
		// sends the selection to the editor instead.
		pageText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.removeItem(android.R.id.selectAll);
				return true;
			}
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// After 100 ms the current selection, with '+' marks removed, goes into the word
				// box and the clipboard, and the pager returns to the editor page. Returning true
				// marks the item as handled, so its own action does not run.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					String str = pageText.getText().subSequence(pageText.getSelectionStart(), pageText.getSelectionEnd()).toString().replace("+", "");
					wordEditText.setText(str);
					wordEditText.setSelection(str.length());
					clipboard.setPrimaryClip(ClipData.newPlainText("lbl", str));
					pager.setCurrentItem(1);
				}, 100);
				return true;
			}
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// False: the menu needs no update after it is created.
				return false;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {}
		});
		views.add(pageReg);
// Setup pager //
		pager = new ViewPager(this);
		pager.setAdapter(new ViewListPagerAdapter(views));
		pager.setCurrentItem(1);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override public void onPageScrollStateChanged(int i) {}
			@Override public void onPageSelected(int i) {
				// On the editor page the title shows the entry count unless a status message is
				// still timed. Speech started from the variants page is stopped, and focus returns
				// to the word box.
				if (i == 1) {
					if (resetTimer == null) {
						titleButton.setText("" + entryCount);
					}
					if (pageIndex == 0) {
						stopSpeech();
					}
					pager.clearFocus();
					wordEditText.requestFocus();
				}
				// Opening the variants page restarts the part-of-speech cycle at the noun step
				// with no table chosen, then rebuilds the variant list through Noun.
				if (i == 0) {
					nounNext = true;
					verbNext = adjectiveNext = false;
					variantSet = null;
					Noun(null);
				}
				if (i == 2) {
					// Scrolls the text page one pixel at a time until it reaches the bottom.
					while (pageText.canScrollVertically(1)) {
						pageText.scrollBy(0, 1);
					}
				}
				// pageIndex is updated last, so the checks above still see the page being left.
				pageIndex = i;
			}
		});
		setContentView(pager);
		// loadLexFile writes into the three rows and the title, so it runs after they have been
		// found.
		loadLexFile();
		wordEditText.requestFocus();
		Intent intent = getIntent();
// Check for shared text //
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		// Shared text is trimmed and, if not empty, put in the word box and on the clipboard.
		if (sharedText != null) {
			sharedText = sharedText.trim();
			if (sharedText.length() > 0) {
				wordEditText.setText(sharedText);
				wordEditText.setSelection(sharedText.length());
				clipboard.setPrimaryClip(ClipData.newPlainText("lbl", sharedText));
			}
		}
	}

	/**
	 * Back returns to the editor page from either side page; only on the editor page does it leave
	 * the activity.
	 */
	@Override
	public void onBackPressed() {
		if (pageIndex != 1) {
			pager.setCurrentItem(1);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Releases the tone generator created with the activity.
	 */
	@Override
	protected void onDestroy() {
		beeper.release();
		super.onDestroy();
	}
// Core functions //
	private void loadLexFile() {
		// Reads the lexicon file into lines, framed by the two markers. A line is kept only when,
		// after trimming, it has an '=' past its first character and does not end in '='. Lines
		// keep their file order and are not sorted here. A failed read shows a dialog; a missing
		// or empty file shows a message.
		List<String> list = new ArrayList<>(0);
		String line;
		StringBuilder sb = new StringBuilder();
		if (lexFile.exists() && lexFile.length() > 0) {
			try (BufferedReader bReader = new BufferedReader(new FileReader(lexFile.toString()))) {
				while ((line = bReader.readLine()) != null) {
					line = line.trim();
					if (line.indexOf('=') > 0 && !line.endsWith("=")) {
						list.add(line);
					}
				}
			} catch (Exception e) {
				SpeechUtil.showDialog(this, "Yandex.lexx Error", "");
			}
		} else {
			SpeechUtil.showMessage(appContext, "Yandex.lexx not found");
		}
		if (!list.isEmpty()) {
			// toArray also sets entryCount to the number of kept lines; lines gets two extra slots
			// for the markers.
			String[] arr = list.toArray(new String[entryCount = list.size()]);
			lines = new String[entryCount + 2];
			int idx = 0;
			lines[idx] = " ★ Beginning of Yandex.lexx ★";
			lines[entryCount + 1] = "★ End of Yandex.lexx ★";
// Copy entries and collect duplicate keys //
			int firstDuplicate = 1;
			// Copies entry i into lines[i+1] and compares its key, the text before the first '=',
			// with the previous entry's key. Equal neighbours are collected for a dialog, and the
			// earlier full line of the first such pair becomes the Paste word. Only adjacent
			// repeats are found.
			for (int i = 0; i < entryCount; i++) {
				idx++;
				lines[idx] = arr[idx - 1];
				if (idx > 1) {
					String previous = lines[idx - 1].substring(0, lines[idx - 1].indexOf("="));
					String current = lines[idx].substring(0, lines[idx].indexOf("="));
					if (previous.equals(current)) {
						sb.append(lines[idx-1]).append('\n').append(lines[idx]).append('\n');
						if (firstDuplicate == 1) {
							RussianTextFormatter.pasteWord = lines[idx-1];
							firstDuplicate = 0;
						}
					}
				}
			}
			if (sb.length() > 0) {
				SpeechUtil.showDialog(this, " Double entries ", sb.toString());
			}
			sb.setLength(0);
			// Starts the view at the first entry.
			prevLineView.setText(lines[0]);
			curLineView.setText(lines[1]);
			nextLineView.setText(lines[2]);
			speakLine = lines[1];
			currentIndex = 1;
		} else {
			// No entries: the rows show the two markers, and currentIndex 0 marks the empty state
			// for the word watcher.
			prevLineView.setText(lines[0]);
			nextLineView.setText(lines[1]);
			currentIndex = 0;
		}
		titleButton.setText(entryCount + "");
	}

	/**
	 * Undoes any rotation and alt switching made since the first tap of the last save, using the
	 * snapshot from saveCursors. The captured cursors become the ones that Paste and switchFocus
	 * use.
	 */
	private void restoreSelectionState() {
		altMode = savedAltMode;
		savedCursorFirst = cursorFirstNow;
		savedCursorSecond = cursorSecondNow;
		pluralIndex = savedPluralIndex;
		adjIndex = savedAdjIndex;
		verbIndex = savedVerbIndex;
		reflexiveIndex = savedReflexiveIndex;
		participleIndex = savedParticipleIndex;
		verbBIndex = savedVerbBIndex;
	}

	/**
	 * Clears both boxes and the entry after a save or delete and shows the first entry again.
	 * Clearing the word box runs its watcher, which redraws the rows from the old currentIndex;
	 * the rows are then redrawn for index 1. Reads lines[2], so lines must hold at least one
	 * entry.
	 */
	private void resetFields() {
		wordEditText.setText("");
		formEditText.setText("");
		entry = "";
		formText = "";
		wordText = "";
		speakLine = lines[1];
		pluralIndex = adjIndex = verbIndex = reflexiveIndex = participleIndex = verbBIndex = 0;
		savedCursorFirst = savedCursorSecond = 0;
		currentIndex = 1;
		hasPendingMove = false;
		duplicateFound = false;
		prevLineView.setTextColor(0xff009999);
		curLineView.setTextColor(0xff55ff00);
		nextLineView.setTextColor(0xff009999);
		prevLineView.setText(lines[currentIndex - 1]);
		curLineView.setText(lines[currentIndex]);
		nextLineView.setText(lines[currentIndex + 1]);
		wordEditText.requestFocus();
		vowelOButton.setText(HtmlCompat.fromHtml("о<sub><font color='#009999'>а</font></sub>", 0));
		suffixAButton.setText(HtmlCompat.fromHtml("-а<sub><font color='#009999'>л</font></sub>", 0));
		suffixAyaButton.setText(HtmlCompat.fromHtml("-ая<sub><font color='#009999'>й</font></sub>", 0));
		suffixEmButton.setText("-ем");
	}

	/**
	 * Writes the newline-terminated entries in sb as the whole file in UTF-8, then rebuilds lines
	 * from the same text with the markers around it and recounts entryCount. Does nothing when sb
	 * is empty, and empties sb as a side effect. Afterwards it lists adjacent equal keys in a
	 * dialog or shows Ok!. Any exception is shown in a dialog and returns before the activity
	 * launch.
	 */
	private void writeLexFile(StringBuilder sb) {
		StringBuilder localStringBuilder = new StringBuilder();
		String[] keyAndForm;
		if (sb.length() > 0) {
			try {
				try (FileOutputStream os = new FileOutputStream(lexFile)) {
					os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				}
				localStringBuilder.append(" ★ Beginning of Yandex.lexx ★").append('\n').append(sb).append("★ End of Yandex.lexx ★");
				sb.setLength(0);
				// Each entry in sb ends in a newline, so splitting yields the begin marker, one
				// entry per slot and the end marker last.
				lines = localStringBuilder.toString().split("\n");
				localStringBuilder.setLength(0);
				entryCount = lines.length - 2;
				int firstDuplicate = 1;
				// Compares each adjacent pair of entries in 1..entryCount by key; the key of the
				// first repeat becomes the Paste word.
				for (int i = 2; i <= entryCount; i++) {
					String previous = lines[i - 1].substring(0, lines[i - 1].indexOf("="));
					String current = lines[i].substring(0, lines[i].indexOf("="));
					if (previous.equals(current)) {
						localStringBuilder.append(lines[i-1]).append('\n').append(lines[i]).append('\n');
						if (firstDuplicate == 1) {
							keyAndForm = lines[i-1].split("=");
							RussianTextFormatter.pasteWord = keyAndForm[0];
							firstDuplicate = 0;
						}
					}
				}
				if (localStringBuilder.length() > 0) {
					SpeechUtil.showDialog(this, " Double entries ", localStringBuilder.toString());
				} else {
					showStatus("    Ok!");
				}
				localStringBuilder.setLength(0);
			} catch (Exception e) {
				SpeechUtil.showDialog(this, "Write Error", "" + e);
				return;
			}
			try {
				// After a successful write, an activity of another package is started by explicit
				// component name. A failure to start it, such as the activity not being installed,
				// is ignored.
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("ru.cylenia.speechkit","ru.cylenia.speechkit.Cnct"));
				startActivity(intent);
			} catch (Exception e) {
				// No action.
			}
		}
	}

	/**
	 * Snapshots altMode, both cursor positions and the six rotation indices at the first tap of a
	 * save, for Paste to restore. The form cursor is stored plus one, so that 0 can mean unset in
	 * switchFocus.
	 */
	private void saveCursors() {
		savedAltMode = altMode;
		cursorFirstNow = wordEditText.getSelectionStart();
		cursorSecondNow = formEditText.getSelectionStart() + 1;
		savedPluralIndex = pluralIndex;
		savedAdjIndex = adjIndex;
		savedVerbIndex = verbIndex;
		savedReflexiveIndex = reflexiveIndex;
		savedParticipleIndex = participleIndex;
		savedVerbBIndex = verbBIndex;
	}

	/**
	 * Speech counts as in progress while the handle for the engine selected by Main.useSpeechKit
	 * is non-null; stopSpeech sets both handles to null.
	 */
	private boolean isSpeaking() {
		return (Main.useSpeechKit ? synthesizer != null : player != null);
	}

	/**
	 * Inserts the text at the cursor of whichever box has focus and moves that cursor one place
	 * right. setText fires the box's watcher, so the entry and rows update just as they do for
	 * typing.
	 */
	private void insertAtCursor(String insert) {
		int pos;
		Editable str;
		if (wordEditText.isFocused()) {
			pos = wordEditText.getSelectionStart();
			str = wordEditText.getText();
			wordEditText.setText(str.insert(pos, insert));
			wordEditText.setSelection(pos + 1);
		}
		if (formEditText.isFocused()) {
			pos = formEditText.getSelectionStart();
			str = formEditText.getText();
			formEditText.setText(str.insert(pos, insert));
			formEditText.setSelection(pos + 1);
		}
	}

	/**
	 * Shows a message for 2.5 seconds. The confirmation prompt goes on the save-variants button
	 * when a side page is shown. Otherwise the message goes in the title, magenta for the prompt
	 * and green for anything else. Starting a new message cancels the previous timer.
	 */
	private void showStatus(String s) {
		if (resetTimer != null) {
			resetTimer.cancel();
			resetTimer = null;
		}
		if (pageIndex != 1 && s.equals("Are you sure?")) {
			saveVariantsButton.setTextColor(0xffff00ff);
			saveVariantsButton.setText("Sure?");
		} else {
			titleButton.setTextColor(s.equals("Are you sure?") ? 0xffff00ff : 0xff00ff00);
			titleButton.setTypeface(null, Typeface.ITALIC);
			titleButton.setText(s);
		}
		Timer timer = resetTimer = new Timer();
		timer.schedule(new TimerTask() {
			// Runs on the UI thread: puts the entry count back in the title and restores the
			// normal Save caption.
			private void resetStatus() {
				// A newer message's timer resets the title in its turn.
				if (resetTimer != timer) {
					return;
				}
				resetTimer = null;
				titleButton.setTextColor(0xffffffff);
				titleButton.setTypeface(null, Typeface.NORMAL);
				titleButton.setText("" + entryCount);
				saveVariantsButton.setTextColor(0xffff0000);
				saveVariantsButton.setText("Save");
			}

			@Override
			public void run() {
				// The timer's own thread only posts the reset and then ends its timer.
				runOnUiThread(this::resetStatus);
				timer.cancel();
			}
		}, 2500);
	}
// Speech //
	private void speakInThread(String s, View v) {
		// Runs on the worker thread started by speakLineNow and keeps the returned player, so that
		// isSpeaking and stopSpeech can see it.
		player = SpeechUtil.fetchSpeech(this, s, v);
	}

	/**
	 * Turns the pressed button red while speaking. The synthesizer path is called directly; the
	 * player path runs on a new thread.
	 */
	private void speakLineNow(String s, View v) {
		v.setBackgroundColor(0xffff0000);
		if (Main.useSpeechKit) {
			synthesizer = SpeechUtil.synthesize(this, s, v);
		} else {
			new Thread(() -> speakInThread(s, v)).start();
		}
	}

	/**
	 * Resets both speak buttons to the idle colour and releases whichever speech handle exists.
	 */
	private void stopSpeech() {
		speakVariantsButton.setBackgroundColor(0xff222222);
		speakButton.setBackgroundColor(0xff222222);
		if (synthesizer != null) {
			synthesizer.destroy();
			synthesizer = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Moves the rows one entry down and beeps at the last entry. After a word search currentIndex
	 * is the line before the word, so one step shows the line after it. Example: with idx 1 from
	 * the search, the middle row shows ав=y.
	 */
	private void moveDown() {
		if (hasPendingMove) {
			hasPendingMove = false;
		}
		busy = false;
		curLineView.setTextColor(0xff55ff00);
		nextLineView.setTextColor(0xff009999);
		if (currentIndex < entryCount) {
			currentIndex++;
			prevLineView.setText(lines[currentIndex - 1]);
			curLineView.setText(lines[currentIndex]);
			nextLineView.setText(lines[currentIndex + 1]);
			speakLine = lines[currentIndex];
		} else {
			beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
		}
	}

	/**
	 * Deletes the middle-row entry on a confirmed second tap; the first tap turns that entry red
	 * and asks. If a word search left hasPendingMove set, the first tap steps down one line first,
	 * so the entry offered is the one below the search position. At the end of the list it beeps
	 * and does not ask.
	 */
	private void deleteEntry() {
		// A second tap within two seconds confirms the deletion
		if (2000 > System.currentTimeMillis() - lastTapTime && tapButton == R.id.btn_Delete) {
			lastTapTime = 0;
			// Only one entry left: the lexicon is emptied in memory, the file is removed and the
			// rows show just the markers.
			if (lines.length == 3) {
				wordEditText.setText("");
				formEditText.setText("");
				lines = new String[] {" ★ Beginning of Yandex.lexx ★", "★ End of Yandex.lexx ★"};
				speakLine = entry = formText = wordText = "";
				currentIndex = entryCount = 0;
				hasPendingMove = false;
				duplicateFound = false;
				prevLineView.setTextColor(0xff009999);
				curLineView.setTextColor(0xff55ff00);
				nextLineView.setTextColor(0xff009999);
				prevLineView.setText(lines[0]);
				nextLineView.setText(lines[1]);
				wordEditText.requestFocus();
				if(lexFile.delete()) {
					SpeechUtil.showMessage(appContext, "Yandex.lexx has been deleted");
				}
				busy = false;
				return;
			}
			StringBuilder sb = new StringBuilder();
			// The deleted key and form are kept for Paste.
			String[] keyAndForm = lines[currentIndex].split("=");
			RussianTextFormatter.pasteWord = keyAndForm[0];
			pendingForm = keyAndForm[1];
			// The emptied slot becomes a single space, which sorts before the begin marker (a
			// space then ★). After sorting, index 0 holds that space, 1 the begin marker and
			// 2..entryCount the remaining entries, and only those entries are written.
			lines[currentIndex] = " ";
			currentIndex--;
			Arrays.sort(lines);
			for (int i = 2; i <= entryCount; i++) {
				sb.append(lines[i]).append('\n');
			}
			writeLexFile(sb);
			resetFields();
		} else {
			if (hasPendingMove) {
				hasPendingMove = false;
				if (currentIndex < entryCount) {
					currentIndex++;
				} else {
					beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
					prevLineView.setText(lines[currentIndex - 1]);
					curLineView.setText(lines[currentIndex]);
					nextLineView.setText(lines[currentIndex + 1]);
					speakLine = lines[currentIndex];
					busy = false;
					return;
				}
			}
			// First tap: records the time and button, redraws the rows around the chosen entry and
			// shows the prompt.
			lastTapTime = System.currentTimeMillis();
			tapButton = R.id.btn_Delete;
			prevLineView.setText(lines[currentIndex - 1]);
			curLineView.setText(lines[currentIndex]);
			nextLineView.setText(lines[currentIndex + 1]);
			speakLine = lines[currentIndex];
			curLineView.setTextColor(0xffff3333);
			nextLineView.setTextColor(0xff009999);
			showStatus("Are you sure?");
		}
		busy = false;
	}

	/**
	 * On a confirmed second tap, merges the variant lines into the lexicon and writes the result.
	 * lexSpeakVariants(null) fills variantLines without speaking. If speech is playing, that call
	 * only stops it and leaves variantLines null, so the save beeps instead. The first tap
	 * snapshots the cursors and asks for confirmation.
	 */
	private void saveVariantList() {
		if (2000 > System.currentTimeMillis() - lastTapTime && tapButton == R.id.btn_SaveVariants) {
			lastTapTime = 0;
			StringBuilder sb = new StringBuilder();
			pendingForm = formText;
			lexSpeakVariants(null);
			if (variantLines == null) {
				beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
				busy = false;
				return;
			}
			for (String element : lines) {
				// Keeps the real entries; the marker lines hold no '='.
				if (!element.equals("=") && element.contains("=")) {
					sb.append(element).append('\n');
				}
			}
			for (String element : variantLines) {
				sb.append(element).append('\n');
			}
			String[] list = sb.toString().split("\n");
			sb.setLength(0);
			// Sorting brings identical lines together, so the loop keeps one copy of each and
			// drops empty lines. Example: [а=1, б=2] plus [б=2, в=3] gives а=1, б=2, в=3.
			Arrays.sort(list);
			String last = "";
			for(String element : list) {
				if (element != null) {
					if(0 < element.length()) {
						if (!element.equals(last)) {
							last = element;
							sb.append(last).append('\n');
						}
					}
				}
			}
			writeLexFile(sb);
			pager.setCurrentItem(1);
			resetFields();
		} else {
			lastTapTime = System.currentTimeMillis();
			tapButton = R.id.btn_SaveVariants;
			saveCursors();
			showStatus("Are you sure?");
		}
		busy = false;
	}

	/**
	 * Injects a delete key press into the focused view. Instrumentation's synchronous send cannot
	 * run on the main thread, so callers start it on a new thread.
	 */
	private static void backspace() {
		Instrumentation i = new Instrumentation();
		i.sendKeyDownUpSync(KeyEvent.KEYCODE_DEL);
	}

	/**
	 * Injects a forward-delete key press; also run on a worker thread.
	 */
	private static void forwardDelete() {
		Instrumentation i = new Instrumentation();
		i.sendKeyDownUpSync(KeyEvent.KEYCODE_FORWARD_DEL);
	}

	/**
	 * Long press on the delete button: deletes forward on a worker thread and consumes the long
	 * press.
	 */
	private static boolean forwardDeleteLater(View v) {
		new Thread(Ylexx::forwardDelete).start();
		return true;
	}

	/**
	 * Beeps when the focused box's cursor is already at 0; otherwise injects a left-arrow key.
	 * Runs on the worker thread started by Left.
	 */
	private void cursorLeft() {
		if (wordEditText.isFocused() && wordEditText.getSelectionStart() == 0 ||
				formEditText.isFocused() && formEditText.getSelectionStart() == 0) {
			beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
		} else {
			Instrumentation i = new Instrumentation();
			i.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_LEFT);
		}
	}

	/**
	 * Long press on the stress button inserts a hyphen.
	 */
	private boolean insertDash() { insertAtCursor("-"); return true; }

	/**
	 * Injects a space key; run on a worker thread by Space.
	 */
	private static void pressSpace() {
		Instrumentation i = new Instrumentation();
		i.sendKeyDownUpSync(KeyEvent.KEYCODE_SPACE);
	}

	/**
	 * Shows the soft keyboard for the form box if it has focus, otherwise for the word box.
	 */
	private boolean showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(formEditText.isFocused() ? formEditText : wordEditText, InputMethodManager.SHOW_IMPLICIT);
		return true;
	}

	/**
	 * Moves the rows one entry up and beeps at the first entry. After a word search the index is
	 * raised by one first, so the step lands on the line just before the word. Example: with idx 1
	 * from the search, the index goes to 2 then back to 1, showing аб=x in the middle row.
	 */
	private void moveUp() {
		if (hasPendingMove) {
			currentIndex++;
			hasPendingMove = false;
		}
		busy = false;
		curLineView.setTextColor(0xff55ff00);
		nextLineView.setTextColor(0xff009999);
		if (currentIndex > 1) {
			currentIndex--;
			prevLineView.setText(lines[currentIndex - 1]);
			curLineView.setText(lines[currentIndex]);
			nextLineView.setText(lines[currentIndex + 1]);
			speakLine = lines[currentIndex];
		} else {
			beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
		}
	}

	/**
	 * Inserts a stress mark, but only into the form box.
	 */
	private void insertPlus() {
		if (formEditText.isFocused()) {
			int pos = formEditText.getSelectionStart();
			Editable str = formEditText.getText();
			formEditText.setText(str.insert(pos, "+"));
			formEditText.setSelection(pos + 1);
		}
	}

	/**
	 * Moves focus between the two boxes. On entering the form box, its cursor goes to the restored
	 * position when that is set and inside the text, otherwise to the end. Example: a stored 4 on
	 * a text of length 5 puts the cursor at 3.
	 */
	private void switchFocus() {
		if (wordEditText.isFocused()) {
			wordEditText.clearFocus();
			formEditText.requestFocus();
			int textLength = formEditText.getText().length();
			if (savedCursorSecond > 0 && savedCursorSecond - 1 < textLength) {
				formEditText.setSelection(savedCursorSecond - 1);
			} else {
				formEditText.setSelection(textLength);
			}
		} else {
			formEditText.clearFocus();
			wordEditText.requestFocus();
		}
	}

	/**
	 * Adds the typed entry to the lexicon on a confirmed second tap. The first tap beeps as a
	 * warning, but still asks, when a neighbour row has the same key, when the entry has neither a
	 * quote nor a '+', or when the word or form is blank. The first tap also snapshots state for
	 * Paste.
	 */
	private void saveEntry() {
		// A second tap within two seconds confirms the save
		if (2000 > System.currentTimeMillis() - lastTapTime && tapButton == R.id.btn_Save) {
			// The saved word goes on the clipboard, and the form is kept for Paste.
			clipboard.setPrimaryClip(ClipData.newPlainText("lbl", wordText.trim()));
			lastTapTime = 0;
			StringBuilder sb = new StringBuilder();
			pendingForm = formText;
			// Quoted entries keep single spaces between words; all other entries lose every space.
			entry = entry.contains("\"") ? entry.replaceAll("[ ]+", " ") : entry.replace(" ", "");
			// The new entry takes the end marker's slot before sorting. Every trimmed entry starts
			// with a character above a space, so the begin marker stays at index 0, and
			// 1..entryCount+1 is the old entries plus the new one. Example: [start, а=1, в=3, end]
			// with б=2 sorts to [start, а=1, б=2, в=3].
			lines[entryCount + 1] = entry;
			Arrays.sort(lines);
			for (int i = 1; i <= entryCount + 1; i++) {
				sb.append(lines[i]).append('\n');
			}
			writeLexFile(sb);
			resetFields();
		} else {
			lastTapTime = System.currentTimeMillis();
			tapButton = R.id.btn_Save;
			if (duplicateFound || !entry.contains("\"") && !entry.contains("+")
					|| wordText.trim().isEmpty() || formText.trim().isEmpty()) {
				beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
			}
			showStatus("Are you sure?");
			saveCursors();
		}
		busy = false;
	}

	private void insertYo() { insertAtCursor("ё"); }

	private void insertVe() { insertAtCursor("в"); }

	/**
	 * Lowercases the whole word box; through the word watcher this also refills the form box.
	 */
	private void lowerCaseWord() {
		Editable t = wordEditText.getText();
		if (t != null) {
			wordEditText.setText(t.toString().toLowerCase());
		}
	}

	/**
	 * Inserts the regex marker and a pair of quotes, but only into the word box. The word watcher
	 * then sets the form box to a pair of quotes.
	 */
	private boolean insertRegex() {
		if (wordEditText.isFocused()) insertAtCursor("regex\"\"");
		return true;
	}

	/**
	 * Inserts а, or ы in altMode; bound to the long press of the О button.
	 */
	private boolean insertVowelA() {
		insertAtCursor((altMode ? "ы" : "а"));
		return true;
	}

	private boolean insertSoftSign() { insertAtCursor("ь"); return true; }

	/**
	 * Inserts л, or у in altMode.
	 */
	private boolean insertLetterL() {
		insertAtCursor((altMode ? "у" : "л"));
		return true;
	}

	private boolean insertShortI() { insertAtCursor("й"); return true; }

	/**
	 * Long press on Paste: replaces the word box with the first clipboard item as text, with '+'
	 * marks removed. Does nothing when the clipboard is empty.
	 */
	private boolean pasteClip() {
		ClipboardManager cm = (ClipboardManager) Ylexx.this.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm.hasPrimaryClip()) {
			ClipData cd = cm.getPrimaryClip();
			if (cd != null) {
				if (cd.getItemCount() > 0) {
					String data = cd.getItemAt(0).coerceToText(Ylexx.this) + "";
					data = data.replace("+", "");
					wordEditText.setText(data);
					wordEditText.setSelection(data.length());
				}
			}
		}
		return true;
	}

	/**
	 * Long-press adapters that run the action and consume the event.
	 */
	private boolean lowerCaseWord(View v) {
		lowerCaseWord();
		return true;
	}

	private boolean insertVe(View v) {
		insertVe();
		return true;
	}

	private boolean insertYo(View v) {
		insertYo();
		return true;
	}

	/**
	 * Long press on Save: refreshes the text page and opens it.
	 */
	private boolean showPage() {
		pageText.setText(RussianTextFormatter.recentText);
		pager.setCurrentItem(2);
		return true;
	}

	private boolean homeCursor() {
		if (wordEditText.isFocused()) wordEditText.setSelection(0);
		if (formEditText.isFocused()) formEditText.setSelection(0);
		return true;
	}

	private boolean endCursor() {
		if (wordEditText.isFocused()) wordEditText.setSelection(wordEditText.getText().length());
		if (formEditText.isFocused()) formEditText.setSelection(formEditText.getText().length());
		return true;
	}

	/**
	 * Wraps the trimmed word in a quote and a space on each side, then places the cursor after the
	 * opening pair. Example: кот becomes " кот " with the cursor at 2.
	 */
	private void wrapInQuotes() {
		wordEditText.setText("\" " + wordEditText.getText().toString().trim() + " \"");
		wordEditText.setSelection(2);
	}

	/**
	 * Beeps when the cursor is at the end of the focused box's text; otherwise injects a
	 * right-arrow key.
	 */
	private void cursorRight() {
		if (wordEditText.isFocused() && wordEditText.getSelectionStart() == wordEditText.getText().length() ||
				formEditText.isFocused() && formEditText.getSelectionStart() == formEditText.getText().length()) {
			beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
		} else {
			Instrumentation i = new Instrumentation();
			i.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
	}
// Actions //
	public void E(View v) {
		// Inserts э, but only into the form box.
		if (formEditText.isFocused()) {
			int pos = formEditText.getSelectionStart();
			Editable str = formEditText.getText();
			formEditText.setText(str.insert(pos, "э"));
			formEditText.setSelection(pos + 1);
		}
	}

	/**
	 * Wraps the word in quotes 100 ms after the tap.
	 */
	public void Quotes(View v) {
		v.postDelayed(() -> wrapInQuotes(), 100);
	}

	/**
	 * Inserts о, or и in altMode, into the focused box.
	 */
	public void O(View v) {
		insertAtCursor(altMode ? "и" : "о");
	}

	/**
	 * Inserts the stress mark 100 ms after the tap.
	 */
	public void insertStress(View v) {
		v.postDelayed(() -> insertPlus(), 100);
	}

	/**
	 * Adds a '+' at the cursor when the focused form has none, then respells ц in the form. ц
	 * before и or е becomes тс followed by ы or э, any other ц becomes тс, and дтс shortens to дс.
	 * Example: отец with the cursor at 2 becomes от+ец, then от+етс, with the cursor at 3.
	 */
	public void Tcy(View v) {
		int pos = formEditText.getSelectionStart();
		if (formEditText.isFocused() && !formEditText.getText().toString().contains("+")) {
			formEditText.setText(formEditText.getText().insert(pos, "+"));
		}
		String str = formEditText.getText().toString();
		String replaced = str.contains("ц")
				? str.replace("ц+и", "тс+ы").replace("ци", "тсы").replace("ц+е", "тс+э").replace("це", "тсэ")
				.replace("ц", "тс").replace("дтс", "дс") : str;
		formEditText.setText(replaced);
		if (formEditText.isFocused()) {
			pos++;
			formEditText.setSelection(Math.min(pos, formEditText.getText().length()));
		}
	}

	/**
	 * Key injection cannot run on the main thread, so the arrow, delete and space actions each
	 * start a worker thread.
	 */
	public void Left(View v) {
		new Thread(this::cursorLeft).start();
	}

	public void Right(View v) {
		new Thread(this::cursorRight).start();
	}

	public void Del(View v) {
		new Thread(Ylexx::backspace).start();
	}

	public void Space(View v) {
		new Thread(Ylexx::pressSpace).start();
	}

	/**
	 * Row moves and the focus switch run on the main thread 100 ms after the tap.
	 */
	public void UP(View v) {
		new Handler(Looper.getMainLooper()).postDelayed(this::moveUp, 100);
	}

	public void DOWN(View v) {
		new Handler(Looper.getMainLooper()).postDelayed(this::moveDown, 100);
	}

	public void UpDown(View v) {
		new Handler(Looper.getMainLooper()).postDelayed(this::switchFocus, 100);
	}

	/**
	 * Beeps when the lexicon has no entries and ignores taps while a delete is queued; otherwise
	 * runs deleteEntry after 100 ms.
	 */
	public void DELETE(View v) {
		if (lines.length < 3) {
			beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
			return;
		}
		if (busy) {
			return;
		}
		busy = true;
		new Handler(Looper.getMainLooper()).postDelayed(this::deleteEntry, 100);
	}

	/**
	 * Queues saveEntry when the word passes containsLetter and the form is not blank. Otherwise it
	 * beeps and clears lastTapTime, so the next tap is a fresh first tap.
	 */
	public void lexSave(View v) {
		if (busy) {
			return;
		}
		busy = true;
		if (RussianTextFormatter.containsLetter(wordText) && !formText.trim().isEmpty()) {
			v.postDelayed(this::saveEntry, 100);
			return;
		}
		beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
		busy = false;
		lastTapTime = 0;
	}

	/**
	 * Applies the same checks as lexSave, then queues saveVariantList.
	 */
	public void lexSaveVariants(View v) {
		if (busy) {
			return;
		}
		busy = true;
		if (RussianTextFormatter.containsLetter(wordText) && !formText.trim().isEmpty()) {
			v.postDelayed(this::saveVariantList, 100);
			return;
		}
		beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
		busy = false;
		lastTapTime = 0;
	}

	/**
	 * Restores what the first tap of the last save captured: rotation indices, altMode, the word
	 * and the form. The word box is filled first, because its watcher overwrites the form box, and
	 * the kept form is put back afterwards. Without a Paste word it falls back to the clipboard.
	 * The word cursor returns to its saved position only when that lies strictly inside the word;
	 * otherwise it goes to the end.
	 */
	public void Paste(View v) {
		restoreSelectionState();
		if (!RussianTextFormatter.pasteWord.isEmpty()) {
			String saved = "";
			if (!pendingForm.isEmpty()) {
				saved = pendingForm;
			}
			wordEditText.setText(RussianTextFormatter.pasteWord.replace("+", ""));
			if (!saved.isEmpty()) {
				formEditText.setText(saved);
				pendingForm = "";
			}
			if (savedCursorFirst > 0 && savedCursorFirst < wordText.length()) {
				wordEditText.setSelection(savedCursorFirst);
			} else {
				wordEditText.setSelection(wordText.length());
			}
		} else {
			if (clipboard.hasPrimaryClip()) {
				ClipData cd = clipboard.getPrimaryClip();
				if (cd != null) {
					if (cd.getItemCount() > 0) {
						String data = cd.getItemAt(0).coerceToText(this) + "";
						data = data.replace("+", "");
						wordEditText.setText(data);
						wordEditText.setSelection(data.length());
					}
				}
			}
		}
// Restore buttons //
		suffixAButton.setText(HtmlCompat.fromHtml("-" + (altMode ? RussianTextFormatter.reflexiveEndings[reflexiveIndex]
				: RussianTextFormatter.pluralEndings[pluralIndex]) + "<sub><font color='#009999'>" + (altMode
				? "у" : "л") + "</font></sub>", 0));
		// Captions show the endings that the restored indices insert next, in the restored mode.
		suffixAyaButton.setText(HtmlCompat.fromHtml("-" + (altMode ? RussianTextFormatter.reflexiveParticiplesB[participleIndex]
				: RussianTextFormatter.adjEndingsD[adjIndex]) + "<sub><font color='#ff0000'>й</font></sub>", 0));
		suffixEmButton.setText("-" + (altMode ? RussianTextFormatter.verbEndingsShortB[verbBIndex] : RussianTextFormatter.verbEndingsShort[verbIndex]));
		vowelOButton.setText(altMode ? HtmlCompat.fromHtml("и<sub><font color='#009999'>ы</font></sub>", 0) : HtmlCompat.fromHtml("о<sub><font color='#009999'>а</font></sub>", 0));
// Push entry if any //
		wordEditText.requestFocus();
		// Applies a kept form left over when there was no Paste word and the clipboard path filled
		// the word box.
		if (!pendingForm.isEmpty()) {
			formEditText.setText(pendingForm);
			pendingForm = "";
		}
		wordEditText.requestFocus();
	}

	/**
	 * Toggles altMode and relabels the О button and the three suffix buttons with what the current
	 * indices of the chosen tables insert next.
	 */
	public void alt(View v) {
		altMode = !altMode;
		String str = "";
		vowelOButton.setText(altMode ? HtmlCompat.fromHtml("и<sub><font color='#009999'>ы</font></sub>", 0) : HtmlCompat.fromHtml("о<sub><font color='#009999'>а</font></sub>", 0));
		if (altMode) {
			suffixAButton.setText(HtmlCompat.fromHtml("-" + RussianTextFormatter.reflexiveEndings[reflexiveIndex] + "<sub><font color='#009999'>у</font></sub>", 0));
			suffixAyaButton.setText(HtmlCompat.fromHtml("-" + RussianTextFormatter.reflexiveParticiplesB[participleIndex] + "<sub><font color='#009999'>й</font></sub>", 0));
			str = "-" + RussianTextFormatter.verbEndingsShortB[verbBIndex];
		} else {
			suffixAButton.setText(HtmlCompat.fromHtml("-" + RussianTextFormatter.pluralEndings[pluralIndex] + "<sub><font color='#009999'>л</font></sub>", 0));
			suffixAyaButton.setText(HtmlCompat.fromHtml("-" + RussianTextFormatter.adjEndingsD[adjIndex] + "<sub><font color='#009999'>й</font></sub>", 0));
			str = "-" + RussianTextFormatter.verbEndingsShort[verbIndex];
		}
		suffixEmButton.setText(str);
	}

	/**
	 * With the word box focused, replaces everything from the cursor to the end with the next
	 * ending from pluralEndings, or from reflexiveEndings in altMode. The cursor stays at the
	 * start of the ending, and that table's index advances, wrapping to 0. Repeated taps thus
	 * cycle the word's ending in place, and the caption shows what the next tap gives.
	 */
	public void rA(View v) {
		int start = wordEditText.getSelectionStart();
		int end = wordEditText.getText().length();
		if (wordEditText.isFocused()) {
			if (altMode) {
				wordEditText.setText(wordEditText.getText().replace(start, end, RussianTextFormatter.reflexiveEndings[reflexiveIndex]));
				wordEditText.setSelection(start);
				reflexiveIndex++;
				if (reflexiveIndex == RussianTextFormatter.reflexiveEndings.length) {
					reflexiveIndex = 0;
				}
				suffixAButton.setText(HtmlCompat.fromHtml("-" + RussianTextFormatter.reflexiveEndings[reflexiveIndex]
								+ "<sub><font color='#009999'>у</font></sub>", 0));
			} else {
				wordEditText.setText(wordEditText.getText().replace(start, end, RussianTextFormatter.pluralEndings[pluralIndex]));
				wordEditText.setSelection(start);
				pluralIndex++;
				if (pluralIndex == RussianTextFormatter.pluralEndings.length) {
					pluralIndex = 0;
				}
				suffixAButton.setText(HtmlCompat.fromHtml("-" + RussianTextFormatter.pluralEndings[pluralIndex]
								+ "<sub><font color='#009999'>л</font></sub>", 0));
			}
		}
	}

	/**
	 * Works like rA, with adjEndingsD, or reflexiveParticiplesB in altMode.
	 */
	public void rAYA(View v) {
		int start = wordEditText.getSelectionStart();
		int end = wordEditText.getText().length();
		if (wordEditText.isFocused()) {
			if (altMode) {
				wordEditText.setText(wordEditText.getText().replace(start, end, RussianTextFormatter.reflexiveParticiplesB[participleIndex]));
				wordEditText.setSelection(start);
				participleIndex++;
				if (participleIndex == RussianTextFormatter.reflexiveParticiplesB.length) {
					participleIndex = 0;
				}
				suffixAyaButton.setText(HtmlCompat.fromHtml("-" + RussianTextFormatter.reflexiveParticiplesB[participleIndex]
								+ "<sub><font color='#009999'>й</font></sub>", 0));
			} else {
				wordEditText.setText(wordEditText.getText().replace(start, end, RussianTextFormatter.adjEndingsD[adjIndex]));
				wordEditText.setSelection(start);
				adjIndex++;
				if (adjIndex == RussianTextFormatter.adjEndingsD.length) {
					adjIndex = 0;
				}
				suffixAyaButton.setText(HtmlCompat.fromHtml("-" + RussianTextFormatter.adjEndingsD[adjIndex]
								+ "<sub><font color='#009999'>й</font></sub>", 0));
			}
		}
	}

	/**
	 * Works like rA, with verbEndingsShort, or verbEndingsShortB in altMode; this caption has no
	 * subscript.
	 */
	public void rEM(View v) {
		int start = wordEditText.getSelectionStart();
		int end = wordEditText.getText().length();
		if (wordEditText.isFocused()) {
			if (altMode) {
				wordEditText.setText(wordEditText.getText().replace(start, end, RussianTextFormatter.verbEndingsShortB[verbBIndex]));
				wordEditText.setSelection(start);
				verbBIndex++;
				if (verbBIndex == RussianTextFormatter.verbEndingsShortB.length) {
					verbBIndex = 0;
				}
				suffixEmButton.setText("-" + RussianTextFormatter.verbEndingsShortB[verbBIndex]);
			} else {
				wordEditText.setText(wordEditText.getText().replace(start, end, RussianTextFormatter.verbEndingsShort[verbIndex]));
				wordEditText.setSelection(start);
				verbIndex++;
				if (verbIndex == RussianTextFormatter.verbEndingsShort.length) {
					verbIndex = 0;
				}
				suffixEmButton.setText("-" + RussianTextFormatter.verbEndingsShort[verbIndex]);
			}
		}
	}

	/**
	 * Advances variantSet to the next table in the cycle picked by the set flag and rebuilds the
	 * 17 boxes. Boxes past the table's length are unchecked and unlabelled. Further boxes are
	 * unchecked per table and per the last letter of the form or word. Each slot in the table is
	 * labelled with the form plus its ending.
	 */
	public void Variant(View v) {
		for (CheckBox box : variantBoxes) {
			box.setChecked(true);
		}
		// The form without stress marks decides the second verb table's boxes below; the word's
		// last letter later decides the noun boxes.
		String keywordAdj = formText.replace("+", "").trim();
		// adjectiveNext cycles the noun tables masculine, feminine, neuter and back to masculine;
		// any other current table, or none, leads to masculine.
		if (adjectiveNext) {
			if (Arrays.equals(variantSet, RussianTextFormatter.nounEndingsMasc)) {
				variantSet = RussianTextFormatter.nounEndingsFem;
			} else if (Arrays.equals(variantSet, RussianTextFormatter.nounEndingsFem)) {
				variantSet = RussianTextFormatter.nounEndingsNeuter;
			} else {
				variantSet = RussianTextFormatter.nounEndingsMasc;
			}
		}
		// verbNext cycles adjEndingsA, adjEndingsB, adjEndingsC, reflexiveParticiples and back to
		// adjEndingsA.
		if (verbNext) {
			if (Arrays.equals(variantSet, RussianTextFormatter.adjEndingsA)) {
				variantSet = RussianTextFormatter.adjEndingsB;
			} else if (Arrays.equals(variantSet, RussianTextFormatter.adjEndingsB)) {
				variantSet = RussianTextFormatter.adjEndingsC;
			} else if (Arrays.equals(variantSet, RussianTextFormatter.adjEndingsC)) {
				variantSet = RussianTextFormatter.reflexiveParticiples;
			} else {
				variantSet = RussianTextFormatter.adjEndingsA;
			}
		}
		// nounNext cycles verbEndingsI, verbEndingsII, verbEndingsPast and back to verbEndingsI.
		if (nounNext) {
			if (Arrays.equals(variantSet, RussianTextFormatter.verbEndingsI)) {
				variantSet = RussianTextFormatter.verbEndingsII;
			} else if (Arrays.equals(variantSet, RussianTextFormatter.verbEndingsII)) {
				variantSet = RussianTextFormatter.verbEndingsPast;
			} else {
				variantSet = RussianTextFormatter.verbEndingsI;
			}
		}
		// Checks each box that has an ending in the table, except box 13 for the masculine noun
		// table, and clears all labels.
		for (int i = 0; i < 17; i++) {
			if (i == 13 && Arrays.equals(variantSet, RussianTextFormatter.nounEndingsMasc)) {
				variantBoxes[i].setChecked(false);
			} else {
				variantBoxes[i].setChecked(i < variantSet.length);
			}
			variantBoxes[i].setText("");
		}
		if (Arrays.equals(variantSet, RussianTextFormatter.adjEndingsA)) {
			variantBoxes[1].setChecked(false);
			variantBoxes[2].setChecked(false);
		}
		if (Arrays.equals(variantSet, RussianTextFormatter.adjEndingsB)) {
			variantBoxes[13].setChecked(false);
			variantBoxes[14].setChecked(false);
		}
		if (Arrays.equals(variantSet, RussianTextFormatter.verbEndingsI)) {
			variantBoxes[8].setChecked(false);
			variantBoxes[9].setChecked(false);
			variantBoxes[10].setChecked(false);
			variantBoxes[11].setChecked(false);
		}
		if (Arrays.equals(variantSet, RussianTextFormatter.verbEndingsII)) {
			// For the second verb table, a form ending in ч, ш or ж keeps boxes 12-15 checked and
			// unchecks 8-11; any other form gets the reverse.
			if (keywordAdj.endsWith("ч") || keywordAdj.endsWith("ш") || keywordAdj.endsWith("ж")) {
				variantBoxes[8].setChecked(false);
				variantBoxes[9].setChecked(false);
				variantBoxes[10].setChecked(false);
				variantBoxes[11].setChecked(false);
			} else {
				variantBoxes[12].setChecked(false);
				variantBoxes[13].setChecked(false);
				variantBoxes[14].setChecked(false);
				variantBoxes[15].setChecked(false);
			}
		}
		if (Arrays.equals(variantSet, RussianTextFormatter.verbEndingsPast)) {
			variantBoxes[12].setChecked(false);
			variantBoxes[13].setChecked(false);
			variantBoxes[14].setChecked(false);
			variantBoxes[15].setChecked(false);
			variantBoxes[16].setChecked(false);
		}
		// Example: a word ending in к sets velar and notSibilant but not always. On the masculine
		// table this unchecks box 12 and boxes 5 and 7, besides 6 and 13.
		keywordAdj = wordText.trim();
		boolean notSibilant = !keywordAdj.endsWith("ж") && !keywordAdj.endsWith("х") && !keywordAdj.endsWith("ц")
				&& !keywordAdj.endsWith("ч") && !keywordAdj.endsWith("ш") && !keywordAdj.endsWith("щ");
		boolean velar = keywordAdj.endsWith("г") || keywordAdj.endsWith("ж") || keywordAdj.endsWith("к")
				|| keywordAdj.endsWith("х") || keywordAdj.endsWith("ч") || keywordAdj.endsWith("ш")
				|| keywordAdj.endsWith("щ");
		boolean always = keywordAdj.endsWith("ж") || keywordAdj.endsWith("ц") || keywordAdj.endsWith("щ");
		if(Arrays.equals(variantSet, RussianTextFormatter.nounEndingsMasc)) {
			if (velar) {
				variantBoxes[12].setChecked(false);
			}
			else {
				variantBoxes[8].setChecked(false);
			}
			if (always) {
				variantBoxes[9].setChecked(false);
				variantBoxes[10].setChecked(false);
			}
			if (notSibilant) {
				variantBoxes[5].setChecked(false);
				variantBoxes[7].setChecked(false);
			}
			variantBoxes[6].setChecked(false);
			variantBoxes[13].setChecked(false);
		}
		if(Arrays.equals(variantSet, RussianTextFormatter.nounEndingsFem)) {
			if (velar) {
				variantBoxes[11].setChecked(false);
			}
			else {
				variantBoxes[7].setChecked(false);
			}
			if (always) {
				variantBoxes[8].setChecked(false);
				variantBoxes[9].setChecked(false);
			}
			if (notSibilant) {
				variantBoxes[5].setChecked(false);
				variantBoxes[6].setChecked(false);
			}
		}
		if(Arrays.equals(variantSet, RussianTextFormatter.nounEndingsNeuter)) {
			variantBoxes[12].setChecked(false);
			variantBoxes[13].setChecked(false);
		}
		// Labels each slot of the table with the trimmed form plus that ending.
		for (int i = 0; i < variantSet.length; i++) {
			String output = formText.trim() + variantSet[i];
			// For a word ending in ц the label is respelled only at its end. A trailing newline
			// anchors each pattern and is dropped afterwards. Example: form отетс with ending е
			// gives отетсэ, and ending им after с gives сым.
			if (wordText.trim().endsWith("ц")) {
				output = (output + "\n").replace("се\n","сэ").replace("с+е\n","с+э").replace("сев\n","сэв").replace("с+ев\n","с+эв")
						.replace("сем\n","сэм").replace("с+ем\n","с+эм").replace("сей\n","сэй").replace("с+ей\n","с+эй")
						.replace("сею\n","сэю").replace("с+ею\n","с+эю").replace("сее\n","сэе").replace("сего\n","сэго")
						.replace("сему\n","сэму").replace("сие\n","сые").replace("сий\n","сый").replace("сим\n","сым")
						.replace("сими\n","сыми").replace("сих\n","сых").replace("\n","");
			}
			variantBoxes[i].setText(output);
		}
	}
// Variant, POS //
	public void Noun(View v) {
		// Moves the POS button one step through Noun, Adj and Verb, following the flag that the
		// previous step set. It may preset variantSet from the form's last letter, which Variant
		// then advances. Example: from nounNext the caption becomes Noun and adjectiveNext is set,
		// so Variant cycles the noun tables.
		String keywordAdj = formText.replace("+", "").trim();
		String partOfSpeech = keywordAdj;
		if (adjectiveNext) {
			adjectiveNext = false;
			verbNext = true;
			// A form ending in ж, ч, ш or щ presets adjEndingsA, and one ending in г, к or х
			// presets adjEndingsB; Variant then moves on to the next table in the adjective cycle.
			if (keywordAdj.endsWith("ж") || keywordAdj.endsWith("ч") || keywordAdj.endsWith("ш") || keywordAdj.endsWith("щ")) {
				variantSet = RussianTextFormatter.adjEndingsA;
			}
			if (keywordAdj.endsWith("г") || keywordAdj.endsWith("к") || keywordAdj.endsWith("х")) {
				variantSet = RussianTextFormatter.adjEndingsB;
			}
			partOfSpeech = "Adj";
		} else if (verbNext) {
			verbNext = false;
			nounNext = true;
			// Unless the form ends in а, й, н, у or я, verbEndingsI is preset, and Variant then
			// moves on to verbEndingsII.
			if (!keywordAdj.endsWith("а") && !keywordAdj.endsWith("й") && !keywordAdj.endsWith("н")
					&& !keywordAdj.endsWith("у") && !keywordAdj.endsWith("я")) {
				variantSet = RussianTextFormatter.verbEndingsI;
			}
			partOfSpeech = "Verb";
		} else if (nounNext) {
			nounNext = false;
			adjectiveNext = true;
			if (keywordAdj.endsWith("ь") || keywordAdj.endsWith("и")) {
				variantSet = RussianTextFormatter.nounEndingsFem;
			}
			partOfSpeech = "Noun";
		}
		posButton.setText(partOfSpeech);
		Variant(null);
	}

	/**
	 * Acts as a toggle: stops speech in progress; otherwise speaks speakLine if it contains a
	 * letter, or beeps if it does not.
	 */
	public void lexSpeak(View v) {
		if (isSpeaking()) {
			stopSpeech();
		} else if (RussianTextFormatter.containsLetter(speakLine)) {
			speakLineNow(speakLine, v);
		} else {
			beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
		}
	}

	/**
	 * Builds word+ending=label pairs from every checked, labelled box, speaks them when called
	 * from a button and keeps them as lines in variantLines for saveVariantList. A call while
	 * speech is playing only stops the speech.
	 */
	public void lexSpeakVariants(View v) {
		if (!RussianTextFormatter.containsLetter(wordText)) {
			beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
			return;
		}
		variantLines = null;
		if (isSpeaking()) {
			stopSpeech();
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		for (int i = 0; i < 17; i++) {
			String label = variantBoxes[i].getText().toString();
			if (variantBoxes[i].isChecked() && !label.isEmpty()) {
				// Pairs are separated by '. ' in the spoken text and are split back into lines
				// below.
				sb.append(wordText.trim()).append(variantSet[i]).append("=").append(label).append(". ");
			}
		}
		if (sb.length() == 0) {
			beeper.startTone(ToneGenerator.TONE_DTMF_0,150);
			return;
		}
		String s = sb.toString();
		if (v != null) {
			speakLineNow(s, v);
		}
		// Turns the spoken text into lines: the final '. ' is tagged with ★ and removed, and each
		// remaining '. ' becomes a newline. Example: а=б. в=г. gives the lines а=б and в=г.
		s = s.endsWith(". ") ? s + "★" : s;
		s = s.replace(". ★", "");
		s = s.replace(". ", "\n");
		variantLines = s.split("\n");

	}



}
