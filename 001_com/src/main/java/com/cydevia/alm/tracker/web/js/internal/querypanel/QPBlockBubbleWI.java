/*
 * Bubble query block for work items. On top of the shared query, it adds a resolution and a
 * personal value to the parser request and a warning button after the input. The personal URL
 * value also drives the scope combo when one exists, and it is written back unless the combo
 * reports "all". The warning button is created lazily when the panel asks for its after-input
 * widgets. A nested enum maps reset contexts to UI data keys, and a static helper resolves one
 * from extended navigation parameters.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.tracker.query.WorkitemBubbleParserRequest;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QPBlockBubbleWI extends AbstractQPBlockBubble {

    /**
     * Null until the panel first requests its after-input widgets.
     */
    private QueryWarningButtonWithDialog dialog;

    /**
     * Each constant carries the UI data key tied to that kind of reset.
     */
    public enum ResetQueryContext {

        CONTEXT("tracker-resetQueryWhenContextSwitched"),
        TOPIC("tracker-resetQueryWhenTopicSwitched"),
        SUB_TOPIC("tracker-resetQueryWhenSubTopicSwitched");

        private final String uiDataKey;

        private ResetQueryContext(@NotNull final String uiDataKey) {
            this.uiDataKey = uiDataKey;
        }

        public @NotNull String getUiDataKey() {
            return this.uiDataKey;
        }
    }

    @Override
    protected @NotNull String getUrlPart() {
        return "workitems";
    }

    @Override
    protected @NotNull PrototypeEnum getPrototype() {
        return PrototypeEnum.WorkItem;
    }

    public QPBlockBubbleWI(@Nullable String paramPrefix, @Nullable ToolbarMergedButton searchButton, @Nullable Runnable searchTrigger, boolean showUpperLevels, boolean showSaveAsDefault) {
        super(paramPrefix, searchButton, searchTrigger, showUpperLevels, showSaveAsDefault);
    }

    @Override
    protected @NotNull BubbleParserRequest createRequest(@Nullable Map<String, String> params) {
        WorkitemBubbleParserRequest result = new WorkitemBubbleParserRequest();
        if (params != null) {
            result.setResolution(params.get(this.paramPrefix + "resolution"));
            result.setPersonal(params.get(this.paramPrefix + "personal"));
            // The combo is updated under ignoreScopeChanges so its listener neither rebuilds the
            // context nor re-parses while setParameters is still building the request it will
            // apply.
            if (this.scopeSelector != null) {
                try {
                    this.ignoreScopeChanges = true;
                    this.scopeSelector.setURLHashParam(params.get(this.paramPrefix + "personal"));
                } finally {
                    this.ignoreScopeChanges = false;
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, String> getParameters() {
        final Map<String, String> result = super.getParameters();
        // A combo value of "all" writes no personal key. Any other value is stored under the
        // prefixed "personal" key.
        if (this.scopeSelector != null && !"all".equals(this.scopeSelector.getURLHashParam())) {
            result.put(this.paramPrefix + "personal", this.scopeSelector.getURLHashParam());
        }
        return result;
    }

    @Override
    protected @NotNull ImmutableStrictList<SharedWidget> getWidgetsAfterInputImpl(@NotNull UiContext context) {
        // Created once and reused, so later calls and showResetQuery reach the same dialog.
        if (this.dialog == null) {
            this.dialog = new QueryWarningButtonWithDialog();
        }
        return new ImmutableStrictList<SharedWidget>(new SharedWidget[] { this.dialog.getUiProxy(context) });
    }

    public void showResetQuery(@Nullable ResetQueryContext propertyContext, @NotNull QueryWarningButtonWithDialog.DefaultQueryData defaultQuery) {
        // Does nothing until the panel has created the dialog.
        if (this.dialog != null) {
            this.dialog.showWarningButton(propertyContext, defaultQuery);
        }
    }

    public static @Nullable ResetQueryContext getPropertyContex(@Nullable Map<String, IExtendedParameter> parameters) {
        String resetQueryProperty = null;
        // Only a present "showResetQueryWarning" entry is serialized. A value that is not exactly
        // a constant name such as "TOPIC" makes valueOf throw IllegalArgumentException.
        if (parameters != null && parameters.get("showResetQueryWarning") != null) {
            resetQueryProperty = parameters.get("showResetQueryWarning").serialize();
        }
        ResetQueryContext propertyContext;
        if (resetQueryProperty != null) {
            propertyContext = ResetQueryContext.valueOf(resetQueryProperty);
        } else {
            propertyContext = null;
        }
        return propertyContext;
    }
}
