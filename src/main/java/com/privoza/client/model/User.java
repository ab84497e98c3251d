/*
 * Signed-in account model. It wraps user JSON that holds the session token, name and children.
 * Replacing the JSON also triggers a session token update in HttpHelper. setName changes the local
 * copy, saves it through AccountManager, and then sends the new name to the server.
 */
package com.privoza.client.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.HttpHelper;
import com.privoza.client.network.RequestBuilder;

import java.util.Iterator;
import java.util.List;

public class User extends UserModel
{
  public User()
  {
    super(new JSONObject());
  }

  public User(JSONObject json)
  {
    super(json);
  }

  /**
   * Linear search of the children by id. It returns null when there are no children or none
   * matches.
   */
  public Student findChild(int childId)
  {
    List<Student> children = getChildren();
    if ((children != null) && (!children.isEmpty()))
    {
      Iterator<Student> iterator = children.iterator();
      Student child;
      do
      {
        if (!iterator.hasNext())
          return null;
        child = iterator.next();
      }
      while (child.getId() != childId);
      return child;
    }
    return null;
  }

  public <T extends JsonModel> List<T> getList(Class<T> cls, String key)
  {
    return super.getList(cls, key);
  }

  public void setJson(JSONObject json) {
    // Calls HttpHelper.updateSessionToken after the new JSON is in place.
    super.setJson(json);
    HttpHelper.updateSessionToken();
  }

  /**
   * Finds the first child with the same id and removes it by index from the list that getChildren
   * returns. Nothing is removed when no id matches.
   */
  public void removeChild(Student student)
  {
    List<Student> children = getChildren();
    Iterator<Student> iterator = children.iterator();
    int index;
    while (true)
    {
      if (iterator.hasNext())
      {
        Student child = iterator.next();
        if (child.getId() != student.getId())
          continue;
        index = children.indexOf(child);
        break;
      }
      else
      {
        index = -1;
        break;
      }
    }
    if (index != -1)
    {
      children.remove(index);
    }
  }

  public void setName(String name)
  {
    int id = getId();
    // Does nothing unless the user has a non-zero id and the new name is non-empty and differs
    // from the current one.
    if ((id != 0) && (!TextUtils.isEmpty(name)) && (!name.equals(getName())))
    {
      json.put("name", name);
      AccountManager.saveUser(this);
      // The response listener is empty, so a failed server update is ignored and the local name
      // and saved copy keep the new value.
      RequestBuilder.updateUserName(id, name, new RequestBuilder.ResponseListener()
      {
        public void onResponse(RequestBuilder request, ApiException exception, JsonModel model)
        {
        }
      });
    }
  }

  public boolean hasName()
  {
    return !TextUtils.isEmpty(getName());
  }

  public void setAccountType(String accountType)
  {
    putString("accountType", accountType);
  }

  /**
   * False when the token is null or empty.
   */
  public boolean hasSessionToken()
  {
    return !TextUtils.isEmpty(getSessionToken());
  }

  public String getSessionToken()
  {
    return json.getString("sessionToken");
  }

  public List<Student> getChildren()
  {
    return getList(Student.class, "children");
  }
}
