/*
 * Builds the sidebar panel that edits one widget's parameters and holds the working copies of
 * those parameters. The constructor loads the page parameters and the widget's parameter map
 * inside a model context, creates its RpeWidgetParametersChanges companion, and then lays out one
 * editor per parameter followed by the companion's bottom panel. Cancelling reloads the parameters
 * from the widget and rebuilds the whole panel. afterShow runs dependency handling when some
 * parameter, at any depth of its tree, is a dependency source. The parameters map is read by the
 * companion when it builds the apply command.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ScriptParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.parameters.PageParametersListParameterImpl;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictMap;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetBookmark;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RpeWidgetParametersEditor {

    @NotNull
    public final RpeModel model;

    @NotNull
    public final RpeWidgetBookmark delegateBookmark;

    @NotNull
    private final UiContext uiContext;

    /**
     * Definitions the widget delegate uses to build parameter instances; they stay fixed for the
     * life of this editor.
     */
    @NotNull
    private final ReadOnlyStrictMap<String, RichPageParameterInternal> parametersDefinition;

    /**
     * All page parameters visible for the model's parameters, loaded once in initParameters; empty
     * until then.
     */
    @NotNull
    private ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters = ImmutableStrictMap.EMPTY;

    /**
     * Page parameters stored under the model's parameters key, handed to every page-parameters
     * list parameter.
     */
    @NotNull
    private ReadOnlyStrictMap<String, RichPageParameterInternal> staticPageParameters = ImmutableStrictMap.EMPTY;

    @NotNull
    public final SharedCompositePanel mainPanel;

    /**
     * Replaced with a new map by initWidgetParameters, both at construction and on cancel; the
     * companion object reads it when applying.
     */
    @NotNull
    StrictMap<String, RichPageParameterInternal> parameters = new StrictMapImpl<>();

    @NotNull
    final RpeWidgetParametersChanges changes;

    public RpeWidgetParametersEditor(@NotNull RpeWidgetElementDelegate delegate,
            @NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> parametersDefinition,
            @NotNull RpeModel model) {
        delegateBookmark = delegate.getBookmark();
        this.parametersDefinition = parametersDefinition;
        this.model = model;

        // Needs model and delegateBookmark, so both are assigned first; changes is created before
        // init because init reads its bottom panel and callback.
        initParameters(delegate);

        uiContext = model.getUiContext();
        mainPanel = uiContext.create().composite().flowPanel();
        changes = new RpeWidgetParametersChanges(this);
        init();
    }

    private void initParameters(@NotNull final RpeWidgetElementDelegate delegate) {
        model.executeInContext().normal(new RunnableInContext<RpeEventContext>() {

            @SuppressWarnings("unchecked")
            public void run(@NotNull RpeEventContext context) {
                pageParameters = context.getAllPageParameters(model.getParameters());
                staticPageParameters = (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) context.getPageParameters()
                        .get(model.getParameters());
                initWidgetParameters(delegate);
            }
        });
    }

    private void initWidgetParameters(@NotNull RpeWidgetElementDelegate delegate) {
        // The delegate builds the parameter map from the definitions, the displayed scope and the
        // page parameters loaded just before.
        parameters = delegate.getParameters(parametersDefinition, model.getDisplayedScope(), pageParameters);

        for (RichPageParameterInternal parameter : parameters.values()) {
            // Only page-parameters list parameters receive the static page parameters; other types
            // are left as built.
            if (parameter instanceof PageParametersListParameterImpl) {
                ((PageParametersListParameterImpl) parameter).setStaticPageParameters(staticPageParameters);
            }
        }
    }

    private void init() {
        mainPanel.setStylePrimaryName("cydevia-rpe-sidebar-widgetParametersSidebar-main");

        // A lone script parameter gets a plain panel without scrolling; two parameters, or a
        // single one of another type, get the scrolling layout.
        if (parameters.size() == 1 && parameters.values().iterator().next() instanceof ScriptParameter) {
            initSingle();
        } else {
            initNormal();
        }

        // The bottom panel is added after the editors in both layouts, so it sits below them.
        mainPanel.add(changes.bottomPanel.getWidget());
    }

    private void initSingle() {
        SharedSimplePanel simplePanel = uiContext.create().composite().simplePanel();
        simplePanel.setStylePrimaryName("cydevia-rpe-sidebar-widgetParametersSidebar-single");

        SharedSimplePanel containerPanel = uiContext
                .create()
                .composite()
                .simplePanel()
                .setStylePrimaryName("cydevia-rpe-sidebar-widgetParametersSidebar-panel");
        RichPageParameterInternal parameter = parameters.values().iterator().next();
        containerPanel.setContent(parameter.getEditorWidget(uiContext, changes.createCallback()));

        simplePanel.setContent(containerPanel);
        mainPanel.add(simplePanel);
    }

    private void initNormal() {
        SharedScrollPanel scrollPanel = uiContext.create().composite().scroll();
        scrollPanel.setStylePrimaryName("cydevia-rpe-sidebar-widgetParametersSidebar-scrollPanel")
                .setHorizontalScrollbarCanBeVisible(false);

        SharedSimplePanel containerPanel = uiContext
                .create()
                .composite()
                .simplePanel()
                .setStylePrimaryName("cydevia-rpe-sidebar-widgetParametersSidebar-panel");

        SharedPanel verticalPanel = uiContext.create().composite().verticalPanel();
        // One callback is shared by every editor in this layout.
        ParameterEditorCallback callback = changes.createCallback();
        verticalPanel.setStylePrimaryName("cydevia-rpe-parameters-container");
        for (RichPageParameterInternal widgetParameter : parameters.values()) {
            verticalPanel.add(widgetParameter.getEditorWidget(uiContext, callback));
        }
        containerPanel.setContent(verticalPanel);
        scrollPanel.setContent(containerPanel);
        mainPanel.add(scrollPanel);
    }

    public void validate() {
        for (RichPageParameterInternal parameter : parameters.values()) {
            parameter.validate();
        }
    }

    public void cancelChangesImpl(@NotNull RpeEventContext context) {
        // The widget must still resolve here; notNull is applied to the bookmark lookup.
        RpeWidgetElementDelegate delegate = ObjectUtils.notNull(delegateBookmark.get(context));
        initWidgetParameters(delegate);

        // The old editor widgets are removed before init adds new ones; without this the panel
        // would show both sets.
        mainPanel.removeAll();
        init();
    }

    @NotNull
    String getWidgetId() {
        // The bookmark is resolved inside the model context and the widget id is read there;
        // notNull is applied to the result.
        return ObjectUtils.notNull(model.executeInContext().withResult(
                new RunnableInContextWithResult<RpeEventContext, String>() {

                    @Override
                    @Nullable
                    public String run(@NotNull RpeEventContext context) {
                        return delegateBookmark.get(context).getWidgetId();
                    }
                }));
    }

    public void afterShow() {
        if (isSomeDependencySource()) {
            new RpeParameterDependenciesHandler(this).handle();
        }
    }

    private boolean isSomeDependencySource() {
        // A one-element array lets the anonymous visitor set the flag; once it is true the visitor
        // returns false to stop, and the loop returns at once.
        final boolean[] result = { false };

        for (RichPageParameterInternal parameter : parameters.values()) {
            parameter.accept(new TreeVisitor<RichPageParameterInternal>() {

                @Override
                public boolean visit(@NotNull RichPageParameterInternal node) {
                    result[0] = result[0] || node.isDependencySource();
                    return !result[0];
                }
            });

            if (result[0]) {
                return true;
            }
        }

        return false;
    }

}
