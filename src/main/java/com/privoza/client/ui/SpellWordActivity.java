/*
 * Runs a spelling quiz, one word per screen: for each entry of testWords it shows the word's
 * pictures and plays its audio. It then lays out shuffled tiles (single letters, phonics chunks
 * split on dots, or space-separated words) in rows that wrap at contentWidth, and appends each
 * tapped tile's text to the answer view. A tap hides the tile and adds it to viewStack, which the
 * delete button unwinds. Once viewStack holds as many tiles as were built, updateCoinCount
 * compares the trimmed answer with the word's name and either records a correct outcome or shows a
 * hint. onCreate fills letterAudioFiles and sets grade to 3, startTest wires the buttons, and
 * startAt moves through the words until the index passes the end and submitGrade is called.
 */
package com.privoza.client.ui;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.Word;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Inherits the quiz state from PicQuizActivity, including testWords, currentStep, viewStack, the
 * containers and the buttons. Its own onClick serves the delete, retry and next buttons, while
 * tiles and the audio button get separate anonymous listeners.
 */
public class SpellWordActivity extends PicQuizActivity implements View.OnClickListener {

    @Override
    protected String getPracticeType() {
        // Key passed to saveWordOutcome, so every outcome from this screen is stored under this
        // practice type.
        return "spell_the_word";
    }

    @Override
    protected void preloadWordImages(Word w) {
        // Requests the word's main image and the image of each word returned by getImages.
        preloadImage(w.getImage());
        for (Word subWord : w.getImages()) {
            preloadImage(subWord.getImage());
        }
    }

    @Override
    protected int getDefaultGrade(boolean testMode) {
        return testMode ? 2 : 1;
    }

