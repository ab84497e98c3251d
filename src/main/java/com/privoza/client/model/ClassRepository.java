/*
 * Process-wide store for class lists and completed assignments. It pairs reads from ModelCache
 * with GET requests. Each fetch method starts a request and then returns whatever is cached. When
 * the response succeeds, the whole response model is saved under a cache key that mirrors the
 * request path, and the parsed list goes to the listener. The getCached methods read those same
 * keys, so a later read returns the last successful response.
 */
package com.privoza.client.model;

import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class ClassRepository {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static ClassRepository instance;

    protected ClassRepository() {
    }

    public static ClassRepository getInstance() {
        if (instance == null) {
            instance = new ClassRepository();
        }
        return instance;
    }

    /**
     * The key is built from the id. For example, 42 gives "students_42_words_classes". The result
     * is always a new list, and it is empty when nothing is cached under that key.
     */
    public List<Classroom> getCachedStudentClasses(int studentId) {
        List<Classroom> results;
        JsonModel model = ModelCache.getInstance().loadModel(String.format("students_%d_words_classes", Integer.valueOf(studentId)));
        if (model == null) {
            results = new ArrayList<>();
        } else {
            List<ClassItem> classes = model.getList(ClassItem.class, "classes");
            results = new ArrayList<>();
            results.addAll(classes);
        }
        return results;
    }

    /**
     * The return value is read from the cache after the request is issued. Fresh data reaches the
     * listener only through onResponse.
     */
    public List<Classroom> fetchStudentClasses(final int studentId, final ListListener<Classroom> listener) {
        new RequestBuilder(String.format("students/%d/words/classes", Integer.valueOf(studentId))).get(new RequestBuilder.ResponseListener() {
            @Override
            // request, exception, model
            public void onResponse(RequestBuilder request, ApiException exception, JsonModel model) {
                // On success the raw model is saved before the listener is called, so a cache read
                // made from inside the callback already sees the new data.
                if (exception == null) {
                    List<ClassItem> classes = model.getList(ClassItem.class, "classes");
                    ModelCache.getInstance().save(String.format("students_%d_words_classes", Integer.valueOf(studentId)), model);
                    List<Classroom> results = new ArrayList<>();
                    results.addAll(classes);
                    if (listener != null) {
                        listener.onResults(exception, results);
                        return;
                    }
                    return;
                }
                // On failure the cache is left alone, and the listener receives the exception with
                // a null list rather than an empty one.
                if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });
        return getCachedStudentClasses(studentId);
    }

    /**
     * Follows the same pattern as fetchStudentClasses. It parses ClassRoomSummary items and uses
     * the single key "words_teacher_classes", which has no id in it.
     */
    public List<Classroom> fetchTeacherClasses(final ListListener<Classroom> listener) {
        new RequestBuilder("words/teacher/classes").get(new RequestBuilder.ResponseListener() {
            @Override
            // request, exception, model
            public void onResponse(RequestBuilder request, ApiException exception, JsonModel model) {
                if (exception == null) {
                    List<ClassRoomSummary> classes = model.getList(ClassRoomSummary.class, "classes");
                    ModelCache.getInstance().save("words_teacher_classes", model);
                    List<Classroom> results = new ArrayList<>();
                    results.addAll(classes);
                    if (listener != null) {
                        listener.onResults(exception, results);
                        return;
                    }
                    return;
                }
                if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });
        return getCachedTeacherClasses();
    }

    /**
     * This is a read-modify-write of the cached teacher list. For example, cached [A, B] plus C
     * becomes [C, A, B]. When nothing is cached, it starts a new model that holds only C.
     */
    public void cacheTeacherClass(ClassRoomSummary classRoom) {
        JsonModel model = ModelCache.getInstance().loadModel("words_teacher_classes");
        List<ClassRoomSummary> classes;
        if (model == null) {
            model = new JsonModel();
            classes = new ArrayList<>();
        } else {
            classes = model.getList(ClassRoomSummary.class, "classes");
        }
        classes.add(0, classRoom);
        model.putList("classes", classes);
        ModelCache.getInstance().save("words_teacher_classes", model);
    }

    /**
     * Reads the "wordSets" list stored under a per-student key. For example, id 7 gives
     * "students_7_done_today".
     */
    public List<Assignment> getCachedDoneToday(int studentId) {
        List<Assignment> results;
        JsonModel model = ModelCache.getInstance().loadModel(String.format("students_%d_done_today", Integer.valueOf(studentId)));
        if (model == null) {
            results = new ArrayList<>();
        } else {
            List<Assignment> wordSets = model.getList(Assignment.class, "wordSets");
            results = new ArrayList<>();
            results.addAll(wordSets);
        }
        return results;
    }

    /**
     * The response is cached even when no listener is given. The list is only parsed when there is
     * a listener to receive it.
     */
    public List<Assignment> fetchDoneToday(final int studentId, final ListListener<Assignment> listener) {
        new RequestBuilder(String.format("students/%d/doneTodayWordsets", Integer.valueOf(studentId))).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException e, JsonModel model) {
                if (e == null) {
                    ModelCache.getInstance().save(String.format("students_%d_done_today", Integer.valueOf(studentId)), model);
                    if (listener != null) {
                        List<Assignment> wordSets = model.getList(Assignment.class, "wordSets");
                        List<Assignment> results = new ArrayList<>();
                        results.addAll(wordSets);
                        listener.onResults(e, results);
                        return;
                    }
                    return;
                }
                if (listener != null) {
                    listener.onResults(e, null);
                }
            }
        });
        return getCachedDoneToday(studentId);
    }

    /**
     * Overwrites exactly four shared keys with empty models. The per-student keys written by the
     * methods above are not touched.
     */
    public void clearCache() {
        ModelCache.getInstance().save("timeline", new JsonModel());
        ModelCache.getInstance().save("family_activities", new JsonModel());
        ModelCache.getInstance().save("my_classes", new JsonModel());
        ModelCache.getInstance().save("words_teacher_classes", new JsonModel());
    }

    /**
     * Reads "teachingClasses" from the "my_classes" entry. Nothing in this class writes that entry
     * except clearCache, which empties it.
     */
    public List<Classroom> getTeachingClasses() {
        List<Classroom> results;
        JsonModel model = ModelCache.getInstance().loadModel("my_classes");
        if (model == null) {
            results = new ArrayList<>();
        } else {
            List<ClassRoomSummary> teachingClasses = model.getList(ClassRoomSummary.class, "teachingClasses");
            results = new ArrayList<>();
            results.addAll(teachingClasses);
        }
        return results;
    }

    public List<Classroom> getCachedTeacherClasses() {
        List<Classroom> results;
        JsonModel model = ModelCache.getInstance().loadModel("words_teacher_classes");
        if (model == null) {
            results = new ArrayList<>();
        } else {
            List<ClassRoomSummary> classes = model.getList(ClassRoomSummary.class, "classes");
            results = new ArrayList<>();
            results.addAll(classes);
        }
        return results;
    }
}
