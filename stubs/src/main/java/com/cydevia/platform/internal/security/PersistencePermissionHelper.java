// Stand-in for the host's helper that takes permission names apart: "com.cydevia.persistence.object.<prototype>[<custom set>][.key.<field>].<action>",
// where the custom set part is an inline definition "(query)" (enriched: "(.(query))", the objects whose parent is in the set) or a reference "@id" in front ("@id[.key.<field>].<action>").
package com.cydevia.platform.internal.security;

public final class PersistencePermissionHelper {

    /** The start of the names of the permissions on objects. */
    public static final String OBJECT_PREFIX = "com.cydevia.persistence.object.";

    private static final String KEY = "key.";

    private PersistencePermissionHelper() {
    }

    /** The index of the bracket closing the one at open, or -1. */
    private static int closingBracket(String name, int open) {
        int depth = 0;
        for (int i = open; i < name.length(); i++) {
            if (name.charAt(i) == '(') {
                depth++;
            } else if (name.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /** The custom set part: the inline definition with its brackets, or the id of a reference (without "@"); null for a plain name. */
    public static String extractCustomSetFromName(String name) {
        int open = name.indexOf('(');
        if (open >= 0) {
            int close = closingBracket(name, open);
            if (close > 0) {
                return name.substring(open, close + 1);
            }
        }
        int at = name.indexOf('@');
        if (at >= 0) {
            int end = name.indexOf('.', at);
            return name.substring(at + 1, end < 0 ? name.length() : end);
        }
        return null;
    }

    /** The name without its custom set part (a reference goes with the dot after it). */
    public static String removeCustomSetFromName(String name) {
        String cs = extractCustomSetFromName(name);
        if (cs == null) {
            return name;
        }
        if (cs.startsWith("(")) {
            return name.contains("." + cs) ? name.replace("." + cs, "") : name.replace(cs, "");
        }
        String ref = "@" + cs;
        return name.contains(ref + ".") ? name.replace(ref + ".", "") : name.replace(ref, "");
    }

    /** Where the part after the custom set (key and action) starts. */
    private static int tailStart(String name) {
        String cs = extractCustomSetFromName(name);
        if (cs == null) {
            return 0;
        }
        return cs.startsWith("(") ? name.indexOf(cs) + cs.length() : name.indexOf("@" + cs) + cs.length() + 1;
    }

    /** The prototype of a permission on objects, or null. */
    public static String extractPrototypeFromName(String name) {
        String plain = removeCustomSetFromName(name);
        if (!plain.startsWith(OBJECT_PREFIX)) {
            return null;
        }
        String rest = plain.substring(OBJECT_PREFIX.length());
        int dot = rest.indexOf('.');
        return dot < 0 ? rest : rest.substring(0, dot);
    }

    /** What follows the prototype (e.g. "read" or "key.status.modify"); empty where the name has not the prototype. */
    public static String getPartsAfterPrototype(String name, String prototype) {
        String plain = removeCustomSetFromName(name);
        String head = OBJECT_PREFIX + prototype + ".";
        return prototype != null && plain.startsWith(head) ? plain.substring(head.length()) : "";
    }

    /** The last part of the name. */
    public static String extractActionFromName(String name) {
        String tail = name.substring(tailStart(name));
        return tail.substring(tail.lastIndexOf('.') + 1);
    }

    /** The field of a per-field permission ("….key.<field>.<action>"), or null. */
    public static String extractKeyFromName(String name) {
        String tail = name.substring(tailStart(name));
        int key = tail.startsWith(KEY) ? 0 : tail.indexOf("." + KEY) + 1;
        if (key <= 0 && !tail.startsWith(KEY)) {
            return null;
        }
        String field = tail.substring(key + KEY.length());
        int dot = field.indexOf('.');
        return dot < 0 ? field : field.substring(0, dot);
    }

    /** The name without ".key.<field>". */
    public static String removeKeyFromName(String name) {
        String key = extractKeyFromName(name);
        if (key == null) {
            return name;
        }
        int start = tailStart(name);
        String tail = name.substring(start);
        tail = tail.startsWith(KEY + key) ? tail.substring((KEY + key).length()) : tail.replace("." + KEY + key, "");
        if (start > 0 && tail.startsWith(".") && name.charAt(start - 1) == '.') {
            tail = tail.substring(1);
        }
        return name.substring(0, start) + tail;
    }

    /** The name without its last part. */
    public static String removeActionFromName(String name) {
        int start = tailStart(name);
        String tail = name.substring(start);
        int dot = tail.lastIndexOf('.');
        if (dot >= 0) {
            return name.substring(0, start) + tail.substring(0, dot);
        }
        // only the action follows the custom set (or there is nothing but the action)
        return start > 0 && name.charAt(start - 1) == '.' ? name.substring(0, start - 1) : name.substring(0, start);
    }

    /** The name of the permission on the objects of the custom set: "@id[.key.<field>].<action>". */
    public static String constructCustomSetPermissionName(String customSetId, String key, String action) {
        return "@" + customSetId + (key != null ? "." + KEY + key : "") + "." + action;
    }
}
