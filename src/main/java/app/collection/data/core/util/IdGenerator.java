/*
 * Builds 12-digit group numbers shown in blocks of four, and formats the current time as
 * yyyy-MM-dd HH:mm:ss.
 */
package app.collection.data.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * @desc 任务（组）编号与时间戳的生成
 */

public class IdGenerator {

    private static final int GROUP_SIZE = 4;

    private final Random random = new Random();

    /** 12 位数字的组号，每 4 位以空格隔开显示 */
    public String generateGroupNumber() {
        long time = System.currentTimeMillis() % 100000000L;
        // The last 8 digits of the epoch millisecond clock, zero-padded, followed by a zero-padded
        // random number from 0 to 9999, give exactly 12 digits.
        String digits = String.format(Locale.US, "%08d%04d", time, random.nextInt(10000));
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before indices 4 and 8, so 123456789012 becomes 1234 5678 9012.
            if (i > 0 && i % GROUP_SIZE == 0) {
                builder.append(' ');
            }
            builder.append(digits.charAt(i));
        }
        return builder.toString();
    }

    /** 当前时间 "yyyy-MM-dd HH:mm:ss" */
    public String createTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
