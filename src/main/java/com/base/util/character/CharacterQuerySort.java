/*
 * Derives an index letter from a key and filters CharacterSortModel lists by a typed query. The
 * letter helpers upper-case the first character and keep it only when it is A to Z; otherwise they
 * return "#", which CharacterComparator sorts last. search builds a new list and leaves sources
 * unchanged. Input that starts with a digit, "+" or "/" is matched against each item's value, and
 * any other input against its key and spelling fields.
 */
package com.base.util.character;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ***************************************************
 * 汉字转拼音、排序、搜索
 */

public class CharacterQuerySort {

    private static CharacterParserUtil characterParser = CharacterParserUtil
            .getInstance();
    private static String chReg = "[\\u4E00-\\u9FA5]+";

    /**
     * Returns null for a null or blank key, so a caller can fall back to another field; " zhang"
     * gives "Z", while "张" or "9" gives "#".
     */
    public static String getSortLetterBySortKey(String key) {
        if (key == null || "".equals(key.trim()))
            return null;
        // 取首字符并转为大写
        String str = key.trim().substring(0, 1).toUpperCase(Locale.CHINESE);
        if (str.matches("[A-Z]")) {
            return str.toUpperCase(Locale.CHINESE);
        } else {
            return "#";
        }
    }

    /**
     * 获取拼音的首字母，首字母是英文则显示，否则显示#
     *
     * @param str
     * @return
     */
    public static String getSortLetter(String str) {
        if (str == null) {
            return "#";
        }
        // 取拼音首字符并转为大写
        str = characterParser.getSelling(str).substring(0, 1).toUpperCase(Locale.CHINESE);
        if (str.matches("[A-Z]")) {
            return str.toUpperCase(Locale.CHINESE);
        } else {
            return "#";
        }
    }

    /**
     * 获取输入的查询内容符合条件的集合
     *
     * @param input 输入内容
     * @param sources 源
     * @return
     */
    public static List<CharacterSortModel> search(String input, List<CharacterSortModel> sources) {
        List<CharacterSortModel> models = new ArrayList<>();
        // 电话号码
        if (input.matches("^([0-9]|[/+]).*")) {
            // Reached when the input starts with a digit, "+" or "/", such as "+86" or "0571"; an
            // empty input fails the pattern, which needs one character, and takes the name branch.
            for (CharacterSortModel item : sources) {
                if (item.getValue() != null && item.getValue().contains(input)) {
                    if (!models.contains(item)) {
                        models.add(item);
                        continue;
                    }
                }
            }
            // 汉字
        } else {
            // Every comparison is lower-cased, and the sort key also has its spaces removed, so a
            // sort key of "Zhang San" becomes "zhangsan" and matches "zhangs". An empty input
            // matches every item whose value and key are non-null.
            for (CharacterSortModel item : sources) {
                //Name 包含输入的字段 或者 Key 包含输入字段
                if (item.getValue() != null && item.getKey() != null
                        && (item.getKey().toLowerCase(Locale.CHINESE).contains(input.toLowerCase(Locale.CHINESE))
                        || item.getKeySortKey().toLowerCase(Locale.CHINESE).replace(" ", "").contains(input.toLowerCase(Locale.CHINESE))
                        || item.sortToken.simpleSpell.toLowerCase(Locale.CHINESE).contains(input.toLowerCase(Locale.CHINESE))
                        || item.sortToken.wholeSpell.toLowerCase(Locale.CHINESE).contains(input.toLowerCase(Locale.CHINESE)))) {
                    if (!models.contains(item)) {
                        models.add(item);
                    }
                }
            }
        }
        return models;
    }


}
