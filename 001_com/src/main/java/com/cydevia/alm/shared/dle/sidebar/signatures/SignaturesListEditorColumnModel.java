/*
 * Describes three editor columns, in the order icon, name and verdict. Only name and verdict are
 * expandable, no column has a label or an explicit size, and rows are removable, high and not in a
 * fixed layout.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.editor.ListEditorModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignaturesListEditorColumnModel implements ListEditorModel.ListEditorColumnModel {
    @NotNull
    public static final String COLUMN_ICON = "icon";
    @NotNull
    public static final String COLUMN_NAME = "name";
    @NotNull
    public static final String COLUMN_VERDICT = "verdict";

    @NotNull
    private final List<String> ids = new ArrayList<String>();

    /**
     * Holds only the name and verdict keys; icon is absent, so isExpandable returns false for it.
     */
    @NotNull
    Map<String, Boolean> expandables = new HashMap<String, Boolean>();
    /**
     * Set from the map size after filling, which is 2.
     */
    private int expandableNum;

    public SignaturesListEditorColumnModel() {
        createIdList();
        initExpandables();
    }

    @Override
    public @NotNull List<String> getIds() {
        return ids;
    }

    @Override
    public @Nullable String getLabel(@NotNull String id) {
        return null;
    }

    @Override
    public boolean isExpandable(@NotNull String id) {
        // The containsKey check comes first, so an unknown id returns false instead of unboxing a
        // null Boolean.
        if (expandables.containsKey(id) && expandables.get(id).booleanValue()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasLines() {
        return true;
    }

    @Override
    public int getSize(@NotNull String id) {
        // Returns -1 for every column id.
        return -1;
    }

    @Override
    public int getNumExpandableColumns() {
        return expandableNum;
    }

    @Override
    public boolean hasLabels() {
        return false;
    }

    @Override
    public boolean showLabel(@NotNull String id) {
        return false;
    }

    @Override
    public boolean isHigh() {
        return true;
    }

    /**
     * The order fixes the column indices the picker writes into: 0 for icon, 1 for name. The plus
     * button goes into index 3, which is ids.size().
     */
    private void createIdList() {
        ids.add(COLUMN_ICON);
        ids.add(COLUMN_NAME);
        ids.add(COLUMN_VERDICT);
    }

    private void initExpandables() {
        expandables.put(COLUMN_NAME, true);
        expandables.put(COLUMN_VERDICT, true);
        expandableNum = expandables.size();
    }

    @Override
    public boolean hasRemovableRows() {
        return true;
    }

    @Override
    public boolean isFixedLayout() {
        return false;
    }
}
