/*
 * Shows one catalogue's practices in a multi-choice grid, so a teacher can open a single practice
 * or check several and assign them to a class as homework. onCreate reads the catalogue, the
 * practices JSON, an optional class, categoryId and typeOrParagraphId from the intent extras. It
 * picks the layout and header by categoryId (0 words, 1 sentences, 2 passage) and fills
 * practiceItems, which PracticeAdapter shows. Opening a practice records pendingPracticeName, and
 * the result then checks a run of grid positions. The assign button opens
 * HomeworkAssignmentDialog, whose onAssign callback leads to submitHomework.
 */
package com.privoza.client.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Sentence;
import com.privoza.client.model.Word;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.ShareDialog;

import java.util.List;

public class UnitSubPracticesActivity extends BaseActivity implements HomeworkAssignmentDialog.OnAssignListener {
    private Classroom currentClass;
    private Catalogue catalogue;
    /**
     * Read from the "categoryId" extra, with 0 as the default. It chooses the layout, the header
     * binder, the grade list that is filtered and the request parameter that carries the checked
     * practices.
     */
    private int categoryId;
    private HomeworkAssignmentDialog assignDialog;
    private UnitSubPracticesActivity.PracticeAdapter adapter;
    /**
     * Parsed from the "practices" extra; the headers read its "words" or "sentences" list, and
     * onCreate reads its "paragraphs" list.
     */
    private JsonModel practices;
    /**
     * Backs the grid one to one: grid position i shows practiceItems index i, so every
     * checked-position lookup depends on this order.
     */
    private List<GradeEntry> practiceItems;
    /**
     * Label of the practice last started from the grid; onActivityResult begins checking items at
     * the entry with this label.
     */
    private String pendingPracticeName;
    private String dueDate;
    private FrameLayout headerContainer;
    private GridView practiceGrid;
    private View recommendView;
    private TextView recommendText;
    /**
     * Set only in category 2, to the "paragraphs" entry whose id equals typeOrParagraphId.
     */
    private Paragraph paragraph;
    /**
     * In category 2 this is a paragraph id. Otherwise it is the mode passed to
     * PracticeManager.filterByMode, where 3 (the default) also selects the normal header layout.
     */
    private int typeOrParagraphId;

    public UnitSubPracticesActivity() {
    }

