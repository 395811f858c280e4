/*
 * Models a parameter whose stored value is an ordered list of page parameter IDs, and it works
 * only as a widget parameter, since initialize throws otherwise. The IDs are persisted as a list
 * of strings. They are read back trimmed, with blank entries skipped, and rewritten in place when
 * page parameter IDs are renamed. The editor is created on the first getEditorWidget call and
 * kept, and setValue refreshes it. staticPageParameters is transient, is supplied from outside,
 * and is what the editor offers as choices.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.parameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterListPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictMap;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public class PageParametersListParameterImpl extends
        ParameterImplBase<PageParametersListParameterImpl, PageParametersListParameterEditor> implements PageParametersListParameter {

    /**
     * Implementation of {@link PageParametersListParameter.Builder}
     */
    public static final class Builder extends
            ParameterImplBase.Builder<PageParametersListParameterImpl, PageParametersListParameter, PageParametersListParameter.Builder> implements
            PageParametersListParameter.Builder {

        public Builder(@NotNull String label) {
            // The builder configures an instance created with the given label.
            super(new PageParametersListParameterImpl(label));
        }
    }

    // Stored data
    @NotNull
    private StrictListImpl<String> value = new StrictListImpl<String>();

    // Transient data
    @NotNull
    private ReadOnlyStrictMap<String, RichPageParameterInternal> staticPageParameters = ImmutableStrictMap.EMPTY;

    public PageParametersListParameterImpl(@NotNull String label) {
        super(label);
    }

    @SuppressWarnings("unused")
    public PageParametersListParameterImpl() {
        super();
    }

    @Override
    public @NotNull
    RichPageParameterEnum getType() {
        return RichPageParameterEnum.PageParametersList;
    }

    @Override
    public final @NotNull
    SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        // Once created, the editor is reused, so later calls with a different context or callback
        // still get the first editor.
        if (editor == null) {
            editor = new PageParametersListParameterEditor(this, context, callback);
        }
        return editor.getUiProxy();
    }

    @Override
    public @NotNull
    ReadOnlyStrictList<String> getValue() {
        // Callers get an immutable form, not the mutable backing list.
        return value.toImmutable();
    }

    @Override
    public @NotNull
    PageParametersListParameter setValue(@NotNull ReadOnlyStrictList<String> value) {
        // Contents are replaced in place in the same backing list.
        this.value.clear();
        this.value.addAll(value);

        if (editor != null) {
            // Keeps the editor's label line in step with the new IDs.
            editor.updateUi();
        }

        return this;
    }

    @Override
    protected @NotNull
    PageParametersListParameterImpl createNewInstance() {
        // The new instance carries only the label; copyValuesFrom fills in the rest.
        return new PageParametersListParameterImpl(label);
    }

    @Override
    protected void copyValuesFrom(@NotNull PageParametersListParameterImpl other) {
        super.copyValuesFrom(other);
        // A fresh list, so the copy and the source never share one mutable list.
        value = new StrictListImpl<String>(other.value);
    }

    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        // Each ID becomes one string entry, in stored order. An empty value still writes an empty
        // list.
        RichPageParameterListPersistor listPersistor = persistor.list();
        for (String id : value) {
            listPersistor.add().string(id);
        }
    }

    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        // Marks this instance as a widget parameter and replaces its value with two sample IDs
        // before persisting the documentation variant, so this instance's state changes.
        isWidgetParameter = true;

        value = new StrictListImpl<String>(new String[] { "[page parameter id 1]", "[page parameter id 2]" });

        persist(builder.variant(null, true));
    }

    @Override
    public void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);
        if (isWidgetParameter) {
            initializeAsWidgetParameter(initializer);
        } else {
            // Any use other than as a widget parameter is rejected here.
            throw new UnsupportedOperationException("PageParametersListParameter is not supported as page parameter.");
        }
    }

    private void initializeAsWidgetParameter(@NotNull RichPageParameterInitializer initializer) {
        for (RichPageParameterInitializer current : initializer.getList()) {
            String parameterId = current.getString();
            // Blank or whitespace-only entries are skipped and the rest are trimmed: [" a ", "  ",
            // "b"] gives [a, b]. Entries are appended to the current value, which is not cleared
            // first.
            if (!StringUtils.isEmptyTrimmed(parameterId)) {
                value.add(ObjectUtils.notNull(parameterId).trim());
            }
        }
    }

    @Override
    public boolean pageParameterIdsChanged(@NotNull StrictMap<String, String> changedIds) {
        boolean result = false;
        // Only IDs found in changedIds are replaced. With [a, b] and {a→c} the value becomes [c,
        // b] and true is returned; with no match the method returns false.
        for (int i = 0; i < value.size(); i++) { // can't use for-each because set()
            String id = value.get(i);
            String newId = changedIds.get(id);
            if (newId != null) {
                result = true;
                value.set(i, newId);
            }
        }
        return result;
    }

    @Override
    public boolean usesSomePageParameter() {
        // True whenever any ID is stored, even an ID that matches no static page parameter.
        return !value.isEmpty();
    }

    @Override
    public @NotNull
    StrictMap<String, String> getUrlParameters() {
        // Contributes no URL parameters; a new empty map is returned on each call.
        return new StrictMapImpl<String, String>();
    }

    @Override
    public void validate() {
        // The editor's validate does nothing, so this has no effect either way.
        if (editor != null) {
            editor.validate();
        }
    }

    public void setStaticPageParameters(@NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> staticPageParameters) {
        // The editor reads this map each time it opens the dialog or refreshes, so a new map takes
        // effect at the next such call.
        this.staticPageParameters = staticPageParameters.toImmutable();
    }

    /**
     * Package-private so the editor can look up the choices it offers.
     */
    @NotNull
    ReadOnlyStrictMap<String, RichPageParameterInternal> getStaticPageParameters() {
        return staticPageParameters;
    }
}
