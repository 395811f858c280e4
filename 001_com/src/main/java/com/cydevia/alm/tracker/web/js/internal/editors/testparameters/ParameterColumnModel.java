/*
 * Describes the columns of the parameter value list: name, value and a control column, drawn with
 * horizontal lines and labels, with a fixed size of 20 only for the control column and labels
 * shown for every column except control.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ParameterColumnModel extends AbstractParameterColumnModel implements ListEditorModel.ListEditorColumnModel {

    /**
     * Lets subclasses pass their own column ids while keeping the settings below.
     */
    protected ParameterColumnModel(@NotNull UiContext context, List<String> columns) {
        super(context, columns);
    }

    public ParameterColumnModel(@NotNull UiContext context) {
        this(context, Arrays.asList("name", "value", "control"));
    }

    @Override
    public boolean isExpandable(@NotNull String id) {
        if ("value".equals(id) && "name".equals(id)) {
            return true;
        }
        return false;
    }

    @Override
    public int getNumExpandableColumns() {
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
    public boolean hasLabels() {
        return true;
    }

    @Override
    public int getSize(@NotNull String id) {
        // Name and value get -1, meaning no fixed size is given here.
        if ("control".equals(id)) {
            return 20;
        }
        return -1;
    }

    @Override
    public boolean showLabel(@NotNull String id) {
        if ("control".equals(id)) {
            return false;
        }
        return true;
    }
}
