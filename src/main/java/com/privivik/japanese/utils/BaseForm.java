/*
 * Reduces an inflected Japanese verb or adjective to its dictionary form, checking each candidate
 * against a dictionary asset. getWordBaseForm first fills two lookups from the conjugation table:
 * dictBaseForm, from each conjugated ending to its base endings, and masuEndWith. It then hands
 * the word to getBaseForm, which applies getBaseFormOneTime again and again. Each pass strips a ます
 * or です ending, or swaps the longest known conjugated ending for a base ending. isExistWord
 * confirms each result by scanning the asset, and if no pass reaches a word found there, the input
 * comes back unchanged.
 */
package com.privivik.japanese.utils;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static and shared by every call; the table is only read, while dictBaseForm and
 * masuEndWith are filled from it by getWordBaseForm before the private helpers read them.
 */
public class BaseForm {

    //Bảng chuyển đổi trạng thái của động từ,tính từ, về trạng thái chưa chia
    private static ArrayList<ArrayList<String>> tableConjugationConvertFull = new ArrayList<>(Arrays.asList(
            new ArrayList<>(Arrays.asList("です", "でした", "じゃありません", "であり", "", "", "", "", "", "", "でしょう")),
            new ArrayList<>(Arrays.asList("ます", "ました", "", "", "まして", "", "", "", "", "", "ましょう")),
            //0:thể chưa chia 【辞書形】 , 1:thể quá khứ【た形】, 2:thể phủ định【ない形】, 3:Thể ます, 4:thể て【て形】
            //5:thể khả năng【可能形】, 6:thể thụ động【受身形】, 7:thể sai khiến【使役形】, 8:Thể giả định【仮定又は条件】
            //9: thể mệnh lệnh【命令】  10:thể ý chí【意志】
            new ArrayList<>(Arrays.asList("する", "した", "しない", "し", "して", "", "される", "させる", "すれば", "しろ", "しよう")),

            new ArrayList<>(Arrays.asList("来る", "きた", "こない", "き", "きて", "来られる", "来られる", "来させる", "くれば", "こい", "こよう")),
            new ArrayList<>(Arrays.asList("きる", "きた", "こない", "き", "きて", "きられる", "きられる", "きさせる", "くれば", "こい", "こよう")),
            new ArrayList<>(Arrays.asList("う", "った", "わない", "い", "って", "える", "われる", "わせる", "えば", "え", "おう")),
            new ArrayList<>(Arrays.asList("く", "いた", "かない", "き", "いて", "ける", "かれる", "かせる", "けば", "け", "こう")),
            new ArrayList<>(Arrays.asList("ぐ", "いだ", "がない", "ぎ", "いで", "げる", "がれる", "がせる", "げば", "げ", "ごう")),
            new ArrayList<>(Arrays.asList("す", "した", "さない", "し", "して", "せる", "される", "させる", "せば", "せ", "そう")),
            new ArrayList<>(Arrays.asList("つ", "った", "たない", "ち", "って", "てる", "たれる", "たせる", "てば", "て", "とう")),
            new ArrayList<>(Arrays.asList("ぬ", "んだ", "なない", "に", "んで", "ねる", "なれる", "なせる", "ねば", "ね", "のう")),
            new ArrayList<>(Arrays.asList("ぶ", "んだ", "ばない", "び", "んで", "べる", "ばれる", "ばせる", "べば", "べ", "ぼう")),
            new ArrayList<>(Arrays.asList("む", "んだ", "まない", "み", "んで", "める", "まれる", "ませる", "めば", "め", "もう")),
            new ArrayList<>(Arrays.asList("る", "った", "らない", "り", "って", "れる", "られる", "らせる", "れば", "れ", "ろう")),
            new ArrayList<>(Arrays.asList("る", "った", "", "り", "って", "ありえる", "", "らせる", "れば", "れる", "ろう")),
            new ArrayList<>(Arrays.asList("る", "った", "らない", "い", "って", "りえる", "", "", "", "い", "")),
            new ArrayList<>(Arrays.asList("る", "た", "ない", "-", "て", "られる", "られる", "させる", "れば", "ろ", "よう"))));

    //Một trick tiện ích để tách từ
    private static Map<String, ArrayList<String>> dictBaseForm = new HashMap<>(); //Dictionary "こい"→"来る"
    /**
     * getBaseFormOneTime compares the single character left before a stripped ます ending against
     * these entries to decide whether that character is a godan stem ending.
     */
    private static ArrayList<String> masuEndWith = new ArrayList<>(); //Các đuôi của thể ます (cột 3)

