/*
 * Part of the stand-in for Couchbase Lite's Android module (see AndroidContext): the SQLite
 * collations Couchbase Lite's schema and view queries name (REVID, JSON, JSON_ASCII, JSON_RAW),
 * which the Android module provides natively, written in Java for org.xerial's sqlite-jdbc.
 * It needs nothing from android.*.
 */
package com.couchbase.lite.android;

import org.sqlite.Collation;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Couchbase Lite's collation rules for JSON view keys and revision ids.
 * <ul>
 * <li>JSON: null &lt; false &lt; true &lt; numbers &lt; strings &lt; arrays &lt; objects; strings
 * by Unicode collation (lower case before upper case, then letters in alphabetical order).</li>
 * <li>JSON_ASCII: the same type order, strings by code point.</li>
 * <li>JSON_RAW: CouchDB's raw order: numbers &lt; false &lt; null &lt; true &lt; objects &lt;
 * arrays &lt; strings, strings by code point.</li>
 * <li>REVID: "generation-suffix" ids by generation number, then by suffix.</li>
 * </ul>
 * Arrays compare element by element (a shorter prefix first); objects compare key by key, then
 * value by value, in the order the JSON lists them.
 */
public class JsonCollations {

    public static final int MODE_UNICODE = 0;
    public static final int MODE_ASCII = 1;
    public static final int MODE_RAW = 2;

    private static final int TYPE_NULL = 0;
    private static final int TYPE_FALSE = 1;
    private static final int TYPE_TRUE = 2;
    private static final int TYPE_NUMBER = 3;
    private static final int TYPE_STRING = 4;
    private static final int TYPE_ARRAY = 5;
    private static final int TYPE_OBJECT = 6;

    // Rank of each type above in raw mode.
    private static final int[] RAW_RANK = {2, 1, 3, 0, 6, 5, 4};

    private static final Object FALSE = Boolean.FALSE;
    private static final Object TRUE = Boolean.TRUE;
    private static final Object NULL = new Object();

    public static void register(Connection connection) throws SQLException {
        Collation.create(connection, "JSON", new JsonCollation(MODE_UNICODE));
        Collation.create(connection, "JSON_ASCII", new JsonCollation(MODE_ASCII));
        Collation.create(connection, "JSON_RAW", new JsonCollation(MODE_RAW));
        Collation.create(connection, "REVID", new Collation() {
            @Override
            protected int xCompare(String rev1, String rev2) {
                return compareRevIds(rev1, rev2);
            }
        });
    }

    public static class JsonCollation extends Collation {
        private final int mMode;
        private final Collator mCollator;

        public JsonCollation(int mode) {
            mMode = mode;
            mCollator = Collator.getInstance(Locale.US);
            mCollator.setStrength(Collator.TERTIARY);
        }

        @Override
        protected int xCompare(String json1, String json2) {
            return compareJson(json1, json2);
        }

        public int compareJson(String json1, String json2) {
            return compareValues(new Parser(json1).parse(), new Parser(json2).parse());
        }

        @SuppressWarnings("unchecked")
        protected int compareValues(Object value1, Object value2) {
            int type1 = typeOf(value1);
            int type2 = typeOf(value2);
            if (type1 != type2) {
                return mMode == MODE_RAW ? sign(RAW_RANK[type1] - RAW_RANK[type2]) : sign(type1 - type2);
            }
            switch (type1) {
                case TYPE_NUMBER:
                    return Double.compare((Double) value1, (Double) value2);
                case TYPE_STRING:
                    return compareStrings((String) value1, (String) value2);
                case TYPE_ARRAY:
                case TYPE_OBJECT:
                    // Objects are lists of alternating keys and values.
                    List<Object> list1 = ((Container) value1).items;
                    List<Object> list2 = ((Container) value2).items;
                    int count = Math.min(list1.size(), list2.size());
                    for (int i = 0; i < count; i++) {
                        int result = compareValues(list1.get(i), list2.get(i));
                        if (result != 0) {
                            return result;
                        }
                    }
                    return sign(list1.size() - list2.size());
                default:
                    return 0;
            }
        }

