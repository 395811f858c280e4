/*
 * Data holder for a named query string with a scope code and a default flag; all fields are public
 * and mutable, and toString renders them as one line.
 */
package com.cydevia.alm.tracker;

import org.jetbrains.annotations.NotNull;

public class SavedQuery {

    public static final int SCOPE_GLOBAL = 1;
    public static final int SCOPE_PROJECT = 2;
    public static final int SCOPE_USER = 3;

    public int scope;
    public String name;
    public String query;
    public boolean isDefault;

    public SavedQuery() {
        super();
    }

    public SavedQuery(int scope, @NotNull String name, @NotNull String query, boolean isDefault) {
        super();
        this.scope = scope;
        this.name  = name;
        this.query = query;
        this.isDefault = isDefault;
    }

    /**
     * Delegates with isDefault set to false.
     */
    public SavedQuery(int scope, @NotNull String name, @NotNull String query) {
        this(scope, name, query, false);
    }

    @Override
    public String toString() {
        String scopeStr = "";
        // A scope outside the three constants leaves scopeStr empty, so scope 0 with name "a" and
        // query "b" yields "Saved query  a b", with two spaces.
        switch (scope) {
            case SavedQuery.SCOPE_GLOBAL: scopeStr = "global"; break;
            case SavedQuery.SCOPE_PROJECT: scopeStr = "project"; break;
            case SavedQuery.SCOPE_USER: scopeStr = "user"; break;
        }
        return "Saved query " + scopeStr + " " + name + " " + query + (isDefault ? " (DEFAULT QUERY)" : "");
    }

}
