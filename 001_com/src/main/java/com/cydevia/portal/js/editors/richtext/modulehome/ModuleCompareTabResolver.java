/*
 * Keeps which compare tab is selected and whether the merge sidebar is open, and maps this state
 * to and from a URL-style parameter map. The constructor reads "compareTab" through
 * CompareTabs.getById and keeps "sidebar" as the raw string. The setters and merge toggles change
 * the state in memory. resolveUrlParameters writes the state back into a caller-supplied map.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleCompareTabResolver {
    @NotNull private CompareTabs compareTab;
    /**
     * Null means the merge sidebar is closed; "merge" is the only value the class treats as open.
     * Any other value read from the URL counts as closed.
     */
    @Nullable private String sidebar;

    public ModuleCompareTabResolver(Map<String, String> parameters) {
        // A missing key passes null to getById, so the result for an absent parameter depends on
        // that lookup.
        compareTab = CompareTabs.getById(parameters.get("compareTab"));
        sidebar = parameters.get("sidebar");
    }

    public void setCompareTab(@NotNull final CompareTabs compareTab) {
        this.compareTab = compareTab;
    }

    @NotNull
    public CompareTabs getCompareTab() {
        return compareTab;
    }

    public boolean isMerge() {
        // The constant-first comparison makes a null sidebar return false instead of throwing.
        return "merge".equals(sidebar);
    }

    public void activateMerge() {
        sidebar = "merge";
    }

    public void dismissMerge() {
        sidebar = null;
    }

    /**
     * Flips between "merge" and null, so a sidebar value that was neither, such as "foo", becomes
     * "merge" on the first switch.
     */
    public void switchMerge() {
        if (isMerge()) {
            dismissMerge();
        } else {
            activateMerge();
        }
    }

    public boolean isWorkItems() {
        if (compareTab == CompareTabs.wi) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isDocument() {
        if (compareTab == CompareTabs.document) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isWorkItemsOld() {
        if (compareTab == CompareTabs.wiOld) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFields() {
        if (compareTab == CompareTabs.fields) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isViewSelection() {
        if (compareTab == CompareTabs.viewSelection) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Changes the given map in place, adding or removing only the "compareTab" and "sidebar" keys
     * and leaving every other entry untouched.
     */
    public void resolveUrlParameters(Map<String, String> parameters) {
        // The document tab is written by dropping the parameter, so a URL without "compareTab"
        // must resolve back to document. viewSelection has no id and is written the same way;
        // wiOld falls to the default and writes its own id.
        switch (compareTab) {
            case document:
            case viewSelection:
                parameters.remove("compareTab");
                break;
            case wi:
                parameters.put("compareTab", CompareTabs.wi.getId());
                break;
            case fields:
                parameters.put("compareTab", CompareTabs.fields.getId());
                break;
            default:
                parameters.put("compareTab", compareTab.getId());
                break;
        }

        // The sidebar is written only as "merge" or removed, so an unrecognised sidebar value from
        // the constructor, such as "foo", is dropped on the next write.
        if (isMerge()) {
            parameters.put("sidebar", "merge");
        } else {
            parameters.remove("sidebar");
        }
    }
}
