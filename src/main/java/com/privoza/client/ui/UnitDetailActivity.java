/*
 * Shows a student's results for one unit: a word practice grid, a sentence practice grid and one
 * grid per paragraph, each cell with its practice icon and up to three stars. onCreate builds the
 * catalogue from the intent and replaces it with a copy from WordCache when one is cached. It then
 * loads the paragraphs and fills the three sections in order. WordCache callbacks may later swap
 * the catalogue or the paragraph list and push new grade lists into the adapters that exist. A
 * tapped cell starts its practice for result with request code 0. onActivityResult then reloads
 * the catalogue from the cache and refreshes the adapters and the paragraph section.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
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
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class UnitDetailActivity extends BaseActivity {
  private Catalogue catalogue;
  private PracticeManager practiceManager;
  /**
   * Read from the "studentId" extra, with a default of 0. It keys the cache lookups and is sent on
   * to the practice screen.
   */
  private int studentId;
  /**
   * Read from the "catalogue_id" extra, with a default of 0. The cache fetch and the test URL use
   * this id, not catalogue.getId().
   */
  private int catalogueId;

  private List<GradeEntry> wordPractices;
  private GridView wordPracticeGrid;
  /**
   * Stays null when the word section is hidden, and every later refresh checks for null before it
   * calls setPractices.
   */
  private UnitDetailAdapter wordPracticeAdapter;

  private List<GradeEntry> sentencePractices;
  private GridView sentencePracticeGrid;
  /**
   * Stays null when the sentence section is hidden, and refreshes check for null the same way as
   * the word adapter.
   */
  private UnitDetailAdapter sentencePracticeAdapter;

  private List<Paragraph> paragraphs;


  /**
   * fetchWordCatalogueWords returns a model at once, and its paragraphs are used straight away.
   * The callback may then deliver newer data, which replaces the list and redraws the paragraph
   * section. This path does not draw anything itself, so onCreate calls showParagraphSection
   * afterwards.
   */
  private void loadParagraphs() {
    paragraphs = WordCache.getInstance().fetchWordCatalogueWords(catalogue.getId(), new ItemListener<JsonModel>() {
      @Override
      public void onResult(ApiException error, JsonModel data) {
        if (error == null) {
          paragraphs = data.getList(Paragraph.class, "paragraphs");

          // Keeps the catalogue's own copy in step, so the catalogue JSON passed to practice
          // screens carries the current paragraphs.
          catalogue.putList("paragraphs", paragraphs);
          showParagraphSection();
        }
      }
    }).getList(Paragraph.class, "paragraphs");
    catalogue.putList("paragraphs", paragraphs);
  }

  private void setupWordPractices() {
    wordPractices = catalogue.getGrades();
    // With no word grades the whole section is hidden and no adapter is made.
    if (ListUtils.size(wordPractices) == 0) {
      findViewById(R.id.word_practices).setVisibility(View.GONE);
      return;
    }
    wordPracticeGrid = (GridView) findViewById(R.id.word_practice_grid);
    wordPracticeAdapter = new UnitDetailAdapter(wordPractices);
    wordPracticeGrid.setAdapter(wordPracticeAdapter);
  }

  private void setupSentencePractices() {
    sentencePractices = catalogue.getSentenceGrades();
    if (ListUtils.size(sentencePractices) == 0) {
      findViewById(R.id.sentence_practices).setVisibility(View.GONE);
      return;
    }
    sentencePracticeGrid = (GridView) findViewById(R.id.sentence_practice_grid);
    sentencePracticeAdapter = new UnitDetailAdapter(sentencePractices);
    sentencePracticeGrid.setAdapter(sentencePracticeAdapter);
    // Taps are handled by the click listener each cell gets in getView.
    sentencePracticeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      }
    });
  }

  private void showParagraphSection() {
    // Can run several times, from onCreate, the paragraph callback and onActivityResult, so it
    // sets visibility both ways.
    if (ListUtils.size(paragraphs) == 0) {
      findViewById(R.id.paragraph_practices).setVisibility(View.GONE);
      return;
    }
    findViewById(R.id.paragraph_practices).setVisibility(View.VISIBLE);
    renderParagraphs();
  }

  private void renderParagraphs() {
    // Put on each paragraph before its grade entries are read, and carried in the paragraph JSON
    // sent to ParagraphActivity.
    final JsonModel gradeMap = catalogue.getModelValue("gradeMap");
    final ViewGroup container = ((ViewGroup) findViewById(R.id.paragraph_practices_container));
    // Clears earlier rows so that drawing again after a refresh does not stack duplicate
    // paragraphs.
    container.removeAllViews();
    for (final Paragraph paragraph : paragraphs) {
      if (gradeMap != null) {
        paragraph.putModel("gradeMap", gradeMap);
      }
      final View paragraphView = getLayoutInflater().inflate(R.layout.student_paragraph_practices, container, false);
      final GridView practiceGrid = paragraphView.findViewById(R.id.p_practice_grid);
      final List<GradeEntry> practices = paragraph.getGradeEntries();
      practiceGrid.setAdapter(new UnitDetailAdapter(practices));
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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 0 is the request code used when a practice cell starts its screen. Other codes go to
    // the superclass.
    if (requestCode == 0) {
      Catalogue refreshedCatalogue = WordCache.getInstance().getCachedWordCatalogue(studentId, catalogue.getId());
      if (refreshedCatalogue != null) {
        // Loads the cached JSON into the existing catalogue object, and then puts the in-memory
        // paragraphs back under "paragraphs".
        catalogue.setJson(refreshedCatalogue.getJson());
        if (paragraphs != null) {
          // 把paragraphs添加到catalogue中
          catalogue.putList("paragraphs", paragraphs);
        }
        // Only sections built in onCreate are refreshed. A section hidden there stays hidden even
        // if new grades arrive.
        if (wordPracticeAdapter != null) {
          wordPracticeAdapter.setPractices(catalogue.getGrades());
        }
        if (sentencePracticeAdapter != null) {
          sentencePracticeAdapter.setPractices(catalogue.getSentenceGrades());
        }
        showParagraphSection();
      }
    } else
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_practice_detail);
    Intent intent = getIntent();
    String catalogueData = intent.getStringExtra("catalogue");
    // The catalogue from the intent is only the starting value. The cached or fetched one below
    // may replace it.
    catalogue = new Catalogue(JSONObject.parseObject(catalogueData));
    studentId = intent.getIntExtra("studentId", 0);
    catalogueId = intent.getIntExtra("catalogue_id", 0);

    // The cached catalogue, when present, replaces the one from the intent. A later network result
    // swaps the field and redraws the grids already built.
    Catalogue cachedCatalogue = WordCache.getInstance().fetchWordCatalogue(studentId, catalogueId, new ItemListener<Catalogue>() {
      @Override
      public void onResult(ApiException error, Catalogue data) {
        if (error == null) {
          // Replaces the reference, so later cell taps serialize this catalogue. Paragraphs are
          // attached again, as in onActivityResult.
          catalogue = data;
          if (paragraphs != null) {
            catalogue.putList("paragraphs", paragraphs);
          }
          if (wordPracticeAdapter != null) {
            wordPracticeAdapter.setPractices(catalogue.getGrades());
          }
          if (sentencePracticeAdapter != null) {
            sentencePracticeAdapter.setPractices(catalogue.getSentenceGrades());
          }
        }
      }
    });
    if (cachedCatalogue != null) {
      catalogue = cachedCatalogue;
    }
    ((TextView) findViewById(R.id.unit_name)).setText(catalogue.getName());
    // Used by cell taps to clear records and build the test URL.
    practiceManager = PracticeManager.getInstance();

    // Paragraphs load first so the catalogue carries them. The paragraph section is drawn last
    // because loadParagraphs does not draw the list it gets at once.
    loadParagraphs();
    setupWordPractices();
    setupSentencePractices();
    showParagraphSection();

    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * Grid adapter over GradeEntry items; each cell shows the practice type's icon, its label image
   * and up to three star images.
   */
  private class UnitDetailAdapter extends BaseAdapter {
    private List<GradeEntry> practices;

    public UnitDetailAdapter(List<GradeEntry> practices) {
      this.practices = practices;
    }

    public GradeEntry getPractice(int position) {
      return practices.get(position);
    }

    /**
     * Swaps in a new list and calls notifyDataSetChanged, so the grid redraws with the new grades.
     */
    public void setPractices(List<GradeEntry> practices) {
      this.practices = practices;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      // Going through ListUtils.size lets the adapter report a count even when the list it holds
      // is null.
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
      // Inflates a cell only when there is no recycled view to reuse.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.practice_detail_item, parent, false);
      }
      final GradeEntry entry = getPractice(position);
      String tag = entry.getLabel();
      // The cell's icon and label image come from the practice type looked up by the entry's
      // label.
      final PracticeManager.PracticeType type = PracticeManager.getInstance().getPracticeType(tag);
      ImageView icon = (ImageView) convertView.findViewById(R.id.practice_icon);
      icon.setImageResource(type.iconRes);

      // 设置评级等级
      int grade = entry.getInt("grade");
      final ImageView star1 = (ImageView) convertView.findViewById(R.id.practice_star_1);
      final ImageView star2 = (ImageView) convertView.findViewById(R.id.practice_star_2);
      final ImageView star3 = (ImageView) convertView.findViewById(R.id.practice_star_3);
      // Each star is full when the grade reaches its number. Grade 2 fills star1 and star2 and
      // empties star3, and grade 3 or more fills all three. Grade 0 skips this whole block.
      if (grade != 0) {
        if (grade < 3) {
          star3.setImageResource(R.drawable.ic_star_big_empty);
        } else {
          star3.setImageResource(R.drawable.ic_star_big);
        }
        if (grade < 2) {
          star2.setImageResource(R.drawable.ic_star_big_empty);
        } else {
          star2.setImageResource(R.drawable.ic_star_big);
        }
        if (grade < 1) {
          star1.setImageResource(R.drawable.ic_star_big_empty);
        } else {
          star1.setImageResource(R.drawable.ic_star_big);
        }
      }

      View starDivider = convertView.findViewById(R.id.star_view);
      // INVISIBLE, unlike GONE, keeps the star row's space in the cell when there is no grade.
      if (grade > 0) {
        starDivider.setVisibility(View.VISIBLE);
      } else {
        starDivider.setVisibility(View.INVISIBLE);
      }

      ImageView name = (ImageView) convertView.findViewById(R.id.practice_name);
      name.setImageResource(type.labelTextRes);
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clears stored practice records before a new session starts.
          practiceManager.clearRecords();
          Intent intent = PracticeManager.createIntent(UnitDetailActivity.this, entry.getLabel());
          int paragraphId = entry.getParagraphId();

          // The test URL is built from the practice label, the catalogueId taken from the intent
          // and the entry's paragraph id.
          intent.putExtra("test_url", practiceManager.buildTestUrl(entry.getLabel(), catalogueId, paragraphId));
          intent.putExtra("paragraph_id", paragraphId);

          intent.putExtra("catalogue_id", catalogueId);
          intent.putExtra("catalogue", catalogue.toJSONString());
          intent.putExtra("studentId", studentId);

          // Request code 0 makes onActivityResult reload this unit's grades when the practice
          // screen returns.
          startActivityForResult(intent, 0);
        }
      });
      return convertView;
    }
  }
}
