/*
 * Shows the message list of one class and turns taps on messages into word-set practice, the
 * weekly coin ranking or a paragraph imitation result. onCreate reads the class and student ids,
 * shows the messages WordCache returns at once, and lets its listener later replace the shared
 * messages field and refresh the adapter. The inner adapter reads that field on every call and
 * renders five known message types as full rows. Any other type gets an empty View. A non-zero
 * studentId changes the toolbar background and sends word-set taps to a student practice screen
 * instead of homework.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.Message2;
import com.privoza.client.model.UserModel;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ListUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageListActivity extends BaseActivity {
    private int classId;
    private int studentId;
    private ListView listView;
    private MessageAdapter adapter;
    private List<Message2> messages;

    /**
     * The two ids travel as "paragraph_id" and "result_id" extras; the result screen reads them
     * under those keys.
     */
    private void openImitateResult(int paragraphId, int resultId) {
        Intent intent = new Intent(this, ViewImitateResultActivity.class);
        intent.putExtra("paragraph_id", paragraphId);
        intent.putExtra("result_id", resultId);
        startActivity(intent);
    }

    private void openWordSet(String wordSetCode) {
        // A message without a word-set code does nothing, and no loading indicator is shown.
        if (wordSetCode != null) {
            showLoading();
            // The code is inserted into the path, so code "abc" requests "words/wordsets/abc".
            new RequestBuilder(String.format("words/wordsets/%s", wordSetCode))
                .get(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder request, ApiException error, JsonModel response) {
                        // The indicator is hidden before branching, so it clears on both error and
                        // success.
                        hideLoading();
                        if (error != null) {
                            handleError(error);
                        } else {
                            Assignment assignment = response.getModel(Assignment.class, "wordSet");
                            // With a student context, the test URL is built from the share code,
                            // so studentId 12 and share code "xy" give
                            // "students/12/wordsets/xy/generalTest".
                            if (studentId != 0) {
                                Intent intent = new Intent(MessageListActivity.this, PracticeDetailActivity.class);
                                intent.putExtra("studentId", studentId);
                                String url = String.format("students/%d/wordsets/%s/generalTest", studentId, assignment.getShareCode());
                                intent.putExtra("test_url", url);
                                intent.putExtra("quiz_set_id", assignment.getId());
                                intent.putExtra("quiz_set", assignment.toJSONString());

                                startActivityForResult(intent, 0);
                            } else {
                                // Without a student, only the assignment JSON is passed, to the
                                // homework screen.
                                Intent intent = new Intent(MessageListActivity.this, HomeworkActivity.class);
                                intent.putExtra("quiz_set", assignment.toJSONString());
                                startActivity(intent);
                            }
                        }
                    }
                });
        }
    }

    /**
     * No loading indicator is shown here, and a successful response with an empty or missing
     * ranking list opens nothing. On success the whole response JSON is forwarded, not just the
     * list.
     */
    private void loadWeeklyRanking() {
        new RequestBuilder(String.format("classes/%d/wordStat/studentCoinsWeeklyRanking", classId))
            .get(new RequestBuilder.ResponseListener() {
                @Override
                public void onResponse(RequestBuilder request, ApiException error, JsonModel response) {
                    if (error == null) {
                        List<UserModel> rankingList = response.getList(UserModel.class, "ranking");
                        if (!ListUtils.isEmpty(rankingList)) {
                            Intent intent = new Intent(activity, WeeklyHunterActivity.class);
                            intent.putExtra("weekly_hunter_ranking", response.toJSONString());
                            startActivity(intent);
                        }
                    } else {
                        handleError(error);
                    }
                }
            });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        setTitle("Message");

        // A missing extra yields 0, which closes the screen; the return keeps the rest of setup
        // from running.
        classId = getIntent().getIntExtra("classId", 0);
        if (classId == 0) {
            finish();
            return;
        }

        // 0 means no student context; this value also decides where word-set taps go.
        studentId = getIntent().getIntExtra("studentId", 0);
        if (studentId != 0) {
            findViewById(R.id.toolbar_view).setBackgroundResource(R.drawable.bg_student_bar);
        }

        // The returned list is shown first; the listener swaps in fresh results and notifies the
        // adapter, or reports the error.
        messages = WordCache.getInstance().fetchClassMessages(classId, new ListListener<Message2>() {
            @Override
            public void onResults(ApiException error, List<Message2> results) {
                if (error == null) {
                    messages = results;
                    adapter.notifyDataSetChanged();
                } else {
                    handleError(error);
                }
            }
        });

        listView = (ListView)findViewById(R.id.list);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Every method reads the outer messages field, so replacing that reference and calling
     * notifyDataSetChanged is enough to refresh the list.
     */
    private class MessageAdapter extends BaseAdapter {
        public Message2 getMessage(int position) {
            return messages.get(position);
        }

        @Override
        public int getCount() {
            // ListUtils.size is used for the count instead of calling size() directly.
            return ListUtils.size(messages);
        }

        @Override
        public Object getItem(int position) {
            return getMessage(position);
        }

        @Override
        public long getItemId(int position) {
            return getMessage(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 means the inflated row layout; any message type outside these five falls to
            // type 1.
            String messageType = getMessage(position).getMessageType();
            if ("wordSetDone".equals(messageType) || "championChanged".equals(messageType) ||
                "newWordSet".equals(messageType) || "coinsChampionChanged".equals(messageType) ||
                "paragraphImitateDone".equals(messageType)) {
                return 0;
            }

            return 1;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two values from getItemViewType so ListView recycles rows and
            // placeholders separately.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Message2 message = getMessage(position);
            // Unknown types render as a bare View, and a recycled placeholder is reused unchanged.
            if (getItemViewType(position) == 1) {
                if (convertView == null) {
                    convertView = new View(activity);
                }
            } else {
                String messageType = message.getMessageType();
                if (convertView == null) {
                    // Inflation happens only without a recycled view; thanks to the view-type
                    // split, a recycled view here always comes from this layout.
                    convertView = getLayoutInflater().inflate(R.layout.message_item, parent, false);
                }

                ImageView avatarView = (ImageView)convertView.findViewById(R.id.avatar);

                final TextView messageView = (TextView)convertView.findViewById(R.id.message);
                messageView.setText(message.getTitle());

                final View readStatus = convertView.findViewById(R.id.read_status);
                // Visibility is set both ways because a recycled row may still carry the previous
                // message's state.
                readStatus.setVisibility(message.getInt("isNew") == 1 ? View.VISIBLE : View.GONE);

                final JsonModel payload = message.getModelValue("payload");
                // Four types show the student's avatar and newWordSet shows the creator's. The
                // default image covers any other case and is the fallback inside loadAvatar.
                if ("wordSetDone".equals(messageType) || "coinsChampionChanged".equals(messageType) || 
                    "championChanged".equals(messageType) || "paragraphImitateDone".equals(messageType)) {
                    ListUtils.loadAvatar(avatarView, payload.getString("studentAvatar"), R.drawable.ic_default_avatar);
                } else if ("newWordSet".equals(messageType)) {
                    ListUtils.loadAvatar(avatarView, payload.getString("creatorAvatar"), R.drawable.ic_default_avatar);
                } else {
                    avatarView.setImageResource(R.drawable.ic_default_avatar);
                }


                Date date = message.getCreatedAt();
                // Formats to minute precision in the default time zone; the formatter is created
                // anew for each bound row.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                TextView textCreateTime = (TextView) convertView.findViewById(R.id.create_time);
                textCreateTime.setText(dateFormat.format(date));

                // The listener is replaced on every bind so a recycled row acts on its current
                // message; championChanged taps do nothing.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String messageType = message.getMessageType();
                        if ("wordSetDone".equals(messageType) || "newWordSet".equals(messageType)) {
                            String wordSetCode = payload.getString("wordSetCode");
                            openWordSet(wordSetCode);
                        } else if ("coinsChampionChanged".equals(messageType)) {
                            loadWeeklyRanking();
                        } else if ("paragraphImitateDone".equals(messageType)) {
                            int paragraphId = payload.getInt("paragraphId");
                            int paragraphResultId = payload.getInt("paragraphResultId");
                            openImitateResult(paragraphId, paragraphResultId);
                        }
                    }
                });
            }

            return convertView;
        }
    }
}
