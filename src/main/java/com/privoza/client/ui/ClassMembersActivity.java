/*
 * Lists a class's pending teacher join requests, its teachers and its students in one swipeable
 * list, and sends the user's actions on them to the server. onCreate reads the class JSON from the
 * intent and fills teachers and students twice: first from the value fetchClassMembers returns,
 * then again from its callback. When the current user owns the class, it also fetches the join
 * requests. MembersAdapter reads the activity's requests, teachers and students lists directly and
 * maps each flat position onto them. The row click, swipe menu and request buttons change those
 * same lists after a successful call and then call notifyDataSetChanged.
 */
package com.privoza.client.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.UserModel;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.InviteStudentDialog;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows class members info.
 */
public class ClassMembersActivity extends BaseActivity {

  /**
   * Rows are laid out as: all request rows, a Teacher header, the teachers, a Student header, then
   * the students. With 1 request, 2 teachers and 3 students, position 0 is the request, 1 is a
   * header, 2 and 3 are teachers, 4 is a header and 5 to 7 are students.
   */
  private class MembersAdapter extends BaseAdapter {
    public MembersAdapter(List<UserModel> members) {
    }

    /**
     * Strips the request rows, then the header rows, to index into the right list. In the example
     * above, position 6 gives innerPos 5, which is a student, so it returns students.get(5 - 2 -
     * 2), that is index 1. Header and request positions return null.
     */
    public UserModel getMember(int position) {
      int itemViewType = getItemViewType(position);
      UserModel member = null;
      int innerPos = position - ListUtils.size(requests);
      switch (itemViewType) {
        case 1: // teacher view
          member = teachers.get(innerPos - 1);
          break;
        case 2: // student view
          member = students.get(innerPos - 2 - ListUtils.size(teachers));
          break;
      }
      return member;
    }

    public void refresh(List<UserModel> students) {
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      // The 2 covers the Teacher and Student header rows, which appear even when both lists are
      // empty.
      return ListUtils.size(requests) + ListUtils.size(teachers) + ListUtils.size(students) + 2;
    }

