/*
 * Date helpers that create a new SimpleDateFormat on every call, so no formatter is shared between
 * threads.
 */
package com.dalvovel.shop.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * "yyyy-MM-dd HH:mm:ss" 文本转为日期，无法解析时返回 null
     */
    public static Date strToDate(String str) {
        try {
            // Input that does not match the pattern returns null rather than throwing, so callers
            // must check for null.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 从 from 到 to 的整秒数
     */
    public static long diffSeconds(Date from, Date to) {
        // Integer division truncates toward zero: 1999 ms gives 1, and -1500 ms gives -1 when to
        // is earlier than from.
        return (to.getTime() - from.getTime()) / 1000;
    }
}