    @Override
    protected void startAt(int index) {
        int total = ListUtils.size(testWords);
        // ListUtils.size bounds the index, so stepping past the last word ends the quiz instead of
        // calling get.
        if (index >= total) {
            // finish.
            submitGrade();
        } else {
            // resetViews runs before any view for the new word is added. Retry calls startAt with
            // the same index, so the same word is rebuilt with a fresh shuffle.
            resetViews();

            currentStep = index;
            final Word w = testWords.get(index);
            showPictures(w.getImageUrls());

            // The bar counts from 1, against the maximum set by setMax in startTest.
            progressBar.setProgress(index + 1);
            final String wordText = w.getName();

            LayoutInflater inflater = getLayoutInflater();

            // Create sub phrase.
            final View v = inflater.inflate(R.layout.spell_sentence, charContainer, false);
            ((TextView) v.findViewById(R.id.correct_answer)).setText(wordText);
            // The subphrase is the first child added to charContainer, which the delete branch of
            // onClick reads back with getChildAt(0).
            charContainer.addView(v);

            String phonics = w.getPhonics();
            // Phonics is used only when removing its dots gives back the word exactly. For
            // example, name "rabbit" with phonics "rab.bit" gives tiles "rab" and "bit"; a phonics
            // value that doesn't match falls through to word or letter tiles.
            if (phonics != null && matchesIgnoringDots(wordText, phonics)) {
                // Explode phonics.
                buildWordOptions(v, phonics.split("\\."));

            } else if (wordText.contains(" ")) {
                // A name with spaces is split on single spaces, so "a red cat" yields three
                // whole-word tiles.
                String[] words = wordText.split(" ");
                buildWordOptions(v, words);

            } else {
                // Without usable phonics or spaces, each character becomes its own tile. totalChar
                // is also the number of taps that triggers grading.
                final int totalChar = wordText.length();

                // Shuffle.
                List<Character> charList = new ArrayList<Character>();
                for (int i = 0; i < totalChar; ++i) {
                    charList.add(wordText.charAt(i));
                }
                final TextView answerView = (TextView) v.findViewById(R.id.answer);

                Collections.shuffle(charList);
                // remainingWidth is the free space left in the current row, starting at the full
                // contentWidth.
                int remainingWidth = contentWidth;

                LinearLayout row = (LinearLayout) inflater.inflate(R.layout.spell_option_container, optionContainer, false);
                optionContainer.addView(row);

                for (int i = 0; i < totalChar; ++i) {
                    final View option = inflater.inflate(R.layout.character_option, optionContainer, false);
                    ImageView iv = (ImageView) option.findViewById(R.id.char_option);
                    char c = charList.get(i);
                    iv.setImageResource(getCharResId(c));

                    // measure(0, 0) passes unspecified specs, so the tile reports its natural
                    // width before it is attached to any row.
                    option.measure(0, 0);
                    int optionViewWidth = option.getMeasuredWidth();

                    // A tile joins the current row only if it is strictly narrower than the space
                    // left. With contentWidth 300 and tiles 100 wide: 300 becomes 200, then 100,
                    // and the third tile (100 < 100 is false) opens a new row with remainingWidth
                    // 200.
                    if (optionViewWidth < remainingWidth) {
                        // Just append it to current row.
                        row.addView(option);
                        remainingWidth -= optionViewWidth;

                    } else {
                        // We should open a new row.
                        row = (LinearLayout) inflater.inflate(R.layout.spell_option_container, optionContainer, false);
                        optionContainer.addView(row);
                        row.addView(option);

                        // A tile wider than contentWidth still goes alone on a new row, and
                        // remainingWidth becomes negative so the next tile also wraps.
                        remainingWidth = contentWidth - optionViewWidth;
                    }
                    // The tag holds the tile's character, read back on tap and by the delete
                    // button to know how much text to remove.
                    option.setTag(charList.get(i));
                    option.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap appends the character, hides the tile so it can't be tapped
                            // twice, and records it for delete. Then the letter's sound from
                            // letterAudioFiles is played.
                            Character c = (Character) option.getTag();
                            answerView.append(String.valueOf(c));
                            view.setVisibility(View.INVISIBLE);
                            viewStack.add(view);

                            // Grading starts when every tile has been tapped. Deletes shrink
                            // viewStack, so the count can reach totalChar again after corrections.
                            if (viewStack.size() == totalChar) {
                                updateCoinCount();
                            }
                            SoundEffectPlayer.play(letterAudioFiles.get(c));
                        }
                    });
                }
            }

            // Pictures start transparent and fade in 50 ms later, together with audio read from
            // the word's "audio" field.
            picContainer.setAlpha(0);
            picContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    picContainer.animate().alpha(1);
                    playAudioOnly(w.getString("audio"));
                }
            }, 50);
        }
    }

    /**
     * Builds tiles for phonics chunks or whole words using the same row-wrapping rule as the
     * letter tiles in startAt, but with text tiles from word_option and a tap sound instead of
     * letter audio.
     */
    private void buildWordOptions(View subPhrase, String[] words) {
        // Arrays.asList is a fixed-size view backed by words, which Collections.shuffle reorders
        // in place.
        List<String> wordList = Arrays.asList(words);

        Collections.shuffle(wordList);
        // One tap per chunk or word is needed before grading.
        final int total = wordList.size();

        int remainingWidth = contentWidth;

        final TextView answerView = (TextView) subPhrase.findViewById(R.id.answer);

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.spell_option_container, optionContainer, false);
        optionContainer.addView(row);
        for (int i = 0 ; i < total; ++i) {
            final View option = inflater.inflate(R.layout.word_option, optionContainer, false);
            TextView v = (TextView) option.findViewById(R.id.char_option);
            v.setText(wordList.get(i));
            option.measure(0, 0);
            int optionViewWidth = option.getMeasuredWidth();
            if (optionViewWidth < remainingWidth) {
                row.addView(option);
                remainingWidth -= optionViewWidth;
            } else {
                row = (LinearLayout) inflater.inflate(R.layout.spell_option_container, optionContainer, false);
                optionContainer.addView(row);
                row.addView(option);

                remainingWidth = contentWidth - optionViewWidth;
            }
            option.setTag(wordList.get(i));
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String s = (String) option.getTag();
                    Word current = testWords.get(currentStep);
                    // Phonics chunks are joined with no separator ("rab" + "bit" gives "rabbit"),
                    // and so is the first word of a phrase. Later words get a leading space, so
                    // "a" then "red" gives "a red".
                    if (viewStack.isEmpty() || (current.getPhonics() != null && matchesIgnoringDots(current.getName(), current.getPhonics()))) {
                        answerView.append(s);
                    } else {
                        answerView.append(" " + s);
                    }

                    SoundEffectPlayer.play("action_tap.mp3");
                    viewStack.add(view);
                    view.setVisibility(View.INVISIBLE);
                    // Same completion rule as letter tiles: grade once viewStack holds every tile.
                    if (viewStack.size() == total) {
                        updateCoinCount();
                    }
                }
            });
        }
    }

    /**
     * Strips every dot from phonics and compares the result with the word exactly, case included:
     * "rab.bit" matches "rabbit" but not "Rabbit".
     */
    private static boolean matchesIgnoringDots(String word, String phonics) {
        String dephonics = phonics.replaceAll("\\.", "");
        return dephonics.equals(word);
    }

    /**
     * Maps a character to its tile drawable. Lowercase and uppercase ASCII letters, '.' and the
     * apostrophe have images; any other character, such as a digit or hyphen, keeps char_empty.
     */
    private int getCharResId(char c) {
        int charResId = R.drawable.char_empty;
        switch (c) {
            case 'a':
                charResId = R.drawable.char_a;
                break;
            case 'b':
                charResId = R.drawable.char_b;
                break;
            case 'c':
                charResId = R.drawable.char_c;
                break;
            case 'd':
                charResId = R.drawable.char_d;
                break;
            case 'e':
                charResId = R.drawable.char_e;
                break;
            case 'f':
                charResId = R.drawable.char_f;
                break;
            case 'g':
                charResId = R.drawable.char_g;
                break;
            case 'h':
                charResId = R.drawable.char_h;
                break;
            case 'i':
                charResId = R.drawable.char_i;
                break;
            case 'j':
                charResId = R.drawable.char_j;
                break;
            case 'k':
                charResId = R.drawable.char_k;
                break;
            case 'l':
                charResId = R.drawable.char_l;
                break;
            case 'm':
                charResId = R.drawable.char_m;
                break;
            case 'n':
                charResId = R.drawable.char_n;
                break;
            case 'o':
                charResId = R.drawable.char_o;
                break;
            case 'p':
                charResId = R.drawable.char_p;
                break;
            case 'q':
                charResId = R.drawable.char_q;
                break;
            case 'r':
                charResId = R.drawable.char_r;
                break;
            case 's':
                charResId = R.drawable.char_s;
                break;
            case 't':
                charResId = R.drawable.char_t;
                break;
            case 'u':
                charResId = R.drawable.char_u;
                break;
            case 'v':
                charResId = R.drawable.char_v;
                break;
            case 'w':
                charResId = R.drawable.char_w;
                break;
            case 'x':
                charResId = R.drawable.char_x;
                break;
            case 'y':
                charResId = R.drawable.char_y;
                break;
            case 'z':
                charResId = R.drawable.char_z;
                break;
            case '.':
                charResId = R.drawable.char_dot;
                break;
            case '\'':
                charResId = R.drawable.char_apos;
                break;

            case 'A':
                charResId = R.drawable.char_cap_a;
                break;
            case 'B':
                charResId = R.drawable.char_cap_b;
                break;
            case 'C':
                charResId = R.drawable.char_cap_c;
                break;
            case 'D':
                charResId = R.drawable.char_cap_d;
                break;
            case 'E':
                charResId = R.drawable.char_cap_e;
                break;
            case 'F':
                charResId = R.drawable.char_cap_f;
                break;
            case 'G':
                charResId = R.drawable.char_cap_g;
                break;
            case 'H':
                charResId = R.drawable.char_cap_h;
                break;
            case 'I':
                charResId = R.drawable.char_cap_i;
                break;
            case 'J':
                charResId = R.drawable.char_cap_j;
                break;
            case 'K':
                charResId = R.drawable.char_cap_k;
                break;
            case 'L':
                charResId = R.drawable.char_cap_l;
                break;
            case 'M':
                charResId = R.drawable.char_cap_m;
                break;
            case 'N':
                charResId = R.drawable.char_cap_n;
                break;
            case 'O':
                charResId = R.drawable.char_cap_o;
                break;
            case 'P':
                charResId = R.drawable.char_cap_p;
                break;
            case 'Q':
                charResId = R.drawable.char_cap_q;
                break;
            case 'R':
                charResId = R.drawable.char_cap_r;
                break;
            case 'S':
                charResId = R.drawable.char_cap_s;
                break;
            case 'T':
                charResId = R.drawable.char_cap_t;
                break;
            case 'U':
                charResId = R.drawable.char_cap_u;
                break;
            case 'V':
                charResId = R.drawable.char_cap_v;
                break;
            case 'W':
                charResId = R.drawable.char_cap_w;
                break;
            case 'X':
                charResId = R.drawable.char_cap_x;
                break;
            case 'Y':
                charResId = R.drawable.char_cap_y;
                break;
            case 'Z':
                charResId = R.drawable.char_cap_z;
                break;
        }
        return charResId;
    }

    /**
     * Requests a sound id for each of the 26 lowercase letter files, then maps each lowercase
     * letter to its file. Uppercase letters and punctuation get no entry, so a tap on those tiles
     * looks up null.
     */
    private void openTestScore() {
        SoundEffectPlayer.getSoundId("a.mp3");
        SoundEffectPlayer.getSoundId("b.mp3");
        SoundEffectPlayer.getSoundId("c.mp3");
        SoundEffectPlayer.getSoundId("d.mp3");
        SoundEffectPlayer.getSoundId("e.mp3");
        SoundEffectPlayer.getSoundId("f.mp3");
        SoundEffectPlayer.getSoundId("g.mp3");
        SoundEffectPlayer.getSoundId("h.mp3");
        SoundEffectPlayer.getSoundId("i.mp3");
        SoundEffectPlayer.getSoundId("j.mp3");
        SoundEffectPlayer.getSoundId("k.mp3");
        SoundEffectPlayer.getSoundId("l.mp3");
        SoundEffectPlayer.getSoundId("m.mp3");
        SoundEffectPlayer.getSoundId("n.mp3");
        SoundEffectPlayer.getSoundId("o.mp3");
        SoundEffectPlayer.getSoundId("p.mp3");
        SoundEffectPlayer.getSoundId("q.mp3");
        SoundEffectPlayer.getSoundId("r.mp3");
        SoundEffectPlayer.getSoundId("s.mp3");
        SoundEffectPlayer.getSoundId("t.mp3");
        SoundEffectPlayer.getSoundId("u.mp3");
        SoundEffectPlayer.getSoundId("v.mp3");
        SoundEffectPlayer.getSoundId("w.mp3");
        SoundEffectPlayer.getSoundId("x.mp3");
        SoundEffectPlayer.getSoundId("y.mp3");
        SoundEffectPlayer.getSoundId("z.mp3");
        letterAudioFiles = new HashMap<Character, String>();
        letterAudioFiles.put('a', "a.mp3");
        letterAudioFiles.put('b', "b.mp3");
        letterAudioFiles.put('c', "c.mp3");
        letterAudioFiles.put('d', "d.mp3");
        letterAudioFiles.put('e', "e.mp3");
        letterAudioFiles.put('f', "f.mp3");
        letterAudioFiles.put('g', "g.mp3");
        letterAudioFiles.put('h', "h.mp3");
        letterAudioFiles.put('i', "i.mp3");
        letterAudioFiles.put('j', "j.mp3");
        letterAudioFiles.put('k', "k.mp3");
        letterAudioFiles.put('l', "l.mp3");
        letterAudioFiles.put('m', "m.mp3");
        letterAudioFiles.put('n', "n.mp3");
        letterAudioFiles.put('o', "o.mp3");
        letterAudioFiles.put('p', "p.mp3");
        letterAudioFiles.put('q', "q.mp3");
        letterAudioFiles.put('r', "r.mp3");
        letterAudioFiles.put('s', "s.mp3");
        letterAudioFiles.put('t', "t.mp3");
        letterAudioFiles.put('u', "u.mp3");
        letterAudioFiles.put('v', "v.mp3");
        letterAudioFiles.put('w', "w.mp3");
        letterAudioFiles.put('x', "x.mp3");
        letterAudioFiles.put('y', "y.mp3");
        letterAudioFiles.put('z', "z.mp3");
    }

    /**
     * Filled in onCreate through openTestScore and read by letter-tile taps in startAt.
     */
    private HashMap<Character, String> letterAudioFiles;

    @Override
    protected void startTest() {
        // After the parent's setup, sizes progressBar to the word count and routes delete, retry
        // and next to this class's onClick.
        super.startTest();

        progressBar.setMax(ListUtils.size(testWords));

        deleteButton.setOnClickListener(this);

        View audioButton = findViewById(R.id.play_audio);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the bound so a tap with currentStep past the end of testWords doesn't
                // call get.
                if (currentStep < ListUtils.size(testWords)) {
                    Word test = testWords.get(currentStep);
                    playAudioOnly(test.getAudio());
                }
            }
        });

        findViewById(R.id.btn_retry).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The current word is read first for every button, so currentStep must point at a valid
        // word whenever any of them is tapped. wordBased is true for any name without a space,
        // phonics words included.
        Word word = testWords.get(currentStep);
        boolean wordBased = !word.getName().contains(" ");

        switch (view.getId()) {
            case R.id.btn_delete:
                if (wordBased) {
                    if (!viewStack.isEmpty()) {
                        // Letter and phonics answers are trimmed by the length of the last tile's
                        // tag; for example, "rabbit" with last tag "bit" leaves "rab".
                        View v = charContainer.getChildAt(0);
                        TextView answerView = (TextView) v.findViewById(R.id.answer);
                        String s = answerView.getText().toString();
                        // Removes the text of the last tapped tile, a letter or a phonics chunk; -1
                        // means the text is already empty.
                        int lastCharIndex = s.length() - String.valueOf(viewStack.peek().getTag()).length();
                        if (lastCharIndex != -1) {
                            answerView.setText(s.substring(0, lastCharIndex));
                        } else {
                            answerView.setText("");
                        }
                        // The removed tile is shown again so it can be re-tapped. Delete expects
                        // peek and pop to give back the most recently added tile.
                        viewStack.pop().setVisibility(View.VISIBLE);

                        SoundEffectPlayer.play("action_tap.mp3");
                    }
                } else if (!viewStack.isEmpty()) {
                    View v = charContainer.getChildAt(0);
                    TextView answerView = (TextView) v.findViewById(R.id.answer);
                    String s = answerView.getText().toString();
                    // Phrase answers are cut back to the last space, so "a red cat" becomes "a
                    // red". With one word left there is no space, and the answer is cleared.
                    int lastSpaceIndex = answerView.getText().toString().lastIndexOf(" ");
                    if (lastSpaceIndex != -1) {
                        answerView.setText(s.substring(0, lastSpaceIndex));
                    } else {
                        answerView.setText("");
                    }
                    viewStack.pop().setVisibility(View.VISIBLE);

                    SoundEffectPlayer.play("action_tap.mp3");
                }
                break;

            case R.id.btn_retry:
                // retrying changes what a later correct answer shows: showRightIconAt gets grade -
                // 1 and 2 instead of grade and 3, so grade 3 shows as 2.
                retrying = true;
                startAt(currentStep);
                break;

            case R.id.btn_next:
                // Skipping saves the word as not correct with grade 0 before calling
                // onDelayedTick.
                practiceData.saveWordOutcome(word, false, getPracticeType(), 0);
                onDelayedTick();
                break;
        }
    }

    /**
     * Compares the trimmed answer with the word's name exactly. A match appends "id," to
     * correctWords, saves a correct outcome and shows the right icon. A mismatch shows correctHint
     * and disables delete, so the answer can't be edited further.
     */
    private void updateCoinCount() {
        Word word = testWords.get(currentStep);
        boolean wordBased = !word.getName().contains(" ");

        if (wordBased) {
            View v = charContainer.findViewById(R.id.answer);
            String answer = ((TextView) v).getText().toString().trim();
            if (answer.equals(word.getName())) {
                correctWords.append(word.getId() + ",");
                practiceData.saveWordOutcome(word, true, getPracticeType(), grade);
                showRightIconAt(retrying ? grade - 1 : grade, retrying ? 2 : 3);
            } else {
                TextView correctWordView = (TextView) correctHint.findViewById(R.id.correct_word);
                correctHint.setVisibility(View.VISIBLE);
                // Show the correct word with the mistaken characters in red.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                String correctWord = word.getName();
                // Compares the correct word with the answer position by position. For "cat"
                // answered as "cta", 'a' and 't' are coloured red and 'c' stays plain.
                for (int i = 0; i < correctWord.length(); ++i) {
                    char c = correctWord.charAt(i);
                    if (c != answer.charAt(i)) {
                        builder.append(DisplayUtils.colorText(this, String.valueOf(c), -65536));
                    } else {
                        builder.append(String.valueOf(c));
                    }
                }
                correctWordView.setText(builder);
                deleteButton.setEnabled(false);
            }
        } else {
            View v = charContainer.getChildAt(0);
            String answer = ((TextView) v.findViewById(R.id.answer)).getText().toString().trim();
            if (answer.equals(word.getName())) {
                correctWords.append(word.getId() + ",");
                practiceData.saveWordOutcome(word, true, getPracticeType(), grade);
                showRightIconAt(retrying ? grade - 1 : grade, retrying ? 2 : 3);
            } else {
                TextView correctWordView = (TextView) correctHint.findViewById(R.id.correct_word);
                correctHint.setVisibility(View.VISIBLE);
                // For phrases, the hint shows the player's own answer text rather than the word's
                // name.
                correctWordView.setText(answer);
                deleteButton.setEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills letterAudioFiles before any tile can be tapped.
        openTestScore();
        // Set after super.onCreate, so it replaces whatever the parent set; correct answers are
        // saved with grade 3, or shown as 2 after a retry.
        grade = 3;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_spell_word;
    }
}