    @Override
    public Object getItem(int i) {
      return getMember(i);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    /**
     * Returns 3 for join requests, 0 for the two headers, 1 for teachers and 2 for students. With
     * 2 teachers the second header sits at innerPos 3 (teachers + 1), and every later position
     * falls through to the default 2.
     */
    @Override
    public int getItemViewType(int position) {
      int item_type = 2;
      if (position < ListUtils.size(requests)) {
        return 3; // teacher requests view
      }
      int innerPos = position - ListUtils.size(requests);
      if (innerPos == 0 || innerPos == ListUtils.size(teachers) + 1) {
        item_type = 0;
      } else if (innerPos < ListUtils.size(teachers) + 1) {
        item_type = 1;
      }
      return item_type;
    }

    @Override
    public int getViewTypeCount() {
      return 4; // four view types
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      int item_type = getItemViewType(position);
      if (item_type == 0) {
        if (convertView == null) {
          convertView = LayoutInflater.from(ClassMembersActivity.this).inflate(
                  R.layout.text_item_section, parent, false);
        }
        int innerPos = position - ListUtils.size(requests);
        TextView tv = (TextView) convertView;
        // Only the two header positions reach here: innerPos 0 is the teacher header and any other
        // is the student header.
        String section_text = (innerPos == 0 ? String.format("Teacher(%d)",
                ListUtils.size(teachers)) : String.format("Student(%d)", ListUtils.size(students)));
        tv.setText(section_text);
      } else if (item_type == 3) {
        if (convertView == null) {
          convertView = LayoutInflater.from(ClassMembersActivity.this).inflate(
            R.layout.teacher_join_request_item, parent, false);
        }
        // Request rows come first, so the adapter position indexes requests directly.
        final JsonModel request = requests.get(position);
        ListUtils.loadImage((ImageView) convertView.findViewById(R.id.requester_avatar),
          request.getStringValue("avatar"), R.drawable.teacher_default_avatar);
        TextView requestView = (TextView) convertView.findViewById(R.id.request_description);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Builds the row text from a fixed prefix, the requester's display name and the class
        // name.
        builder.append("[新的老师]");
        builder.append(DisplayUtils.formatDisplayName(ClassMembersActivity.this, request.getStringValue("name")));
        builder.append("想要加入" + classInfo.getName());
        requestView.setText(builder);
        // Declining only drops the request from the list, and only after the server accepts the
        // call.
        convertView.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            new RequestBuilder(String.format("classes/%d/teacherRequests/%d/reject",
              classInfo.getId(), request.getId())).postWithTimeout(
              new RequestBuilder.ResponseListener() {
                @Override
                public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel result) {
                  if (exception == null) {
                    requests.remove(request);
                    membersAdapter.notifyDataSetChanged();
                  } else {
                    ErrorHandler.handleApiException(ClassMembersActivity.this, exception);
                  }
                }
              });
          }
        });
        convertView.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            new RequestBuilder(String.format("classes/%d/teacherRequests/%d/approve",
              classInfo.getId(), request.getId())).postWithTimeout(
              new RequestBuilder.ResponseListener() {
                @Override
                public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel result) {
                  // On success the request's JSON is copied into a new UserModel and appended to
                  // teachers, so the row moves into the teacher section without a refetch.
                  if (exception == null) {
                    requests.remove(request);
                    UserModel teacher = new UserModel();
                    teacher.setJson(request.getJson());
                    teachers.add(teacher);
                    membersAdapter.notifyDataSetChanged();
                  } else {
                    ErrorHandler.handleApiException(ClassMembersActivity.this, exception);
                  }
                }
              });
          }
        });
      } else {
        if (convertView == null) {
          convertView = LayoutInflater.from(ClassMembersActivity.this).inflate(
            R.layout.class_member_item, parent, false);
        }
        // Stripes alternate by absolute list position, so a member's colour can change when rows
        // above it are added or removed.
        if (position % 2 == 0) {
          convertView.setBackgroundColor(Color.WHITE);
        } else {
          convertView.setBackgroundColor(0xFFF7FBFB);
        }
        UserModel member = getMember(position);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
        ListUtils.loadImage(avatar, member.getAvatarUrl(), R.drawable.ic_default_avatar);
        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        // Shows "nick(name)" when a nickname exists, otherwise the plain name.
        String nickName = member.getNickName();
        if (TextUtils.isEmpty(nickName)) {
          nameView.setText(member.getName());
        } else {
          nameView.setText(nickName + "(" + member.getName() + ")");
        }
        convertView.setTag(member);
      }
      return convertView;
    }
  }

  private SlideAndDragListView listView;
  private List<JsonModel> requests;
  private List<UserModel> students;
  private List<UserModel> teachers;
  private Classroom classInfo;
  private MembersAdapter membersAdapter;
  private boolean canManage;
  private InviteStudentDialog inviteDialog;

  /**
   * The count in the title covers students only.
   */
  private void updateTitle() {
    setTitle("班级成员(" + ListUtils.size(students) + ")");
  }

  /**
   * Builds one menu per index 0 to 3, the same range as the adapter's view types. Only the index-1
   * menu gets a delete button, and only for the owner. Only the index-2 menu gets one, and only
   * when canManage is true. Menus 0 and 3 stay empty.
   */
  private void setupSlideMenu() {
    List<Menu> menuItems = new ArrayList<>(3);

    Menu sleep = new Menu(new ColorDrawable(Color.WHITE), false, 0);
    Menu remove = new Menu(new ColorDrawable(Color.WHITE), false, 1);
    if (isOwner) {
      remove.addItem(new MenuItem.Builder()
        .setWidth(DisplayUtils.dpToPx(this, 55))
        .setBackground(new ColorDrawable(0xFFED443F))
        .setDirection(-1)
        .setIcon(getResources().getDrawable(R.drawable.ic_delete_class_member))
        .build());
    }
    Menu delete = new Menu(new ColorDrawable(Color.WHITE), false, 2);
    if (canManage) {
      delete.addItem(new MenuItem.Builder()
        .setWidth(DisplayUtils.dpToPx(this, 55))
        .setBackground(new ColorDrawable(0xFFED443F))
        .setDirection(-1)
        .setIcon(getResources().getDrawable(R.drawable.ic_delete_class_member))
        .build());
    }
    Menu delete2 = new Menu(new ColorDrawable(Color.WHITE), false, 3);
    // Added in index order so each menu's position in the list matches its index.
    menuItems.add(sleep);
    menuItems.add(remove);
    menuItems.add(delete);
    menuItems.add(delete2);

    // init SlideAndDragListView
    listView.setMenu(menuItems);
    listView.setOnListItemClickListener(new SlideAndDragListView.OnListItemClickListener() {
      @Override
      public void onListItemClick(View v, int position) {
        // open the student's profile
        if (membersAdapter.getItemViewType(position) == 2 && canManage) {
          UserModel member = membersAdapter.getMember(position);
          Intent intent = new Intent(ClassMembersActivity.this, StudentProfileActivity.class);
          intent.putExtra("studentId", member.getId());
          intent.putExtra("classId", classInfo.getId());
          intent.putExtra("child", member.toJSONString());
          startActivityForResult(intent, 0);
        }
      }
    });
    listView.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {
      @Override
      public int onMenuItemClick(View v, final int position, int menuPosition, int direction) {
        // Each menu holds at most one button, so case 0 is that delete button.
        switch (menuPosition) {
          case 0: {
            final Dialog dialog = new Dialog(ClassMembersActivity.this, R.style.CustomDialog);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm_delete, null, false);
            final UserModel member = membersAdapter.getMember(position);
            ((TextView) dialogView.findViewById(R.id.title)).setText("删除" + member.getName() + "?");
            dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dialog.dismiss();
              }
            });
            dialogView.findViewById(R.id.btn_confirm).setOnClickListener(
                    new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        dialog.dismiss();
                        showLoading();
                        // The row type at confirm time picks the endpoint. Type 1 removes a
                        // teacher, and any other type is treated as a student.
                        final int itemViewType = membersAdapter.getItemViewType(position);
                        RequestBuilder request = null;
                        if (itemViewType == 1) {
                          request = new RequestBuilder(String.format("classes/%d/removeTeachers", classInfo.getId()));
                          request.putParam("teacherIds", member.getId());
                        } else {
                          request = new RequestBuilder(String.format("classes/%d/removeStudents", classInfo.getId()));
                          request.putParam("studentIds", member.getId());
                        }
                        request.postWithTimeout(new RequestBuilder.ResponseListener() {
                          @Override
                          public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel result) {
                            // Called before branching so the spinner clears on both success and
                            // failure.
                            hideLoading();
                            if (exception != null) {
                              ErrorHandler.handleApiException(ClassMembersActivity.this, exception);
                            } else {
                              // Removes the captured member object rather than a position, so the
                              // right entry goes even if rows shifted while the call ran.
                              if (itemViewType == 1) {
                                teachers.remove(member);
                              } else {
                                students.remove(member);
                              }
                              membersAdapter.notifyDataSetChanged();
                            }
                          }
                        });
                      }
                    });
            dialog.setContentView(dialogView);
            dialog.show();
            break;
          }
          default:
            break;
        }
        return 0;
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 0 is the profile launch. Result 2 refetches the class members but replaces only the
    // students list.
    if (requestCode == 0 && resultCode == 2) {
      // refresh members
      AccountManager.getInstance().fetchClassMembers(classInfo.getId(),
        new ItemListener<JsonModel>() {
          @Override
          public void onResult(ApiException exception, JsonModel item) {
            if (exception == null) {
              students = item.getList(UserModel.class, "students");
              membersAdapter.notifyDataSetChanged();
            }
          }
        });
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Set in onCreate before setupSlideMenu, which reads it to decide whether teachers get a delete
   * button.
   */
  private boolean isOwner = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_class_members);
    String classInfoStr = getIntent().getStringExtra("class");
    // Without the class JSON extra there is nothing to show, so the activity closes.
    if (TextUtils.isEmpty(classInfoStr)) {
      finish();
    } else {
      classInfo = new Classroom(JSONObject.parseObject(classInfoStr));
      // This local shadows the field, so the field is reached as this.classInfo. The returned
      // value fills the lists right away below, and the callback later replaces them and refreshes
      // the adapter.
      JsonModel classInfo = AccountManager.getInstance().fetchClassMembers(this.classInfo.getId(),
        new ItemListener<JsonModel>() {
          @Override
          public void onResult(ApiException exception, JsonModel item) {
            if (exception != null) {
              ErrorHandler.handleApiException(ClassMembersActivity.this, exception);
            } else {
              students = item.getList(UserModel.class, "students");
              teachers = item.getList(UserModel.class, "teachers");
              membersAdapter.refresh(students);
              updateTitle();
            }
          }
        });
      students = classInfo.getList(UserModel.class, "students");
      teachers = classInfo.getList(UserModel.class, "teachers");
      updateTitle();
      // Only a stored role of 0 allows management. When the preference is absent it defaults to 1,
      // which disables it.
      canManage = Preferences.getInt("choose_role", 1) == 0;

      if (AccountManager.getInstance().getUserData().getId() == this.classInfo.getInt("ownerId")) {
        isOwner = true;
      }

      membersAdapter = new MembersAdapter(students);
      // listView must be assigned before setupSlideMenu, which calls setMenu on it. canManage and
      // isOwner must already be set above.
      listView = (SlideAndDragListView) findViewById(R.id.list);
      // init slide items
      setupSlideMenu();

      listView.setAdapter(membersAdapter);

      // Join requests are fetched only for the owner. On failure they are left as they were, with
      // no error shown.
      if (isOwner) {
        new RequestBuilder(String.format("classes/%d/teacherRequests",
          this.classInfo.getId())).get(new RequestBuilder.ResponseListener() {
          @Override
          public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel result) {
            if (exception == null) {
              requests = result.getModelList("requests");
              membersAdapter.notifyDataSetChanged();
            }
          }
        });
      }

      // Users who cannot manage don't see the invite area.
      if (!canManage) {
        findViewById(R.id.invite_view).setVisibility(View.GONE);
      }
    }
  }

  /**
   * Creates the dialog once and reuses it, setting the class's join code again before each show.
   */
  public void onInviteStudents(View v) {
    if (inviteDialog == null) {
      inviteDialog = new InviteStudentDialog(this);
    }
    inviteDialog.setInviteCode(classInfo.getJoinCode());
    inviteDialog.show();
  }

}
