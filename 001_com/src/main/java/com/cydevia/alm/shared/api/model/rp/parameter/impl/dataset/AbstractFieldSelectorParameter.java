/*
 * Holds the id of one selected work item field and edits it through a single widget. The editor is
 * built on the first getEditorWidget call and kept, and validate copies the widget's selection
 * into the model only once that editor exists. On persist the id is written as a child parameter
 * under the "field" key. On initialize it is read back from that key when the parameter belongs to
 * a widget. The setter and the widget initializer both pass the id through
 * getNullOrNotEmptyTrimmed, so it is stored the same way on both paths.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common ancestor for parameters with a single widget having a list of all
 * fields from a single WorkItem and one of them can be selected.
 *
 * @param <E> parameter editor type
 */
public abstract class AbstractFieldSelectorParameter<T extends AbstractFieldSelectorParameter, E extends AbstractFieldSelectorParameterEditor>
        extends ParameterDependingOnQueryScope<T, E> {

    /**
     * The key for the field id among the child parameters; persist and initializeAsWidgetParameter
     * must use the same key, or a saved selection is not found again.
     */
    private static final String keyField = "field";

    public AbstractFieldSelectorParameter(@NotNull String label) {
        super(label);
    }

    @SuppressWarnings("unused")
    public AbstractFieldSelectorParameter() {
        super();
    }

    /**
     * Reuses the inherited {@link #editor}.
     * <p>
     * Delegates generation of the editor to {@link #createEditor(UiContext, ParameterEditorCallback)}.
     */
    @Override
    @NotNull
    public SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        // The editor is created once and cached in the inherited field, so later calls return the
        // proxy of the same widget and keep its selection and loaded items.
        if (editor == null) {
            editor = createEditor(context, callback);
        }
        return editor.getUiProxy();
    }

    /**
     * Delegates generation of specific editor instance.
     *
     * @param context IN page UI context
     * @param callback see {@link ParameterEditorCallback}
     * @return instance of {@link AbstractFieldSelectorParameterEditor}
     */
    @NotNull
    protected abstract E createEditor(@NotNull UiContext context, @NotNull ParameterEditorCallback callback);

    @Override
    public void validate() {
        // Before any editor exists no widget selection can differ from the model, so there is
        // nothing to sync.
        if (editor != null) {
            editor.validate();
        }
    }

    @Override
    protected void copyValuesFrom(@NotNull T other) {
        super.copyValuesFrom(other);
        // The id is assigned directly because every other path that sets fieldId in this class has
        // already normalized it.
        this.fieldId = other.getFieldId();
    }

    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        final RichPageParametersPersistor children = persistor.childParameters();
        children.add(keyField).string(this.fieldId);
    }

    @Override
    public void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);
        if (isWidgetParameter) {
            initializeAsWidgetParameter(initializer);
        } else {
            initializeAsPageParameter(initializer);
        }
    }

    private void initializeAsWidgetParameter(@NotNull RichPageParameterInitializer initializer) {
        final RichPageParametersInitializer children = initializer.getChildParameters();
        // A stored value is normalized the same way as in setFieldId, so a loaded id and an edited
        // id compare equal for the same input.
        this.fieldId = StringUtils.getNullOrNotEmptyTrimmed(children.get(keyField).getString());
    }

    private void initializeAsPageParameter(@NotNull RichPageParameterInitializer initializer) {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public StrictMap<String, String> getUrlParameters() {
        throw new UnsupportedOperationException();
    }

    /**
     * The result is true whenever an id is held; the editor clears the id to null when an item
     * without an id is chosen.
     */
    public boolean isSelected() {
        return fieldId != null;
    }

    private String fieldId;

    @Nullable
    String getFieldId() {
        return fieldId;
    }

    /**
     * The editor calls this with null for items without an id, such as the loading placeholder or
     * the not-selected entry, which clears the selection.
     */
    void setFieldId(@Nullable String fieldId) {
        this.fieldId = StringUtils.getNullOrNotEmptyTrimmed(fieldId);
    }
}
