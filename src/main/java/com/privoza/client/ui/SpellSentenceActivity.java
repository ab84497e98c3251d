/*
 * Runs a sentence cloze quiz: each sentence's structure text holds bracketed option groups, which
 * become blanks plus a shuffled set of tappable option chips laid out in width-fitted rows.
 * Tapping a chip fills the leftmost blank and hides the chip. Delete undoes the most recent fill,
 * using the paired viewStack and blankStack. Once no blank remains, checkAnswer compares the text
 * with the expected sentence and either records success or shows the answer with mismatched words
 * in red. startAt drives the flow, and moving past the last sentence submits the grade.
 */
package com.privoza.client.ui;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Sentence;
import com.privoza.client.model.Word;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpellSentenceActivity extends PicQuizActivity implements View.OnClickListener {

  private List<Sentence> sentences;
  private Sentence sentence;
  private JsonModel currentModel;
  /**
   * Character ranges of filled blanks, pushed in the same order as viewStack so delete can pop
   * both together.
   */
  private Stack<Blank> blankStack = new Stack<>();
  /**
   * Always a one-element list built by toSingleList, indexed by structureIndex in step with
   * answers.
   */
  private List<String> structures;
  private List<String> answers;
  private int structureIndex;
  /**
   * Refilled by buildQuestion for each structure, then shuffled in place by buildOptions.
   */
  private List<String> options = new ArrayList<>();

  @Override protected int getLayoutId() {
    return R.layout.activity_spell_sentence;
  }

  @Override protected String getPracticeType() {
    return "sp_cloze";
  }

  @Override protected void loadTestWords(JsonModel module) {
    sentences = module.getList(Sentence.class, "testSentences");
  }

  @Override protected int getTestWordCount() {
    return ListUtils.size(sentences);
  }

  @Override protected void checkAllLoaded() {
    // Image counters restart at zero before preloading, so a repeated call recounts images instead
    // of adding to old totals.
    loadedImageCount = imageTotal = 0;
    for (Sentence s : sentences) {
      String audio = s.getAudio();
      if (audio != null) downloadAudio(audio);
      preloadImage(s.getFirstImageUrl());
    }

    // Starts the test only when all audio is counted as loaded and images are already ready;
    // otherwise updateLoadingText keeps reporting progress.
    if (audioTotal == loadedAudioCount) {
      audioReady = true;
      if (imagesReady) {
        loadingDialog2.dismiss();
        startTest();
      }
    }
    updateLoadingText();
  }

  @Override protected int getDefaultGrade(boolean correct) {
    return correct ? 3 : 2;
  }

  @Override protected int getPracticeQuantity() {
    return ListUtils.size(sentences);
  }

  @Override protected int getPracticeWordCount() {
    int count = 0;
    for (Sentence s : sentences) {
      count += ListUtils.size(s.getSentence());
    }
    return count;
  }

  @Override protected void preloadWordImages(Word word) {
    preloadImage(word.getImage());
    for (Word w : word.getImages()) {
      preloadImage(w.getImage());
    }
  }

  @Override protected void startAt(int index) {
    // An index past the last sentence ends the session by submitting the grade rather than showing
    // a question.
    if (index >= ListUtils.size(sentences)) {
      submitGrade();
      return;
    }
    resetViews();

    currentStep = index;
    sentence = sentences.get(currentStep);
    showPictures(sentence.getImageUrls());
    progressBar.setProgress(currentStep + 1);
    loadStructures();
    buildOptions();
    // Hides the pictures, then fades them in after 50 ms, so each new sentence visibly appears.
    picContainer.setAlpha(0);
    picContainer.postDelayed(new Runnable() {
      @Override public void run() {
        picContainer.animate().alpha(1);
      }
    }, 50);
  }

  private void loadStructures() {
    currentModel = sentence.getFirstStructure();
    structures = toSingleList(currentModel.getString("structure"));
    answers = toSingleList(sentences.get(currentStep).getSentence());
    structureIndex = 0;
  }

  @Override protected void startTest() {
    super.startTest();
    progressBar.setMax(ListUtils.size(sentences));
    deleteButton.setOnClickListener(this);
    findViewById(R.id.play_audio).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Guards against playing audio after the last sentence, when currentStep has moved past
        // the list.
        if (currentStep < ListUtils.size(sentences)) {
          playAudioOnly(sentence.getAudio());
        }
      }
    });
    findViewById(R.id.btn_retry).setOnClickListener(this);
    findViewById(R.id.btn_next).setOnClickListener(this);
  }

  @Override public void onClick(View view) {
    // Read before the switch, so currentStep must still index a valid sentence whenever any of
    // these buttons is clicked.
    Sentence word = sentences.get(currentStep);
    switch (view.getId()) {
      case R.id.btn_next:
        // Skipping records the sentence as wrong with grade 0 before moving on.
        practiceData.saveSentenceOutcome(word, false, getPracticeType(), 0, currentModel.getId());
        onDelayedTick();
        break;
      case R.id.btn_retry:
        retrying = true;
        startAt(currentStep);
        break;
      case R.id.btn_delete:
        // Both stacks grow together in the option click handler, so an empty viewStack also means
        // there is no Blank to pop.
        if (viewStack.isEmpty()) {
          return;
        }
        final TextView textView = (TextView) charContainer.getChildAt(0).findViewById(R.id.question);
        // Restores the last filled blank: its answer text is cut out and four underscores are put
        // back at the same start, and the hidden chip is shown again.
        Blank blank = blankStack.pop();
        SpannableStringBuilder builder = SpannableStringBuilder.valueOf(textView.getText());
        builder.delete(blank.start, blank.end);
        builder.insert(blank.start, "____");
        textView.setText(builder);
        View remove = viewStack.pop();
        remove.setVisibility(View.VISIBLE);
        SoundEffectPlayer.play("action_tap.mp3");
    }
  }

  private String buildQuestion() {
    String question = structures.get(structureIndex);
    // The lazy group stops at the first closing bracket, so "I [am|is] here [.|!]" yields the
    // groups "am|is" and ".|!" rather than one long match.
    Pattern pattern = Pattern.compile("\\[(.*?)\\]");
    Matcher matcher = pattern.matcher(question);
    options.clear();
    while (matcher.find()) {
      // Skips the brackets themselves; an empty group "[]" adds no options but still becomes a
      // blank below.
      int start = matcher.start() + 1;
      int end = matcher.end() - 1;
      CharSequence opt = question.subSequence(start, end);

      String str = opt.toString();
      if (!TextUtils.isEmpty(str)) {
        String[] split = str.split("\\|");
        Collections.addAll(options, split);
      }
    }
    // The example gives the question "I ____ here ____" with options am, is, . and !.
    return question.replaceAll("\\[(.*?)\\]", "____");
  }

  private void buildOptions() {
    LayoutInflater inflater = getLayoutInflater();
    String question = buildQuestion();
    List<String> options = this.options;
    Collections.shuffle(options);

    View v = inflater.inflate(R.layout.spell_sentence_question, charContainer, false);
    final TextView questionView = (TextView) v.findViewById(R.id.question);
    questionView.setText(question);
    charContainer.addView(v);

    int size = options.size();
    // Remaining room in the current row, starting from the full content width.
    int width = contentWidth;
    LinearLayout row = (LinearLayout) inflater.inflate(R.layout.spell_option_container, optionContainer, false);
    optionContainer.addView(row);
    for (int i = 0; i < size; i++) {
      final View optionView = inflater.inflate(R.layout.sentence_option, optionContainer, false);
      TextView option = (TextView) optionView.findViewById(R.id.char_option);
      option.setText(options.get(i));
      option.setBackgroundResource(getOptionBackground(i));
      option.setTextColor(Color.WHITE);

      // make sure that option can be shown in one line.
      optionView.measure(0, 0);
      int measuredWidth = optionView.getMeasuredWidth();
      if (measuredWidth < width) {
        row.addView(optionView);
        width -= measuredWidth;
      } else {
        row = (LinearLayout) inflater.inflate(R.layout.spell_option_container, optionContainer, false);
        optionContainer.addView(row);
        row.addView(optionView);
        width = contentWidth - measuredWidth;
      }
      optionView.setTag(options.get(i));
      optionView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          String option = (String) optionView.getTag();
          CharSequence text = questionView.getText();

          SpannableStringBuilder builder = new SpannableStringBuilder();
          builder.append(text);

          // Always fills the leftmost remaining blank; a tap once no blank is left does nothing.
          int index = text.toString().indexOf("____");
          if (index == -1) {
            return;
          }

          builder.replace(index, index + 4, DisplayUtils.formatAnswer(option));
          questionView.setText(builder);
          SoundEffectPlayer.play("action_tap.mp3");

          viewStack.add(view);
          // The range uses option.length() so delete can cut exactly the inserted text later.
          blankStack.add(new Blank(index, index + option.length()));
          view.setVisibility(View.INVISIBLE);

          // check answer if every blank is filled.
          if (!builder.toString().contains("____")) {
            checkAnswer();
          }
        }
      });
    }
  }

  /**
   * Compares the trimmed question text with the answer for the current structure.
   */
  private void checkAnswer() {
    String answer = answers.get(structureIndex);
    View v = charContainer.getChildAt(0);
    TextView textView = (TextView) v.findViewById(R.id.question);
    String input = textView.getText().toString().trim();
    if (input.equals(answer)) {
      // The last structure completes the sentence: it is logged as correct, the outcome is saved
      // with the current grade, and the right icon is shown after the audio, one slot earlier when
      // retrying.
      if (structureIndex == (structures.size() - 1)) {
        correctWords.append(sentence.getId()).append(",");
        practiceData.saveSentenceOutcome(sentence, true, getPracticeType(), grade, currentModel.getId());
        playAudio(sentence.getAudio(), new Runnable() {
          @Override public void run() {
            int pos = retrying ? grade - 1 : grade;
            int icon = retrying ? 2 : 3;
            showRightIconAt(pos, icon);
          }
        });
      } else {
        structureIndex++;
        resetViews();
        buildOptions();
      }
    } else {
      TextView correctText = (TextView) correctHint.findViewById(R.id.correct_word);
      correctHint.setVisibility(View.VISIBLE);
      SpannableStringBuilder builder = new SpannableStringBuilder();
      String[] answers = answer.split("[ |.]");
      String[] solutions = input.split("[ |.]");
      int end = -1;
      int solLength = Math.min(answers.length, solutions.length);
      for (int i = 0; i < solLength; i++) {
        String word = answers[i];
        if (!word.equals(solutions[i])) {
          builder.append(DisplayUtils.formatAnswer(this, word, Color.RED));
        } else {
          builder.append(word);
        }
        end += (1 + word.length());
        if (end < answer.length()) {
          builder.append(answer.charAt(end));
        }
      }
      correctText.setText(builder);
      // Disables delete so the wrong input stays on screen beside the hint.
      deleteButton.setEnabled(false);
    }
  }

  /**
   * Cycles four background colours, so position 4 reuses red.
   */
  private int getOptionBackground(int position) {
    switch (position % 4) {
      case 0:
        return R.drawable.bg_option_red;
      case 1:
        return R.drawable.bg_option_green;
      case 2:
        return R.drawable.bg_option_purple;
      default:
        return R.drawable.bg_option_orange;
    }
  }

  private List<String> toSingleList(String data) {
    List<String> list = new ArrayList<>();
    list.add(data);
    return list;
  }

  /**
   * Character range of one filled blank in the question text; end is exclusive, as
   * SpannableStringBuilder.delete expects.
   */
  private static class Blank {
    int start;
    int end;

    public Blank(int start, int end) {
      this.start = start;
      this.end = end;
    }
  }
}
