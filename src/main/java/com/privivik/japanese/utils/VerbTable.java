/*
 * Conjugates a Japanese verb by swapping its ending: a lazily built static map gives eleven ending
 * strings for each kind key. getConjugationTableOfVerb replaces the dictionary ending (slot 0) at
 * the end of the kanji form with each other slot, and labels each result with a string resource
 * from the supplied Context. getListConjugationTableOfVerb sits in front of it, reads kind keys
 * out of a JSON list, and returns the table for the first key the map knows.
 * tableConjugationConvert is the only lookup path, and it records each array it returns in a
 * shared static field.
 */
package com.privivik.japanese.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.privivik.japanese.R;
import com.privivik.japanese.model.data.VerbObj;
import com.privivik.japanese.model.json.MeanJsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerbTable {
    /**
     * Array returned by the most recent tableConjugationConvert call, or null after an unknown
     * key; the causative-passive step overwrites it with the v5r row.
     */
    private static String[] lastConjugation;
    /**
     * Maps a kind key to eleven endings in this order: dictionary, past, negative, ます stem, て,
     * potential, passive, causative, conditional, imperative, volitional. An empty entry makes
     * getConjugationTableOfVerb skip that form.
     */
    private static HashMap<String, String[]> verbHashMap;

    /**
     * Fills the map only on the first call. tableConjugationConvert calls it itself, so callers
     * never need to run it first.
     */
    public static void init() {
        if (VerbTable.verbHashMap == null) {
            VerbTable.verbHashMap = new HashMap<>();
            VerbTable.verbHashMap.put("vs", new String[]{"する", "した", "しない", "し", "して", "できる", "される", "させる", "すれば", "しろ", "しよう"});
            VerbTable.verbHashMap.put("vk", new String[]{"来る", "きた", "こない", "き", "きて", "来られる", "来られる", "来させる", "くれば", "こい", "こよう"});
            VerbTable.verbHashMap.put("v5u", new String[]{"う", "った", "わない", "い", "って", "える", "われる", "わせる", "えば", "え", "おう"});
            VerbTable.verbHashMap.put("v5u-s", new String[]{"う", "うた", "わない", "い", "うて", "える", "われる", "わせる", "えば", "え", "おう"});
            VerbTable.verbHashMap.put("v5k", new String[]{"く", "いた", "かない", "き", "いて", "ける", "かれる", "かせる", "けば", "け", "こう"});
            VerbTable.verbHashMap.put("v5k-s", new String[]{"く", "った", "かない", "き", "って", "ける", "かれる", "かせる", "けば", "け", "こう"});
            VerbTable.verbHashMap.put("v5g", new String[]{"ぐ", "いだ", "がない", "ぎ", "いで", "げる", "がれる", "がせる", "げば", "げ", "ごう"});
            VerbTable.verbHashMap.put("v5s", new String[]{"す", "した", "さない", "し", "して", "せる", "される", "させる", "せば", "せ", "そう"});
            VerbTable.verbHashMap.put("v5t", new String[]{"つ", "った", "たない", "ち", "って", "てる", "たれる", "たせる", "てば", "て", "とう"});
            VerbTable.verbHashMap.put("v5n", new String[]{"ぬ", "んだ", "なない", "に", "んで", "ねる", "なれる", "なせる", "ねば", "ね", "のう"});
            VerbTable.verbHashMap.put("v5b", new String[]{"ぶ", "んだ", "ばない", "び", "んで", "べる", "ばれる", "ばせる", "べば", "べ", "ぼう"});
            VerbTable.verbHashMap.put("v5m", new String[]{"む", "んだ", "まない", "み", "んで", "める", "まれる", "ませる", "めば", "め", "もう"});
            VerbTable.verbHashMap.put("v5r", new String[]{"る", "った", "らない", "り", "って", "れる", "られる", "らせる", "れば", "れ", "ろう"});
            VerbTable.verbHashMap.put("v5r-i", new String[]{"る", "った", "", "り", "って", "りえる", "", "らせる", "れば", "れ", "ろう"});
            VerbTable.verbHashMap.put("v5aru", new String[]{"る", "った", "らない", "い", "って", "りえる", "", "", "", "い", ""});
            VerbTable.verbHashMap.put("v1", new String[]{"る", "た", "ない", "-", "て", "られる", "られる", "させる", "れば", "ろ", "よう"});
        }
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes the table for later
     * calls. Returns null for an absent key, such as a kind string with stray spaces.
     */
    public static String[] tableConjugationConvert(String tableKey) {
        init();
        if (verbHashMap.get(tableKey) != null) {
            lastConjugation = verbHashMap.get(tableKey);
        } else {
            lastConjugation = null;
        }
        return lastConjugation;
    }

    /**
     * Builds the conjugation table of a verb, e.g. kanji = 書く, kana = かく, kind = v5k.
     *
     * @return the conjugated forms, or null if kana is empty or the kind is unknown
     */
    public static ArrayList<VerbObj> getConjugationTableOfVerb(String kanji, String kana, String kind, Context context) {
        // Null or empty kana rejects the verb before the kind is looked up. kanji is not checked
        // and must be non-null, since contains is called on it.
        if (kana != null && !kana.equals("")) {
            String verb = kanji;
            String verbKana = kana;
            String textConvertStr;
            String[] tableConvert = tableConjugationConvert(kind);
            if (tableConvert == null) return null;
            ArrayList<VerbObj> verbObjArrayList = new ArrayList<>();
            // A stem stored without its ending gets the ending appended to both spellings. For
            // example, kind vs with 勉強 / べんきょう becomes 勉強する / べんきょうする, and the later steps then
            // give 勉強した and 勉強します. The test is contains rather than endsWith, so an ending found
            // mid-word also counts.
            if (!verb.contains(tableConvert[0])) {
                verb = verb + tableConvert[0];
                verbKana = verbKana + tableConvert[0];
            }
            textConvertStr = verb + "/" + verbKana;
            String nguyenDangName1 = context.getString(R.string.verbTable_1);
            // Kana-only verbs, where both spellings are equal, are shown once instead of as 書く/かく.
            if (verb.equals(verbKana)) {
                textConvertStr = verb;
            }
            // Only this first entry uses the kana; every derived form below is built from the
            // kanji spelling alone.
            verbObjArrayList.add(new VerbObj(nguyenDangName1, textConvertStr));

            // past form
            Pattern removeEndString = Pattern.compile(tableConvert[0] + "$");
            // The matcher is reused for every form: replaceAll resets it each time and returns a
            // new string, leaving verb untouched. With 書く and v5k the pattern く$ gives 書いた here,
            // then 書かない, 書きます, 書いて, 書ける, 書かれる, 書かせる, 書けば, 書け and 書こう.
            Matcher m = removeEndString.matcher(verb);
            String thanhphangquakhuKanji = m.replaceAll(tableConvert[1]);
            String thanhphangquakhuName = context.getString(R.string.verbTable_2);
            verbObjArrayList.add(new VerbObj(thanhphangquakhuName, thanhphangquakhuKanji));

            // negative form; without a table entry it is derived from する / くる, else the past form is kept
            String thanhphanphudinhKanji = thanhphangquakhuKanji;
            String thanhphanphudinhName = context.getString(R.string.verbTable_3);
            if (tableConvert[2] == null || tableConvert[2].equals("")) {
                if (verb.contains("する")) {
                    thanhphanphudinhKanji = verb.replace("する", "しない");
                } else if (verb.indexOf("くる") != -1) {
                    thanhphanphudinhKanji = verb.replace("くる", "こない");
                }
                verbObjArrayList.add(new VerbObj(thanhphanphudinhName, thanhphanphudinhKanji));
            } else {
                thanhphanphudinhKanji = m.replaceAll(tableConvert[2]);
                verbObjArrayList.add(new VerbObj(thanhphanphudinhName, thanhphanphudinhKanji));
            }

            String thanhphanMasuKanjiName, thanhphanMasuKanji;
            String thanhphanTeKanjiName, thanhphanTeKanji;
            String thanhphankhanenangKanjiName, thanhphankhanenangKanji;
            String thanhphanthuedongKanjiName, thanhphanthuedongKanji = "";
            String thanhphanmenhlenh_1KanaName, thanhphanmenhlenh_1Kanan;
            String thanhphanmenhlenh_2KanaName, thanhphanmenhlenh_2Kanan;
            String thanhphankhanangdons_2KanjiName, thanhphankhanangdons_2Kanji;
            String thanhphanvoiyKanjiName;

            // Each slot equal to the empty literal leaves its form out, so the number of entries
            // depends on the kind; v5aru, with four empty slots, yields the fewest.
            if (tableConvert[3] != "") {
                // "-" means the ending is simply dropped before ます
                if (tableConvert[3] == "-") {
                    thanhphanMasuKanji = m.replaceAll("") + "ます";
                } else {
                    thanhphanMasuKanji = m.replaceAll(tableConvert[3]) + "ます";
                }
                thanhphanMasuKanjiName = context.getString(R.string.verbTable_4);
                verbObjArrayList.add(new VerbObj(thanhphanMasuKanjiName, thanhphanMasuKanji));
            }
            if (tableConvert[4] != "") {
                thanhphanTeKanji = m.replaceAll(tableConvert[4]);
                thanhphanTeKanjiName = context.getString(R.string.verbTable_5);
                verbObjArrayList.add(new VerbObj(thanhphanTeKanjiName, thanhphanTeKanji));
            }
            if (tableConvert[5] != "") {
                thanhphankhanenangKanji = m.replaceAll(tableConvert[5]);
                thanhphankhanenangKanjiName = context.getString(R.string.verbTable_6);
                verbObjArrayList.add(new VerbObj(thanhphankhanenangKanjiName, thanhphankhanenangKanji));
            }
            if (tableConvert[6] != "") {
                thanhphanthuedongKanji = m.replaceAll(tableConvert[6]);
                thanhphanthuedongKanjiName = context.getString(R.string.verbTable_7);
                verbObjArrayList.add(new VerbObj(thanhphanthuedongKanjiName, thanhphanthuedongKanji));
            }
            // Runs after the passive block and reuses its variable, so when both slots exist the
            // variable ends up holding the causative form that the next step needs.
            if (tableConvert[7] != "") {
                thanhphanthuedongKanji = m.replaceAll(tableConvert[7]);
                thanhphanthuedongKanjiName = context.getString(R.string.verbTable_8);
                verbObjArrayList.add(new VerbObj(thanhphanthuedongKanjiName, thanhphanthuedongKanji));
            }
            // Example: 書かせる with v5r's る$ replaced by られる gives 書かせられる. Kinds lacking a passive or
            // a causative, such as v5r-i and v5aru, get no such entry.
            if (tableConvert[6] != "" && tableConvert[7] != "") {
                // causative-passive: the causative form conjugated as a godan -ru verb
                String[] tableRConvert = VerbTable.tableConjugationConvert("v5r");
                Pattern tableRConvertStr = Pattern.compile(tableRConvert[0] + "$");
                String thanhphanthuedongLoaiR = tableRConvertStr.matcher(thanhphanthuedongKanji).replaceAll(tableRConvert[6]);
                thanhphanthuedongKanjiName = context.getString(R.string.verbTable_9);
                verbObjArrayList.add(new VerbObj(thanhphanthuedongKanjiName, thanhphanthuedongLoaiR));
            }
            if (tableConvert[8] != "") {
                thanhphankhanangdons_2Kanji = (m.replaceAll(tableConvert[8]));
                thanhphankhanangdons_2KanjiName = context.getString(R.string.verbTable_10);
                verbObjArrayList.add(new VerbObj(thanhphankhanangdons_2KanjiName, thanhphankhanangdons_2Kanji));
            }
            if (tableConvert[9] != "") {
                thanhphanmenhlenh_1Kanan = (m.replaceAll(tableConvert[9]));
                thanhphanmenhlenh_1KanaName = context.getString(R.string.verbTable_11);
                verbObjArrayList.add(new VerbObj(thanhphanmenhlenh_1KanaName, thanhphanmenhlenh_1Kanan));
            }
            if (tableConvert[10] != "") {
                thanhphanmenhlenh_2Kanan = (m.replaceAll(tableConvert[10]));
                thanhphanmenhlenh_2KanaName = context.getString(R.string.verbTable_12);
                verbObjArrayList.add(new VerbObj(thanhphanmenhlenh_2KanaName, thanhphanmenhlenh_2Kanan));
            }
            // Built from the full dictionary form plus な, for example 書くな, and added for every
            // kind.
            String vdThanhPhanVoiY = verb + "な";
            thanhphanvoiyKanjiName = context.getString(R.string.verbTable_13);

            verbObjArrayList.add(new VerbObj(thanhphanvoiyKanjiName, vdThanhPhanVoiY));

            return verbObjArrayList;
        } else {
            return null;
        }
    }
    
    /**
     * Expects kinds as a JSON array of MeanJsonObject whose kind value may hold several keys
     * separated by commas; "v5k, vt" is tried as v5k, then vt. Returns the first table produced.
     * It returns an empty list, never null, when the JSON is malformed or null, no key is known,
     * or kana is empty.
     */
    public static ArrayList<VerbObj> getListConjugationTableOfVerb(String kanji, String kana, String kinds, Context context) {
        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<MeanJsonObject>>() {
            }.getType();
            List<MeanJsonObject> data = gson.fromJson(kinds, listType);
            for (int i = 0; data != null && i < data.size(); i++) {
                List<String> kindList = new ArrayList<>();
                String kind = data.get(i).getKind();
                if (kind != null && !kind.isEmpty()) {
                    if (kind.contains(",")) {
                        kindList = new ArrayList<>(Arrays.asList(kind.split(",")));
                    } else {
                        kindList.add(kind);
                    }
                    for (String s : kindList) {
                        // trim removes the spaces left by the comma split; without it " vt" would
                        // miss the map and yield null.
                        ArrayList<VerbObj> verbObjArrayList = getConjugationTableOfVerb(kanji, kana, s.trim(), context);
                        if (verbObjArrayList != null) {
                            return verbObjArrayList;
                        }
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
