// Stand-in for the host's custom set: a named set of the objects of one prototype that a query finds, for which roles get permissions of their own.
// Its value (definition) is "com.cydevia.persistence.object.<prototype>(<query>)"; permission names refer to it as "@<id>".
package com.cydevia.platform.internal.security;

public class CustomSet {

    private final String id;
    private final String title;
    private final String value;

    public CustomSet(String id, String title, String value) {
        this.id = id;
        this.title = title;
        this.value = value;
    }

    /** A new set: its id is the title with each character that cannot stand in a permission name ('.', '@', brackets, blanks …) as '_'. */
    public CustomSet(String title, String value) {
        this(title.trim().replaceAll("[^A-Za-z0-9_-]", "_"), title, value);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    /** The prototype of the objects of the set. */
    public String getPrototype() {
        String plain = PersistencePermissionHelper.removeCustomSetFromName(value);
        return plain.startsWith(PersistencePermissionHelper.OBJECT_PREFIX) ? plain.substring(PersistencePermissionHelper.OBJECT_PREFIX.length()) : plain;
    }

    /** The query without brackets. */
    public String getUnwrappedQuery() {
        String cs = PersistencePermissionHelper.extractCustomSetFromName(value);
        return cs == null ? null : unwrap(cs);
    }

    public static String generateCustomSetValue(String prototype, String query) {
        return PersistencePermissionHelper.OBJECT_PREFIX + prototype + "(" + query + ")";
    }

    /** The custom set part without its outer brackets (unchanged where it has none). */
    public static String unwrap(String customSet) {
        return customSet.startsWith("(") && customSet.endsWith(")") ? customSet.substring(1, customSet.length() - 1) : customSet;
    }

    /** Whether the permission name holds an inline definition "(…)". */
    public static boolean isContainedIn(String permissionName) {
        String cs = PersistencePermissionHelper.extractCustomSetFromName(permissionName);
        return cs != null && cs.startsWith("(");
    }

    /** Whether the custom set part is enriched: "(.(query))" or "(.(@id))", the objects whose parent is in the inner set. */
    public static boolean isEnriched(String customSet) {
        String inner = unwrap(customSet);
        return !inner.equals(customSet) && inner.startsWith(".(") && inner.endsWith(")")
                && ("." + PersistencePermissionHelper.extractCustomSetFromName(inner)).equals(inner);
    }

    /** The inner query (or "@id") of an enriched custom set part; any other part unchanged. */
    public static String removeEnrichment(String customSet) {
        return isEnriched(customSet) ? unwrap(unwrap(customSet).substring(1)) : customSet;
    }
}
