/*
 * Formats the current moment as yyyy-MM-dd HH:mm:ss in the default time zone, using a new
 * formatter on each call.
 */
package app.collection.data.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @desc 操作时间
 */

public class OperateTime {

    /** 当前时间 "yyyy-MM-dd HH:mm:ss" */
    public String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
