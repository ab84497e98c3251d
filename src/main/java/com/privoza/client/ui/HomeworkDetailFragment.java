/*
 * Shows an assignment's grades in up to four practice categories. Each category is a card listing
 * its practice types with a score, and tapping a row opens a detail screen. The assignment arrives
 * as a JSON string argument and is parsed once in onViewCreated. The adapter works out which
 * categories have grades and maps list positions to category codes 0 to 3, which each holder's
 * bind turns into rows. Every row carries a colon-separated tag of paragraph id, practice type key
 * and score, which the click handler splits apart to build the intent.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.PracticeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeworkDetailFragment extends BaseFragment {
  private RecyclerView recyclerView;
  private PracticeCategoryAdapter adapter;
  private Assignment quizSet;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_homework_detail, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.homework_footer).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((HomeworkActivity) getActivity()).showShareDialog("分享");
      }
    });
    // quizSet is later turned back into JSON and handed to the detail activity.
    String quizSetJson = getArguments().getString("quiz_set");
    quizSet = new Assignment(JSONObject.parseObject(quizSetJson));

    recyclerView = (RecyclerView) view.findViewById(R.id.homework_practice_list);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    adapter = new PracticeCategoryAdapter();
    recyclerView.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }

  private class PracticeCategoryAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater = getActivity().getLayoutInflater();
    /**
     * Rebuilt on every getItemCount call and read by onBindViewHolder, so bindings follow the
     * categories of the latest count.
     */
    private List<Integer> visibleCategories = new ArrayList<Integer>();

    @Override
    public int getItemCount() {
      visibleCategories.clear();
      // Codes are added in a fixed order and only for non-empty groups. If only sentence and
      // paragraph grades exist, the list is [1, 3], the count is 2, and position 1 binds code 3.
      if (!quizSet.getPracticeTypeGrades().isEmpty()) {
        visibleCategories.add(0);
      }
      if (!quizSet.getSentenceTypeGrades().isEmpty()) {
        visibleCategories.add(1);
      }
      if (!quizSet.getFindSomethingGrades().isEmpty()) {
        visibleCategories.add(2);
      }
      if (!quizSet.getParagraphGrades().isEmpty()) {
        visibleCategories.add(3);
      }
      return visibleCategories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new PracticeCategoryHolder(
          inflater.inflate(R.layout.homework_practice_category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      PracticeCategoryHolder sh = (PracticeCategoryHolder) holder;
      sh.bind(visibleCategories.get(position));
    }
  }

  private class PracticeCategoryHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {
    private TextView categoryName;
    private LinearLayout detailLayout;
    private LayoutInflater inflater;

    public PracticeCategoryHolder(View view) {
      super(view);
      this.categoryName = (TextView) view.findViewById(R.id.homework_practice_category_name);
      this.detailLayout = (LinearLayout) view.findViewById(R.id.homework_practice_detail);
      inflater = getActivity().getLayoutInflater();
    }

    private void showSentencePractice() {
      categoryName.setText("句子练习");
      addPracticeItems(detailLayout, quizSet.getSentenceTypeGrades());
    }

    private void showScenePractice() {
      categoryName.setText("场景练习");
      addPracticeItems(detailLayout, quizSet.getFindSomethingGrades());
    }

    private void showGrammarPractice() {
      categoryName.setText("语篇练习");
      // Paragraph grades are a map of lists. Each list is appended in turn under the one card,
      // with no group headers.
      for (List<GradeEntry> grades : quizSet.getParagraphGrades().values()) addPracticeItems(detailLayout, grades);
    }

    private void addPracticeItems(ViewGroup detailLayout, List<GradeEntry> practices) {
      for (GradeEntry p : practices) {
        PracticeManager.PracticeType pt =
            PracticeManager.getInstance().getPracticeType(p.getLabel());

        View item = inflater.inflate(R.layout.homework_practice_item, detailLayout, false);

        ((ImageView) item.findViewById(R.id.homework_practice_ic)).setImageResource(pt.selectedIconRes);
        ((TextView) item.findViewById(R.id.homework_practice_desc)).setText(pt.title);
        // Speak and imitate types show a class score from evalScore; other types show the accuracy
        // percentage. The tag carries whichever value is shown.
        if (PracticeManager.isSpeakOrImitateType(pt.key)) {
          ((TextView) item.findViewById(R.id.homework_practice_correct)).setText("班综合评分");
          ScoreTextHelper.setScoreText(
              getActivity(), (TextView) item.findViewById(R.id.homework_practice_accuracy), p.getFloat("evalScore"));
          // The tag layout is paragraphId:key:value, for example 12:k:87.5, and onClick depends on
          // this order.
          item.setTag(p.getParagraphId() + ":" + pt.key + ":" + p.getFloat("evalScore"));
        } else {
          ScoreTextHelper.setPercentText(
              getActivity(), (TextView) item.findViewById(R.id.homework_practice_accuracy), p.getInt("accuracy"));
          item.setTag(p.getParagraphId() + ":" + pt.key + ":" + p.getInt("accuracy"));
        }

        item.setOnClickListener(this);

        detailLayout.addView(item);
      }
    }

    /**
     * For each group name, adds a text-only header row with the icon and score views hidden,
     * followed by that group's items.
     */
    private void addPracticeGroups(
        ViewGroup detailLayout, Map<String, List<GradeEntry>> practiceGroups) {
      for (String pg : practiceGroups.keySet()) {
        View item = inflater.inflate(R.layout.homework_practice_item, detailLayout, false);
        ((TextView) item.findViewById(R.id.homework_practice_desc)).setText(pg);
        item.findViewById(R.id.homework_practice_ic).setVisibility(View.GONE);
        item.findViewById(R.id.homework_practice_correct).setVisibility(View.GONE);
        item.findViewById(R.id.homework_practice_accuracy).setVisibility(View.GONE);
        item.findViewById(R.id.homework_practice_more_info).setVisibility(View.GONE);

        detailLayout.addView(item);
        addPracticeItems(detailLayout, practiceGroups.get(pg));
      }
    }

    private void showVocabularyPractice() {
      categoryName.setText("单词练习");
      addPracticeItems(detailLayout, quizSet.getPracticeTypeGrades());
    }

    public void bind(int category) {
      // Holders are reused across categories, so old rows are removed before the new category's
      // rows are added.
      detailLayout.removeAllViews();
      switch (category) {
        case 0:   /* 单词练习 */
          showVocabularyPractice();
          break;
        case 1:   /* 句子练习 */
          showSentencePractice();
          break;
        case 2:   /* 场景练习 */
          showScenePractice();
          break;
        case 3:   /* 语篇练习 */
          showGrammarPractice();
          break;
        default:
          // Only the codes 0 to 3 that getItemCount produces are valid here.
          throw new IllegalArgumentException();
      }
    }

    @Override
    public void onClick(View v) {
      Intent intent = new Intent(getActivity(), HomeworkItemActivity.class);
      intent.putExtra("quiz_set", quizSet.toJSONString());
      String tag = v.getTag().toString();
      //tag format: paragraphId : practiceType : evalScore or accuracy
      int lastColon = tag.lastIndexOf(':');
      // A tag that starts with 0 is taken as having no paragraph id. For 0:k:85, the type is the
      // text from index 2 up to the last colon, k, and no paragraphId extra is set.
      if (tag.startsWith("0")) {
        // no paragraphId
        intent.putExtra("practiceType", tag.substring(2, lastColon));
      } else {
        // For 12:k:85, the first colon is at index 2, which gives paragraphId 12 and type k.
        // Taking the value after the last colon lets a key itself contain colons.
        int firstColon = tag.indexOf(':');
        intent.putExtra("practiceType", tag.substring(firstColon + 1, lastColon));
        intent.putExtra("paragraphId", Integer.parseInt(tag.substring(0, firstColon)));
      }
      // The type decides how the trailing value is parsed: 87.5 as a float evalScore, or 85 as an
      // int accuracy. This matches how addPracticeItems built the tag.
      if (PracticeManager.isSpeakOrImitateType(intent.getStringExtra("practiceType"))) {
        intent.putExtra("evalScore", Float.parseFloat(tag.substring(lastColon + 1)));
      } else {
        intent.putExtra("accuracy", Integer.parseInt(tag.substring(lastColon + 1)));
      }

      startActivity(intent);
    }
  }
}
