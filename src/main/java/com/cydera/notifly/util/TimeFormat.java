package com.cydera.notifly.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Short form of a post time in the user's format: the time of day when it is today, otherwise the
 * date.
 */
public class TimeFormat {

    public static CharSequence format(Context context, long time) {
        Date date = new Date(time);

        return DateUtils.isToday(time) ? DateFormat.getTimeFormat(context).format(date) : DateFormat.getDateFormat(context).format(date);
    }
}
