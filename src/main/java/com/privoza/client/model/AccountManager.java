/*
 * Keeps one lazily created instance that holds the signed-in user, read from the cached
 * "user.json". It also keeps an id-keyed map of that user's children and an id-keyed map of
 * teaching classrooms from ClassRepository. Changes to the user are persisted through saveUser,
 * which writes the cache and then calls each registered OnChangeListener. The fetch methods start
 * a GET request and return the cached value at once. When the response arrives it is stored under
 * the key that the matching getCached or get method reads, and then passed to the listener.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountManager extends Observable {
    private static AccountManager instance;
    /**
     * Static and copy-on-write, so saveUser loops over a snapshot, and a listener that registers
     * or unregisters inside onChanged does not disturb the loop.
     */
    private static List<OnChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by student id, so a second child with the same id replaces the first, and getStudents
     * can return fewer entries than the children list holds.
     */
    private HashMap<Integer, Student> studentMap = new HashMap<>();
    private HashMap<Integer, Classroom> classMap = new HashMap<>();
    private List<Classroom> classList;
    /**
     * Mirrors the "logUserAction" entry of the user's "flags" object. It is recomputed only in the
     * constructor and in replaceUser.
     */
    public boolean loggingEnabled = false;
    public List<Object> pendingActions = new ArrayList<>();
    /**
     * Field initializers run before the constructor body, so this cache read has already happened
     * when the constructor checks for null.
     */
    private User userData = ModelCache.getInstance().load(User.class, "user.json");

    private BaseActivity uiHost;

    private AccountManager() {
        // With nothing cached, falls back to an empty User so the rest of the constructor works on
        // an object rather than null.
        if (userData == null) {
            userData = new User();
        }

        for (Student student : userData.getChildren()) {
            // Children are tagged with user type 1 before indexing; replaceUser and addStudent
            // apply the same tag.
            student.setUserType(1);
            studentMap.put(student.getId(), student);
        }

        // Rebuilds classMap and classList from the class repository; studentMap was already filled
        // above.
        this.reloadStudents();
        loggingEnabled = this.loadLoggingFlag();
    }

    /**
     * Static, so it saves whatever User it is given and notifies the listeners even when that
     * object is not the singleton's. Listeners run synchronously on the caller's thread after the
     * save call returns.
     */
    public static void saveUser(User user) {
        ModelCache.getInstance().save("user.json", user);

        for (OnChangeListener listener : listeners) {
            listener.onChanged();
        }
    }

    /**
     * Creates the instance on the first call, which therefore also pays for the cache read and the
     * classroom load done by the constructor.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }

        return instance;
    }

    @Deprecated
    public static User getUser() {
        return getInstance().userData;
    }

    /**
     * Returns false when the user has no "flags" object. Otherwise it uses getBoolean, which also
     * yields false for a missing key.
     */
    private boolean loadLoggingFlag() {
        JsonModel model = this.userData.getModelValue("flags");

        if (model == null) {
            return false;
        }

        return model.getBoolean("logUserAction");
    }

    /**
     * Returns the cached stat (an empty model if none) straight away, and the fresh result arrives
     * later through the listener. For student 42, both this method and getCachedWeeklyStat use the
     * key "s_42_wordStat_weekly". On error the cache is left untouched and the listener gets a
     * null model.
     */
    public JsonModel fetchWeeklyStat(int studentId, final ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("students/%d/wordStat/weekly", studentId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder builder, ApiException error, JsonModel response) {
                if (error == null) {
                    ModelCache.getInstance().save(String.format("s_%d_wordStat_weekly", studentId), response);

                    if (listener != null) {
                        listener.onResult(error, response);
                    }
                } else if (listener != null) {
                    listener.onResult(error, null);
                }
            }
        });

        return this.getCachedWeeklyStat(studentId);
    }

    public Student getStudent(int studentId) {
        return this.studentMap.get(studentId);
    }

    /**
     * Builds a fresh list on each call, in HashMap order rather than the order the children have
     * in the user JSON. Changing the list does not affect the map.
     */
    public List<Student> getStudents() {
        List<Student> students = new ArrayList<>();
        students.addAll(studentMap.values());
        return students;
    }

    public void replaceUser(JSONObject json) {
        // Memoized nested models belong to the old JSON, so they are discarded before the new
        // object is set.
        this.userData.clearCache();
        this.userData.setJson(json);
        // Listeners are notified here, before studentMap is rebuilt, so an onChanged handler that
        // calls getStudent or getStudents still sees the previous children.
        saveUser(this.userData);
        studentMap.clear();

        for (Student student : userData.getChildren()) {
            student.setUserType(1);
            studentMap.put(student.getId(), student);
        }

        loggingEnabled = loadLoggingFlag();
    }

    /**
     * Appends to the user's "children" array and persists it before indexing. As in replaceUser,
     * listeners run while the new student is not yet in studentMap.
     */
    public void addStudent(Student student) {
        userData.addModel("children", student);
        saveUser(userData);
        student.setUserType(1);
        studentMap.put(student.getId(), student);
    }

    /**
     * On success, replaces the whole user with the response's "user" object via replaceUser. The
     * listener then receives (null, null), so it only signals completion and must read the new
     * data from this manager.
     */
    public void fetchCurrentUser(final ListListener<ClassItem> listener) {
        new RequestBuilder("currentUser").get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder builder, ApiException error, JsonModel response) {
                if (error != null) {
                    if (listener != null) {
                        listener.onResults(error, null);
                    }
                } else {
                    JsonModel u = response.getModelValue("user");
                    AccountManager.this.replaceUser(u.getJson());

                    if (listener != null) {
                        listener.onResults(null, null);
                    }
                }
            }
        });
    }

    public void setUiHost(BaseActivity uiHost) {
        this.uiHost = uiHost;
    }

    public JsonModel getCachedWeeklyStat(int studentId) {
        JsonModel stat = ModelCache.getInstance().loadModel(String.format("s_%d_wordStat_weekly", studentId));
        return stat == null ? new JsonModel() : stat;
    }

    /**
     * Unlike fetchWeeklyStat, the listener receives the response object together with the error on
     * failure. Only successful responses are cached, under "classes_<id>_members".
     */
    public JsonModel fetchClassMembers(final int classId, final ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("classes/%d/members", classId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder builder, ApiException error, JsonModel response) {
                if (error == null) {
                    ModelCache.getInstance().save(String.format("classes_%d_members", classId), response);
                }

                if (listener != null) {
                    listener.onResult(error, response);
                }
            }
        });

        return this.getCachedClassMembers(classId);
    }

    /**
     * The listener gets the list parsed from the response's "children". The whole response is
     * cached under "words_profiles", which getWordProfiles parses again on its next call.
     */
    public List<Student> fetchWordProfiles(final ListListener<Student> listener) {
        new RequestBuilder("words/profiles").get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder builder, ApiException error, JsonModel response) {
                if (error == null) {
                    List<Student> children = response.getList(Student.class, "children");
                    ModelCache.getInstance().save("words_profiles", response);

                    if (listener != null) {
                        listener.onResults(error, children);
                    }
                } else if (listener != null) {
                    listener.onResults(error, null);
                }
            }
        });
        return this.getWordProfiles();
    }

    public void removeStudent(Student student) {
        // Goes through the static accessor, which resolves to this same instance's userData.
        User user = getUser();
        user.removeChild(student);
        saveUser(user);
        studentMap.remove(student.getId());
    }

    public boolean hasStudents() {
        return this.studentMap.size() > 0;
    }

    public JsonModel getCachedClassMembers(int classId) {
        JsonModel members = ModelCache.getInstance().loadModel(String.format("classes_%d_members", classId));
        return members == null ? new JsonModel() : members;
    }

    public User getUserData() {
        return userData;
    }

    /**
     * Clears classMap first so classrooms no longer returned do not linger. classList keeps the
     * repository's ordering, while classMap gives lookup by id.
     */
    void reloadStudents() {
        classMap.clear();
        classList = ClassRepository.getInstance().getTeachingClasses();

        for (Classroom clazz : classList) {
            classMap.put(clazz.getId(), clazz);
        }
    }

    public BaseActivity getUiHost() {
        return uiHost;
    }

    /**
     * Resets the user and overwrites four cached models with empty ones. A later getWordProfiles
     * then finds a model without "children" and returns an empty list rather than the previous
     * user's profiles.
     */
    public void clearUser() {
        studentMap.clear();
        userData = new User();
        saveUser(userData);
        ModelCache.getInstance().save("students_requests", new JsonModel());
        ModelCache.getInstance().save("students_contacts", new JsonModel());
        ModelCache.getInstance().save("my_activities", new JsonModel());
        ModelCache.getInstance().save("words_profiles", new JsonModel());
    }

    public List<Student> getWordProfiles() {
        JsonModel profiles = ModelCache.getInstance().loadModel("words_profiles");
        return profiles == null ? new ArrayList<Student>() : profiles.getList(Student.class, "children");
    }

    public interface OnChangeListener {
        public void onChanged();
    }
}
