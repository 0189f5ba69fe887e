/*
 * Turns Chinese characters into lowercase, toneless pinyin with pinyin4j, leaving other characters
 * as they are. A shared instance is available through getInstance, but the constructor is public
 * too. Each call walks the input one char at a time.
 */
package com.base.util.character;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * ***************************************************
 * 汉字转拼音 (pinyin4j)
 */

public class CharacterParserUtil {
    private static CharacterParserUtil instance;
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    /**
     * The format outputs lowercase pinyin with no tone marks and writes ü as "v".
     */
    public CharacterParserUtil() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls don't create two.
     */
    public static synchronized CharacterParserUtil getInstance() {
        if (instance == null) instance = new CharacterParserUtil();
        return instance;
    }

    /**
     * 每个汉字换成其(第一个读音的)小写拼音，其他字符不变。如 "张三a" 得 "zhangsana"
     */
    public String getSelling(String chs) {
        StringBuilder sb = new StringBuilder();
        for (char c : chs.toCharArray()) {
            String[] pinyin = null;
            try {
                // pinyin4j returns null for characters with no pinyin, such as Latin letters and
                // digits.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For a character with several readings only the first is used, so sorting may follow
            // a different reading than intended.
            sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
        }
        return sb.toString();
    }
}
