/*
 * Orders CharacterSortModel items by sortLetters: "@" comes before every other letter, "#" comes
 * after every other letter, and all other letters compare as plain strings.
 */
package com.base.util.character;

import java.util.Comparator;

/**
 * ***************************************************
 * 拼音比较
 */

public class CharacterComparator implements Comparator<CharacterSortModel> {


    public int compare(CharacterSortModel o1, CharacterSortModel o2) {
        // 这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
        if (o1.sortLetters.equals(o2.sortLetters)) {
            // Equal letters are checked first, so two "@" or two "#" entries tie here and never
            // reach the ordering branches below.
            return 0;
        } else if (o1.sortLetters.equals("@")
                || o2.sortLetters.equals("#")) {
            return -1;
        } else if (o1.sortLetters.equals("#")
                || o2.sortLetters.equals("@")) {
            return 1;
        } else {
            return o1.sortLetters.compareTo(o2.sortLetters);
        }
    }
}
