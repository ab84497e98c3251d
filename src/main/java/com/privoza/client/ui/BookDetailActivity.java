/*
 * Shows one picture book's header and a grid of its practice entries, each drawn with an icon, a
 * zero-to-three star grade and a title. The book arrives as a JSON string in the launching intent
 * and is parsed into the picturebook field, which the grid adapter, the click handlers and the
 * result handler all share. Tapping a practice starts it for a result with request code 0. When
 * that result arrives, the book is reloaded from the word cache by id and the grid is refreshed
 * with its new grade entries.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.ParagraphItem;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.WordCache;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class BookDetailActivity extends BaseActivity {
    private ParagraphItem picturebook;
    private PracticeManager practiceManager ;
    private PracticeAdapter practiceAdapter;
    private GridView practiceGrid;
    private int studentId;

    /**
     * Grid adapter over the book's grade entries; the whole list is swapped through setPractices,
     * which also tells the grid to redraw.
     */
    private class PracticeAdapter extends BaseAdapter {
        private List<GradeEntry> practices;

        public PracticeAdapter(List<GradeEntry> practices) {
            this.practices = practices;
        }

        public GradeEntry getPractice(int position) {
            return practices.get(position);
        }

        public void setPractices(List<GradeEntry> practices) {
            this.practices  = practices;
            notifyDataSetChanged();
        }
        @Override
        public int getCount(){
            return ListUtils.size(practices);
        }

        @Override
        public Object getItem(int position){
            return getPractice(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View view = convertView ;

            // Cells are recycled, so every field below is set on each call, including the dark
            // star images, or a reused cell would keep the previous entry's stars, icon or click
            // target.
            if (view == null)
               view = getLayoutInflater().inflate(R.layout.practice_detail_item_2, parent, false);//取得view

            final GradeEntry entry = getPractice(position);//拿到view的数据

            //绑定view数据
            String type = entry.getLabel();
            // The entry's label selects the practice type whose icon and title fill this cell.
            final PracticeManager.PracticeType practiceType = PracticeManager.getInstance().getPracticeType(type);

            //view icon
            ImageView iconView = (ImageView)view.findViewById(R.id.practice_icon);
            iconView.setImageResource(practiceType.iconRes);

            //view star
            int grade = entry.getInt("grade");
            ImageView star1 = (ImageView) view.findViewById(R.id.practice_star_1);
            ImageView star2 = (ImageView) view.findViewById(R.id.practice_star_2);
            ImageView star3 = (ImageView) view.findViewById(R.id.practice_star_3);

            // Stars light up to the grade: grade 2 lights stars one and two and darkens three,
            // while grade 0, or any value below 1, leaves all three dark.
            if (grade == 0) {
                star1.setImageResource(R.drawable.ic_practice_star_dark);
                star2.setImageResource(R.drawable.ic_practice_star_dark);
                star3.setImageResource(R.drawable.ic_practice_star_dark);
            } else {
                if (grade >= 3)
                    star3.setImageResource(R.drawable.ic_practice_star_light);
                else
                    star3.setImageResource(R.drawable.ic_practice_star_dark);

                if (grade >= 2)
                    star2.setImageResource(R.drawable.ic_practice_star_light);
                else
                    star2.setImageResource(R.drawable.ic_practice_star_dark);

                if (grade >= 1)
                    star1.setImageResource(R.drawable.ic_practice_star_light);
                else
                    star1.setImageResource(R.drawable.ic_practice_star_dark);
            }

            //view title
            TextView titleView = (TextView)view.findViewById(R.id.practice_name);
            titleView.setText(practiceType.title);

            //set listener
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records held by the shared practice manager are cleared before each new
                    // practice is launched.
                    practiceManager.clearRecords();

                    String practiceType = entry.getLabel();

                    Intent intent;
                    // The imitate practice opens its own screen; every other label gets its intent
                    // from the practice manager.
                    if ("pp_imitate".equals(practiceType)) {
                        intent = new Intent(activity, PicturebookImitate2Activity.class);
                    } else {
                        intent = practiceManager.createIntent(activity, practiceType);
                    }
                    int paragraphId = entry.getParagraphId();
                    // The test URL is built from the practice type, 0 as the second argument, and
                    // this entry's paragraph id.
                    intent.putExtra("test_url", practiceManager.buildTestUrl(practiceType, 0, paragraphId));
                    intent.putExtra("picturebook", picturebook.toJSONString());

                    intent.putExtra("paragraph_id", paragraphId);
                    intent.putExtra("studentId", studentId);
                    // Request code 0 is the value onActivityResult checks before reloading the
                    // book.
                    startActivityForResult(intent, 0);
                }
            });

            return view;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finds the cached book with the same id and copies its JSON into the current one so the
        // stars show the grades just earned; if no cached book matches, the grid stays as it was.
        if (requestCode == 0) {
            //refresh picture book after test
            List<ParagraphItem> cachedPictureBooks = WordCache.getInstance().getCachedPictureBooks(studentId);
            for (ParagraphItem book:cachedPictureBooks) {
                if (book.getId() == picturebook.getId()) {
                    picturebook.setJson(book.getJson());
                    practiceAdapter.setPractices(picturebook.getGradeEntries());
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_OK);
    }

    private void bindHeader() {
        ImageView coverView = (ImageView) findViewById(R.id.book_cover);
        TextView nameView = (TextView) findViewById(R.id.book_title);
        TextView descriptionView = (TextView) findViewById(R.id.book_desc);
        TextView wordsView = (TextView) findViewById(R.id.book_words);

        ListUtils.loadImage(coverView, picturebook.getCoverImageUrl());
        nameView.setText(picturebook.getTitle());

        // The word figure is the number of items in the book body, e.g. a body of 12 items shows
        // "12".
        int words = ListUtils.size(picturebook.getBody());
        wordsView.setText(Integer.toString(words));

        String description = picturebook.getDescription();
        // Only a null description hides the view; an empty string leaves it visible with no text.
        if (description == null) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(description);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String picturebookStr = intent.getStringExtra("picturebook");
        // Without the book JSON there is nothing to show, so the screen closes before any layout
        // is set.
        if (TextUtils.isEmpty(picturebookStr)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_book_detail);
        // A missing studentId reads as 0 and is passed on unchanged to each practice and story
        // screen.
        studentId = intent.getIntExtra("studentId", 0);

        practiceManager = PracticeManager.getInstance();

        picturebook = new ParagraphItem(JSONObject.parseObject(picturebookStr));
        setTitle(picturebook.getTitle());

        bindHeader();

        View readStoryButton = findViewById(R.id.btn_read_story);
        // The read-story button starts the story game without asking for a result, so returning
        // from it does not refresh the grid.
        readStoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebGameActivity.class);
                intent.putExtra("practiceType", "pp_read_story");
                intent.putExtra("paragraph_id", picturebook.getParagraphId());//paragraph_id
                intent.putExtra("book_id", picturebook.getId());
                intent.putExtra("studentId", studentId);
                startActivity(intent);
            }
        });

        practiceGrid = (GridView)findViewById(R.id.practice_grid);
        // The adapter starts with the entries parsed from the intent; they are replaced each time
        // a practice returns.
        practiceAdapter = new PracticeAdapter(picturebook.getGradeEntries());
        practiceGrid.setAdapter(practiceAdapter);
    }
}