    //Tìm dạng chưa chia mặc định của 1 từ
    public static String getWordBaseForm(String word, Context context) throws IOException, InterruptedException {

        // Each inflected ending in columns 1 to 10 is mapped to its row's column-0 base, so an
        // ending shared by several rows collects several bases in row order, e.g. "った" gets ["う",
        // "つ", "る"].
        for (int i = 0; i < tableConjugationConvertFull.size(); i++) {
            for (int j = 1; j < tableConjugationConvertFull.get(i).size(); j++) {
                if (!tableConjugationConvertFull.get(i).get(j).equals("") && !tableConjugationConvertFull.get(i).get(j).equals("-")) {
                    if (dictBaseForm.get(tableConjugationConvertFull.get(i).get(j)) == null) { //nếu thuộc tính này chưa thuộc về một từ nào đó
                        dictBaseForm.put(tableConjugationConvertFull.get(i).get(j), new ArrayList<String>());
                    }
                    ArrayList<String> baseFormMap = dictBaseForm.get(tableConjugationConvertFull.get(i).get(j));
                    // The indexOf test keeps each base only once per key, because the two extra
                    // rows with base "る" repeat endings such as "った" and "って".
                    if (baseFormMap != null && tableConjugationConvertFull.get(i).get(0) != null && baseFormMap.indexOf(tableConjugationConvertFull.get(i).get(0)) == -1) {
                        baseFormMap.add(tableConjugationConvertFull.get(i).get(0));
                    }

                }
            }
            // Column 3 holds masu-stem endings; "" and "-" mark rows without one and are skipped.
            if (tableConjugationConvertFull.get(i).size() >= 4 && !tableConjugationConvertFull.get(i).get(3).equals("") && !tableConjugationConvertFull.get(i).get(3).equals("-")) {
                masuEndWith.add(tableConjugationConvertFull.get(i).get(3));//Các kí tự đứng gần đuôi の 「ます」

            }
        }

        String checkValidWord = getBaseForm(word, context);//Kiểm tra xem dạng này đã về dạng chưa chia chưa..
        if (!word.equals(checkValidWord)) return checkValidWord;
        return word;

    }


    //Tìm dạng chưa chia mặc định (từ điển) của một từ
    private static String getBaseForm(String word, Context context) throws IOException, InterruptedException {
        // An empty word is returned as is, so the lookups below never see it.
        if (word.equals("")) return word;
        Boolean isCheckWordInDict = false;
        String previousWord = word;
        // Each pass removes one more layer; the loop returns the first candidate present in the
        // asset, or stops once a pass leaves the word unchanged because no rule applied.
        do {
            String tempString = getBaseFormOneTime(previousWord, context);
            if (isExistWord(tempString, context)) { //Nếu dạng sau khi chuyển hoán tồn tại trong Từ điển
                isCheckWordInDict = true;
                return tempString;
            } else if (tempString.equals(previousWord)) break;
            previousWord = tempString;
        } while (true);

        // When no candidate was found, the original input is returned rather than a partly
        // stripped string.
        if (isCheckWordInDict == false) { //Truy tìm hết mọi cách mà tìm không ra
            if (!isExistWord(previousWord, context))
                return word;
        }

        return previousWord;
    }

