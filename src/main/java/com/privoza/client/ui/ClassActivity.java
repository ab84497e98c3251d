/*
 * Shows one class to a teacher. It reads the class JSON passed in the launch intent, fills the
 * header, and wires buttons that open the message, homework, member, rank, invite and textbook
 * screens. It also starts two async loads, one for the weekly coin ranking and one for recommended
 * practice types. The shared field catalogueId drives routing: zero sends textbook taps to
 * ChooseBookActivity, and any other value needs catalogueModel, which is resolved in onResume from
 * the cache or by a fetch. Until catalogueModel is resolved, those taps do nothing.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Recommendations;
import com.privoza.client.model.UserModel;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.Analytics;
import com.privoza.client.util.IntentRouter;
import com.privoza.client.util.TimeFormatter;
import com.privoza.client.widget.InviteStudentDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassActivity extends BaseActivity {
	private Classroom classModel;
	private int classId;
	/**
	 * Zero means the class has no textbook; a fetched tree without a parent catalogue can also
	 * reset it to zero in onResume.
	 */
	private int catalogueId;
	/**
	 * Stays null until onResume resolves it, so textbook and assign taps return early until then.
	 */
	private Catalogue catalogueModel;
	private View textbookOptionView;
	private View assignHomeworkView;
	private View rankView;
	/**
	 * Still null when handed to the adapter in onCreate; loadRankItems replaces it.
	 */
	private List<UserModel> rankItems;
	private ListView rankListView;
	private ClassRankAdapter rankAdapter;
	private Recommendations practiceTypes;
	private View homeworkTodoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a "class" extra the activity finishes at once, and the return keeps the rest of
		// onCreate from touching a null classModel.
		final String classJson = getIntent().getStringExtra("class");
		if (classJson != null) {
			setContentView(R.layout.activity_class);
			classModel = new Classroom(JSONObject.parseObject(classJson));
			classId = classModel.getId();
			// The "catalogueId" extra overrides the class's stored catalogue. For example, stored
			// 5 and extra 8 gives 8, and classModel is updated so the JSON forwarded to other
			// screens carries 8 too.
			catalogueId = getIntent().getIntExtra("catalogueId", classModel.getCatalogueId());
			if (catalogueId != classModel.getCatalogueId()) {
				classModel.setCatalogueId(catalogueId);
			}
		} else {
			finish();
			return;
		}

		setTitle("");

		((TextView) findViewById(R.id.class_name)).setText(classModel.getName());
		((TextView) findViewById(R.id.class_id)).setText(getString(R.string.class_id, classModel.getJoinCode()));
		TextView studentCountTextView = (TextView) findViewById(R.id.student_count);
		studentCountTextView.setText(Integer.toString(classModel.getStudentCount()));
		studentCountTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openClassManager(v);
			}
		});

		View btnMessage = findViewById(R.id.btn_class_message);
		View messageToRead = btnMessage.findViewById(R.id.message_to_read);
		btnMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ClassActivity.this, MessageListActivity.class);
				i.putExtra("classId", classId);
				startActivity(i);
			}
		});

		// The unread badge depends only on the launch extra and is never hidden again on this
		// screen.
		if (getIntent().getIntExtra("unread_message_count", 0) > 0) {
			messageToRead.setVisibility(View.VISIBLE);
		}

		View btnHomework = findViewById(R.id.btn_class_homework);
		homeworkTodoView = btnHomework.findViewById(R.id.homework_todo);
		btnHomework.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ClassActivity.this, ClassHomeworkActivity.class);
				i.putExtra("class", classModel.toJSONString());
				i.putExtra("catalogueId", catalogueId);
				startActivity(i);
			}
		});

		findViewById(R.id.option_invite_students).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InviteStudentDialog dialog = new InviteStudentDialog(ClassActivity.this);
				dialog.setInviteCode(classModel.getJoinCode());
				dialog.show();
			}
		});

		textbookOptionView = findViewById(R.id.option_textbook);
		textbookOptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it;
				// With no textbook, the original intent extras are forwarded as they are to the
				// book chooser.
				if (catalogueId == 0) {
					it = new Intent(ClassActivity.this, ChooseBookActivity.class);
					it.putExtras(getIntent());
				} else {
					if (catalogueModel == null) {
						return;
					}
					it = buildAssignIntent(catalogueModel.getCatalogueType());
					// Catalogue types other than 2 do nothing from this option. onAssignHomework
					// instead falls back to ChooseBookActivity.
					if (it == null) {
						return;
					}
					it.putExtras(getIntent());
					it.putExtra("parentResource", catalogueModel.toJSONString());
				}
				it.putExtra("class_name", classModel.getName());
				it.putExtra("class_id", classId);
				startActivity(it);

			}
		});
		// A freshly created class gets a dialog prompting the teacher to pick a textbook.
		if (getIntent().getBooleanExtra("just created", false)) {
			ChooseTextbookDialog dialog = new ChooseTextbookDialog(this);
			dialog.show();
		}
		assignHomeworkView = findViewById(R.id.btn_assign_homework);
		
		rankView = findViewById(R.id.class_rank);
		((TextView) rankView.findViewById(R.id.txt_rank_date)).setText(TimeFormatter.getWeekRange());
		rankView.findViewById(R.id.btn_rank_in_total).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent rankIntent = new Intent(activity, ClassRankActivity.class);
				rankIntent.putExtra("classId", classId);
				startActivity(rankIntent);
			}
		});

		rankListView = (ListView) findViewById(R.id.rank_list);
		// The adapter starts with the null rankItems; the ranking callback supplies real items
		// later through setItems.
		rankAdapter = new ClassRankAdapter(this, rankItems);
		rankListView.setAdapter(rankAdapter);
		
		logEnterClass(classModel);
		loadRankItems();
		loadRecommendPracticeTypes();
	}

	/**
	 * Records entry into a class with its id and name under the "teacher_enter_class" event.
	 */
	private static void logEnterClass(Classroom classModel) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("classId", classModel.getId());
		info.put("className", classModel.getName());
		Analytics.logEvent("teacher_enter_class", info);
	}

	private void openClassManager(View v) {
		Intent intent = new Intent(this, ClassMembersActivity.class);
		intent.putExtra("class", classModel.toJSONString());
		startActivity(intent);
	}

	// Only catalogue type 2 opens a content screen; other types yield null.
	private Intent buildAssignIntent(int catalogueType) {
		Intent it = null;
		// Type 2 routes by view type: 1 opens the picture book set, and any other value opens unit
		// contents, both flagged as an assignment.
		if (catalogueType == 2) {
			if (catalogueModel.getViewType() == 1) {
				it = new Intent(activity, PicturebookSetActivity.class);
			} else {
				it = new Intent(activity, UnitContentsActivity.class);
			}
			it.putExtra("assignment", true);
		}
		return it;
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, the home intent with clear-task flags replaces the
		// whole task, so leaving a class always lands on the home screen.
		super.onBackPressed();
		Intent intent = IntentRouter.getHomeIntent(this);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// invite students
		if (Preferences.getBoolean("invite_students_visible_" + classId, true)) {
			ImageView btnDismiss = (ImageView) findViewById(R.id.btn_invite_dismiss);
			btnDismiss.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					findViewById(R.id.option_invite_students).setVisibility(View.GONE);
					Preferences.putBoolean("invite_students_visible_" + classId, false);
				}
			});
			// The card can be dismissed only once the class has students; with zero students the
			// rank section is hidden as well.
			if (classModel.getStudentCount() > 0) {
				btnDismiss.setVisibility(View.VISIBLE);
				btnDismiss.setEnabled(true);
			} else {
				btnDismiss.setVisibility(View.INVISIBLE);
				btnDismiss.setEnabled(false);
				rankView.setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.option_invite_students).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.txt_textbook)).setText("设置教材");
		if (catalogueId != 0) {
			// The cache is tried first; the catalogue tree is fetched only when the cache holds no
			// parent catalogue.
			catalogueModel = WordCache.getInstance().getCachedRootCatalogues(catalogueId)
					.getModel(Catalogue.class, "parentCatalogue");
			if (catalogueModel == null) {
				WordCache.getInstance().fetchCatalogueTree(catalogueId, new ItemListener<JsonModel>() {
					@Override
					public void onResult(ApiException ex, JsonModel response) {
						// A failed fetch is ignored, so catalogueModel stays null and the taps
						// stay inert until the next resume retries.
						if (ex == null) {
							catalogueModel = response.getModel(Catalogue.class, "parentCatalogue");
							if (catalogueModel != null) {
								showTextbookName(catalogueModel.getName());
							} else {
								// The catalogue has no parent entry, so the class is treated as
								// having no textbook. Later taps then route to
								// ChooseBookActivity.
								catalogueId = 0;
							}
						}
					}
				});
			} else {
				showTextbookName(catalogueModel.getName());
			}

		}
	}

	/**
	 * Takes the catalogue's name and writes it to the textbook name label and to the assign
	 * button's grade label, and switches the option label to its assign-practice text.
	 */
	private void showTextbookName(String className) {
		((TextView) findViewById(R.id.txt_textbook)).setText("布置练习");
		((TextView) findViewById(R.id.txt_textbook_name)).setText(className);
		((TextView) assignHomeworkView.findViewById(R.id.txt_class_grade)).setText(className);
	}

	private void loadRankItems() {
		// The return value is stored right away, but the adapter is refreshed only in the
		// callback; errors go to handleError.
		rankItems = WordCache.getInstance().fetchCoinsWeeklyRanking(classId, new ListListener<UserModel>() {
			@Override
			public void onResults(ApiException ex, List<UserModel> items) {
				if (ex == null) {
					rankItems = items;
					rankAdapter.setItems(rankItems);
				} else {
					handleError(ex);
				}
			}
		});
	}
	
	private void loadRecommendPracticeTypes() {
		// For example, classId 42 requests "classes/42/recommendPracticeTypes". A positive count
		// shows the homework badge, and INVISIBLE otherwise keeps its layout space. Errors leave
		// the badge as it was.
		new RequestBuilder(String.format("classes/%d/recommendPracticeTypes", Integer.valueOf(classId)))
				.get(new RequestBuilder.ResponseListener() {
			@Override
			public void onResponse(RequestBuilder request, ApiException ex, JsonModel response) {
				if (ex == null) {
					practiceTypes = new Recommendations(response.getJson());
					homeworkTodoView.setVisibility(practiceTypes.getRecommendCount() > 0 ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Unlike the textbook option, a catalogue type other than 2 falls back to the book chooser
	 * here instead of doing nothing. For type 2 the class JSON is also passed along.
	 */
	public void onAssignHomework(View v) {
		Intent it;
		if (catalogueId == 0) {
			it = new Intent(this, ChooseBookActivity.class);
			it.putExtras(getIntent());
		} else {
			if (catalogueModel == null) {
				return;
			}
			it = buildAssignIntent(catalogueModel.getCatalogueType());
			if (it == null) {
				it = new Intent(this, ChooseBookActivity.class);
				it.putExtras(getIntent());
			} else {
				it.putExtras(getIntent());
				it.putExtra("parentResource", catalogueModel.toJSONString());
				it.putExtra("class", classModel.toJSONString());
			}
		}
		it.putExtra("class_name", classModel.getName());
		it.putExtra("class_id", classId);
		startActivity(it);
	}

	/**
	 * Offers the teacher two choices: close the prompt, or go on to choose a textbook.
	 */
	private class ChooseTextbookDialog extends Dialog implements View.OnClickListener {
		public ChooseTextbookDialog(Activity activity) {
			super(activity);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_choose_textbook);
			findViewById(R.id.dialog_dismiss).setOnClickListener(this);
			findViewById(R.id.dialog_go).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_dismiss:
				dismiss();
				break;
			case R.id.dialog_go:
				// The dialog is dismissed before the chooser starts, so it is gone when the user
				// returns.
				dismiss();
				startChooseCourse();
				break;
			}
		}

	}

	/**
	 * The intent extras are copied after class_id and class_name, so same-named launch extras
	 * override them. "just created" is set to false last so the chooser never sees the original
	 * true flag.
	 */
	private void startChooseCourse() {
		Intent it = new Intent(this, ChooseBookActivity.class);
		it.putExtra("class_id", classId);
		it.putExtra("class_name", classModel.getName());
		it.putExtras(getIntent());
		it.putExtra("just created", false);
		startActivity(it);
	}

}
