/*
 * Keeps a lazily created singleton catalog of practice types keyed by string, with a separate
 * display order, and static predicates that sort type keys into overlapping groups such as listen,
 * speak, learn, sentence and paragraph. Static record methods write grades and coins into models
 * held by WordCache, and createIntent / createTestIntent map a type key to the activity that runs
 * it. The instance also collects per-item results in recordMap during a session. The expected
 * order is clearRecords, then save or put calls as items are answered, then toJsonString or
 * toJsonArray to read them out.
 */
package com.privoza.client.model;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.ui.BingoGame2Activity;
import com.privoza.client.ui.ClozeTestActivity;
import com.privoza.client.ui.ClozeTestActivity2;
import com.privoza.client.ui.ConnectSoundAndPicActivity;
import com.privoza.client.ui.ConnectSoundToPicActivity;
import com.privoza.client.ui.ConnectTextAndPicActivity;
import com.privoza.client.ui.FollowUpSoundActivity;
import com.privoza.client.ui.GuessByMeaningActivity;
import com.privoza.client.ui.ImitateActivity2;
import com.privoza.client.ui.JigsawActivity3;
import com.privoza.client.ui.LearnNewWordActivity;
import com.privoza.client.ui.LearnNewWordInPicturebookActivity;
import com.privoza.client.ui.LearnWordMeaningActivity;
import com.privoza.client.ui.ParagraphListenActivity2;
import com.privoza.client.ui.ParagraphListenActivity3;
import com.privoza.client.ui.PicturebookDubbingActivity;
import com.privoza.client.ui.PicturebookImitateActivity;
import com.privoza.client.ui.SelectPicBySoundActivity;
import com.privoza.client.ui.SelectTextByPicActivity;
import com.privoza.client.ui.SelectTextBySoundActivity;
import com.privoza.client.ui.SentenceEchoingActivity;
import com.privoza.client.ui.SentenceSelectPicActivity;
import com.privoza.client.ui.SpellSentenceActivity;
import com.privoza.client.ui.SpellWordActivity;
import com.privoza.client.ui.WebGameActivity;
import com.privoza.client.ui.WordDefineActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PracticeManager {

    /**
     * Protected so callers go through getInstance; the catalog is filled once here, so every
     * lookup sees the same entries.
     */
    protected PracticeManager() {
        loadTypes();
    }

    /**
     * Created on the first getInstance call and then reused, so the catalog and recordMap live as
     * long as the process.
     */
    private static PracticeManager instance;

    public static PracticeManager getInstance() {
        if (instance == null) {
            instance = new PracticeManager();
        }
        return instance;
    }

    /**
     * One catalog entry. Its fields are public and mutable, and getPracticeType hands out the
     * shared catalog instance, so changing a field changes it for every caller. In all catalog
     * entries selectedIconRes equals iconRes, and skillIconRes is one of the four skill icons that
     * PracticeItem.getSkillLabel turns into text.
     */
    public static class PracticeType {
        public String key;
        public String title;
        public String category, label;
        public int labelTextRes;
        public int iconRes, selectedIconRes, skillIconRes;

        public PracticeType(String key, String category, String title, int iconRes, int selectedIconRes, int skillIconRes, String label, int labelTextRes) {
            this.key = key;
            this.category = category;
            this.title = title;
            this.iconRes = iconRes;
            this.selectedIconRes = selectedIconRes;
            this.skillIconRes = skillIconRes;
            this.label = label;
            this.labelTextRes = labelTextRes;
        }
    }

    /**
     * Key to catalog entry. It holds 22 entries, one more than typeOrder, because
     * fs_find_something is catalogued but not ordered.
     */
    private Map<String, PracticeType> typeMap = new HashMap<>();

    /**
     * Display order of the catalog keys. Every key here has an entry in typeMap.
     */
    private List<String> typeOrder = new ArrayList<>();

    private void loadTypes() {
        typeOrder.add("learn_new_word");
        typeOrder.add("learn_word_meaning");
        typeOrder.add("select_from_minimal_pairs");
        typeOrder.add("follow_up_sound");
        typeOrder.add("5pics");
        typeOrder.add("pic2txt");
        typeOrder.add("spell_the_word");
        typeOrder.add("define");
        typeOrder.add("guess_by_meaning");
        typeOrder.add("sp_echoing");
        typeOrder.add("sp_select");
        typeOrder.add("sp_select_by_txt");
        typeOrder.add("sp_cloze");
        typeOrder.add("pp_learn_new_word");
        typeOrder.add("pp_imitate");
        typeOrder.add("pp_alisten3");
        typeOrder.add("pp_bingo");
        typeOrder.add("pp_cloze");
        typeOrder.add("pp_story_jigsaw");
        typeOrder.add("pp_funny_dubbing");
        typeOrder.add("pp_read_story");

        // The arguments are, in order: key, category, title, icon, selected icon, skill icon,
        // short label and label-text drawable. The key argument must match the map key, because
        // callers may read PracticeType.key back.
        typeMap.put("learn_new_word", new PracticeType("learn_new_word", "Learn", "单词学习", R.drawable.ic_learn_new_word, R.drawable.ic_learn_new_word, R.drawable.ic_listen, "听", R.drawable.text_learn_new_word));
        typeMap.put("learn_word_meaning", new PracticeType("learn_word_meaning", "Learn", "听词选图", R.drawable.ic_learn_word, R.drawable.ic_learn_word, R.drawable.ic_listen, "听", R.drawable.text_learn));

        typeMap.put("select_from_minimal_pairs", new PracticeType("select_from_minimal_pairs", "Listen", "磨耳朵", R.drawable.ic_minimal_pairs, R.drawable.ic_minimal_pairs, R.drawable.ic_listen, "听", R.drawable.text_minimal_pairs));

        typeMap.put("follow_up_sound", new PracticeType("follow_up_sound", "Speak", "看图跟读", R.drawable.ic_follow_up_sound, R.drawable.ic_follow_up_sound, R.drawable.ic_speak, "说", R.drawable.text_speak));
        typeMap.put("5pics", new PracticeType("5pics", "Listen", "举一反三", R.drawable.ic_find_pics, R.drawable.ic_find_pics, R.drawable.ic_listen, "听", R.drawable.text_find));

        typeMap.put("pic2txt", new PracticeType("pic2txt", "Read", "字图连线", R.drawable.ic_pic_2_text, R.drawable.ic_pic_2_text, R.drawable.ic_read, "读", R.drawable.text_connect));
        typeMap.put("spell_the_word", new PracticeType("spell_the_word", "Spell", "看图拼词", R.drawable.ic_spell_the_word, R.drawable.ic_spell_the_word, R.drawable.ic_write, "写", R.drawable.text_spell));

        typeMap.put("define", new PracticeType("define", "Define", "英译英", R.drawable.ic_word_define, R.drawable.ic_word_define, R.drawable.ic_read, "读", R.drawable.text_word_define));

        typeMap.put("guess_by_meaning", new PracticeType("guess_by_meaning", "Recognize", "你写我猜", R.drawable.ic_guess_by_meaning, R.drawable.ic_guess_by_meaning, R.drawable.ic_read, "读", R.drawable.text_guess_by_meaning));

        typeMap.put("pp_learn_new_word", new PracticeType("pp_learn_new_word", "Learn", "单词学习", R.drawable.ic_learn_new_word, R.drawable.ic_learn_new_word, R.drawable.ic_listen, "听", R.drawable.text_learn_new_word));

        typeMap.put("pp_imitate", new PracticeType("pp_imitate", "Imitate", "跟读模仿", R.drawable.ic_pp_imitate, R.drawable.ic_pp_imitate, R.drawable.ic_speak, "说", R.drawable.text_imitate));

        typeMap.put("pp_alisten3", new PracticeType("pp_alisten3", "Listen", "听音预测", R.drawable.ic_pp_alisten, R.drawable.ic_pp_alisten, R.drawable.ic_listen, "听", R.drawable.text_alisten));

        typeMap.put("pp_bingo", new PracticeType("pp_bingo", "Bingo", "听关键字", R.drawable.ic_bingo, R.drawable.ic_bingo, R.drawable.ic_listen, "听", R.drawable.text_bingo));

        typeMap.put("pp_cloze", new PracticeType("pp_cloze", "Cloze", "阅读填空", R.drawable.ic_pp_cloze, R.drawable.ic_pp_cloze, R.drawable.ic_read, "读", R.drawable.text_cloze));

        typeMap.put("pp_story_jigsaw", new PracticeType("pp_story_jigsaw", "Jigsaw", "拼绘本", R.drawable.ic_jigsaw, R.drawable.ic_jigsaw, R.drawable.ic_read, "读", R.drawable.text_jigsaw));

        typeMap.put("pp_funny_dubbing", new PracticeType("pp_funny_dubbing", "Dubbing", "趣配音", R.drawable.ic_dubbing, R.drawable.ic_dubbing, R.drawable.ic_speak, "说", R.drawable.text_dubbing));

        typeMap.put("pp_read_story", new PracticeType("pp_read_story", "Read", "看绘本", R.drawable.ic_read_story, R.drawable.ic_read_story, R.drawable.ic_listen, "听", R.drawable.text_read_story));

        // Present in the catalog but absent from typeOrder, so it never appears in the ordered
        // list even though lookups and createIntent handle it.
        typeMap.put("fs_find_something", new PracticeType("fs_find_something", "Find Something", "大发现", R.drawable.ic_findsomething, R.drawable.ic_findsomething, R.drawable.ic_listen, "听", R.drawable.text_findsomething));

        typeMap.put("sp_echoing", new PracticeType("sp_echoing", "Speak", "跟读模仿", R.drawable.ic_sp_echoing, R.drawable.ic_sp_echoing, R.drawable.ic_speak, "说", R.drawable.text_imitate));
        typeMap.put("sp_select", new PracticeType("sp_select", "Listen", "听音选图", R.drawable.ic_sp_select, R.drawable.ic_sp_select, R.drawable.ic_listen, "听", R.drawable.text_sp_select));
        typeMap.put("sp_select_by_txt", new PracticeType("sp_select_by_txt", "Read", "读文选图", R.drawable.ic_sp_select_by_txt, R.drawable.ic_sp_select_by_txt, R.drawable.ic_read, "读", R.drawable.text_sp_select_by_txt));
        typeMap.put("sp_cloze", new PracticeType("sp_cloze", "Spell", "拼句子", R.drawable.ic_sp_cloze, R.drawable.ic_sp_cloze, R.drawable.ic_write, "写", R.drawable.text_sp_cloze));

    }

    /**
     * Never returns null. A key missing from the map, including null, gets a new fallback object
     * on each call, and that object is not added to the map.
     */
    public PracticeType getPracticeType(String type) {
        PracticeType  practiceType = typeMap.get(type);
        if(practiceType == null) {
            // The fallback uses the find-pics icon, the learn-new-word drawable as its skill icon
            // and 0 for labelTextRes. Code that loads labelTextRes must therefore expect 0 for
            // unknown types.
            practiceType = new PracticeType(type, "practice", "练习", R.drawable.ic_find_pics, R.drawable.ic_find_pics, R.drawable.ic_learn_new_word, "学", 0);
        }
        return practiceType;
    }

    /**
     * Returns the live field rather than a copy, so a caller that sorts or edits the result
     * changes the order for every later caller.
     */
    public List<String> getTypeOrder() {
        return typeOrder;
    }

    /**
     * Keeps entries whose getLabel() value is a speak key. Input order is kept, a new list is
     * returned and the input is left untouched; empty input gives an empty list.
     */
    public static List<GradeEntry> filterSpeakGroup(List<GradeEntry> practiceTypes) {
        List<GradeEntry> speakGroup = new ArrayList<>();
        for(GradeEntry pt : practiceTypes) {
            if(isSpeakType(pt.getLabel())) {
                speakGroup.add(pt);
            }
        }
        return speakGroup;
    }

    /**
     * The groups overlap and are independent of each entry's skillIconRes. For example,
     * follow_up_sound and spell_the_word pass both this check and isSpeakType. All predicates here
     * use constant.equals(arg), so a null argument simply yields false.
     */
    public static boolean isListenType(String practiceType) {
        return
                "learn_word_meaning".equals(practiceType) ||
                "learn_new_word".equals(practiceType) ||
                "select_from_minimal_pairs".equals(practiceType) ||
                "follow_up_sound".equals(practiceType) ||
                "5pics".equals(practiceType) ||
                "pic2txt".equals(practiceType) ||
                "spell_the_word".equals(practiceType) ||
                "define".equals(practiceType) ||
                "guess_by_meaning".equals(practiceType)
                ;
    }

    /**
     * sp_select is also a speak type, so filterLearnGroup and filterSpeakGroup can both return the
     * same entry.
     */
    public static boolean isLearnType(String practiceType) {
        return
                "learn_word_meaning".equals(practiceType) ||
                "learn_new_word".equals(practiceType) ||
                "sp_select".equals(practiceType)
                ;
    }

    /**
     * The blank line before the semicolon is harmless; the key list ends with sp_select_by_txt.
     */
    public static boolean isSpeakType(String practiceType) {
        return
                "follow_up_sound".equals(practiceType) ||
                "5pics".equals(practiceType) ||
                "pic2txt".equals(practiceType) ||
                "spell_the_word".equals(practiceType) ||
                "sp_select".equals(practiceType) ||
                "sp_cloze".equals(practiceType) ||
                "sp_echoing".equals(practiceType) ||
                "sp_select_by_txt".equals(practiceType)

                ;
    }

    /**
     * Same pattern as filterSpeakGroup but with isLearnType, so with the current keys the result
     * can only contain learn_word_meaning, learn_new_word and sp_select entries.
     */
    public static List<GradeEntry> filterLearnGroup(List<GradeEntry> practiceTypes) {
        List<GradeEntry> learnGroup = new ArrayList<>();
        for(GradeEntry pt : practiceTypes) {
            if(isLearnType(pt.getLabel())) {
                learnGroup.add(pt);
            }
        }
        return learnGroup;
    }

    /**
     * Both keys are also listen types, so mode 2 of filterByMode returns a subset of what a listen
     * filter would return.
     */
    public static boolean isDefineType(String practiceType) {
        return
                "define".equals(practiceType) ||
                "guess_by_meaning".equals(practiceType)
                ;
    }
    public static List<GradeEntry> filterDefineGroup(List<GradeEntry> practiceTypes) {
        List<GradeEntry> defineGroup = new ArrayList<>();
        for(GradeEntry pt : practiceTypes) {
            if(isDefineType(pt.getLabel())) {
                defineGroup.add(pt);
            }
        }
        return defineGroup;
    }

    // mode 0: learn, 1: speak, 2: define, anything else: all
    public static List<GradeEntry> filterByMode(List<GradeEntry> practiceTypes, int mode) {
        List<GradeEntry> practiceTypeEntries;
        // The default branch copies the input into a new list. For example, mode 3 or -1 returns
        // every entry in order, and the caller may modify the result without touching the input.
        switch (mode) {
            case 0: {
                practiceTypeEntries = PracticeManager.filterLearnGroup(practiceTypes);
                break;
            }
            case 1: {
                practiceTypeEntries = PracticeManager.filterSpeakGroup(practiceTypes);
                break;
            }
            case 2: {
                practiceTypeEntries = PracticeManager.filterDefineGroup(practiceTypes);
                break;
            }
            default: {
                practiceTypeEntries = new ArrayList<>();
                practiceTypeEntries.addAll(practiceTypes);
            }
        }
        return practiceTypeEntries;
    }

    /**
     * Updates four separate caches, one after another: the student's not-done home word sets, the
     * class's word sets inside the home-V3 student, the cached class word sets and the cached
     * student word sets. Each cache is searched and written back independently, so a word set
     * present in several caches gets the same grade and coins in each of them, while a cache
     * without it is left as it is.
     */
    public static void recordGradeAndCoins(int studentId, int classId, int wordSetId, String practiceType, int grade, int coins) {
        StudentProgress homeWordSets = WordCache.getInstance().getHomeStudent(studentId);
        List<Assignment> wordSets = homeWordSets.getNotDoneWordSets();
        // The labelled break leaves only this loop, exactly like a plain break. The label name is
        // reused by the following loops, which is legal because each label covers its own
        // statement. Only the first set whose id matches is updated.
        GRADE:
        for(Assignment wordSet : wordSets) {
            if(wordSet.getId() == wordSetId) {
                putGradeAndCoin(wordSet, practiceType, grade, coins);
                WordCache.getInstance().updateHomeWordSet(studentId, wordSet);
                break GRADE;
            }
        }
        // classId narrows the search here and in the next cache, but not in the home or student
        // caches.
        StudentProgress homeV3WordSets = WordCache.getInstance().getHomeV3Student(studentId);
        List<Assignment> classWordSets = homeV3WordSets.listWordSetsByClass(classId);
        GRADE:
        for(Assignment wordSet : classWordSets) {
            if(wordSet.getId() == wordSetId) {
                putGradeAndCoin(wordSet, practiceType, grade, coins);
                WordCache.getInstance().updateClassWeeklyPlanWordSet(studentId, classId, wordSet);
                break GRADE;
            }
        }
        List<Assignment> classWordSets2 = WordCache.getInstance().getCachedClassWordSets(classId, studentId);
        GRADE:
        for(Assignment wordSet : classWordSets2) {
            if(wordSet.getId() == wordSetId) {
                putGradeAndCoin(wordSet, practiceType, grade, coins);
                WordCache.getInstance().updateClassWordSet(studentId, classId, wordSetId, wordSet);
                break GRADE;
            }
        }
        List<Assignment> studentWordSets = WordCache.getInstance().getCachedStudentWordSets(studentId);
        GRADE:
        for(Assignment wordSet : studentWordSets) {
            if(wordSet.getId() == wordSetId) {
                putGradeAndCoin(wordSet, practiceType, grade, coins);
                WordCache.getInstance().updateStudentWordSet(studentId, wordSetId, wordSet);
                break GRADE;
            }
        }
    }

    /**
     * Creates the grade and coin maps when the set has none, then overwrites the entry for
     * practiceType. A second result for the same type replaces the first instead of adding to it.
     */
    private static void putGradeAndCoin(Assignment wordSet, String practiceType, int grade, int coins) {
        JsonModel gradeMap = wordSet.getModelValue("gradeMap");
        JsonModel coinMap = wordSet.getModelValue("coinMap");
        if(gradeMap == null) {
            gradeMap = new JsonModel();
        }
        if(coinMap == null) {
            coinMap = new JsonModel();
        }
        gradeMap.putInt(practiceType, grade);
        coinMap.putInt(practiceType, coins);
        // Writes both maps back so that a newly created map becomes attached to the word set.
        wordSet.putModel("gradeMap", gradeMap);
        wordSet.putModel("coinMap", coinMap);
    }

    /**
     * Does nothing when the catalogue is not cached, so no error reaches the caller. Only the
     * grade is stored here; coins are not.
     */
    public static void recordGrade(int studentId, int classId, int wordSetId, String practiceType, int grade) {
        Catalogue wordSet = WordCache.getInstance().getCachedWordCatalogue(studentId, wordSetId);
        if(wordSet != null) {
            JsonModel gradeMap = wordSet.getModelValue("gradeMap");
            if(gradeMap == null) {
                gradeMap = new JsonModel();
            }
            gradeMap.putInt(practiceType, grade);
            wordSet.putModel("gradeMap", gradeMap);
            WordCache.getInstance().updateWordCatalogue(studentId, wordSet);
        }
    }

    /**
     * Updates only the first picture book in the class's cached list whose id equals subjectId. If
     * none matches, nothing is written.
     */
    public static void recordSubjectGrade(int classId, int subjectId, String practiceType, int grade) {
        List<ParagraphItem> paragraphItems = WordCache.getInstance().getCachedPictureBooks(classId);
        REC:
        for(ParagraphItem paragraphItem: paragraphItems) {
            if(paragraphItem.getId() == subjectId) {
                JsonModel gradeMap = paragraphItem.getModelValue("gradeMap");
                if(gradeMap == null) {
                    gradeMap = new JsonModel();
                }
                gradeMap.putInt(practiceType, grade);
                paragraphItem.putModel("gradeMap", gradeMap);
                WordCache.getInstance().updatePictureBook(classId, paragraphItem);
                break REC;
            }
        }
    }

    /**
     * Maps a type key to its activity with a chain of equality checks. Several keys handled here,
     * such as select_picture_by_sound or pp_cloze2, have no catalog entry, so getPracticeType
     * would describe them with the fallback.
     */
    public static Intent createIntent(Context context, String type) {

        Intent intent;

        if ("select_picture_by_sound".equals(type)) {
            intent = new Intent(context, SelectPicBySoundActivity.class);
        } else if ("follow_up_sound".equals(type)) {
            intent = new Intent(context, FollowUpSoundActivity.class);
        } else if ("select_text_by_sound".equals(type)) {
            intent = new Intent(context, SelectTextBySoundActivity.class);
        } else if ("select_text_by_picture".equals(type)) {
            intent = new Intent(context, SelectTextByPicActivity.class);
        } else if ("spell_the_word".equals(type)) {
            intent = new Intent(context, SpellWordActivity.class);
        } else if ("connect_sound_to_picture".equals(type)) {
            intent = new Intent(context, ConnectSoundToPicActivity.class);
        }else if ("learn_word_meaning".equals(type)) {
            intent = new Intent(context, LearnWordMeaningActivity.class);
        }else if ("learn_new_word".equals(type)) {
            intent = new Intent(context, LearnNewWordActivity.class);
        } else if ("5pics".equals(type)) {
            intent = new Intent(context, ConnectSoundAndPicActivity.class);
        } else if ("pic2txt".equals(type)) {
            intent = new Intent(context, ConnectTextAndPicActivity.class);
        } else if ("sp_select".equals(type)) {
            intent = new Intent(context, SentenceSelectPicActivity.class);
        } else if ("sp_select_by_txt".equals(type)) {
            // sp_select and sp_select_by_txt open the same activity; only this extra tells them
            // apart, so it must stay in step with what that activity reads.
            intent = new Intent(context, SentenceSelectPicActivity.class);
            intent.putExtra("sp_select_type", "sp_select_by_txt");
        }else if ("sp_echoing".equals(type)) {
            intent = new Intent(context, SentenceEchoingActivity.class);
        }else if ("sp_cloze".equals(type)) {
            intent = new Intent(context, SpellSentenceActivity.class);
        } else if ("pp_cloze".equals(type)) {
            intent = new Intent(context, ClozeTestActivity.class);
        } else if ("pp_cloze2".equals(type)) {
            intent = new Intent(context, ClozeTestActivity2.class);
        } else if ("pp_imitate".equals(type)) {
            intent = new Intent(context, ImitateActivity2.class);
        } else if ("pp_alisten2".equals(type)) {
            intent = new Intent(context, ParagraphListenActivity2.class);
        } else if ("pp_alisten3".equals(type)) {
            intent = new Intent(context, ParagraphListenActivity3.class);
        } else if ("pp_bingo".equals(type)) {
            intent = new Intent(context, BingoGame2Activity.class);
        } else if ("define".equals(type)) {
            intent = new Intent(context, WordDefineActivity.class);
        } else if ("guess_by_meaning".equals(type)) {
            intent = new Intent(context, GuessByMeaningActivity.class);
        } else if ("fs_find_something".equals(type)) {
            // The three web-game types share WebGameActivity and are told apart only by the
            // practiceType extra.
            intent = new Intent(context, WebGameActivity.class);
            intent.putExtra("practiceType", type);
        } else if ("select_from_minimal_pairs".equals(type)) {
            intent = new Intent(context, WebGameActivity.class);
            intent.putExtra("practiceType", type);
        } else if ("pp_read_story".equals(type)) {
            intent = new Intent(context, WebGameActivity.class);
            intent.putExtra("practiceType", type);
        } else if ("pp_story_jigsaw".equals(type)) {
            intent = new Intent(context, JigsawActivity3.class);
        } else if ("pp_learn_new_word".equals(type)) {
            intent = new Intent(context, LearnNewWordInPicturebookActivity.class);
        } else if ("pp_funny_dubbing".equals(type)) {
            intent = new Intent(context, PicturebookDubbingActivity.class);
        } else {
            // Any unmatched key, including null, opens the word-meaning activity instead of
            // failing.
            intent = new Intent(context, LearnWordMeaningActivity.class);
        }
        return intent;
    }

    public static boolean isFindSomethingType(String practiceType) {
        return "fs_find_something".equals(practiceType);
    }

    public static boolean isSentenceType(String practiceType) {
        return "sp_cloze".equals(practiceType) ||
                "sp_echoing".equals(practiceType) ||
                "sp_select_by_txt".equals(practiceType) ||
                "sp_select".equals(practiceType);
    }

    public static boolean isParagraphType(String practiceType) {
        return "pp_cloze".equals(practiceType) ||
                "pp_cloze2".equals(practiceType) ||
                "pp_imitate".equals(practiceType) ||
                "pp_story_jigsaw".equals(practiceType) ||
                "pp_funny_dubbing".equals(practiceType) ||
                "pp_bingo".equals(practiceType) ||
                "pp_learn_new_word".equals(practiceType) ||
                "pp_read_story".equals(practiceType) ||
                "pp_alisten2".equals(practiceType) ||
                "pp_alisten3".equals(practiceType)
                ;
    }

    public static boolean isSpeakOrImitateType(String practiceType) {
        return "follow_up_sound".equals(practiceType) ||
                "sp_echoing".equals(practiceType) ||
                "pp_imitate".equals(practiceType);
    }

    /**
     * Picture-book imitation is the one case that bypasses createIntent. Every other type gets the
     * activity createIntent picks, so an unknown type still yields a word-meaning intent, loaded
     * with the same test extras.
     */
    public Intent createTestIntent(Context context, String practiceType, int bookId, int subjectId, boolean isPictureBook) {
        Intent intent;
        if(isPictureBook && "pp_imitate".equals(practiceType)) {
            intent = new Intent(context, PicturebookImitateActivity.class);
        } else {
            intent = PracticeManager.createIntent(context, practiceType);
        }
        // The URL is chosen by type group; see buildTestUrl for which id it uses.
        intent.putExtra("test_url", buildTestUrl(practiceType, bookId, subjectId));
        List<JsonModel> types = new ArrayList<>();
        JsonModel jsonModel = new JsonModel();
        jsonModel.putString("name", practiceType);
        jsonModel.putInt("grade", 0);
        types.add(jsonModel);
        // Builds a one-step script whose practice_types list holds a single entry with this type's
        // name and grade 0, serialised to a string for the extra.
        JsonModel script = new JsonModel();
        script.putList("practice_types", types);
        intent.putExtra("test_script", script.toJSONString());
        intent.putExtra("catalogue_id", bookId);
        intent.putExtra("paragraph_id", subjectId);
        // studentId is fixed at 0 for every intent built here.
        intent.putExtra("studentId", 0);
        return intent;
    }

    /**
     * The sentence check comes first, then the paragraph check, and anything else falls through to
     * the general test. For example, sp_cloze with bookId 12 gives
     * words/catalogues/12/sentenceTest, pp_bingo with subjectId 7 gives words/paragraphs/7/test,
     * and define with bookId 12 gives words/catalogues/12/generalTest. Only the paragraph form
     * uses subjectId.
     */
    public String buildTestUrl(String practiceType, int bookId, int subjectId) {
        if(isSentenceType(practiceType)) {
            return String.format("words/catalogues/%d/sentenceTest", bookId);
        }
        if(isParagraphType(practiceType)) {
            return String.format("words/paragraphs/%d/test", subjectId);
        }
        return String.format("words/catalogues/%d/generalTest", bookId);
    }

    /**
     * The same grouping as buildTestUrl, with the word set id inserted as text. For example,
     * wordSetId "42", studentId 5 and scriptId 9 give words/wordsets/42/sentenceTest for a
     * sentence type, words/paragraphs/9/test for a paragraph type and
     * students/5/wordsets/42/generalTest otherwise.
     */
    public String buildWordsetTestUrl(String practiceType, String wordSetId, int studentId, int scriptId) {
        if(isSentenceType(practiceType)) {
            return String.format("words/wordsets/%s/sentenceTest", wordSetId);
        }
        if(isParagraphType(practiceType)) {
            return String.format("words/paragraphs/%d/test", scriptId);
        }
        return String.format("students/%d/wordsets/%s/generalTest", studentId, wordSetId);
    }

    /**
     * Session results keyed by item id. Word and sentence ids share this key space, so a later
     * save with an equal id replaces the earlier record whichever kind it was. As a SparseArray it
     * keeps its keys sorted, so output follows ascending id, not answer order.
     */
    private SparseArray<JSONObject> recordMap = new SparseArray<>();

    /**
     * Stores a record holding only the grade, replacing any earlier record for this id.
     */
    public void putGradeRecord(int testItemId, int grade) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("grade", grade);
        recordMap.put(testItemId, jsonObject);
    }

    /**
     * Sentence records use the sentenceId and sentencePtype keys, while word records use wordId
     * and practiceType, so a reader of the output must handle both shapes. This variant adds
     * evalScore to the plain result.
     */
    public void saveSentenceEvaluation(Sentence testItem, int grade, float evalScore, String practiceType, int coins, int structureId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sentenceId", testItem.getId());
        jsonObject.put("sentencePtype", practiceType);
        jsonObject.put("grade", grade);
        jsonObject.put("evalScore", evalScore);
        jsonObject.put("coins", coins);
        jsonObject.put("structureId", structureId);
        recordMap.put(testItem.getId(), jsonObject);
    }

    public void saveSentenceResult(Sentence testItem, int grade, String practiceType, int coins, int structureId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sentenceId", testItem.getId());
        jsonObject.put("sentencePtype", practiceType);
        jsonObject.put("grade", grade);
        jsonObject.put("coins", coins);
        jsonObject.put("structureId", structureId);
        recordMap.put(testItem.getId(), jsonObject);
    }

    /**
     * A correct answer maps to grade 5 and a wrong one to grade 2. No evalScore is stored.
     */
    public void saveSentenceOutcome(Sentence testItem, boolean isCorrect, String practiceType, int coins, int structureId) {
        int grade = isCorrect ? 5 : 2;
        saveSentenceResult(testItem, grade, practiceType, coins, structureId);
    }

    /**
     * Same shape as saveWordResult plus evalScore; both are keyed by the word id.
     */
    public void saveWordEvaluation(Word testItem, int grade, float evalScore, String practiceType, int coins) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("wordId", testItem.getId());
        jsonObject.put("practiceType", practiceType);
        jsonObject.put("grade", grade);
        jsonObject.put("coins", coins);
        jsonObject.put("evalScore", evalScore);
        recordMap.put(testItem.getId(), jsonObject);
    }

    public void saveWordResult(Word testItem, int grade, String practiceType, int coins) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("wordId", testItem.getId());
        jsonObject.put("practiceType", practiceType);
        jsonObject.put("grade", grade);
        jsonObject.put("coins", coins);
        recordMap.put(testItem.getId(), jsonObject);
    }

    /**
     * The same 5-or-2 mapping as saveSentenceOutcome.
     */
    public void saveWordOutcome(Word testItem, boolean isCorrect, String practiceType, int coins) {
        int grade = isCorrect ? 5 : 2;
        saveWordResult(testItem, grade, practiceType, coins);
    }

    /**
     * Call this before a new session starts, because the singleton keeps old records otherwise.
     */
    public void clearRecords() {
        recordMap.clear();
    }

    /**
     * Builds a fresh array on each call in ascending id order; with no records the result is "[]".
     * Reading does not clear the records.
     */
    public String toJsonString() {
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < recordMap.size(); i ++) {
            jsonArray.add(recordMap.valueAt(i));
        }
        return jsonArray.toJSONString();
    }

    /**
     * The returned array holds the stored JSONObject instances themselves, so editing an element
     * also changes the record kept in recordMap.
     */
    public JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < recordMap.size(); i ++) {
            jsonArray.add(recordMap.valueAt(i));
        }
        return jsonArray;
    }
}
