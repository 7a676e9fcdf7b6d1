package com.common.commontool.util;

import java.util.regex.Pattern;

public final class RegexUtil {

    /** True when the whole input matches the regular expression. */
    public static boolean matches(String regex, CharSequence input) {
        return input != null && Pattern.matches(regex, input);
    }
}
