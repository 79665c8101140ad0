/*
 * Jackson-mapped model of an activation flow: a list of pages, two footer actions and a loose i18n
 * map, all Serializable so the whole object can be passed around. Each nested class keeps its raw
 * "type" string and converts it through a getType method. That method's fromString scans the enum
 * ids and falls back to Unknown, so unexpected server values never throw. Form fields sit in a
 * name-keyed map and carry an order value that Field's compareTo sorts by.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivationInfo implements Serializable {
    @JsonProperty("i18n")
    public Map<String, Object> i18n;

    @JsonProperty("pages")
    public List<ActivationType> pages;

    @JsonProperty("left_footer_action")
    public Footer leftFooter;

    @JsonProperty("right_footer_action")
    public Footer rightFooter;

    /**
     * Page kinds; id holds the exact wire string each constant matches.
     */
    public static enum Type implements Serializable {
        Text("text"),
        Standard("standard"),
        ThirdPartyLogin("third_party_login"),
        PublicLogin("public_login"),
        Sso("sso"),
        Unknown("unknown");

        public String id;

        Type(String id) {
            this.id = id;
        }

        /**
         * Case-sensitive linear scan. "SSO", null (equals(null) is false) and the literal
         * "unknown" all give Unknown.
         */
        public static Type fromString(String type) {
            Type[] types = Type.values();
            for (Type t : types) {
                if (t.id.equals(type)) {
                    return t;
                }
            }
            return Unknown;
        }
    }

    public static class Footer implements Serializable {
        @JsonProperty("type")
        public String type;

        @JsonProperty("error")
        public String error;

        @JsonProperty("email")
        public String email;

        @JsonProperty("url")
        public String url;

        @JsonProperty("title")
        public String title;

        @JsonProperty("subject")
        public String subject;

        @JsonProperty("body")
        public String body;

        /**
         * Converted on each call from the raw string, so an unrecognised type reads as Unknown
         * rather than failing deserialization.
         */
        public FooterType getType() {
            return FooterType.fromString(type);
        }

        public enum FooterType implements Serializable {
            Email("email"),
            Url("url"),
            Unknown("unknown");

            public String id;

            FooterType(String id) {
                this.id = id;
            }

            public static FooterType fromString(String type) {
                FooterType[] types = FooterType.values();
                for (FooterType t : types) {
                    if (t.id.equals(type)) {
                        return t;
                    }
                }
                return Unknown;
            }
        }
    }

    /**
     * One page of the flow; every field is optional on the wire and stays null, or false for
     * legacy_mode, when absent.
     */
    public static class ActivationType implements Serializable {
        @JsonProperty("type")
        public String type;

        @JsonProperty("text")
        public String text;

        @JsonProperty("title")
        public String title;

        @JsonProperty("form_title")
        public String formTitle;

        /**
         * HashMap keeps no order, so display order has to come from each Field's order value
         * rather than from iteration.
         */
        @JsonProperty("form")
        public HashMap<String, Field> form;

        @JsonProperty("endpoint")
        public String endpoint;

        @JsonProperty("legacy_mode")
        public boolean legacy_mode;

        public Type getType() {
            return Type.fromString(type);
        }
    }

    public static class Field implements Serializable, Comparable<Field> {
        @JsonProperty("title")
        public String title;

        @JsonProperty("type")
        public String type;

        @JsonProperty("values")
        public List<Value> values;

        @JsonProperty("placeholder")
        public String placeholder;

        /**
         * A missing key leaves the primitive at 0, so such fields sort before any with a positive
         * order.
         */
        @JsonProperty("order")
        public int order;

        public FieldType getType() {
            return FieldType.fromString(type);
        }

        public enum FieldType implements Serializable {
            Textfield("textfield"),
            Number("number"),
            Password("password"),
            Email("email"),
            Select("select"),
            Unknown("unknown");

            public String id;

            FieldType(String id) {
                this.id = id;
            }

            /**
             * Same exact-match rule as Type.fromString: anything but the five listed ids,
             * including null, yields Unknown.
             */
            public static FieldType fromString(String type) {
                FieldType[] types = FieldType.values();
                for (FieldType t : types) {
                    if (t.id.equals(type)) {
                        return t;
                    }
                }
                return Unknown;
            }
        }

        /**
         * Integer.compare avoids the overflow that subtracting two orders could hit; orders 2 and
         * 5 give a negative result, and equal orders compare as 0.
         */
        @Override
        public int compareTo(Field another) {
            return Integer.compare(this.order, another.order);
        }
    }

    /**
     * One entry of a field's values list, pairing an identifier with its text.
     */
    public static class Value implements Serializable {
        @JsonProperty("identifier")
        public String identifier;

        @JsonProperty("text")
        public String text;
    }
}
