/*
 * Bottom pop-up dialog that lets a teacher pick one of their classes and assign a word catalogue's
 * practice to it. setupAssignment loads the teacher's classes into a list and wires the tap
 * handler. setDueDate only stores the date, which is read when a class is tapped, so it has to be
 * set before the tap for the date to be sent. A tap saves the book id for that class and posts the
 * assignment. On success it closes this dialog and opens a confirmation dialog with buttons to
 * open the class or share the new word set.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.ClassRepository;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.BottomPopDialog;
import com.privoza.client.widget.ShareDialog;

import java.util.List;

public class AssignHomeworkDialog extends BottomPopDialog {
	private List<Classroom> classes;
	private int catalogueId;
	private ClassAdapter classAdapter;
	private ListView classList;
	private TextView summaryView;
	private String dueDate;
	private int bookId;

	public AssignHomeworkDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		setContentView(R.layout.activity_assign_homework);
		// The inflated dialog layout replaces the content set just above, and it is the view that
		// the later findViewById calls search.
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_assign_homework, null);
		setContentView(view);
	}

	Activity activity;

	public void setupAssignment(final int catalogueId, final String practiceTypes, final String sentencePtypes, final String paragraphPtypes, int bookId) {
		this.catalogueId = catalogueId;
		this.bookId = bookId;

		summaryView = (TextView) findViewById(R.id.practice_summary);

		// The returned list fills the adapter at first; when the listener reports no error, its
		// results replace the list and the adapter is told to redraw, while on an error the list
		// stays as it was.
		classes = ClassRepository.getInstance().fetchTeacherClasses(new ListListener<Classroom>() {
			@Override
			public void onResults(ApiException e, List<Classroom> results) {
				if (e == null) {
					classes = results;
					classAdapter.notifyDataSetChanged();
				}
			}
		});
		classList = (ListView) findViewById(R.id.list);
		classAdapter = new ClassAdapter();
		classList.setAdapter(classAdapter);
		classList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final Classroom clickedClass = classAdapter.getClassItem(position);
				// id comes from ClassAdapter.getItemId, so it is the class's own id, not the row
				// position; for a class with id 42 the book id is stored under
				// "last_homework_book_42".
				Preferences.putInt("last_homework_book_" + id, AssignHomeworkDialog.this.bookId);
				// The catalogue id is formatted into the path, so 7 gives
				// "words/catalogues/7/newWordSet", and the same class id is sent as classIds.
				RequestBuilder request = new RequestBuilder(String.format("words/catalogues/%d/newWordSet", AssignHomeworkDialog.this.catalogueId)).putParam("classIds", id);
				request.putParam("practiceTypes", practiceTypes);
				request.putParam("sentencePtypes", sentencePtypes);
				request.putParam("paragraphPtypes", paragraphPtypes);
				request.putParam("dueDate", dueDate);
				request.postWithTimeout(new RequestBuilder.ResponseListener() {
					@Override
					public void onResponse(RequestBuilder request, ApiException e, final JsonModel result) {
						if (e == null) {
							// The chooser closes before the confirmation opens; the response stays
							// captured so the share button can read the created word set later.
							dismiss();
							final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
							View doneView = getLayoutInflater().inflate(R.layout.dialog_assign_homework_done, null, false);
							doneView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									dialog.dismiss();
									Intent intent = new Intent(AssignHomeworkDialog.this.activity, ClassActivity.class);
									// Uses the class that was tapped, even if the list has changed
									// since.
									intent.putExtra("class", clickedClass.toJSONString());
									AssignHomeworkDialog.this.activity.startActivity(intent);

								}
							});
							TextView className = (TextView) doneView.findViewById(R.id.class_name);
							className.setText(clickedClass.getName());

							doneView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									dialog.dismiss();
									// The assignment is read from the response's "wordSet" entry
									// only when share is pressed.
									Assignment assignment = result.getModel(Assignment.class, "wordSet");
									ShareDialog dialog = new ShareDialog(AssignHomeworkDialog.this.activity);
									dialog.setContent(assignment);
									dialog.show();
								}
							});
							dialog.setContentView(doneView);
							dialog.show();
						} else {
							// On failure the chooser stays open, so another class can be tried.
							ErrorHandler.handleApiException(activity, e);
						}
					}
				});
			}
		});
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	/**
	 * Reads the classes field at call time in every method, so a list replaced by the fetch
	 * callback shows after notifyDataSetChanged.
	 */
	private class ClassAdapter extends BaseAdapter {

		public Classroom getClassItem(int position) {
			return classes.get(position);
		}

		@Override
		public int getCount() {

			return ListUtils.size(classes);
		}

		@Override
		public Object getItem(int position) {
			return getClassItem(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the class id, which is what the click handler receives as its id argument.
			return getClassItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.class_item, parent, false);
			}
			Classroom course = classes.get(position);
			TextView textView = (TextView) view.findViewById(R.id.class_name);
			textView.setText(course.getString("name"));

			return view;
		}
	}
}
