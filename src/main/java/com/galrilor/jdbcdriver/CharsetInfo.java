/*
 * Holds one charset name, fixed at construction and returned unchanged by getCharset.
 */
package com.galrilor.jdbcdriver;

/**
 * Names the charset of the text a socket carries.
 */
class CharsetInfo {

    private final String charset;

    CharsetInfo(String charset) {
        this.charset = charset;
    }

    String getCharset() {
        return charset;
    }
}
