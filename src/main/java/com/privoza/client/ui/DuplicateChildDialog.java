/*
 * Bottom pop-up for a class that already holds a student with the child's name; it fills its texts
 * from a bound child and offers two actions. bindChild must run before the invite-code button is
 * pressed, because the click handler reads the child and the role name that bindChild stores. The
 * role name comes from the parent entry whose id matches the child's ownerId. When no entry
 * matches, a fixed label is used instead.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.UserModel;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.BottomPopDialog;

import java.util.List;

public class DuplicateChildDialog extends BottomPopDialog implements View.OnClickListener {
  private final Activity activity;
  private final Fragment fragment;
  private DismissListener dismissListener;
  private UserModel child;
  private Boolean isOwner;
  private String roleName;

  public DuplicateChildDialog(Activity context) {
    this(context, null);
  }

  public DuplicateChildDialog(Activity context, Fragment parentFragment) {
    super(context);
    this.activity = context;
    this.fragment = parentFragment;

    setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_duplicate_child, null));

    findViewById(R.id.btn_dismiss).setOnClickListener(this);
    findViewById(R.id.btn_scan_qr_code).setOnClickListener(this);
  }

  public void bindChild(UserModel child, boolean isOwner) {
    this.child = child;
    this.isOwner = isOwner;

    ListUtils.loadImage(
        (ImageView) findViewById(R.id.child_avatar), child.getAvatarUrl(), R.drawable.ic_default_avatar);

    ((TextView) findViewById(R.id.child_name)).setText(child.getName());

    // Reset so that rebinding a child with no matching parent does not keep the previous child's
    // role.
    roleName = null;
    String ownerName = "";
    List<UserModel> parents = child.getList(UserModel.class, "parents");
    int ownerId = child.getInt("ownerId");
    for (UserModel p: parents) {
      if (p.getId() == ownerId) {
        roleName = p.getString("roleName");
        ownerName = p.getName();
        // An owner without a name is shown by mobile number instead.
        if (TextUtils.isEmpty(ownerName)) {
          ownerName = p.getString("mobile");
        }
        break;
      }
    }

    ((TextView) findViewById(R.id.owner_name)).setText(
        String.format("(%s: %s)", (roleName == null ? "家长" : roleName), (ownerName == null ? "" : ownerName)));

    ((TextView) findViewById(R.id.hint)).setText(
        String.format("该班级已经有名为“%s”的学生", child.getName()));

    ((TextView) findViewById(R.id.btn_scan_qr_code)).setText(String.format(
        "向%s询问邀请码", (roleName == null ? "家长" : roleName)));

    ((TextView) findViewById(R.id.btn_dismiss)).setText(
        "我的孩子也叫\"" + child.getName() + "\"");
  }

  public void setDismissListener(DismissListener dismissedListener) {
    this.dismissListener = dismissedListener;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_dismiss:
        // The dialog is dismissed before the listener runs, so the listener sees it already
        // closed.
        dismiss();
        if (dismissListener != null) {
          dismissListener.onDismissRequested();
        }
        break;
      case R.id.btn_scan_qr_code:
        // Passes the same role fallback as the button text, so the guide screen names the same
        // person the button did.
        Intent i = new Intent(getContext(), InvideCodeGuideActivity.class);
        i.putExtra("role_name", roleName == null ? "家长" : roleName);
        i.putExtra("child_name", child.getName());
        getContext().startActivity(i);
        break;
      default:
        break;
    }
  }

  public interface DismissListener {
    void onDismissRequested();
  }
}