    /**
     * Fills the passage header with the cover, the title and a word count computed from the body.
     * Tapping the count opens ParagraphActivity with the paragraph serialized as JSON.
     */
    private void bindParagraphView(View view) {
        ImageView cover = (ImageView) view.findViewById(R.id.paragraph_cover);
        TextView title = (TextView) view.findViewById(R.id.paragraph_title);
        TextView words = (TextView) view.findViewById(R.id.paragraph_words);
        ListUtils.loadImage(cover, this.paragraph.getCoverImageUrl());
        title.setText(this.paragraph.getTitle());
        words.setText(String.format("单词量: %d", new Object[]{Integer.valueOf(ListUtils.countWords(this.paragraph.getBody()))}));
        words.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UnitSubPracticesActivity.this.activity, ParagraphActivity.class);
                intent.putExtra("paragraph", UnitSubPracticesActivity.this.paragraph.toJSONString());
                UnitSubPracticesActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Mode 3 lists every word name and the word total, and makes the subtitle open WordsActivity
     * for this catalogue. Any other mode shows the category icon and title and hides the subtitle
     * and the recommend icon.
     */
    private void bindPracticeHeader(View view, int practiceId) {
        TextView title = (TextView) view.findViewById(R.id.homework_title);
        TextView subTitle = (TextView) view.findViewById(R.id.homework_sub_title);
        // 3 stands for all practice types
        if(practiceId == 3) {
            List<Word> words = this.practices.getList(Word.class, "words");
            StringBuilder sb = new StringBuilder();
            // Each name is followed by two spaces, so the words a and b give "a  b  ", trailing
            // spaces included.
            for (Word word : words) {
                sb.append(word.getString("name") + "  ");
            }
            title.setText("Words(" + ListUtils.size(words) + ")");
            subTitle.setText(sb);
            subTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UnitSubPracticesActivity.this.activity, WordsActivity.class);
                    intent.putExtra("catalogueId", UnitSubPracticesActivity.this.catalogue.getId());
                    UnitSubPracticesActivity.this.startActivity(intent);
                }
            });
        } else {
            ((ImageView) view.findViewById(R.id.homework_icon)).setImageResource(this.getCategoryIcon(practiceId));
            title.setText(this.getCategoryTitle(practiceId));
            subTitle.setVisibility(View.GONE);
            view.findViewById(R.id.ic_homework_recommend).setVisibility(View.GONE);
        }

    }

    /**
     * Mirrors bindPracticeHeader, but only the first sentence is shown. The click-through to
     * SentencesActivity is attached only when the list is non-empty, so an empty list leaves the
     * subtitle without a click action.
     */
    private void bindSentencesHeader(View view, int practiceId) {
        TextView title = (TextView) view.findViewById(R.id.homework_title);
        TextView subTitle = (TextView) view.findViewById(R.id.homework_sub_title);
        // 3 stands for all practice types
        if(practiceId == 3) {
            List<Sentence> sentences = this.practices.getList(Sentence.class, "sentences");
            title.setText("Sentences(" + ListUtils.size(sentences) + ")");
            if (ListUtils.size(sentences) > 0) {
                subTitle.setText((sentences.get(0)).getSentence());
                subTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(UnitSubPracticesActivity.this.activity, SentencesActivity.class);
                        intent.putExtra("catalogueId", UnitSubPracticesActivity.this.catalogue.getId());
                        UnitSubPracticesActivity.this.startActivity(intent);
                    }
                });
            }
        } else {
            ((ImageView) view.findViewById(R.id.homework_icon)).setImageResource(this.getCategoryIcon(practiceId));
            title.setText(this.getCategoryTitle(practiceId));
            subTitle.setVisibility(View.GONE);
            view.findViewById(R.id.ic_homework_recommend).setVisibility(View.GONE);
        }

    }

    /**
     * Gives a label for categories 0 to 2; any other value, including mode 3, falls through to the
     * default label instead of failing.
     */
    private String getCategoryTitle(int category) {
        String text;
        switch (category) {
            case 0:
                text = "预热 | Warm-up";
                break;
            case 1:
                text = "巩固 | Strengthen";
                break;
            case 2:
                text = "提高 | Bonous";
                break;
            default:
                text = "全部玩法";
        }

        return text;
    }

    /**
     * Only categories 0 to 2 have an icon; any other value throws IllegalArgumentException, which
     * is why the header binders call it only outside mode 3.
     */
    private int getCategoryIcon(int category) {
        int iconRes;
        switch (category) {
            case 0:
                iconRes = R.drawable.ic_warmup;
                break;
            case 1:
                iconRes = R.drawable.ic_strengthen;
                break;
            case 2:
                iconRes = R.drawable.ic_bonous;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return iconRes;
    }

    /**
     * Maps each of the four skill icons to its highlighted variant. Any other resource throws, so
     * every practice type shown in the grid must use one of these four skill icons.
     */
    private static int getHighlightIcon(int skillIcon) {
        int iconRes;
        switch (skillIcon) {
            case R.drawable.ic_listen:
                iconRes = R.drawable.ic_listen_2;
                break;
            case R.drawable.ic_read:
                iconRes = R.drawable.ic_read_2;
                break;
            case R.drawable.ic_speak:
                iconRes = R.drawable.ic_speak_2;
                break;
            case R.drawable.ic_write:
                iconRes = R.drawable.ic_write_2;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return iconRes;
    }

    /**
     * Shows a toast and stops when no grid item is checked. Otherwise it builds a fresh dialog
     * each time, passing the known class when there is one.
     */
    private void showAssignDialog() {
        if (this.practiceGrid.getCheckedItemCount() == 0) {
            this.showToast("请选择至少一个练习");
        } else {
            if (this.currentClass != null) {
                this.assignDialog = new HomeworkAssignmentDialog(this, this.currentClass);
            } else {
                this.assignDialog = new HomeworkAssignmentDialog(this);
            }

            // Registering this activity routes the dialog's confirmation to onAssign, which
            // submits the homework.
            this.assignDialog.setOnAssignListener(this);
            this.assignDialog.show();
        }

    }

    /**
     * Shows the checked count in the assign label; for example, three checked items give the
     * count-suffixed text with (3), and zero items give the plain text.
     */
    private void updateAssignButton() {
        int count = this.practiceGrid.getCheckedItemCount();
        if (count > 0) {
            this.recommendText.setText(String.format("布置作业(%d)", new Object[]{Integer.valueOf(count)}));
        } else {
            this.recommendText.setText("布置作业");
        }

    }

    /**
     * Joins the labels of the checked positions with commas, in grid order. For example, labels A,
     * B and C with positions 0 and 2 checked give "A,C"; nothing checked gives "".
     */
    private String getCheckedPracticeNames() {
        StringBuilder sb = new StringBuilder();
        SparseBooleanArray array = this.practiceGrid.getCheckedItemPositions();

        for (int i = 0; i < ListUtils.size(this.practiceItems); ++i) {
            if (array.get(i)) {
                if (sb.length() == 0) {
                    sb.append(this.practiceItems.get(i).getLabel());
                } else {
                    sb.append(',' + this.practiceItems.get(i).getLabel());
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns a JSON array holding at most one object that pairs this paragraph's id with the
     * ptypes at the checked positions. For example, ptypes [x, y, z] with position 1 checked give
     * [{"paragraphs":[id],"pTypes":["y"]}]. With nothing checked the result is "[]".
     */
    private String buildParagraphTypesJson() {
        JSONArray array = new JSONArray();
        JSONArray paragraphs = new JSONArray();
        JSONArray pTypes = new JSONArray();
        SparseBooleanArray checked = this.practiceGrid.getCheckedItemPositions();
        paragraphs.add(this.paragraph.getId());
        List<String> items = this.paragraph.getPtypes();

        // Grid positions are used as indexes into the paragraph's ptypes, so the ptypes must line
        // up with the grade entries shown in the grid.
        for (int i = 0; i < ListUtils.size(items); ++i) {
            if (checked.get(i)) {
                pTypes.add(items.get(i));
            }
        }

        if (pTypes.size() > 0) {
            JSONObject obj = new JSONObject();
            obj.put("paragraphs", paragraphs);
            obj.put("pTypes", pTypes);
            array.add(obj);
        }

        return array.toJSONString();
    }

    /**
     * currentClass must be non-null here; it is set by onAssign just before this call.
     */
    private void submitHomework() {
        // Stores the catalogue's parent id under a key that includes the class id, one value per
        // class.
        Preferences.putInt("last_homework_book_" + this.currentClass.getId(), this.catalogue.getParentId());
        // Posts to the newWordSet endpoint of this catalogue's id, targeting the chosen class id.
        RequestBuilder request = (new RequestBuilder(String.format("words/catalogues/%d/newWordSet", new Object[]{Integer.valueOf(this.catalogue.getId())}))).putParam("classIds", Integer.valueOf(this.currentClass.getId()));
        // Category 0 sends the word practice labels and category 1 sends the sentence ptype
        // labels. Every other category sends the passage JSON.
        if (this.categoryId == 0) {
            request.putParam("practiceTypes", this.getCheckedPracticeNames());
        } else if (this.categoryId == 1) {
            request.putParam("sentencePtypes", this.getCheckedPracticeNames());
        } else {
            request.putParam("paragraphPtypes", this.buildParagraphTypesJson());
        }

        request.putParam("dueDate", this.dueDate);
        request.postWithTimeout(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException error, final JsonModel model) {
                // On success a completion dialog offers two actions. Cancel opens ClassActivity
                // for the assigned class. Share reads the "wordSet" object of the response as an
                // Assignment and hands it to ShareDialog.
                if (error == null) {
                    final Dialog dialog = new Dialog(UnitSubPracticesActivity.this.activity, R.style.CustomDialog);
                    View view = UnitSubPracticesActivity.this.getLayoutInflater().inflate(R.layout.dialog_assign_homework_done, (ViewGroup) null, false);
                    view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent(UnitSubPracticesActivity.this, ClassActivity.class);
                            intent.putExtra("class", UnitSubPracticesActivity.this.currentClass.toJSONString());
                            UnitSubPracticesActivity.this.startActivity(intent);
                        }
                    });
                    ((TextView) view.findViewById(R.id.class_name)).setText(UnitSubPracticesActivity.this.currentClass.getName());
                    view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Assignment assignment = model.getModel(Assignment.class, "wordSet");
                            ShareDialog shareDialog = new ShareDialog(UnitSubPracticesActivity.this.activity);
                            shareDialog.setContent(assignment);
                            shareDialog.show();
                        }
                    });
                    dialog.setContentView(view);
                    dialog.show();
                } else {
                    ErrorHandler.handleApiException(UnitSubPracticesActivity.this.activity, error);
                }

            }
        });
    }

    @Override
    public void onAssign(Classroom classroom, String dueDate) {
        this.currentClass = classroom;
        this.dueDate = dueDate;
        this.submitHomework();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 carries a chosen class back into the open assignment dialog, so
        // assignDialog must already exist. Request code 1 is the practice started by
        // startPractice.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                String classStr = data.getStringExtra("class");
                this.assignDialog.onClassSelected(new Classroom(JSONObject.parseObject(classStr)));
            } else if (requestCode == 1 && this.pendingPracticeName != null) {
                String currentPractice = null;
                if (data != null) {
                    currentPractice = data.getStringExtra("current_practice");
                }

                boolean nextChecked = false;

                // The loop checks the pending practice first. It stops there when no
                // current_practice came back or when that value equals the pending one. Otherwise
                // it keeps checking the following items until it reaches the label equal to
                // current_practice. For example, with items A, B, C and D, pending B and current
                // D, the loop checks B, C and D. If the current label is never found, everything
                // to the end is checked.
                for (int i = 0; i < ListUtils.size(this.practiceItems); ++i) {
                    if (!nextChecked && this.pendingPracticeName.equals(practiceItems.get(i).getLabel())) {
                        this.practiceGrid.setItemChecked(i, true);
                        if (currentPractice == null || this.pendingPracticeName.equals(currentPractice)) {
                            break;
                        }

                        nextChecked = true;
                    } else if (nextChecked) {
                        this.practiceGrid.setItemChecked(i, true);
                        if (currentPractice.equals(this.practiceItems.get(i).getLabel())) {
                            break;
                        }
                    }
                }

                this.updateAssignButton();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        String catalogueStr = intent.getStringExtra("catalogue");
        // The screen finishes at once when the catalogue extra is empty, and again when the
        // practices extra is empty.
        if (TextUtils.isEmpty(catalogueStr)) {
            this.finish();
        } else {
            this.catalogue = new Catalogue(JSONObject.parseObject(catalogueStr));
            String practicesStr = intent.getStringExtra("practices");
            if (TextUtils.isEmpty(practicesStr)) {
                this.finish();
            } else {
                this.practices = new JsonModel(JSONObject.parseObject(practicesStr));
                String classStr = intent.getStringExtra("class");
                if (classStr != null) {
                    this.currentClass = new Classroom(JSONObject.parseObject(classStr));
                }

                this.categoryId = intent.getIntExtra("categoryId", 0);
                if (this.categoryId == 2) {
                    this.setContentView(R.layout.activity_unit_passage_practices);
                } else {
                    this.setContentView(R.layout.activity_unit_sub_practices);
                    this.setTitle("");
                    TextView title = (TextView) this.findViewById(R.id.practice_title);
                    TextView subTitle = (TextView) this.findViewById(R.id.practice_sub_title);
                    title.setText(this.catalogue.getName());
                    subTitle.setText(this.categoryId == 1 ? "Sentences" : "Words");
                }

                this.headerContainer = (FrameLayout) this.findViewById(R.id.practice_header);
                // When the extra is absent the value is 3, meaning all practice types in
                // categories 0 and 1.
                this.typeOrParagraphId = intent.getIntExtra("typeOrParagraphId", 3);
                if (this.categoryId == 2) {
                    for (Paragraph item : this.practices.getList(Paragraph.class, "paragraphs")) {
                        if (item.getId() == this.typeOrParagraphId) {
                            this.practiceItems = item.getGradeEntries();
                            this.paragraph = item;
                            break;
                        }
                    }

                    // When no paragraph matches, the method returns here, so the grid, adapter and
                    // button listeners are never set up.
                    if (this.paragraph == null) {
                        return;
                    }

                    this.setTitle(this.paragraph.getTitle());
                    View header = this.getLayoutInflater().inflate(R.layout.practice_passage_header, this.headerContainer, false);
                    this.bindParagraphView(header);
                    this.headerContainer.addView(header);
                } else {
                    // Mode 3 uses the normal header; any single mode uses the category item
                    // layout, which bindPracticeHeader fills with an icon and a title.
                    View header = this.getLayoutInflater().inflate(this.typeOrParagraphId == 3 ? R.layout.practice_normal_header : R.layout.homework_category_item, this.headerContainer, false);
                    if (this.categoryId == 0) {
                        // Narrows the catalogue's word grades to the chosen mode; category 1 does
                        // the same with the sentence grades.
                        this.practiceItems = PracticeManager.filterByMode(this.catalogue.getGrades(), this.typeOrParagraphId);
                        this.bindPracticeHeader(header, this.typeOrParagraphId);
                    } else if (this.categoryId == 1) {
                        this.practiceItems = PracticeManager.filterByMode(this.catalogue.getSentenceGrades(), this.typeOrParagraphId);
                        this.bindSentencesHeader(header, this.typeOrParagraphId);
                    }

                    this.headerContainer.addView(header);
                }

                this.practiceGrid = (GridView) this.findViewById(R.id.practice_grid);
                this.adapter = new UnitSubPracticesActivity.PracticeAdapter();
                this.practiceGrid.setAdapter(this.adapter);
                this.recommendView = this.findViewById(R.id.recommend_view);
                this.recommendText = (TextView) this.recommendView.findViewById(R.id.txt_recommend_to_student);
                this.recommendView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UnitSubPracticesActivity.this.showAssignDialog();
                    }
                });
                // Item clicks only refresh the assign label. The checked state itself is read back
                // from the grid through getCheckedItemCount and getCheckedItemPositions.
                this.practiceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        UnitSubPracticesActivity.this.updateAssignButton();
                    }
                });
            }
        }
    }

    /**
     * Binds each practiceItems entry to a grid cell. The icon has its own click listener, which
     * launches that practice.
     */
    private class PracticeAdapter extends BaseAdapter {
        private PracticeAdapter() {
        }

        /**
         * Clears PracticeManager's records and marks the run as a self-test when the catalogue's
         * view type is 1. The intent carries this screen's full state: class, category, mode or
         * paragraph id, catalogue, paragraph, and the current list wrapped under a "practices"
         * key. It starts with request code 1, which onActivityResult matches.
         */
        private void startPractice(String practiceType, int paragraphId) {
            PracticeManager pm = PracticeManager.getInstance();
            pm.clearRecords();
            boolean selfTest = UnitSubPracticesActivity.this.catalogue != null && UnitSubPracticesActivity.this.catalogue.getViewType() == 1;
            // Must be set before launching, because onActivityResult uses it to find where to
            // begin checking.
            UnitSubPracticesActivity.this.pendingPracticeName = practiceType;
            Intent intent = pm.createTestIntent(UnitSubPracticesActivity.this, practiceType, UnitSubPracticesActivity.this.catalogue.getId(), paragraphId, selfTest);
            if (UnitSubPracticesActivity.this.currentClass != null) {
                intent.putExtra("class", UnitSubPracticesActivity.this.currentClass.toJSONString());
            }

            intent.putExtra("categoryId", UnitSubPracticesActivity.this.categoryId);
            intent.putExtra("typeOrParagraphId", UnitSubPracticesActivity.this.typeOrParagraphId);
            intent.putExtra("catalogue", UnitSubPracticesActivity.this.catalogue.toJSONString());
            if (UnitSubPracticesActivity.this.paragraph != null) {
                intent.putExtra("paragraph", UnitSubPracticesActivity.this.paragraph.toJSONString());
            }

            JsonModel practices = new JsonModel();
            practices.putList("practices", UnitSubPracticesActivity.this.practiceItems);
            intent.putExtra("practices", practices.toJSONString());
            UnitSubPracticesActivity.this.startActivityForResult(intent, 1);
        }

        public GradeEntry getPractice(int position) {
            return UnitSubPracticesActivity.this.practiceItems.get(position);
        }

        @Override
        public int getCount() {
            return ListUtils.size(UnitSubPracticesActivity.this.practiceItems);
        }

        @Override
        public Object getItem(int position) {
            return this.getPractice(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids follow grid order rather than any server id.
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when the grid supplies one and inflates a new cell only
            // otherwise.
            if (convertView == null) {
                convertView = UnitSubPracticesActivity.this.getLayoutInflater().inflate(R.layout.unit_practice_item, parent, false);
            }

            final GradeEntry gradeEntry = this.getPractice(position);
            // The practice type is looked up by label; its skill icon must be one that
            // getHighlightIcon accepts, or binding throws.
            PracticeManager.PracticeType pt = PracticeManager.getInstance().getPracticeType(gradeEntry.getLabel());
            ImageView iconImage = (ImageView) convertView.findViewById(R.id.practice_icon);
            iconImage.setImageResource(pt.selectedIconRes);
            ((TextView) convertView.findViewById(R.id.practice_name)).setText(pt.title);
            ((ImageView) convertView.findViewById(R.id.practice_category)).setImageResource(UnitSubPracticesActivity.getHighlightIcon(pt.skillIconRes));
            iconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PracticeAdapter.this.startPractice(gradeEntry.getLabel(), gradeEntry.getParagraphId());
                }
            });
            return convertView;
        }
    }
}
