/*
 * Keeps a local, key-addressed copy of server responses about word sets, catalogues, rankings,
 * messages, exercise records, picture books and stickers, so screens can show stored data at once
 * and refresh it in the background. Each fetch method starts a GET through RequestBuilder; on
 * success it saves the whole response JsonModel in the shared ModelCache under a formatted key and
 * then hands the parsed result to the optional listener, while on failure the listener gets the
 * exception and null and the cache entry is left as it was. Each fetch then returns whatever its
 * paired reader finds under that key at the moment it reads, and most readers turn a missing entry
 * into an empty model or list (getCachedWordCatalogue and getRecordingNames return null instead).
 * Several fetches and readers share one key, so one response can feed more than one reader. The
 * update, remove and recording methods edit cached entries with a load, change and save sequence
 * and make no requests.
 */
package com.privoza.client.model;

import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WordCache {

    /**
     * Shared instance behind getInstance; it is null until the first call and then reused by every
     * later call, so all callers reach the same WordCache. No cached data is held here: every
     * entry lives in ModelCache.
     */
    private static WordCache instance;

    /**
     * Protected rather than private, so a subclass can be created; getInstance itself only ever
     * builds a plain WordCache.
     */
    protected WordCache() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static WordCache getInstance() {
        if (instance == null) {
            instance = new WordCache();
        }
        return instance;
    }

    /**
     * The key is built from wordsetId and classId, for example "wordsets_w7_3_accuracy" for
     * wordsetId "w7" and classId 3. fetchWordSetAccuracy must save under exactly this string.
     */
    public LearningReport getCachedStudentAccuracy(String wordsetId, int classId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("wordsets_%s_%d_accuracy", wordsetId, classId));
        // When nothing is cached, an empty LearningReport is returned instead of null, so callers
        // can render before the first response arrives.
        if (model == null) {
            return new LearningReport();
        }

        return new LearningReport(model.getJson());
    }

    /**
     * Requests the accuracy report for one word set in one class, e.g.
     * words/wordsets/w7/studentsWithAccuracyRate/3, and returns the report read from the cache
     * right after the request is started. Whether that return value already reflects this response
     * depends on when RequestBuilder calls back, so callers that need the fresh result should take
     * it from the listener.
     */
    public LearningReport fetchWordSetAccuracy(String wordsetId, int classId, ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("words/wordsets/%s/studentsWithAccuracyRate/%d", wordsetId, classId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                // Only a response without an exception is cached; on failure the earlier entry
                // stays, so later reads still return the older report.
                if (exception == null) {
                    // The raw response is stored rather than a LearningReport, so
                    // getCachedStudentAccuracy rebuilds the report from its JSON on every read.
                    ModelCache.getInstance().save(String.format("wordsets_%s_%d_accuracy", wordsetId, classId), model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    // On failure the listener receives the exception and a null model, not the
                    // stale cached one.
                    listener.onResult(exception, null);
                }
            }
        });

        return getCachedStudentAccuracy(wordsetId, classId);
    }

    /**
     * Reads the entry that fetchWordSetStudentsAccuracy saves, e.g.
     * "wordsets_w7_students_accuracy" for wordsetId "w7"; the key carries no class id, unlike
     * getCachedStudentAccuracy. A missing entry yields an empty AssignmentStats instead of null.
     */
    public AssignmentStats getCachedWordSetAccuracy(String wordsetId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("wordsets_%s_students_accuracy", wordsetId));
        if (model == null) {
            return new AssignmentStats();
        }

        return new AssignmentStats(model.getJson());
    }

    /**
     * Same endpoint as fetchWordSetAccuracy without the trailing class id segment. Its response is
     * stored under the key getCachedWordSetAccuracy reads, so the two methods are paired by key,
     * not by their names.
     */
    public AssignmentStats fetchWordSetStudentsAccuracy(String wordsetId, ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("words/wordsets/%s/studentsWithAccuracyRate", wordsetId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    ModelCache.getInstance().save(String.format("wordsets_%s_students_accuracy", wordsetId), model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getCachedWordSetAccuracy(wordsetId);
    }

    /**
     * Reads the "students" array of the response saved by fetchWordSetStudents, e.g. under
     * "wordsets_students_w7"; an empty ArrayList stands in when nothing has been stored yet.
     */
    public List<UserModel> getCachedWordSetStudents(String wordsetId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("wordsets_students_%s", wordsetId));
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(UserModel.class, "students");
    }

    /**
     * The classId goes into the query string but not into the cache key, so responses for the same
     * word set under two different classIds are stored in one entry and the reader returns
     * whichever was saved last.
     */
    public List<UserModel> fetchWordSetStudents(int classId, String wordsetId, ListListener<UserModel> listener) {
        new RequestBuilder(String.format("words/wordsets/%s/students", wordsetId)).putParam("classId", classId).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    // The list is parsed before the save, so if getList throws, the response is
                    // neither cached nor passed to the listener.
                    List<UserModel> students = model.getList(UserModel.class, "students");
                    ModelCache.getInstance().save(String.format("wordsets_students_%s", wordsetId), model);

                    if (listener != null) {
                        listener.onResults(exception, students);
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedWordSetStudents(wordsetId);
    }

    /**
     * Reads the "wordSets" array under "student_wordsets_<id>", the same key format that
     * updateStudentWordSet loads and rewrites.
     */
    public List<Assignment> getCachedStudentWordSets(int classId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("student_wordsets_%d", classId));
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(Assignment.class, "wordSets");
    }

    /**
     * The parameters come classId first, but the key puts studentId first: classId 5 and studentId
     * 12 give "s_12_c_5_wordsets". fetchClassWordSets fills this entry and updateClassWordSet
     * edits it.
     */
    public List<Assignment> getCachedClassWordSets(int classId, int studentId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("s_%d_c_%d_wordsets", studentId, classId));
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(Assignment.class, "wordSets");
    }

    /**
     * This overload reads a different entry from the two-argument one: classId 5 gives
     * "classes_5_wordsets", which only fetchClassWordSetsExcludingDone writes in this class.
     */
    public List<Assignment> getCachedClassWordSets(int classId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("classes_%d_wordsets", classId));
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(Assignment.class, "wordSets");
    }

    /**
     * Reads the "ranking" array of the current week's coin ranking, stored per class as e.g.
     * "c_5_weeklyRanking".
     */
    public List<UserModel> getCachedWeeklyRanking(int classId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("c_%d_weeklyRanking", classId));
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(UserModel.class, "ranking");
    }

    /**
     * Calls classes/<classId>/wordStat/studentCoinsWeeklyRanking; the listener and the cache both
     * take the "ranking" array of that response.
     */
    public List<UserModel> fetchCoinsWeeklyRanking(int classId, ListListener<UserModel> listener) {
        new RequestBuilder(String.format("classes/%d/wordStat/studentCoinsWeeklyRanking", classId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    List<UserModel> students = model.getList(UserModel.class, "ranking");
                    ModelCache.getInstance().save(String.format("c_%d_weeklyRanking", classId), model);

                    if (listener != null) {
                        listener.onResults(exception, students);
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedWeeklyRanking(classId);
    }

    /**
     * Kept under its own key ("c_5_weeklyRankingLastWeek" for class 5), so last week's ranking and
     * the current one never overwrite each other.
     */
    public List<UserModel> getCachedWeeklyRankingLastWeek(int classId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("c_%d_weeklyRankingLastWeek", classId));
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(UserModel.class, "ranking");
    }

    /**
     * Mirrors fetchCoinsWeeklyRanking against the last-week endpoint and the last-week key.
     */
    public List<UserModel> fetchCoinsWeeklyRankingLastWeek(int classId, ListListener<UserModel> listener) {
        new RequestBuilder(String.format("classes/%d/wordStat/studentCoinsWeeklyRankingLastWeek", classId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    List<UserModel> students = model.getList(UserModel.class, "ranking");
                    ModelCache.getInstance().save(String.format("c_%d_weeklyRankingLastWeek", classId), model);

                    if (listener != null) {
                        listener.onResults(exception, students);
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedWeeklyRankingLastWeek(classId);
    }

    /**
     * Reads the "students" array saved by fetchTodayPracticedWords under e.g.
     * "c_5_practicedWords"; the key has no date in it, so the entry is simply the last successful
     * response.
     */
    public List<UserModel> getCachedPracticedWords(int classId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("c_%d_practicedWords", classId));
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(UserModel.class, "students");
    }

    /**
     * The listener gets UserModel entries parsed from "students", the same array that
     * getCachedPracticedWords reads back later.
     */
    public List<UserModel> fetchTodayPracticedWords(int classId, ListListener<UserModel> listener) {
        new RequestBuilder(String.format("classes/%d/wordStat/studentTodayPracticedWords", classId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    List<UserModel> students = model.getList(UserModel.class, "students");
                    ModelCache.getInstance().save(String.format("c_%d_practicedWords", classId), model);

                    if (listener != null) {
                        listener.onResults(exception, students);
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedPracticedWords(classId);
    }

    /**
     * Arguments come classId then studentId, but the URL puts the student first: classId 5 and
     * studentId 12 request students/12/classes/5/wordsets and save under "s_12_c_5_wordsets".
     */
    public List<Assignment> fetchClassWordSets(int classId, int studentId, ListListener<Assignment> listener) {
        new RequestBuilder(String.format("students/%d/classes/%d/wordsets", studentId, classId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    List<Assignment> wordsets = model.getList(Assignment.class, "wordSets");
                    ModelCache.getInstance().save(String.format("s_%d_c_%d_wordsets", studentId, classId), model);

                    if (listener != null) {
                        listener.onResults(exception, wordsets);
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedClassWordSets(classId, studentId);
    }

    /**
     * Sends excludeDoneStudents=1, but the flag is not part of the key "classes_<id>_wordsets", so
     * the single-argument getCachedClassWordSets always returns this filtered response.
     */
    public List<Assignment> fetchClassWordSetsExcludingDone(int classId, ListListener<Assignment> listener) {
        new RequestBuilder(String.format("classes/%d/wordsets", classId)).putParam("excludeDoneStudents", 1).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    List<Assignment> wordsets = model.getList(Assignment.class, "wordSets");
                    ModelCache.getInstance().save(String.format("classes_%d_wordsets", classId), model);

                    if (listener != null) {
                        listener.onResults(exception, wordsets);
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedClassWordSets(classId);
    }

    /**
     * Reads the "messages" array stored per class, e.g. "classes_5_messages"; nothing cached gives
     * an empty list.
     */
    public List<Message2> getCachedClassMessages(int classId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("classes_%d_messages", classId));
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(Message2.class, "messages");
    }

    /**
     * The messages list is parsed before saving, so a failing getList leaves the previous cached
     * messages in place.
     */
    public List<Message2> fetchClassMessages(int classId, ListListener<Message2> listener) {
        new RequestBuilder(String.format("classes/%d/messages", classId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    List<Message2> messages = model.getList(Message2.class, "messages");
                    ModelCache.getInstance().save(String.format("classes_%d_messages", classId), model);

                    if (listener != null) {
                        listener.onResults(exception, messages);
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedClassMessages(classId);
    }

    /**
     * Returns the whole cached response of words/catalogues/<id>/words, stored as e.g.
     * "words_catalogues_words_9" for catalogue 9. getCachedWords and getCachedSentences read other
     * arrays from this same entry.
     */
    public JsonModel getCachedWordCatalogueWords(int catalogueId) {
        JsonModel model = ModelCache.getInstance().loadModel("words_catalogues_words_" + catalogueId);
        if (model == null) {
            return new JsonModel();
        }

        return model;
    }

    /**
     * One of three fetches (with fetchCatalogueWords and fetchSentences) that call the same
     * endpoint and save under the same key; the response saved last is what all three readers see.
     */
    public JsonModel fetchWordCatalogueWords(int catalogueId, ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("words/catalogues/%d/words", catalogueId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    ModelCache.getInstance().save("words_catalogues_words_" + catalogueId, model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getCachedWordCatalogueWords(catalogueId);
    }

    /**
     * Takes the "words" array out of the shared catalogue entry, so it is filled by any of the
     * three catalogue-word fetches.
     */
    public List<Word> getCachedWords(int catalogueId) {
        JsonModel model = ModelCache.getInstance().loadModel("words_catalogues_words_" + catalogueId);
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(Word.class, "words");
    }

    /**
     * The listener receives Word items parsed from "words"; the full response, including
     * "sentences", is what gets cached.
     */
    public List<Word> fetchCatalogueWords(int catalogueId, ListListener<Word> listener) {
        new RequestBuilder(String.format("words/catalogues/%d/words", catalogueId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    List<Word> words = model.getList(Word.class, "words");
                    ModelCache.getInstance().save("words_catalogues_words_" + catalogueId, model);

                    if (listener != null) {
                        listener.onResults(exception, words);
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedWords(catalogueId);
    }

    /**
     * Reads the "sentences" array from the entry shared with getCachedWords, so a response stored
     * by fetchCatalogueWords also feeds this reader.
     */
    public List<Sentence> getCachedSentences(int catalogueId) {
        JsonModel model = ModelCache.getInstance().loadModel("words_catalogues_words_" + catalogueId);
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(Sentence.class, "sentences");
    }

    /**
     * Parses "sentences" before saving; the whole response is stored under the shared catalogue
     * key as in fetchCatalogueWords.
     */
    public List<Sentence> fetchSentences(int catalogueId, ListListener<Sentence> listener) {
        new RequestBuilder(String.format("words/catalogues/%d/words", catalogueId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    List<Sentence> words = model.getList(Sentence.class, "sentences");
                    ModelCache.getInstance().save("words_catalogues_words_" + catalogueId, model);

                    if (listener != null) {
                        listener.onResults(exception, words);
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedSentences(catalogueId);
    }

    /**
     * Reads the "findSomethings" array as Lesson items from e.g. "scenes_catalogue_9", an entry no
     * other reader here uses.
     */
    public List<Lesson> getCachedFindSomethings(int catalogueId) {
        JsonModel model = ModelCache.getInstance().loadModel("scenes_catalogue_" + catalogueId);
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(Lesson.class, "findSomethings");
    }

    public List<Lesson> fetchFindSomethings(int catalogueId, ListListener<Lesson> listener) {
        new RequestBuilder(String.format("words/catalogues/%d/findSomethings", catalogueId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    // Here the save comes before parsing, so the response is cached even if
                    // building the Lesson list for the listener later throws.
                    ModelCache.getInstance().save("scenes_catalogue_" + catalogueId, model);

                    if (listener != null) {
                        listener.onResults(exception, model.getList(Lesson.class, "findSomethings"));
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedFindSomethings(catalogueId);
    }

    /**
     * Returns the raw links response for a catalogue, e.g. "links_catalogue_9", or an empty
     * JsonModel when none is stored.
     */
    public JsonModel getCachedLinks(int catalogueId) {
        JsonModel model = ModelCache.getInstance().loadModel("links_catalogue_" + catalogueId);
        if (model == null) {
            return new JsonModel();
        }

        return model;
    }

    public JsonModel fetchLinks(int catalogueId, ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("words/catalogues/%d/links", catalogueId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {

                    ModelCache.getInstance().save("links_catalogue_" + catalogueId, model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getCachedLinks(catalogueId);
    }

    /**
     * Reads only the cache despite lacking "Cached" in its name; key e.g. "home_student_12".
     * updateHomeWordSet edits the "notDoneWordSets" array in this same entry.
     */
    public StudentProgress getHomeStudent(int studentId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("home_student_%d", studentId));
        if (model == null) {
            return new StudentProgress();
        }

        return new StudentProgress(model.getJson());
    }

    /**
     * The listener receives a StudentProgress built from the response JSON rather than the raw
     * model, while the cache keeps the raw model.
     */
    public StudentProgress fetchHomeStudent(int studentId, ItemListener<StudentProgress> listener) {
        new RequestBuilder(String.format("home/v1/students/%d", studentId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {

                    ModelCache.getInstance().save(String.format("home_student_%d", studentId), model);

                    if (listener != null) {
                        listener.onResult(exception, new StudentProgress(model.getJson()));
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getHomeStudent(studentId);
    }

    /**
     * Stored under a separate key, e.g. "home_v3_student_12", so the v1 and v3 home responses are
     * kept side by side. updateClassWeeklyPlanWordSet edits the "classWeeklyPlans" array in this
     * entry.
     */
    public StudentProgress getHomeV3Student(int studentId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("home_v3_student_%d", studentId));
        if (model == null) {
            return new StudentProgress();
        }

        return new StudentProgress(model.getJson());
    }

    /**
     * Calls v3/students/<id>/home and, like fetchHomeStudent, hands the listener a StudentProgress
     * built from the response JSON.
     */
    public StudentProgress fetchHomeV3(int studentId, ItemListener<StudentProgress> listener) {
        new RequestBuilder(String.format("v3/students/%d/home", studentId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {

                    ModelCache.getInstance().save(String.format("home_v3_student_%d", studentId), model);

                    if (listener != null) {
                        listener.onResult(exception, new StudentProgress(model.getJson()));
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getHomeV3Student(studentId);
    }

    /**
     * Reads the "catalogues" array under e.g. "words_catalogues_pId_0" for parentId 0;
     * getCachedRootCatalogues returns the same entry whole.
     */
    public List<Catalogue> getCachedCatalogueList(int parentId) {
        JsonModel model = ModelCache.getInstance().loadModel("words_catalogues_pId_" + parentId);
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(Catalogue.class, "catalogues");
    }

    /**
     * Same key as getCachedCatalogueList, returning the whole response instead of the parsed list.
     */
    public JsonModel getCachedRootCatalogues(int parentId) {
        JsonModel model = ModelCache.getInstance().loadModel("words_catalogues_pId_" + parentId);
        if (model == null) {
            return new JsonModel();
        }

        return model;
    }

    /**
     * Sends the same request and saves under the same key as fetchCatalogueList (parentId plus
     * catalogueGroup 0); the two differ only in what the listener receives.
     */
    public JsonModel fetchCatalogueTree(int parentId, ItemListener<JsonModel> listener) {
        new RequestBuilder("words/catalogues").putParam("parentId", parentId).putParam("catalogueGroup", 0).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel model) {
                if (exception == null) {
                    ModelCache.getInstance().save("words_catalogues_pId_" + parentId, model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getCachedRootCatalogues(parentId);
    }

    /**
     * Takes no parameter and saves under the fixed key "discover_category", so there is only one
     * entry, which getDiscoverCategory reads back.
     */
    public JsonModel fetchAllCatalogues(ItemListener<JsonModel> listener) {
        new RequestBuilder("words/allCatalogues").get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel model) {
                if (exception == null) {
                    ModelCache.getInstance().save("discover_category", model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getDiscoverCategory();
    }

    /**
     * The listener receives the parsed "catalogues" list, and the full response replaces the entry
     * that fetchCatalogueTree also writes.
     */
    public List<Catalogue> fetchCatalogueList(int parentId, ListListener<Catalogue> listener) {

        new RequestBuilder("words/catalogues").putParam("parentId", parentId).putParam("catalogueGroup", 0).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel model) {
                if (exception == null) {
                    List<Catalogue> catalogues = model.getList(Catalogue.class, "catalogues");
                    ModelCache.getInstance().save("words_catalogues_pId_" + parentId, model);

                    if (listener != null) {
                        listener.onResults(exception, catalogues);
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedCatalogueList(parentId);
    }

    /**
     * Returns the raw word-set words response, stored as e.g. "words_wordsets_words_w7".
     */
    public JsonModel getCachedWordSetWords(String wordsetId) {
        JsonModel model = ModelCache.getInstance().loadModel("words_wordsets_words_" + wordsetId);
        if (model == null) {
            return new JsonModel();
        }

        return model;
    }

    public JsonModel fetchWordSetWords(String wordsetId, ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("words/wordsets/%s/words", wordsetId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    ModelCache.getInstance().save("words_wordsets_words_" + wordsetId, model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getCachedWordSetWords(wordsetId);
    }

    /**
     * Reads "children" nested in the "catalogue" object of e.g. "students_12_word_catalogues_9".
     * Any exception while reading that nested data is swallowed and yields an empty list, so a
     * partial entry reads as a catalogue with no children.
     */
    public List<Catalogue> getCachedCatalogueChildren(int studentId, int catalogueId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("students_%d_word_catalogues_%d", studentId, catalogueId));
        if (model == null) {
            return new ArrayList<>();
        }

        try {
            JsonModel catalogueModel = model.getModelValue("catalogue");

            return catalogueModel.getList(Catalogue.class, "children");
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Unlike most readers, this returns null both when nothing is cached and when reading
     * "catalogue" throws, so callers must check for null.
     */
    public Catalogue getCachedWordCatalogue(int studentId, int catalogueId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("students_%d_word_catalogues_%d", studentId, catalogueId));
        if (model == null) {
            return null;
        }

        try {
            return model.getModel(Catalogue.class, "catalogue");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Shares its endpoint and cache key with fetchCatalogueChildren; either fetch refreshes the
     * data both getCachedWordCatalogue and getCachedCatalogueChildren read.
     */
    public Catalogue fetchWordCatalogue(int studentId, int catalogueId, ItemListener<Catalogue> listener) {
        new RequestBuilder(String.format("students/%d/wordCatalogues/%d", studentId, catalogueId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    // The catalogue is parsed before the save, so if getModel throws, the response
                    // is neither cached nor delivered.
                    Catalogue catalogue = model.getModel(Catalogue.class, "catalogue");
                    catalogue.getList(Catalogue.class, "children");
                    ModelCache.getInstance().save(String.format("students_%d_word_catalogues_%d", studentId, catalogueId), model);

                    if (listener != null) {
                        listener.onResult(exception, catalogue);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getCachedWordCatalogue(studentId, catalogueId);
    }

    /**
     * The listener gets the "children" list from inside "catalogue"; the whole response is cached
     * so getCachedWordCatalogue can read the parent catalogue too.
     */
    public List<Catalogue> fetchCatalogueChildren(int studentId, int catalogueId, ListListener<Catalogue> listener) {
        new RequestBuilder(String.format("students/%d/wordCatalogues/%d", studentId, catalogueId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder client, ApiException exception, JsonModel model) {
                if (exception == null) {
                    JsonModel catalogueModel = model.getModelValue("catalogue");
                    List<Catalogue> children = catalogueModel.getList(Catalogue.class, "children");
                    ModelCache.getInstance().save(String.format("students_%d_word_catalogues_%d", studentId, catalogueId), model);

                    if (listener != null) {
                        listener.onResults(exception, children);
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedCatalogueChildren(studentId, catalogueId);
    }

    /**
     * Reads the record status under "wordsets_<id>_<type>_status", e.g. "wordsets_w7_a_status" for
     * wordsetId "w7" and ptype "a". A missing entry gives an ExerciseReport that holds only the
     * type. The sentence and find-something readers use the same key format, so entries are told
     * apart only by the type string.
     */
    public ExerciseReport getWordRecordStatus(String wordsetId, String ptype) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("wordsets_%s_%s_status", wordsetId, ptype));
        if (model == null) {
            return new ExerciseReport(ptype);
        }

        return new ExerciseReport(ptype, model.getJson());
    }

    /**
     * Passes ptype as practiceType and also puts it in the key, so each practice type of a word
     * set gets its own entry.
     */
    public ExerciseReport fetchWordRecords(String wordsetId, String ptype, ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("words/wordsets/%s/wordRecords", wordsetId)).putParam("practiceType", ptype).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel model) {
                if (exception == null) {
                    ModelCache.getInstance().save(String.format("wordsets_%s_%s_status", wordsetId, ptype), model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getWordRecordStatus(wordsetId, ptype);
    }

    /**
     * Same key format as getWordRecordStatus, with the sentence type in the type slot.
     */
    public ExerciseReport getSentenceRecordStatus(String wordsetId, String stype) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("wordsets_%s_%s_status", wordsetId, stype));
        if (model == null) {
            return new ExerciseReport(stype);
        }

        return new ExerciseReport(stype, model.getJson());
    }

    /**
     * Sends the type as sentencePtype; the saved key is the one getSentenceRecordStatus builds
     * from the same two arguments.
     */
    public ExerciseReport fetchSentenceRecords(String wordsetId, String stype, ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("words/wordsets/%s/sentenceRecords", wordsetId)).putParam("sentencePtype", stype).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel model) {
                if (exception == null) {
                    ModelCache.getInstance().save(String.format("wordsets_%s_%s_status", wordsetId, stype), model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getSentenceRecordStatus(wordsetId, stype);
    }

    /**
     * Adds the paragraph id to the key: wordsetId "w7", paragraphId 4 and ptype "a" give
     * "wordsets_w7_4_a_status", so records of different paragraphs stay apart.
     */
    public ExerciseReport getParagraphRecordStatus(String wordsetId, int paragraphId, String ptype) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("wordsets_%s_%d_%s_status", wordsetId, paragraphId, ptype));
        if (model == null) {
            return new ExerciseReport(ptype);
        }

        return new ExerciseReport(ptype, model.getJson());
    }

    /**
     * Sends paragraphId and paragraphPtype as query parameters and saves under the key
     * getParagraphRecordStatus builds.
     */
    public ExerciseReport fetchParagraphRecords(String wordsetId, int paragraphId, String ptype, ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("words/wordsets/%s/paragraphRecords", wordsetId)).putParam("paragraphId", paragraphId).putParam("paragraphPtype", ptype).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel model) {
                if (exception == null) {
                    ModelCache.getInstance().save(String.format("wordsets_%s_%d_%s_status", wordsetId, paragraphId, ptype), model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getParagraphRecordStatus(wordsetId, paragraphId, ptype);
    }

    /**
     * Same key format and empty-report fallback as getWordRecordStatus, used for find-something
     * records.
     */
    public ExerciseReport getFindSomethingRecordStatus(String wordsetId, String ptype) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("wordsets_%s_%s_status", wordsetId, ptype));
        if (model == null) {
            return new ExerciseReport(ptype);
        }

        return new ExerciseReport(ptype, model.getJson());
    }

    /**
     * Sends the type as findSomethingPtype and stores the raw response for
     * getFindSomethingRecordStatus.
     */
    public ExerciseReport fetchFindSomethingRecords(String wordsetId, String ptype, ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("words/wordsets/%s/findSomethingRecords", wordsetId)).putParam("findSomethingPtype", ptype).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel model) {
                if (exception == null) {
                    ModelCache.getInstance().save(String.format("wordsets_%s_%s_status", wordsetId, ptype), model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getFindSomethingRecordStatus(wordsetId, ptype);
    }

    /**
     * Reads the "pictureBooks" array of a student, e.g. "students_12_picturebooks";
     * updatePictureBook and removePictureBook edit this entry.
     */
    public List<ParagraphItem> getCachedPictureBooks(int studentId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("students_%d_picturebooks", studentId));
        if (model == null) {
            return new ArrayList<>();
        }

        return model.getList(ParagraphItem.class, "pictureBooks");
    }

    public List<ParagraphItem> fetchPictureBooks(int studentId, ListListener<ParagraphItem> listener) {
        new RequestBuilder(String.format("students/%d/pictureBooks", studentId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel model) {
                if (exception == null) {

                    // Saved before the list is parsed, so the cache is updated even if building
                    // the ParagraphItem list for the listener throws.
                    ModelCache.getInstance().save(String.format("students_%d_picturebooks", studentId), model);

                    if (listener != null) {
                        listener.onResults(exception, model.getList(ParagraphItem.class, "pictureBooks"));
                    }
                } else if (listener != null) {
                    listener.onResults(exception, null);
                }
            }
        });

        return getCachedPictureBooks(studentId);
    }

    /**
     * Returns a new JsonModel built from the loaded entry's JSON rather than the loaded model
     * object itself.
     */
    public JsonModel getCachedStickers(int studentId) {
        JsonModel model = ModelCache.getInstance().loadModel(String.format("students_%d_stickers", studentId));
        if (model == null) {
            return new JsonModel();
        }

        return new JsonModel(model.getJson());
    }

    /**
     * Stores the raw stickers response for getCachedStickers and passes that same model to the
     * listener.
     */
    public JsonModel fetchStickers(int studentId, ItemListener<JsonModel> listener) {
        new RequestBuilder(String.format("students/%d/stickers", studentId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel model) {
                if (exception == null) {

                    ModelCache.getInstance().save(String.format("students_%d_stickers", studentId), model);

                    if (listener != null) {
                        listener.onResult(exception, model);
                    }
                } else if (listener != null) {
                    listener.onResult(exception, null);
                }
            }
        });

        return getCachedStickers(studentId);
    }

    /**
     * Sets name to true in the bag stored under e.g. "users_7_recording" and saves it;
     * getRecordingNames later returns the stored names as keys.
     */
    public void setRecordingFlag(int userId, String name) {
        String key = String.format("users_%d_recording", userId);
        JsonModel model = ModelCache.getInstance().loadModel(key);
        if (model == null) {
            // PropertyBag is assigned to a JsonModel variable, so it is a JsonModel subtype; a
            // fresh one is used when the user has no entry yet.
            model = new PropertyBag();
        }
        model.putBoolean(name, true);

        ModelCache.getInstance().save(key, model);
    }

    /**
     * Replaces an existing entry with an empty PropertyBag; when no entry exists, nothing is
     * written, so getRecordingNames keeps returning null.
     */
    public void clearRecording(int userId) {
        String key = String.format("users_%d_recording", userId);
        JsonModel model = ModelCache.getInstance().loadModel(key);
        if (model != null) {
            ModelCache.getInstance().save(key, new PropertyBag());
        }
    }

    /**
     * By its code this removes the property called name from the stored bag and saves the result;
     * when no entry exists, nothing happens.
     */
    public void appendRecording(int userId, String name) {
        String key = String.format("users_%d_recording", userId);
        JsonModel model = ModelCache.getInstance().loadModel(key);
        if (model != null) {
            // The loaded model is wrapped in a PropertyBag to get removeProperty.
            PropertyBag propertyBag = new PropertyBag(model.getJson());
            propertyBag.removeProperty(name);
            ModelCache.getInstance().save(key, propertyBag);
        }
    }

    /**
     * Returns null when no entry was ever saved for the user, which callers can tell apart from an
     * existing entry.
     */
    public Set<String> getRecordingNames(int userId) {
        String key = String.format("users_%d_recording", userId);
        JsonModel model = ModelCache.getInstance().loadModel(key);
        if (model == null) {
            return null;
        }

        return new PropertyBag(model.getJson()).getKeys();
    }

    /**
     * Reads the single entry that fetchAllCatalogues saves, or an empty JsonModel before the first
     * successful fetch.
     */
    public JsonModel getDiscoverCategory() {
        JsonModel model = ModelCache.getInstance().loadModel("discover_category");
        if (model == null) {
            return new JsonModel();
        }

        return model;
    }

    /**
     * Replaces the JSON of the first cached word set whose id equals wordSetId with the given
     * assignment's JSON; the assignment's own id is not compared. With no cached entry nothing
     * happens, and with no match the list is put back and saved as it was.
     */
    public void updateStudentWordSet(int studentId, int wordSetId, Assignment assignment) {
        String key = String.format("student_wordsets_%d", studentId);
        JsonModel model = ModelCache.getInstance().loadModel(key);
        if (model != null) {
            List<Assignment> assignments = model.getList(Assignment.class, "wordSets");

            for (Assignment a : assignments) {
                // The break means only the first word set with that id is updated if the list
                // holds duplicates.
                if (a.getId() == wordSetId) {
                    a.setJson(assignment.getJson());
                    break;
                }
            }

            model.putList("wordSets", assignments);

            ModelCache.getInstance().save(key, model);
        }
    }

    /**
     * Edits the entry getCachedClassWordSets(classId, studentId) reads, e.g. "s_12_c_5_wordsets",
     * matching on the wordsetId argument.
     */
    public void updateClassWordSet(int studentId, int classId, int wordsetId, Assignment assignment) {
        String key = String.format("s_%d_c_%d_wordsets", studentId, classId);
        JsonModel model = ModelCache.getInstance().loadModel(key);
        if (model != null) {
            List<Assignment> assignments = model.getList(Assignment.class, "wordSets");

            for (Assignment a : assignments) {
                if (a.getId() == wordsetId) {
                    a.setJson(assignment.getJson());
                    break;
                }
            }

            model.putList("wordSets", assignments);

            ModelCache.getInstance().save(key, model);
        }
    }

    /**
     * Walks "classWeeklyPlans" in the v3 home entry; for each plan whose class id equals classId
     * it searches the word sets of every daily plan for one with the assignment's id and replaces
     * the first match's JSON. The model is saved whether or not a match was found.
     */
    public void updateClassWeeklyPlanWordSet(int studentId, int classId, Assignment assignment) {
        String key = String.format("home_v3_student_%d", studentId);
        JsonModel model = ModelCache.getInstance().loadModel(key);
        if (model != null) {
            List<WeeklyPlan> weeklyPlans = model.getList(WeeklyPlan.class, "classWeeklyPlans");

            boolean updated = false;

            for (WeeklyPlan weeklyPlan : weeklyPlans) {
                if (weeklyPlan.getClazz().getId() == classId) {
                    for (WeeklyPlan.DailyPlan dailyPlan: weeklyPlan.getWordsetPlans()) {
                        // Reset for every daily plan; it signals the day loop to stop as soon as a
                        // word set in this day was replaced.
                        boolean dailyPlanUpdated = false;
                        for (Assignment cw : dailyPlan.getWordsets()) {
                            if (cw.getId() == assignment.getId()) {
                                cw.setJson(assignment.getJson());
                                dailyPlanUpdated = true;
                                break;
                            }
                        }

                        // Propagates a hit out of the day loop; without these flags the same id in
                        // later days or plans would be replaced too.
                        if (dailyPlanUpdated) {
                            updated = true;
                            break;
                        }
                    }

                    // Stops scanning further weekly plans once one was updated; a plan of the same
                    // class with no match lets the search continue to the next plan.
                    if (updated) {
                        break;
                    }
                }
            }

            model.putList("classWeeklyPlans", weeklyPlans);
            ModelCache.getInstance().save(key, model);
        }
    }

    /**
     * Updates the first entry of "notDoneWordSets" in the v1 home entry whose id equals the
     * assignment's id, then saves the whole model.
     */
    public void updateHomeWordSet(int studentId, Assignment assignment) {
        String key = String.format("home_student_%d", studentId);
        JsonModel model = ModelCache.getInstance().loadModel(key);
        if (model != null) {
            List<Assignment> assignments = model.getList(Assignment.class, "notDoneWordSets");

            for (Assignment a : assignments) {
                if (a.getId() == assignment.getId()) {
                    a.setJson(assignment.getJson());
                    break;
                }
            }

            model.putList("notDoneWordSets", assignments);

            ModelCache.getInstance().save(key, model);
        }
    }

    /**
     * The key comes from the catalogue's own id, e.g. "students_12_word_catalogues_9". Only the
     * nested "catalogue" object gets the new JSON, and the rest of the cached response stays, so
     * later getCachedWordCatalogue and getCachedCatalogueChildren calls read the new data.
     */
    public void updateWordCatalogue(int studentId, Catalogue catalogue) {
        String key = String.format("students_%d_word_catalogues_%d", studentId, catalogue.getId());
        JsonModel model = ModelCache.getInstance().loadModel(key);
        if (model != null) {
            JsonModel catalogueModel = model.getModelValue("catalogue");
            catalogueModel.setJson(catalogue.getJson());
            model.putModel("catalogue", catalogueModel);

            ModelCache.getInstance().save(key, model);
        }
    }

    /**
     * Replaces the JSON of the first picture book whose id matches and writes the list back under
     * "pictureBooks" before saving.
     */
    public void updatePictureBook(int studentId, ParagraphItem pictureBook) {
        String key = String.format("students_%d_picturebooks", studentId);
        JsonModel model = ModelCache.getInstance().loadModel(key);
        if (model != null) {
            List<ParagraphItem> paragraphItems = model.getList(ParagraphItem.class, "pictureBooks");

            for (ParagraphItem item : paragraphItems) {
                if (item.getId() == pictureBook.getId()) {
                    item.setJson(pictureBook.getJson());
                    break;
                }
            }

            model.putList("pictureBooks", paragraphItems);

            ModelCache.getInstance().save(key, model);
        }
    }

    /**
     * By its code this keeps the matching item in the list: it calls clearNew on the first picture
     * book with pictureBookId and saves the loaded model.
     */
    public void removePictureBook(int studentId, int pictureBookId) {
        String key = String.format("students_%d_picturebooks", studentId);
        JsonModel model = ModelCache.getInstance().loadModel(key);
        if (model != null) {
            List<ParagraphItem> paragraphItems = model.getList(ParagraphItem.class, "pictureBooks");

            for (ParagraphItem item : paragraphItems) {
                if (item.getId() == pictureBookId) {
                    item.clearNew();
                    break;
                }
            }

            ModelCache.getInstance().save(key, model);
        }

    }
}
