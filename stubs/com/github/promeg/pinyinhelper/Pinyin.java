/*
 * Stand-in for TinyPinyin's Pinyin (com.github.promeg:tinypinyin), which no registry here serves.
 * It hands on to pinyin4j: upper-case pinyin without tone for a Chinese character, the character
 * itself otherwise.
 */
package com.github.promeg.pinyinhelper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public final class Pinyin {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static String toPinyin(char c) {
        try {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (pinyin != null && pinyin.length > 0) {
                return pinyin[0];
            }
        } catch (Exception ignored) {
        }
        return String.valueOf(c);
    }
}
