/*
 * Builds a model whose index letter comes from the name's first character, or from the value's
 * when the name is null or blank; sortLetters stays null when both are blank.
 */
package com.base.util.character;

/**
 * ***************************************************
 * 带汉字转拼音实体
 */

public class CharacterSortModel extends CharacterModel {

    public String sortLetters;  //显示的拼音
    public CharacterSortToken sortToken = new CharacterSortToken();


    public CharacterSortModel(String value, String sortKey, String name) {
        super(value, sortKey, name);
        String str = CharacterQuerySort.getSortLetterBySortKey(name);
        this.sortLetters = str != null ? str : CharacterQuerySort.getSortLetterBySortKey(value);
    }


}
