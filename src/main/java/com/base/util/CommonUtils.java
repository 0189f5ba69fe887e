package com.base.util;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具: JSON、时区、字符串
 */
public class CommonUtils {

    public static String beanToJson(Object bean) {
        return JSON.toJSONString(bean);
    }

    public static <T> T jsonToBean(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    /**
     * 时区转换: 返回的时刻在oldZone的钟点 = date在newZone的钟点 (null为系统时区)
     */
    public static Date changeDateTimezone(Date date, String oldZone, String newZone) {
        // Offsets are taken at the date's own instant, so daylight saving counts. Example: newZone
        // UTC+8 and oldZone UTC add 8 hours, so the result read in UTC shows the UTC+8 wall clock.
        return new Date(date.getTime() + zone(newZone).getOffset(date.getTime()) - zone(oldZone).getOffset(date.getTime()));
    }

    /**
     * 把date在oldZone显示的钟点当作newOffset(目标时区的原始偏移,毫秒)时区的钟点, 返回该时刻
     */
    public static Date changeDateTimezone(Date date, String oldZone, Long newOffset) {
        // Adding the old offset gives the wall clock as if UTC; subtracting newOffset gives the
        // instant with that clock in the target zone. Example: oldZone UTC+8 and newOffset 0 add 8
        // hours.
        return new Date(date.getTime() + zone(oldZone).getOffset(date.getTime()) - newOffset);
    }

    private static TimeZone zone(String id) {
        // An unrecognised zone id makes TimeZone.getTimeZone fall back to GMT.
        return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    /**
     * "\\u4e2d" 形式的转义还原为字符
     */
    public static String unicode2Str(String str) {
        // Matches a backslash, "u" and exactly four hex digits. Each escape becomes one char, so a
        // surrogate pair needs two escapes.
        Matcher matcher = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find())
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 前面补0到length位
     */
    public static String autoGeneric0Before(String str, int length) {
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < length) sb.insert(0, '0');
        return sb.toString();
    }
}
