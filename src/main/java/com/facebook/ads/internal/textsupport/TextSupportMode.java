/*
 * The test sets CLEAR_TEXT in AdSettings to make a load depend on cleartext traffic being allowed.
 */
package com.facebook.ads.internal.textsupport;

public enum TextSupportMode {
    NONE,
    /** The ads need cleartext (plain HTTP) traffic. */
    CLEAR_TEXT
}
