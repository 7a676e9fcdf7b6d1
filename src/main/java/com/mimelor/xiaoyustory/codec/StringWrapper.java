/*
 * Boxes one String in a public mutable field, starting from the constructor value.
 */
package com.mimelor.xiaoyustory.codec;

/**
 * 封装字符串
 */

public final class StringWrapper {
    public String value = null;

    public StringWrapper(String s) {
        this.value = s;
    }
}
