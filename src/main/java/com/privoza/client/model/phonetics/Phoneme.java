package com.privoza.client.model.phonetics;

import java.util.HashMap;

public class Phoneme {
    public String symbol;

    public int startTime;
    public int endTime;
    public int index;

    public int score;

    /**
     * Maps the scorer's phoneme codes to IPA symbols; codes not listed are shown unchanged.
     */
    public static HashMap<String, String> PHONEME_MAP;

    static {
        PHONEME_MAP = new HashMap<String, String>();

        //元音，又称母音
        PHONEME_MAP.put("aa", "ɑ:"); //ar
        PHONEME_MAP.put("oo", "ɔ"); //例词：cot/cat 区别  常见拼写 o
        PHONEME_MAP.put("ae", "æ"); //例词：bad，hat，man，map 常见拼写：a
        PHONEME_MAP.put("ah", "ʌ"); //例词：bud，cup，luck，mud 常见拼写：u
        PHONEME_MAP.put("ao", "ɔ:");  //例词：off，orange 常见拼写：or
        PHONEME_MAP.put("aw", "aʊ");  //例词：how，now 常见拼写：ou
        PHONEME_MAP.put("ax", "ə"); //中央元音
        PHONEME_MAP.put("ay", "aɪ"); //例词：eye，by 常见拼写：i
        PHONEME_MAP.put("eh", "e"); //例词：egg, head，bet，men 常见拼写：e
        PHONEME_MAP.put("er", "ə:");  //卷舌音，后面有个卷舌的r
        PHONEME_MAP.put("ey", "eɪ");  //ate
        PHONEME_MAP.put("ih", "ɪ");  //例词：fit，if，hit，kit 常见拼写i
        PHONEME_MAP.put("iy", "i:"); //例词：bee，seat，tree，heat
        PHONEME_MAP.put("ow", "əʊ");  //例词：go
        PHONEME_MAP.put("oy", "ɔɪ"); //例词：boy，toy 常见拼写oi
        PHONEME_MAP.put("uh", "ʊ");  //例词：could，should 常见拼写oo
        PHONEME_MAP.put("uw", "ʊ:");  // ue
        PHONEME_MAP.put("ch", "tʃ");
        PHONEME_MAP.put("dh", "ð");  //the
        PHONEME_MAP.put("hh", "h");  //home
        PHONEME_MAP.put("jh", "dʒ"); //just
        PHONEME_MAP.put("ng", "ŋ");  //ing
        PHONEME_MAP.put("sh", "ʃ");  //she
        PHONEME_MAP.put("th", "θ");  //thing
        PHONEME_MAP.put("zh", "ʒ");
        PHONEME_MAP.put("y", "j");

        //辅音
        PHONEME_MAP.put("d", "d");  //default
        PHONEME_MAP.put("k", "k");  //key
        PHONEME_MAP.put("l", "l");  //long
        PHONEME_MAP.put("m", "m");  //man
        PHONEME_MAP.put("n", "n");  //name
        PHONEME_MAP.put("b", "b");  //brother
        PHONEME_MAP.put("f", "f");  //fat
        PHONEME_MAP.put("g", "g");  //goodbye
        PHONEME_MAP.put("p", "p");  //pen
        PHONEME_MAP.put("r", "r");  //read
        PHONEME_MAP.put("s", "s");  //sun
        PHONEME_MAP.put("t", "t");  //time
        PHONEME_MAP.put("v", "v");  //voice
        PHONEME_MAP.put("w", "w");  //wait
        PHONEME_MAP.put("z", "z"); //lazy

        //元音+辅音+R (前面的元音音素+辅音音素拼在一起）
        PHONEME_MAP.put("ar", "eə"); //car
        PHONEME_MAP.put("ir", "iə");  //fear
        PHONEME_MAP.put("ur", "ʊə");  //poor

        // These clusters map to themselves but are listed so they read as one unit.
        PHONEME_MAP.put("tr", "tr"); //try(tr-的组合）
        PHONEME_MAP.put("dr", "dr"); //drink(dr-的组合）
        PHONEME_MAP.put("ts", "ts"); //that's
        PHONEME_MAP.put("dz", "dz"); //kids(ds的组和）
    }

    /**
     * Codes not in the map, and null, come back unchanged, so the caller never gets a null for a
     * non-null code.
     */
    public static String lookupIpa(String symbol){
        String ipa = PHONEME_MAP.get(symbol);
        if(ipa != null){
            return ipa;
        }else{
            return symbol;
        }
    }

    public String getIpa(){
        return lookupIpa(symbol);
    }
}
