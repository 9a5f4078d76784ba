package com.ixmevex.hoochat.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class RegexValidateUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * False for null, empty or anything not shaped like name@domain.tld.
     */
    public static boolean checkEmail(String email) {
        return !TextUtils.isEmpty(email) && EMAIL.matcher(email.trim()).matches();
    }
}
