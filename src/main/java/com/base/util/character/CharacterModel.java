/*
 * Holds a display name, a number and the name's pinyin for sorting. It has no setters, so values
 * are fixed at construction.
 */
package com.base.util.character;

/**
 * ***************************************************
 * 排序实体: key 显示名称，value 号码，keySortKey 名称的拼音
 */

public class CharacterModel {
    private String key;
    private String value;
    private String keySortKey;

    public CharacterModel(String key, String value, String keySortKey) {
        this.key = key;
        this.value = value;
        this.keySortKey = keySortKey;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getKeySortKey() {
        return keySortKey;
    }
}
