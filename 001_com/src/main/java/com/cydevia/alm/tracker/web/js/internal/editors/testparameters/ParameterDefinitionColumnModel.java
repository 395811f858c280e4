/*
 * Describes the two columns of the parameter definition list, name and type: only name is
 * expandable, both have labels and horizontal lines, and neither gets a fixed size since getSize
 * returns -1 for every id.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class ParameterDefinitionColumnModel extends AbstractParameterColumnModel implements ListEditorModel.ListEditorColumnModel {

    public ParameterDefinitionColumnModel(@NotNull UiContext context) {
        super(context, Arrays.asList("name", "type"));
    }

    @Override
    public boolean isExpandable(@NotNull String id) {
        return "name".equals(id);
    }

    @Override
    public int getNumExpandableColumns() {
        // Matches the single expandable column, name.
        return 1;
    }

    @Override
    public boolean isHigh() {
        return false;
    }

    @Override
    public boolean hasLines() {
        return true;
    }

    @Override
    public int getSize(@NotNull String id) {
        return -1;
    }

    @Override
    public boolean showLabel(@NotNull String id) {
        return true;
    }
}
