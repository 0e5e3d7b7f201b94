/*
 * Converts between Date and String with a pattern, and shifts dates by days or hours. Each call
 * builds its own SimpleDateFormat or Calendar, so no state is shared between calls.
 */
package com.zj.appframework.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils {

    /**String按format格式解析为Date,失败时返回null
     * @param dateStr
     * @param format   日期格式
     */
    public static Date parse(String dateStr,String format){
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
            // Unparseable text or an invalid pattern is caught here and null is returned, so
            // callers must check the result.
            date = sdf.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 根据format格式将date变成string,date为null时使用当前时间
     * @param date
     * @param format
     * @return
     */
    public static String toString(Date date, String format){
        Date dateValue ;
        // A null date means now, so toString(null, pattern) formats the current time.
        if (date == null) {
            dateValue = new Date();
        }else{
            dateValue = date;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.CHINA);
        return formatter.format(dateValue);
    }

    /**
     * 按天数偏移日期,并将时分秒置零
     * @param date
     * @param offset 偏移天数
     * @return
     */
    public static Date getOffsetDate( Date date, int offset ){
        Calendar ca =new GregorianCalendar();
        ca.setTime(date);
        ca.add(Calendar.DAY_OF_MONTH, offset);

        // Clearing the time fields after the add gives midnight in the default time zone. For
        // example, the last day of a month at 15:30 with offset 1 becomes the first of the next
        // month at 00:00.
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);
        return ca.getTime();
    }

    /**
     * 处理小时数量的偏移
     * @param date
     * @param offset
     * @return
     */
    public static Date getOffsetHour(Date date,int offset){
        Calendar ca =new GregorianCalendar();
        ca.setTime(date);
        // Hours carry over into days, and minutes and seconds are kept. A negative offset goes
        // back in time.
        ca.add(Calendar.HOUR_OF_DAY, offset);
        return ca.getTime();
    }

}
