/*
 * Converts text between halfwidth ASCII and Unicode fullwidth forms by a fixed per-character
 * offset, and fits strings to a display width where Latin-1 characters count as one column and
 * others as two.
 */
package com.sankuai.common.utils;

public class MtTextUtils {

    public static String toSBC(CharSequence str) {
        char[] c = new char[str.length()];
        for (int i = 0, len = str.length(); i < len; i++) {
            c[i] = str.charAt(i);
            // Space maps to the ideographic space and printable ASCII shifts by the fullwidth
            // offset, e.g. '!' (33) becomes 65281; control characters and DEL stay unchanged.
            if (c[i] == 32) {
                c[i] = 12288;
            } else if (c[i] < 127 && c[i] > 32) {
                c[i] += 65248;
            }
        }
        return new String(c);
    }

    /**
     * 全角转半角
     */
    public static String toDBC(CharSequence str) {
        char[] c = new char[str.length()];
        for (int i = 0, len = str.length(); i < len; i++) {
            c[i] = str.charAt(i);
            if (c[i] == 12288) {
                c[i] = 32;
            } else if (c[i] > 65280 && c[i] < 65375) {
                c[i] -= 65248;
            }
        }
        String strReturn = new String(c);
        strReturn = strReturn.replaceAll("。", ".");
        return strReturn;
    }

    public static final String formatLength(String str, int length) {
        StringBuilder builder = new StringBuilder();
        char[] cs = str.toCharArray();
        int count = 0;
        for (int i = 0, n = cs.length; i < n; i++) {
            int c = cs[i];
            if (c <= 255) {
                count++;
                // Reaching the width exactly keeps the character only if it is the last; otherwise
                // an ellipsis replaces it, e.g. ("abc", 2) gives "a…".
                if (count == length) {
                    if (i == n - 1) {
                        builder.append((char) c);
                    } else {
                        builder.append("\u2026");
                    }
                    break;
                }
                if (count >= length) {
                    break;
                }
                builder.append((char) c);
            } else {
                // A wide character that overshoots the width becomes an ellipsis, e.g. ("中文", 3)
                // gives "中…".
                count += 2;
                if (count == length) {
                    if (i == n - 1) {
                        builder.append((char) c);
                    } else {
                        builder.append("\u2026").append(" ");
                    }
                    break;
                }
                if (count >= length) {
                    builder.append("\u2026");
                    break;
                }
                builder.append((char) c);
            }
        }
        // Short results are padded with spaces up to the width, e.g. ("abc", 5) gives "abc" plus
        // two spaces.
        for (int i = count; i < length; ++i) {
            builder.append(" ");
        }

        return builder.toString();
    }

}
