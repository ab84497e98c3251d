/*
 * One page of the guide pager, showing an image, two texts and a background taken from its
 * arguments, plus a start button on the last page. newInstance packs the values into arguments,
 * onCreate copies them into fields, and onViewCreated applies them to the views. Because the
 * values travel as arguments, they are still there when the fragment is recreated.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;

public class GuidePageFragment extends Fragment {
  /**
   * Stays 0 when no arguments are given, which onViewCreated treats as nothing to show.
   */
  private int imageRes = 0;
  private String title;
  private String subtitle;
  private int backgroundRes = 0;
  private boolean isLastPage;

  public static GuidePageFragment newInstance(int imageRes, String text1, String text2, int bgRes) {
    return GuidePageFragment.newInstance(imageRes, text1, text2, bgRes, false);
  }

  public static GuidePageFragment newInstance(int imageRes, String text1, String text2, int bgRes, boolean isLastPage) {
    GuidePageFragment f = new GuidePageFragment();

    Bundle args = new Bundle();
    args.putInt("image_res", imageRes);
    args.putString("text_1", text1);
    args.putString("text_2", text2);
    args.putInt("bg_res", bgRes);
    args.putBoolean("last", isLastPage);
    f.setArguments(args);

    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_guide_page, container, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      imageRes = getArguments().getInt("image_res");
      title = getArguments().getString("text_1");
      subtitle = getArguments().getString("text_2");
      backgroundRes = getArguments().getInt("bg_res");
      isLastPage = getArguments().getBoolean("last");
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A zero or missing image leaves the inflated layout untouched: no texts, no background and no
    // start button are set.
    if (imageRes > 0) {
      ((ImageView)view.findViewById(R.id.image)).setImageResource(imageRes);
      ((TextView)view.findViewById(R.id.text_1)).setText(title);
      ((TextView)view.findViewById(R.id.text_2)).setText(subtitle);
      view.findViewById(R.id.root_view).setBackgroundResource(backgroundRes);

      if (isLastPage) {
        TextView startBtn = ((TextView)view.findViewById(R.id.text_start));
        startBtn.setText("开始体验");
        startBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Opens the main screen and finishes the guide activity, so Back does not return to
            // the guide.
            Intent i = new Intent(getActivity(), MainActivity.class);
            startActivity(i);
            getActivity().finish();
          }
        });
      }
    }
  }
}