    private static String getBaseFormOneTime(String word, Context context) throws IOException, InterruptedException {
        if (word.equals(""))
            return word;
        // The suffix search examines at most 4 trailing characters and always leaves at least one
        // character of stem, e.g. "書いた" (length 3) gives 2.
        int lengthMaxOfNgu = ((word.length() > 4) ? 4 : (word.length() - 1));

        if (lengthMaxOfNgu == 0) return word;//Với đầu vào 1 chữ thì return

        int lengthWord = word.length();
        String endOfWord;

        //Đuôi của word có 「ます」thì vô

        for (int iter = 0; iter < tableConjugationConvertFull.get(1).size(); iter++) {
            if (tableConjugationConvertFull.get(1).get(iter).equals("") || tableConjugationConvertFull.get(1).get(iter).equals("-"))
                continue;
            // Searching from length minus ending length can only match at the very end, so this is
            // an ends-with test.
            if (word.indexOf(tableConjugationConvertFull.get(1).get(iter), lengthWord - tableConjugationConvertFull.get(1).get(iter).length()) != -1) {
                // A し right before the ending marks a する or す verb, e.g. "勉強しました" leaves the stem
                // "勉強" and tries "勉強する".
                if (word.indexOf("し" + tableConjugationConvertFull.get(1).get(iter), lengthWord - tableConjugationConvertFull.get(1).get(iter).length() - 1) != -1) {
                    // The "$" makes the regex strip only the trailing occurrence; the endings
                    // contain no regex metacharacters.
                    String newWord = word.replaceFirst("し" + tableConjugationConvertFull.get(1).get(iter) + "$", "");
                    String newWord2 = newWord + "する";
                    String newWord3 = newWord + "す";
                    // する is tried before す; if neither form is in the asset the word is returned
                    // unchanged and getBaseForm stops.
                    if (isExistWord(newWord2, context)) return newWord2;
                    else if (isExistWord(newWord3, context)) {
                        return newWord3;
                    }
                    return word;
                } else {
                    word = word.replaceFirst(tableConjugationConvertFull.get(1).get(iter) + "$", "");
                    //binh thuong hoa
                    boolean isYesMasu = true;
                    String indexChar = word;
                    if (indexChar.length() == 1) isYesMasu = false;
                    else if (masuEndWith.indexOf("" + indexChar.charAt(indexChar.length() - 1)) == -1) {
                        isYesMasu = false;
                    }
                    if (isYesMasu) {//du cat sai thì cho chay lai
                        word = getBaseFormOneTime(word, context);
                    } else {
                        word = word + "る";   //Nhớ thêm る too
                    }

                    return word;
                }
            }
        }

        // です endings are cut off with no dictionary check, e.g. "静かでした" becomes "静か".
        for (int iter = 0; iter < tableConjugationConvertFull.get(0).size(); iter++) {
            if (tableConjugationConvertFull.get(0).get(iter).equals("") || tableConjugationConvertFull.get(0).get(iter).equals("-"))
                continue;
            if (word.indexOf(tableConjugationConvertFull.get(0).get(iter), lengthWord - tableConjugationConvertFull.get(0).get(iter).length()) != -1) {
                word = word.replaceFirst(tableConjugationConvertFull.get(0).get(iter) + "$", "");

                return word;
            }
        }

        int i;
        ArrayList<String> suspectList = null;
        String whereNgu = "";

        // Keys are tried longest first, so "しない" wins over "ない"; at i = 0 the key is empty and is
        // never in the map.
        for (i = lengthMaxOfNgu; i >= 0; i--) {
            whereNgu = word.substring(lengthWord - i); //Vì cắt từ phải sang nên lấy lengthWord - i ,so on..

            if (dictBaseForm.get(whereNgu) != null) {
                // A key with an empty list is skipped so a shorter ending can still match.
                if (dictBaseForm.get(whereNgu).size() == 0) continue;
                // The list is cloned so that writing the candidate words into it leaves the shared
                // map unchanged.
                suspectList = (ArrayList<String>) dictBaseForm.get(whereNgu).clone();
                endOfWord = whereNgu + "$";
                for (int index = 0; index < suspectList.size(); index++) {
                    // Example: "待った" matches "った" at i = 2 and yields "待う", "待つ", "待る".
                    suspectList.set(index, word.replaceFirst(endOfWord, suspectList.get(index)));//thay the ngu cuoi cua word tu vay
                }

                break;
            }
        }
        if (suspectList == null) {
            return word;
        }

        // The first candidate found in the asset wins, so table row order settles ties: "待つ" is
        // accepted before "待る" is tried.
        for (i = 0; i < suspectList.size(); i++) {//suspectList la mang khai nghi
            if (isExistWord(suspectList.get(i), context)) {
                return suspectList.get(i);
            }
        }
        return word;
    }


    /**
     * A null word skips the search and returns true; otherwise the result is true only when the
     * asset contains the word.
     */
    public static boolean isExistWord(String word, Context context) {
        boolean check = true;
        if (word != null) {
            BufferedReader br = null;
            try {
                // The asset is read from its start on every call, so each check is a linear scan.
                InputStream inputStream = context.getAssets().open("javifastdict.txt");
                // StandardCharsets exists only from API 19, so older devices look up the same
                // UTF-8 charset by name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    br = new BufferedReader(
                            new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                else
                    br = new BufferedReader(
                            new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                String line;
                String prevLine = "";
                // The word is matched literally and must be bounded by a quote or whitespace on
                // both sides, so a word inside a longer entry does not count.
                Pattern pattern = Pattern.compile("[\"\\s](" + Pattern.quote(word) + ")[\"\\s]");
                check = false;
                while ((line = br.readLine()) != null) {
                    // The previous line is prepended without a separator, so an entry split across
                    // two lines can still match.
                    Matcher matcher = pattern.matcher(prevLine + line); //ghép với dòng trước để bắt cả từ bị ngắt dòng
                    if (matcher.find()) {//Nếu khớp
                        check = true;
                        break;
                    }
                    prevLine = line;
                }
            } catch (IOException | RuntimeException | OutOfMemoryError ex) {
                ex.printStackTrace();
                // A read failure, runtime error or OutOfMemoryError makes the word count as
                // absent.
                return false;
            }
            try {
                br.close();
            } catch (IOException | RuntimeException | OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }
        return check;
    }

}
