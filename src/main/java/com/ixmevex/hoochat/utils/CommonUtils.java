package com.ixmevex.hoochat.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date texts and the comma-separated lists (tags, image URLs) that the server stores.
 */
public class CommonUtils {

    /**
     * A date for file names, e.g. "20240131-235959".
     */
    public static String formateDate(Date date) {
        return formateDate(date, "yyyyMMdd-HHmmss");
    }

    public static String formateDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.US).parse(text);
    }

    /**
     * The request time sent with every API call.
     */
    public static String formateSignDate(Date date) {
        return formateDate(date, "yyyyMMddHHmmss");
    }

    /**
     * activetime is the last activity in millis since the epoch. Within ten minutes the user is
     * "Online", within a day "Active ... ago"; older, unknown or unreadable times give "" (offline).
     */
    public static String getOnlineStatus(String activetime) {
        long time;
        try {
            time = Long.parseLong(activetime);
        } catch (NumberFormatException e) {
            return "";
        }
        long diff = System.currentTimeMillis() - time;
        if (diff < 10 * 60 * 1000) {
            return "Online";
        } else if (diff < 24 * 3600 * 1000) {
            return "Active " + BasisTimesUtils.getTimeStateNew(activetime);
        }
        return "";
    }

    /**
     * "a,b" gives a new mutable [a, b]; null or "" gives an empty list.
     */
    public static List<String> parseTags(String csv) {
        List<String> tags = new ArrayList<>();
        if (!TextUtils.isEmpty(csv)) {
            for (String tag : csv.split(",")) {
                if (!TextUtils.isEmpty(tag.trim())) {
                    tags.add(tag.trim());
                }
            }
        }
        return tags;
    }

    public static String convertTagsToStr(List<String> tags) {
        return TextUtils.join(",", tags);
    }

    public static String convertImgsToStr(List<String> imgs) {
        return TextUtils.join(",", imgs);
    }
}
