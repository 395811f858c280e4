/*
 * Base row model for test-parameter list editors: it holds one JSTestParameter with its data
 * source and style model, and serves cell widgets from a map that subclasses fill by column id.
 * createName builds the name cell, whose style and optional colon label come from
 * ParameterRowStyleModel. Subclasses supply each cell's text through getCellValue.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.portal.shared.testparameters.JSTestParameter;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractParameterRowModel implements ListEditorModel.ListEditorRowModel {

    public static final String nameDebugId = "cydevia-AbstractParameterRowModel-name";

    @NotNull
    protected transient UiContext context;

    /**
     * Keyed by column id; getCell returns null for an id with no widget yet.
     */
    @NotNull
    protected final Map<String, SharedWidget<?>> cells = new HashMap<>();

    @NotNull
    protected JSTestParameter parameter;

    @NotNull
    protected ListEditorModel.ListEditorDataSource dataSource;

    @NotNull
    protected ParameterRowStyleModel styleModel;

    AbstractParameterRowModel(@NotNull UiContext context, @NotNull JSTestParameter parameter, @NotNull ListEditorModel.ListEditorDataSource dataSource, @NotNull ParameterRowStyleModel styleModel) {
        this.context = context;
        this.parameter = parameter;
        this.dataSource = dataSource;
        this.styleModel = styleModel;
    }

    /**
     * The label shows the name as both text and tooltip. Example: a style model returning null
     * with hasColon false gives the bare label in default style; with hasColon true, a flow panel
     * holds a localized colon label first and the name label after it.
     */
    @NotNull
    protected SharedWidget<?> createName() {
        final String name = parameter.getName();
        final SharedLabel parameterNameLabel = context.create().simple().label(name).setTitle(name).ensureDebugId(nameDebugId);
        String style = styleModel.getStyleForId(AbstractParameterColumnModel.COLUMN_NAME);
        if (style != null) {
            parameterNameLabel.setStylePrimaryName(style);
        }

        if (!styleModel.hasColon()) {
            return parameterNameLabel;
        }
        final SharedCompositePanel parameterNameLabelPanel = context.create().composite().flowPanel();
        parameterNameLabelPanel
                .add(context
                        .create()
                        .simple()
                        .label(context.localization().getString("definition.colon"))
                        .setStylePrimaryName("cydevia-TestParameters-parameterNameLabel-colon"));
        parameterNameLabelPanel.add(parameterNameLabel);
        return parameterNameLabelPanel;
    }

    @Override
    @Nullable
    public SharedWidget<?> getCell(@NotNull String id) {
        return cells.get(id);
    }

    @Override
    @Nullable
    public abstract String getCellValue(@NotNull String id);

    /**
     * Lets each editor pick a CSS class per column id, with null meaning none, and decide whether
     * names get a colon label.
     */
    public interface ParameterRowStyleModel {

        @Nullable
        String getStyleForId(@NotNull String id);

        boolean hasColon();
    }
}
