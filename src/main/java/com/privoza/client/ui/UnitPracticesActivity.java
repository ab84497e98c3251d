/*
 * Shows a unit's content for assigning or trying out. It shows a summary of the word list, the
 * first sentence, counts, grids of word and sentence practice types, and one grid per paragraph.
 * onCreate checks the "parentResource" catalogue, takes the words, sentences and paragraphs that
 * WordCache returns at once, and builds the sections. A later WordCache callback redraws the
 * summaries and paragraphs. Tapping a practice cell calls startPractice, which opens the practice
 * screen with a test script holding that one practice type and a student id of 0. onAssignCource
 * sends the catalogue, the word count and the launching intent's extras to AssignCourseActivity2.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Sentence;
import com.privoza.client.model.Word;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class UnitPracticesActivity extends BaseActivity {
  private Catalogue catalogue;

  /**
   * Filled from the result WordCache returns at once, then replaced by the callback's data when it
   * arrives.
   */
  private List<Word> words;
  private List<Sentence> sentences;
  private List<Paragraph> paragraphs;

  private List<GradeEntry> wordPractices;
  /**
   * Null when the word section is hidden.
   */
  private UnitPracticesAdapter wordPracticeAdapter;
  private GridView wordPracticeGrid;

  private List<GradeEntry> sentencePractices;
  private UnitPracticesAdapter sentencePracticeAdapter;
  private GridView sentencePracticeGrid;

  private PracticeManager practiceManager;

  /**
   * Starts one practice outside any student's record, by clearing stored records, building the
   * practice intent for the tag and attaching the test URL, a test script, the catalogue and
   * paragraph ids and a student id of 0.
   */
  private void startPractice(String tag, int paragraphId) {
    PracticeManager.getInstance().clearRecords();
    final Intent intent = PracticeManager.getInstance().createIntent(this, tag);

    // 设置test协议传参
    final String testUrl = practiceManager.buildTestUrl(tag, catalogue.getId(), paragraphId);
    intent.putExtra("test_url", testUrl);

    // The script holds a "practice_types" list with one entry, the tag as "name" and a "grade" of
    // 0.
    List<JsonModel> practiceTypes = new ArrayList<JsonModel>();
    JsonModel model = new JsonModel();
    model.putString("name", tag);
    model.putInt("grade", 0);
    practiceTypes.add(model);
    JsonModel testScript = new JsonModel();
    testScript.putList("practice_types", practiceTypes);
    intent.putExtra("test_script", testScript.toJSONString());

    intent.putExtra("catalogue_id", catalogue.getId());
    intent.putExtra("paragraph_id", paragraphId);
    intent.putExtra("studentId", 0);
    startActivity(intent);
  }

  private void setupWordPractices() {
    wordPractices = catalogue.getGrades();
    // Without word grades the section is hidden and its summary is not filled either.
    if (ListUtils.size(wordPractices) == 0) {
      findViewById(R.id.word_practices).setVisibility(View.GONE);
      return;
    }
    // The summary is filled before the grid, and it reads the words list set in onCreate.
    setupWordsSummary();
    wordPracticeGrid = (GridView) findViewById(R.id.word_practice_grid);
    wordPracticeAdapter = new UnitPracticesAdapter(wordPractices);
    wordPracticeGrid.setAdapter(wordPracticeAdapter);
    wordPracticeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      }
    });
  }

  private void setupSentencePractices() {
    sentencePractices = catalogue.getSentenceGrades();
    if (ListUtils.size(sentencePractices) == 0) {
      findViewById(R.id.sentence_practices).setVisibility(View.GONE);
      return;
    }
    setupSentencesSummary();
    sentencePracticeGrid = (GridView) findViewById(R.id.sentence_practice_grid);
    sentencePracticeAdapter = new UnitPracticesAdapter(sentencePractices);
    sentencePracticeGrid.setAdapter(sentencePracticeAdapter);
    sentencePracticeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      }
    });
  }

  private void setupParagraphPractices() {
    // Called again by the callback, so visibility is set both ways.
    if (ListUtils.size(paragraphs) == 0) {
      findViewById(R.id.paragraph_practices).setVisibility(View.GONE);
      return;
    }
    findViewById(R.id.paragraph_practices).setVisibility(View.VISIBLE);
    renderParagraphs();
  }

  private void setupWordsSummary() {
    StringBuilder sb = new StringBuilder();
    // Reads words without a null check. Each name is followed by two spaces, so the words a and b
    // become "a  b  ".
    for (Word word : words) {
      sb.append(word.getString("name")).append("  ");
    }
    ((TextView) findViewById(R.id.unit_words)).setText(sb);
    ((TextView) findViewById(R.id.word_count)).setText("Words(" + ListUtils.size(words) + ")");
    findViewById(R.id.unit_words).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, WordsActivity.class);
        intent.putExtra("catalogueId", catalogue.getId());
        startActivity(intent);
      }
    });
  }

  private void setupSentencesSummary() {
    // Only the first sentence is shown. With no sentences the text is left as it was, and the
    // count shows 0.
    if (ListUtils.size(sentences) > 0) {
      ((TextView) findViewById(R.id.unit_sentence)).setText(sentences.get(0).getSentence());
    }
    ((TextView) findViewById(R.id.sentence_count)).setText("Sentences(" + ListUtils.size(sentences) + ")");
    findViewById(R.id.unit_sentence).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, SentencesActivity.class);
        intent.putExtra("catalogueId", catalogue.getId());
        startActivity(intent);
      }
    });
  }

  private void renderParagraphs() {
    final ViewGroup container = ((ViewGroup) findViewById(R.id.paragraph_practices_container));
    // Removes earlier rows so that a redraw from the callback does not duplicate the paragraphs.
    container.removeAllViews();
    for (final Paragraph paragraph : paragraphs) {
      final View paragraphView = getLayoutInflater().inflate(R.layout.paragraph_practices, container, false);
      final GridView practiceGrid = paragraphView.findViewById(R.id.p_practice_grid);
      final List<GradeEntry> practices = paragraph.getGradeEntries();
      practiceGrid.setAdapter(new UnitPracticesAdapter(practices));
      ((TextView) paragraphView.findViewById(R.id.paragraph_title)).setText(paragraph.getTitle());
      paragraphView.findViewById(R.id.paragraph_title).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final Intent intent = new Intent(activity, ParagraphActivity.class);
          intent.putExtra("paragraph", paragraph.toJSONString());
          startActivity(intent);
        }
      });
      container.addView(paragraphView);
    }
  }

  /**
   * Sends the catalogue and the word count, then copies every extra of the launching intent. A key
   * present in both keeps the launching intent's value.
   */
  public void onAssignCource(View view) {
    Intent intent = new Intent(this, AssignCourseActivity2.class);
    intent.putExtra("parentResource", catalogue.toJSONString());
    intent.putExtra("wordCount", ListUtils.size(words));
    intent.putExtras(getIntent());
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this extra there is nothing to show, so the activity closes before it inflates any
    // layout.
    String parentResourceData = getIntent().getStringExtra("parentResource");
    if (TextUtils.isEmpty(parentResourceData)) {
      finish();
      return;
    }
    catalogue = new Catalogue(JSONObject.parseObject(parentResourceData));
    // only unit catalogues (type 2) are shown here
    if (catalogue.getCatalogueType() != 2) {
      finish();
      return;
    }
    // The layout is inflated only after both checks pass.
    setContentView(R.layout.activity_unit_practices);
    setTitle(catalogue.getName());
    practiceManager = PracticeManager.getInstance();
    // The callback refreshes the summaries and paragraphs only. The practice grids keep what was
    // built from the result returned at once.
    JsonModel wordResult = WordCache.getInstance().fetchWordCatalogueWords(catalogue.getId(), new ItemListener<JsonModel>() {
      @Override
      public void onResult(ApiException error, JsonModel data) {
        if (error == null) {
          words = data.getList(Word.class, "words");
          sentences = data.getList(Sentence.class, "sentences");
          paragraphs = data.getList(Paragraph.class, "paragraphs");

          setupWordsSummary();
          setupSentencesSummary();
          setupParagraphPractices();
        }
      }
    });
    // Lists are read from the result returned at once before the sections below read them.
    words = wordResult.getList(Word.class, "words");
    sentences = wordResult.getList(Sentence.class, "sentences");
    paragraphs = wordResult.getList(Paragraph.class, "paragraphs");
    // The setup calls follow the list assignments because the summaries and paragraph grids read
    // those lists.
    setupWordPractices();
    setupSentencePractices();
    setupParagraphPractices();

  }


  /**
   * Grid adapter over GradeEntry items; each cell shows the practice type's category text, its
   * selected icon and its skill icon, and a tap starts that practice through startPractice.
   */
  private class UnitPracticesAdapter extends BaseAdapter {
    private List<GradeEntry> practices;

    public UnitPracticesAdapter(List<GradeEntry> practices) {
      this.practices = practices;
    }

    public GradeEntry getPractice(int position) {
      return practices.get(position);
    }

    @Override
    public int getCount() {
      // ListUtils.size lets a null list give a count of zero.
      return ListUtils.size(practices);
    }

    @Override
    public Object getItem(int position) {
      return getPractice(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses the recycled cell when there is one.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.course_overview_item, parent, false);
      }
      final GradeEntry entry = getPractice(position);
      String tag = entry.getLabel();
      PracticeManager.PracticeType type = PracticeManager.getInstance().getPracticeType(tag);
      TextView name = (TextView) convertView.findViewById(R.id.practice_name);
      name.setText(type.category);
      ImageView icon = (ImageView) convertView.findViewById(R.id.practice_icon);
      icon.setImageResource(type.selectedIconRes);
      ImageView category = (ImageView) convertView.findViewById(R.id.practice_category);
      category.setImageResource(type.skillIconRes);
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The paragraph id comes from the entry, so paragraph grids start practice for their own
          // paragraph.
          startPractice(entry.getLabel(), entry.getParagraphId());
        }
      });
      return convertView;
    }
  }
}