        protected int compareStrings(String s1, String s2) {
            if (mMode == MODE_UNICODE) {
                int result = mCollator.compare(s1, s2);
                // Strings the collator finds equal but that differ still get a stable order.
                return result != 0 ? sign(result) : sign(s1.compareTo(s2));
            }
            return sign(compareCodePoints(s1, s2));
        }
    }

    public static int compareRevIds(String rev1, String rev2) {
        int dash1 = rev1.indexOf('-');
        int dash2 = rev2.indexOf('-');
        if (dash1 > 0 && dash2 > 0) {
            try {
                long generation1 = Long.parseLong(rev1.substring(0, dash1));
                long generation2 = Long.parseLong(rev2.substring(0, dash2));
                if (generation1 != generation2) {
                    return generation1 < generation2 ? -1 : 1;
                }
                return sign(rev1.substring(dash1 + 1).compareTo(rev2.substring(dash2 + 1)));
            } catch (NumberFormatException e) {
                // Not "generation-suffix": compared as plain text below.
            }
        }
        return sign(rev1.compareTo(rev2));
    }

    private static int compareCodePoints(String s1, String s2) {
        int i1 = 0;
        int i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            int c1 = s1.codePointAt(i1);
            int c2 = s2.codePointAt(i2);
            if (c1 != c2) {
                return c1 - c2;
            }
            i1 += Character.charCount(c1);
            i2 += Character.charCount(c2);
        }
        return (s1.length() - i1) - (s2.length() - i2);
    }

    private static int sign(int value) {
        return value < 0 ? -1 : (value > 0 ? 1 : 0);
    }

    private static int typeOf(Object value) {
        if (value == NULL) {
            return TYPE_NULL;
        } else if (value == FALSE) {
            return TYPE_FALSE;
        } else if (value == TRUE) {
            return TYPE_TRUE;
        } else if (value instanceof Double) {
            return TYPE_NUMBER;
        } else if (value instanceof String) {
            return TYPE_STRING;
        }
        return ((Container) value).object ? TYPE_OBJECT : TYPE_ARRAY;
    }

    private static class Container {
        final boolean object;
        final List<Object> items = new ArrayList<Object>();

        Container(boolean object) {
            this.object = object;
        }
    }

    /**
     * Minimal JSON reader for view keys: null/booleans become markers, numbers Double, strings
     * String, arrays and objects Containers (objects as alternating keys and values).
     */
    private static class Parser {
        private final String mText;
        private int mPos;

        Parser(String text) {
            mText = text;
        }

        Object parse() {
            skipSpace();
            if (mPos >= mText.length()) {
                return NULL;
            }
            char c = mText.charAt(mPos);
            switch (c) {
                case 'n':
                    mPos += 4;
                    return NULL;
                case 'f':
                    mPos += 5;
                    return FALSE;
                case 't':
                    mPos += 4;
                    return TRUE;
                case '"':
                    return parseString();
                case '[':
                case '{':
                    return parseContainer(c == '{');
                default:
                    return parseNumber();
            }
        }

        private Container parseContainer(boolean object) {
            Container container = new Container(object);
            char close = object ? '}' : ']';
            mPos++;
            while (true) {
                skipSpace();
                if (mPos >= mText.length()) {
                    return container;
                }
                char c = mText.charAt(mPos);
                if (c == close) {
                    mPos++;
                    return container;
                } else if (c == ',' || c == ':') {
                    mPos++;
                } else {
                    container.items.add(parse());
                }
            }
        }

        private Double parseNumber() {
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            try {
                return Double.valueOf(mText.substring(start, mPos));
            } catch (NumberFormatException e) {
                mPos = Math.max(mPos, start + 1);
                return 0.0;
            }
        }

        private String parseString() {
            StringBuilder sb = new StringBuilder();
            mPos++;
            while (mPos < mText.length()) {
                char c = mText.charAt(mPos++);
                if (c == '"') {
                    break;
                } else if (c == '\\' && mPos < mText.length()) {
                    char escaped = mText.charAt(mPos++);
                    switch (escaped) {
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(mText.substring(mPos, Math.min(mPos + 4, mText.length())), 16));
                            mPos += 4;
                            break;
                        default: sb.append(escaped);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }
    }
}
