/*
 * Builds display strings from epoch milliseconds or second counts with SimpleDateFormat, in the
 * device's default time zone. The main method, longToTimeString, picks a relative label for a
 * timestamp by comparing it with the current time and with today's midnight. The other methods
 * format a date or a duration directly. Each call creates its own formatter, so the methods share
 * no state.
 */
package com.talvavia.fun.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	public static String longToTimeString(long time) {
		Date date = new Date(time);
		String dateTime = new SimpleDateFormat("yyyy-MM-dd").format(date); // 1998-05-12
		String hourTime = new SimpleDateFormat("HH:mm").format(date);// 20:20

		date = new Date();
		long now = date.getTime();
		String curDateTime = new SimpleDateFormat("yyyy-MM-dd").format(date); 

		// Today's midnight in local time. It sets the "today" and "yesterday" windows below.
		long cTime = Timestamp.valueOf(curDateTime + " 00:00:00").getTime();

		if (now - time < 60 * 1000) {// 刚才(一分钟内)
			hourTime = "刚刚";
		} else if (now - time < 60 * 60 * 1000) {// 多少分钟前(一小时内)
			// For example, a gap of 150000 ms gives 2 minutes. The clamp keeps the label between 1
			// and 59 minutes.
			long minute = (now - time) / (60 * 1000);
			if (minute <= 0) {
				minute = 1;
			}
			if (minute >= 60) {
				minute = 59;
			}
			hourTime = minute + "分钟前";
		} else if (now - time < 2 * 60 * 60 * 1000) {// 多少个小时(两个小时内)
			hourTime = "1小时前";
		} else if (time - cTime >= 0 && time - cTime <= 24 * 60 * 60 * 1000d) {// 今天: 20:40
		} else if (cTime - time <= 24 * 60 * 60 * 1000d) { // 昨天 11:40
			hourTime = "昨天 " + hourTime;
		} else {// 05-12
			// Older times show only month and day: "1998-05-12".substring(5) gives "05-12".
			hourTime = dateTime.substring(5);
		}
		return hourTime;
	}
	
	
	public static String endTime2String(long endTime) {
		return new SimpleDateFormat("yyyy年MM月dd日").format(new Date(endTime));
	}

	public static String longToStandardTimeString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static String currentStandardTimeString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
    /**
     * 以秒为单位返回时间长度
     */
    public static String secondsToDuration(long timeSecond) {
        String timeString=null;
        // Seconds under an hour are floored to whole minutes, so 59 gives "0分钟". For 3725 seconds
        // the result is "1小时2分钟".
        if (timeSecond < 3600) {
            timeString = timeSecond / 60 + "分钟";
        } else {
            timeString = (timeSecond / 3600)
                    + "小时" + (timeSecond % 3600) / 60 + "分钟";
        }
        return timeString;
    }

}
