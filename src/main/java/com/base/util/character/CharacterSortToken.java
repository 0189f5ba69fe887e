package com.base.util.character;

/**
 * ***************************************************
 * 拼音
 */

public class CharacterSortToken {

    /**
     * 拼音首字母
     */
    public String simpleSpell = "";

    /**
     * 拼音全拼
     */
    public String wholeSpell = "";

    /**
     * 汉字全名
     */
    public String chName = "";
}
