/*
 * Shows the score screen after a practice test. onCreate reads the test outcome from Intent extras
 * and fills the coin, practice and skill summaries; subclasses supply initData, loadNextTest and
 * createNextIntent. setupStars and showDelayedViews reveal the stars and summaries one after
 * another using posted delays. Moving to the next practice appends this practice to a shareResults
 * list carried in the Intent, and the screen started that way returns its result back through
 * onActivityResult. Sharing renders an offscreen card listing every practice in that chain into a
 * bitmap.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.PracticeItem;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Student;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;
import com.privoza.client.widget.InviteStudentDialog;
import com.privoza.client.widget.ShareContentDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class TestScoreActivity extends BaseActivity implements View.OnClickListener{

    private View star1View;
    private View star2View;
    private View star3View;
    private ImageView starHolder1;
    private ImageView starHolder2;
    private ImageView starHolder3;
    /**
     * Star count taken from the test result in setupStars. A value of 3 shows every star, 2 hides
     * the third, and anything below 2 hides the second and third.
     */
    private int grade;

    private PracticeManager.PracticeType practiceInfo;
    private ShareContentDialog shareDialog;
    protected int studentId;
    protected int classId;
    protected JsonModel testResult;
    protected String testUrl;
    protected GradeEntry nextTest = null;
    /**
     * Amount recorded for this practice in the share list. onCreate takes practiceQuantity for
     * most types but practiceWords for paragraph types, and leaves it at 0 for a type it does not
     * match.
     */
    private int practiceCount;
    private int elapsedTime;
    /**
     * Practices finished earlier in the same chain. loadShareResults fills it lazily from the
     * Intent, and it stays null until then.
     */
    private List<PracticeItem> shareResults;
    private TextView gotCoinsText;
    private View summaryView;
    private TextView categoryText;
    private TextView quantityText;
    private TextView extraText;
    private TextView extraQuantityText;
    private View typeSummaryView;
    private TextView typeCategoryText;
    private TextView typeQuantityText;
    private View shareView;
    private View nextView;
    protected View recommendView;
    protected String currentType;
    private Typeface typeface;

    /**
     * Renders a view into an ARGB_8888 bitmap. A view that already has a laid-out height is
     * captured through DisplayUtils. Any other view is measured with UNSPECIFIED specs so it takes
     * its natural size, laid out at the origin, given its QR code, and drawn onto a canvas of
     * exactly the measured size.
     */
    public static Bitmap captureBitmap(View view) {
        Bitmap b;
        if (view.getMeasuredHeight() <= 0) {
            // The view is not attached yet, so measure and lay it out before drawing
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            // The QR image is set only in this offscreen branch; a view captured through the other
            // branch keeps whatever its QR view already shows.
            ImageView qr_code = (ImageView) view.findViewById(R.id.qr_code);
            ListUtils.showQrCode(qr_code, "https://app.example");


            b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(c);
        } else {
            b = DisplayUtils.createBitmapFromView(view);
        }
        return b;
    }

    /**
     * Fills one share_result_item row from a PracticeItem. The title and icon come from the item's
     * PracticeType, the two amounts get a leading plus sign in the score font (a quantity of 12
     * shows as "+12"), and the kind and skill labels come from the item itself.
     */
    private void bindResultItem(View resultItem, PracticeItem item) {
        PracticeManager.PracticeType pType = item.getPracticeType();
        TextView practiceName = (TextView) resultItem.findViewById(R.id.practice_name);
        practiceName.setText(pType.title);
        ImageView practiceIcon = (ImageView) resultItem.findViewById(R.id.practice_icon);
        practiceIcon.setImageResource(pType.iconRes);

        TextView practiceQuantity = (TextView) resultItem.findViewById(R.id.practice_quantity);
        TextView practiceTypeQuantity = (TextView) resultItem.findViewById(R.id.practice_type_quantity);
        practiceQuantity.setTypeface(typeface);
        practiceTypeQuantity.setTypeface(typeface);
        practiceQuantity.setText("+" + item.getQuantity());
        practiceTypeQuantity.setText("+" + item.getDurationText());

        TextView practiceCategory = (TextView) resultItem.findViewById(R.id.practice_category);
        practiceCategory.setText(item.getKindLabel());
        TextView practiceTypeCategory = (TextView) resultItem.findViewById(R.id.practice_type_category);
        practiceTypeCategory.setText(item.getSkillLabel());
    }

    /**
     * Each playStarHolder method plays the shared star sound and swaps its holder's image. The
     * middle holder gets the large star drawable and the two outer holders get the small one.
     */
    private void playStarHolder1() {
        SoundEffectPlayer.play("test_score_star.mp3");
        starHolder1.setImageResource(R.drawable.test_score_star_small);
    }

    private void playStarHolder2() {
        SoundEffectPlayer.play("test_score_star.mp3");
        starHolder2.setImageResource(R.drawable.test_score_star_large);
    }

    private void playStarHolder3() {
        SoundEffectPlayer.play("test_score_star.mp3");
        starHolder3.setImageResource(R.drawable.test_score_star_small);
    }

    /**
     * Builds the offscreen share card and returns its root_view child, which captureBitmap then
     * renders. It looks the student up by studentId, and onClick reaches it only through the share
     * button, which is wired up only when studentId is nonzero.
     */
    private View buildShareView() {
        View shareView = this.getLayoutInflater().inflate(R.layout.activity_test_score_share, null, false);
        View rootView = shareView.findViewById(R.id.root_view);
        ImageView avatar = (ImageView) rootView.findViewById(R.id.avatar);
        TextView name = (TextView) rootView.findViewById(R.id.name);
        Student student = AccountManager.getInstance().getUserData().findChild(studentId);
        ListUtils.loadImage(avatar, student.getAvatarUrl(), R.drawable.ic_default_avatar);
        name.setText(student.getName());

        TextView practiceName = (TextView) rootView.findViewById(R.id.practice_name);
        // The title reads "catalogue/practice", joining the catalogue_name extra with this
        // practice's title; a missing extra is formatted as "null".
        practiceName.setText(String.format("%s/%s", this.getIntent().getStringExtra("catalogue_name"), practiceInfo.title));

        TextView gotCoins = (TextView) rootView.findViewById(R.id.got_coins);
        gotCoins.setTypeface(typeface);
        // Copies the coin text set in onCreate, so this must run after onCreate.
        gotCoins.setText(gotCoinsText.getText());

        // Star holder 1 is always shown. For grade 2 only holder 3 is hidden; for grade 1 holders
        // 2 and 3 are both hidden.
        if (grade < 3) rootView.findViewById(R.id.star_holder_3).setVisibility(View.INVISIBLE);
        if (grade < 2) rootView.findViewById(R.id.star_holder_2).setVisibility(View.INVISIBLE);

        loadShareResults();
        // With no earlier practices, the card reuses the single summary block and copies the texts
        // already on screen. Otherwise that block is hidden and one row is listed per practice.
        if (ListUtils.sizeOf(shareResults) == 0) {
            // only one practice
            View practiceSummary = rootView.findViewById(R.id.practice_summary);
            TextView practiceQuantity = (TextView) practiceSummary.findViewById(R.id.practice_quantity);
            TextView practiceTypeQuantity = (TextView) practiceSummary.findViewById(R.id.practice_type_quantity);
            practiceQuantity.setTypeface(typeface);
            practiceTypeQuantity.setTypeface(typeface);
            practiceQuantity.setText(quantityText.getText());
            practiceTypeQuantity.setText(typeQuantityText.getText());

            TextView practiceCategory = (TextView) practiceSummary.findViewById(R.id.practice_category);
            TextView practiceTypeCategory = (TextView) practiceSummary.findViewById(R.id.practice_type_category);
            String categoryText2 = categoryText.getText().toString();
            // Drops the last character of each label, which for the labels set in onCreate is the
            // trailing colon.
            practiceCategory.setText(categoryText2.substring(0, categoryText2.length() - 1));
            String typeCategoryText2 = typeCategoryText.getText().toString();
            practiceTypeCategory.setText(typeCategoryText2.substring(0, typeCategoryText2.length() - 1));
        } else {
            rootView.findViewById(R.id.practice_summary).setVisibility(View.GONE);
            LinearLayout multiplePracticeSummary = (LinearLayout) rootView.findViewById(R.id.multiple_practice_summary);
            multiplePracticeSummary.setVisibility(View.VISIBLE);
            // Lists the current practice after the earlier ones, on a copy, so that shareResults
            // still holds only the earlier ones when next appends the current practice to it.
            List<PracticeItem> items = new ArrayList<>(shareResults);
            items.add(new PracticeItem(practiceInfo.key, practiceCount, elapsedTime));
            for (PracticeItem item : items) {
                // Each row is inflated against the container to get its layout params, but it is
                // attached explicitly through addView.
                View resultItem = this.getLayoutInflater().inflate(R.layout.share_result_item, multiplePracticeSummary, false);
                bindResultItem(resultItem, item);
                multiplePracticeSummary.addView(resultItem);
            }
        }

        return rootView;
    }

    /**
     * Parses the list only once. The extra is a JSON object whose "shareResults" key holds the
     * PracticeItem list, the same shape onClick writes for the next screen. With no extra the list
     * starts empty, so later code can append to it without a null check.
     */
    private void loadShareResults() {
        if (shareResults == null) {
            String json = this.getIntent().getStringExtra("shareResults");
            if (json != null) {
                JsonModel jm = new JsonModel(JSONObject.parseObject(json));
                shareResults = jm.getList(PracticeItem.class, "shareResults");
            } else {
                shareResults = new ArrayList<>();
            }
        }
    }

    /**
     * Reads the grade and schedules the star reveals. Star 1 always appears after 200 ms, star 2
     * after 600 ms when the grade is at least 2, and star 3 after 1000 ms when it is 3 or more;
     * stars below the grade are made invisible instead. For example, with grade 2, stars 1 and 2
     * animate at 200 and 600 ms and star 3 stays hidden. The method looks views up, so it must run
     * after onCreate has set the content view.
     */
    protected void setupStars(JsonModel jm) {
        jm.getInt("correctCount");
        grade = jm.getInt("grade");

        star1View = findViewById(R.id.star_1);
        star2View = findViewById(R.id.star_2);
        star3View = findViewById(R.id.star_3);

        starHolder1 = (ImageView) findViewById(R.id.star_holder_1);
        starHolder2 = (ImageView) findViewById(R.id.star_holder_2);
        starHolder3 = (ImageView) findViewById(R.id.star_holder_3);

        // INVISIBLE rather than GONE keeps the space of a missing star, so the remaining stars
        // stay in place.
        if (grade < 3) star3View.setVisibility(View.INVISIBLE);
        else {
            star3View.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playStarHolder3();
                }
            }, 1000);
        }

        if (grade < 2) star2View.setVisibility(View.INVISIBLE);
        else {
            star2View.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playStarHolder2();
                }
            }, 600);
        }

        star1View.postDelayed(new Runnable() {
            @Override
            public void run() {
                playStarHolder1();
            }
        }, 200);
    }

    /**
     * Called in onCreate after testUrl, studentId and classId are read, but before any view lookup
     * and before testResult is parsed.
     */
    protected abstract void initData();

    /**
     * Called at the end of onCreate, after testResult is parsed. Returning null hides the
     * next-practice view.
     */
    protected abstract GradeEntry loadNextTest();

    /**
     * Called when next is tapped. The returned Intent gets the shareResults extra and is started
     * with request code 100.
     */
    protected abstract Intent createNextIntent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, and before setupStars
        // runs.
        setContentView(R.layout.activity_test_score);

        Intent intent = this.getIntent();
        testUrl = intent.getStringExtra("test_url");


        // A missing studentId extra gives 0, which further down hides sharing and shows the
        // recommend view.
        studentId = intent.getIntExtra("studentId", 0);
        classId = intent.getIntExtra("classId", 0);

        initData();

        String soundFileName = "test_score_star.mp3";
        SoundEffectPlayer.getSoundId(soundFileName);


        String json = intent.getStringExtra("test_script");
        JSONObject.parseObject(json);
        currentType = intent.getStringExtra("current_type");

        this.gotCoinsText = (TextView) findViewById(R.id.got_coins);
        summaryView = findViewById(R.id.practice_summary);
        this.categoryText = (TextView) summaryView.findViewById(R.id.practice_category);
        this.quantityText = (TextView) summaryView.findViewById(R.id.practice_quantity);
        this.extraText = (TextView) summaryView.findViewById(R.id.practice_extra);
        this.extraQuantityText = (TextView) summaryView.findViewById(R.id.practice_extra_quantity);
        typeSummaryView = findViewById(R.id.practice_type_summary);
        this.typeCategoryText = (TextView) typeSummaryView.findViewById(R.id.practice_type_category);
        this.typeQuantityText = (TextView) typeSummaryView.findViewById(R.id.practice_type_quantity);

        // One typeface loaded from assets is shared by every numeric text here and by the share
        // card built later.
        typeface = Typeface.createFromAsset(this.getAssets(), "fonts/dincond-bold.otf");
        gotCoinsText.setTypeface(typeface);
        quantityText.setTypeface(typeface);
        extraQuantityText.setTypeface(typeface);
        typeQuantityText.setTypeface(typeface);

        // These extras decide which summary labels appear. elapsedTime here is a local variable
        // that is copied into the field further down.
        String practiceType = intent.getStringExtra("practiceType");
        int practiceQuantity = intent.getIntExtra("practiceQuantity", 0);
        int practiceWords = intent.getIntExtra("practiceWords", 0);
        int elapsedTime = intent.getIntExtra("elapsedTime", 0);

        // The type checks are tried in order and the first match wins. A type that matches none
        // leaves the layout's default labels and practiceCount at 0. For example, a paragraph
        // practice with practiceQuantity 2 and practiceWords 40 shows +2 and +40 and records 40 in
        // the share list.
        if (PracticeManager.isListenType(practiceType)) {
            this.categoryText.setText("单词:");
            this.quantityText.setText("+" + practiceQuantity);
            // Listen practices have no second figure, so both extra views are removed from the
            // layout.
            this.extraText.setVisibility(View.GONE);
            this.extraQuantityText.setVisibility(View.GONE);
            this.practiceCount = practiceQuantity;
        } else if (PracticeManager.isSentenceType(practiceType)) {
            this.categoryText.setText("句子:");
            this.quantityText.setText("+" + practiceQuantity);
            this.extraQuantityText.setText("+" + practiceWords);
            this.practiceCount = practiceQuantity;
        } else if (PracticeManager.isFindSomethingType(practiceType)) {
            this.categoryText.setText("场景:");
            this.quantityText.setText("+" + practiceQuantity);
            this.extraText.setText("会话量:");
            this.extraQuantityText.setText("+" + practiceWords);
            this.practiceCount = practiceQuantity;
        } else if (PracticeManager.isParagraphType(practiceType)) {
            this.categoryText.setText("语篇:");
            this.quantityText.setText("+" + practiceQuantity);
            this.extraQuantityText.setText("+" + practiceWords);
            this.practiceCount = practiceWords;
        }
        practiceInfo = PracticeManager.getInstance().getPracticeType(practiceType);
        // The skill label is chosen by the practice type's skill icon resource; any other icon
        // leaves the layout's own text.
        switch (practiceInfo.skillIconRes) {
            case R.drawable.ic_listen:
                this.typeCategoryText.setText("听力:");
                break;
            case R.drawable.ic_speak:
                this.typeCategoryText.setText("发音:");
                break;
            case R.drawable.ic_read:
                this.typeCategoryText.setText("认读:");
                break;
            case R.drawable.ic_write:
                this.typeCategoryText.setText("拼写:");
                break;
        }

        // Elapsed seconds are shown in TimeFormatter's short format.
        this.typeQuantityText.setText("+" + TimeFormatter.formatSecondsShort(elapsedTime));

        this.elapsedTime = elapsedTime;

        shareView = findViewById(R.id.share_view);
        nextView = findViewById(R.id.next_view);
        recommendView = findViewById(R.id.recommend_view);

        // Sharing is offered only for a known student, and the recommend view appears only when
        // there is none. INVISIBLE keeps the recommend view's space.
        if (studentId != 0) {
            shareView.setVisibility(View.VISIBLE);
            View btnShare = findViewById(R.id.btn_share);
            btnShare.setOnClickListener(this);
        }

        if (studentId != 0) recommendView.setVisibility(View.INVISIBLE);
        else recommendView.setVisibility(View.VISIBLE);

        int gotCoinCount = intent.getIntExtra("got_coin_count", 0);
        gotCoinsText.setText("+" + gotCoinCount);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);


        String result = intent.getStringExtra("test_result");
        // testResult has to be set here, before loadNextTest runs, so that loadNextTest can read
        // it.
        testResult = new JsonModel(JSONObject.parseObject(result));

        nextTest = loadNextTest();
        if (nextTest == null) {
            nextView.setVisibility(View.GONE);
        } else {
            // The next entry's label is looked up as a practice type so its title can be shown.
            PracticeManager.PracticeType nextType = PracticeManager.getInstance().getPracticeType(nextTest.getLabel());
            TextView nextPracticeName = (TextView) findViewById(R.id.next_practice_name);
            nextPracticeName.setText(nextType.title);
        }
    }

    /**
     * Reveals the practice summary at 1500 ms and the skill summary at 2000 ms, both after the
     * last star delay of 1000 ms used in setupStars.
     */
    protected void showDelayedViews() {
        summaryView.postDelayed(new Runnable() {
            @Override
            public void run() {
                summaryView.setVisibility(View.VISIBLE);
            }
        }, 1500);

        typeSummaryView.postDelayed(new Runnable() {
            @Override
            public void run() {
                typeSummaryView.setVisibility(View.VISIBLE);
            }
        }, 2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used for the next screen. When that screen ends, its result is
        // passed up and this screen closes too, so a chain of score screens finishes one after
        // another back to the first caller.
        if (requestCode == 100) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_share:
                // Paragraph-imitation results are shared as a link to the stored result through
                // InviteStudentDialog; every other type shares a rendered image.
                if (currentType.contains("pp_imitate")) {
                    InviteStudentDialog shareDialogNew = new InviteStudentDialog(this);
                    int paragraphResultId = getIntent().getIntExtra("paragraph_result_id", 0);
                    String paragraphTitle = getIntent().getStringExtra("paragraph_title");
                    String studentName = AccountManager.getInstance().getStudent(studentId).getName();
                    shareDialogNew.setShareContent("https://share.example/para/results/" + paragraphResultId, studentName + " English Show", paragraphTitle);
                    shareDialogNew.show();
                } else {
                    // The card and its bitmap are built on the first tap only; later taps reopen
                    // the same dialog with the same image.
                    if (shareDialog == null) {
                        Bitmap bitmap = captureBitmap(buildShareView());
                        shareDialog = new ShareContentDialog(activity);
                        shareDialog.setBitmap(bitmap);
                    }
                    shareDialog.show();
                }
                break;
            case R.id.btn_next:
                PracticeManager.getInstance().clearRecords();
                Intent nextIntent = createNextIntent();
                // Loading first guarantees the list is non-null. Appending this practice means the
                // next screen receives every practice so far: on the second screen of a chain the
                // list holds practice A, and the third screen receives A and B.
                loadShareResults();
                shareResults.add(new PracticeItem(practiceInfo.key, practiceCount, this.elapsedTime));
                JSONObject json = new JSONObject();
                json.put("shareResults", shareResults);
                nextIntent.putExtra("shareResults", json.toJSONString());
                startActivityForResult(nextIntent, 100);
                break;
        }
    }
}
