/*
 * Stand-in for the app backend's API routes: each method and path the app calls (as
 * network/RequestBuilder builds them, without the /api/v2/ prefix; "v3/..." for /api/v3/) mapped
 * to server.Store. `false` marks the calls that need no login; all others answer code 3031
 * without a known X-TXP-SESSION-TOKEN.
 */
package server;

final class Routes {
    private Routes() {
    }

    static void register(Backend b, Store s) {
        final String ID = "(\\d+)";
        final String CODE = "([^/]+)";

        // accounts and login
        b.route("POST", "requestSmsCode", false, r -> s.requestSmsCode(r.s("mobile")));
        b.route("POST", "loginSms", false, r -> s.loginSms(r.s("mobile"), r.s("code")));
        b.route("POST", "genDeviceLoginCode", false, r -> s.genDeviceLoginCode());
        b.route("POST", "waitDeviceLoginResult", false, r -> s.waitDeviceLoginResult(r.s("code")));
        b.route("POST", "approveDeviceLogin", true, r -> s.approveDeviceLogin(r.user, r.s("code")));
        b.route("POST", "loginWebWeixin", false, r -> s.loginWebWeixin(r.s("code")));
        b.route("GET", "currentUser", true, r -> s.currentUser(r.user, r.token));
        b.route("PUT", "currentUser", true, r -> s.setName(r.user, 0, r.s("name")));
        b.route("PUT", "users/" + ID, true, r -> s.setName(r.user, r.gi(1), r.s("name")));
        b.route("GET", "home/v1/userInfo", true, r -> s.currentUser(r.user, r.token));
        b.route("POST", "changeAccountType", true, r -> s.changeAccountType(r.user, r.s("accountType")));
        b.route("GET", "words/profiles", true, r -> s.profiles(r.user));

        // children
        b.route("POST", "students", true, r -> s.createStudent(r.user, r.s("name"), r.s("roleName"), r.s("avatar"), r.s("birthday")));
        b.route("PUT", "students/" + ID, true, r -> s.updateStudent(r.user, r.gi(1), r.s("name"), r.s("avatar"), r.s("birthday")));
        b.route("DELETE", "students/" + ID, true, r -> s.deleteStudent(r.user, r.gi(1)));
        b.route("POST", "students/" + ID + "/genDynamicCode", true, r -> s.genCode(r.user, r.gi(1), false));
        b.route("POST", "students/" + ID + "/genInvitationDynamicCode", true, r -> s.genCode(r.user, r.gi(1), true));
        b.route("GET", "students/findByDynamicCode/" + CODE, true, r -> s.findByCode(r.g(1), "dynamic"));
        b.route("GET", "students/findByInvitationDynamicCode/" + CODE, true, r -> s.findByCode(r.g(1), "invitation"));
        b.route("POST", "students/addByDynamicCode", true, r -> s.follow(r.user, r.s("dynamicCode"), "dynamic"));
        b.route("POST", "students/addByInvitationDynamicCode", true, r -> s.follow(r.user, r.s("code"), "invitation"));
        b.route("POST", "students/" + ID + "/joinClassByCode", true, r -> s.joinClassByCode(r.user, r.gi(1), r.s("code"), r.s("nickName")));
        b.route("PUT", "classes/" + ID + "/students/" + ID, true, r -> s.setClassNickName(r.user, r.gi(1), r.gi(2), r.s("nickName")));
        b.route("GET", "students/" + ID + "/words/classes", true, r -> s.studentClasses(r.user, r.gi(1)));

        // classes
        b.route("POST", "classes", true, r -> s.createClass(r.user, r.s("name")));
        b.route("GET", "words/teacher/classes", true, r -> s.teacherClasses(r.user));
        b.route("GET", "classes/find/" + CODE, true, r -> s.findClass(r.g(1)));
        b.route("GET", "classes/findStudents/" + CODE, true, r -> s.findStudents(r.g(1), r.s("name")));
        b.route("GET", "classes/" + ID + "/members", true, r -> s.members(r.user, r.gi(1)));
        b.route("POST", "classes/teacherRequests", true, r -> s.requestTeacher(r.user, r.s("code")));
        b.route("GET", "classes/" + ID + "/teacherRequests", true, r -> s.teacherRequests(r.user, r.gi(1)));
        b.route("POST", "classes/" + ID + "/teacherRequests/" + ID + "/approve", true, r -> s.answerRequest(r.user, r.gi(1), r.gi(2), true));
        b.route("POST", "classes/" + ID + "/teacherRequests/" + ID + "/reject", true, r -> s.answerRequest(r.user, r.gi(1), r.gi(2), false));
        b.route("POST", "classes/" + ID + "/removeTeachers", true, r -> s.removeTeachers(r.user, r.gi(1), r.s("teacherIds")));
        b.route("POST", "classes/" + ID + "/removeStudents", true, r -> s.removeStudents(r.user, r.gi(1), r.s("studentIds")));
        b.route("GET", "classes/" + ID + "/recommendPracticeTypes", true, r -> s.recommendPracticeTypes(r.user, r.gi(1)));
        b.route("GET", "classes/" + ID + "/messages", true, r -> s.messages(r.user, r.gi(1)));
        b.route("GET", "classes/" + ID + "/wordsets", true, r -> s.classWordSets(r.user, r.gi(1)));
        b.route("GET", "classes/" + ID + "/wordStat/studentCoinsWeeklyRanking", true, r -> s.ranking(r.user, r.gi(1), "week"));
        b.route("GET", "classes/" + ID + "/wordStat/studentCoinsWeeklyRankingLastWeek", true, r -> s.ranking(r.user, r.gi(1), "lastWeek"));
        b.route("GET", "classes/" + ID + "/wordStat/studentCoinsTotalRanking", true, r -> s.ranking(r.user, r.gi(1), "total"));
        b.route("GET", "classes/" + ID + "/wordStat/studentTodayPracticedWords", true, r -> s.todayPracticed(r.user, r.gi(1)));

        // content
        b.route("GET", "words/catalogues", true, r -> s.catalogues(r.i("parentId"), r.i("catalogueGroup")));
        b.route("GET", "words/allCatalogues", true, r -> s.allCatalogues());
        b.route("GET", "words/catalogues/" + ID + "/words", true, r -> s.catalogueWords(r.gi(1)));
        b.route("GET", "words/catalogues/" + ID + "/findSomethings", true, r -> s.findSomethings(r.gi(1)));
        b.route("GET", "words/catalogues/" + ID + "/links", true, r -> s.links(r.gi(1)));
        b.route("GET", "students/" + ID + "/wordCatalogues/" + ID, true, r -> s.studentCatalogue(r.user, r.gi(1), r.gi(2)));
        b.route("GET", "words/splashVideo", false, r -> s.splashVideo());
        b.route("GET", "v3/students/" + ID + "/getUpRadio", true, r -> s.getUpRadio(r.user, r.gi(1)));

        // word sets (homework)
        b.route("POST", "words/catalogues/" + ID + "/newWordSet", true, r -> s.newWordSet(r.user, r.gi(1), r));
        b.route("GET", "words/wordsets/" + CODE, true, r -> s.getWordSet(r.g(1)));
        b.route("DELETE", "words/wordsets/" + CODE, true, r -> s.deleteWordSet(r.user, r.g(1)));
        b.route("GET", "words/wordsets/" + CODE + "/words", true, r -> s.wordSetWords(r.g(1)));
        b.route("GET", "words/wordsets/" + CODE + "/students", true, r -> s.wordSetStudentList(r.g(1), r.i("classId")));
        b.route("GET", "students/" + ID + "/classes/" + ID + "/wordsets", true, r -> s.studentClassWordSets(r.user, r.gi(1), r.gi(2)));
        b.route("GET", "home/v1/students/" + ID, true, r -> s.homeStudent(r.user, r.gi(1)));
        b.route("GET", "v3/students/" + ID + "/home", true, r -> s.v3Home(r.user, r.gi(1)));
        b.route("GET", "students/" + ID + "/doneTodayWordsets", true, r -> s.doneToday(r.user, r.gi(1)));
        b.route("GET", "students/" + ID + "/wordsets/thisWeek", true, r -> s.thisWeek(r.user, r.gi(1)));
        b.route("GET", "students/" + ID + "/pictureBooks", true, r -> s.pictureBooks(r.user, r.gi(1)));

        // test papers
        b.route("GET", "words/catalogues/" + ID + "/generalTest", true, r -> s.generalTest(r.gi(1), null, r.s("practiceType")));
        b.route("GET", "students/" + ID + "/wordsets/" + CODE + "/generalTest", true, r -> s.generalTest(0, r.g(2), r.s("practiceType")));
        b.route("GET", "words/catalogues/" + ID + "/sentenceTest", true, r -> s.sentenceTest(r.gi(1), null, r.s("sentencePtype")));
        b.route("GET", "words/wordsets/" + CODE + "/sentenceTest", true, r -> s.sentenceTest(0, r.g(1), r.s("sentencePtype")));
        b.route("GET", "words/paragraphs/" + ID + "/test", true, r -> s.paragraphTest(r.gi(1), r.s("paragraphPtype")));
        b.route("GET", "students/" + ID + "/generalWordsPracticeBySkillType", true, r -> s.bySkillType(r.user, r.gi(1)));

        // grades
        b.route("POST", "students/" + ID + "/words/saveTestGrade", true, r -> s.saveTestGrade(r.user, r.gi(1), false, r));
        b.route("POST", "students/" + ID + "/words/saveSentenceTestGrade", true, r -> s.saveTestGrade(r.user, r.gi(1), true, r));
        b.route("POST", "students/" + ID + "/words/paragraphs/" + ID + "/saveTestGrade", true, r -> s.saveParagraphGrade(r.user, r.gi(1), r.gi(2), r));
        b.route("POST", "students/" + ID + "/words/saveWordSetWordGradePayload", true, r -> s.savePayload(r.user, r.gi(1), false, r));
        b.route("POST", "students/" + ID + "/words/saveWordSetSentenceGradePayload", true, r -> s.savePayload(r.user, r.gi(1), true, r));
        b.route("POST", "v3/qn/removeUserResources", true, r -> s.removeUserResources(r.user, r.json));

        // reports
        b.route("GET", "words/wordsets/" + CODE + "/studentsWithAccuracyRate", true, r -> s.accuracyAll(r.g(1)));
        b.route("GET", "words/wordsets/" + CODE + "/studentsWithAccuracyRate/" + ID, true, r -> s.accuracyStudent(r.g(1), r.gi(2)));
        b.route("GET", "words/wordsets/" + CODE + "/wordRecords", true, r -> s.itemRecords(r.g(1), "word", r.s("practiceType"), 0));
        b.route("GET", "words/wordsets/" + CODE + "/sentenceRecords", true, r -> s.itemRecords(r.g(1), "sentence", r.s("sentencePtype"), 0));
        b.route("GET", "words/wordsets/" + CODE + "/paragraphRecords", true, r -> s.itemRecords(r.g(1), "paragraph", r.s("paragraphPtype"), r.i("paragraphId")));
        b.route("GET", "words/wordsets/" + CODE + "/findSomethingRecords", true, r -> s.itemRecords(r.g(1), "findSomething", r.s("findSomethingPtype"), 0));
        b.route("GET", "students/" + ID + "/wordStat/weekly", true, r -> s.weekly(r.user, r.gi(1)));
        b.route("GET", "students/" + ID + "/words/findByPracticeType", true, r -> s.findByPracticeType(r.user, r.gi(1), r.s("practiceTypes")));
        b.route("GET", "words/paragraphs/" + ID + "/results/" + ID, true, r -> s.paragraphResult(r.gi(1), r.gi(2)));
        b.route("GET", "students/" + ID + "/stickers", true, r -> s.stickers(r.user, r.gi(1)));

        // push, warnings, uploads
        b.route("POST", "words/push/register", true, r -> s.push(r.user, true, r));
        b.route("POST", "words/push/unregister", true, r -> s.push(r.user, false, r));
        b.route("POST", "deviceWarning", false, r -> s.deviceWarning(r.user, r));
        b.route("GET", "upload/qiniu/token", true, r -> s.uploadToken(r.user));
    }
}
