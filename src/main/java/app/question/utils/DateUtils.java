/*
 * Reformats a timestamp string by parsing it with the seconds pattern and printing it without
 * seconds, in the China locale.
 */
package app.question.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @desc 时间显示格式
 */

public class DateUtils {

    private static final String SOURCE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String TARGET_PATTERN = "yyyy-MM-dd HH:mm";

    /** "yyyy-MM-dd HH:mm:ss" 显示为 "yyyy-MM-dd HH:mm"；无法解析的时间原样返回 */
    public static String format(String time) {
        // Null and empty input both give an empty string, not the input.
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        try {
            // Both formatters are made on each call, so no formatter instance is shared between
            // threads.
            Date date = new SimpleDateFormat(SOURCE_PATTERN, Locale.CHINA).parse(time);
            return new SimpleDateFormat(TARGET_PATTERN, Locale.CHINA).format(date);
        } catch (ParseException e) {
            return time;
        }
    }
}
