/*
 * Static helpers that turn null boxed values and null strings into defaults and test strings for
 * emptiness; the private constructor keeps the class from being instantiated.
 */
package com.lorsavia.webreader.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * General null-safe helper methods.
 */
public final class Values {

    private Values() {
    }

    public static int toInt(Integer value) {
        return toIntOrDefault( value, 0 );
    }

    public static int toIntOrDefault(Integer value, int defaultVal) {
        return ( value == null ) ? defaultVal : value;
    }

    public static boolean isNotEmpty(String s) {
        return (( s != null) && (s.length() > 0));
    }

    public static boolean isEmpty(String string) {
        return (( string == null) || (string.length() == 0));
    }

    /**
     * Unlike isNotEmpty, this counts an empty string as present and the text "null" in any case as
     * absent: isPresent("") is true and isPresent("NULL") is false.
     */
    public static boolean isPresent( String s ) {
        return (( s != null ) && (!s.equalsIgnoreCase("null")));
    }

    public static String orEmpty( String s ) {
        return orDefault( s, "" );
    }

    public static String orDefault( String s, String defaultValue ) {
        return (( s != null ) ? s : defaultValue );
    }

    public static boolean toBoolean(Boolean value) {
        return toBooleanOrDefault( value, false );
    }

    public static boolean toBooleanOrDefault(Boolean value, boolean defaultValue ) {
        return (( value == null ) ? defaultValue : value );
    }

    public static String formatDate(String format, Date date) {
        // Builds a new SimpleDateFormat on each call, so no formatter state is shared between
        // calls or threads.
        return new SimpleDateFormat(format).format(date);
    }
}
