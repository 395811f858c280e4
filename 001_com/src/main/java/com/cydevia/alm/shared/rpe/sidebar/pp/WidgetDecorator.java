/*
 * Applies a decorator action to every page widget whose resolved parameters use some page
 * parameter, and returns the bookmarks of those widgets. The public execute runs the work inside
 * the model's event context through executeInContext().withResult. The private execute reads all
 * page parameters and walks the widgets. For each widget it resolves the parameters from the
 * widgets sidebar's definition and passes the delegate's decorator and the localization to the
 * action. The widgets sidebar and the displayed scope are read once, at construction.
 */
package com.cydevia.alm.shared.rpe.sidebar.pp;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.layouts.RpeWidgetsVisitor;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetBookmark;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetDecoratorAction;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.sidebar.widgets.RpeWidgetsSidebar;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import org.jetbrains.annotations.NotNull;

public class WidgetDecorator {
    
    @NotNull
    private final RpeWidgetsSidebar widgetsSidebar;
    
    @NotNull
    private final Scope scope;

    public WidgetDecorator(@NotNull RpeModel model) {
        this.widgetsSidebar = model.getSidebarModel().getWidgetsSidebar();
        this.scope = model.getDisplayedScope();
    }

    public ImmutableStrictList<RpeWidgetBookmark> execute(@NotNull final RpeWidgetDecoratorAction action) {
        // Runs in the context of the model held by the widgets sidebar, not through a stored model
        // reference.
        RpeModel rpeModel = this.widgetsSidebar.getRpeModel();       
        return rpeModel.executeInContext().withResult(new RunnableInContextWithResult<RpeEventContext, ImmutableStrictList<RpeWidgetBookmark>>() {
            @Override
            public ImmutableStrictList<RpeWidgetBookmark> run(@NotNull RpeEventContext context) {
                return execute(context, action);
            }
        });
    }
    
    @NotNull
    private ImmutableStrictList<RpeWidgetBookmark> execute(@NotNull final RpeEventContext context, @NotNull final RpeWidgetDecoratorAction action) {
        final StrictListImpl<RpeWidgetBookmark> result = new StrictListImpl<RpeWidgetBookmark>();
        // Read once before the walk and shared by every widget visited.
        final ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters = context.getAllPageParameters(null);
        context.getParts().visitWidgets(new RpeWidgetsVisitor() {
            @Override
            public void visit(@NotNull RpePart part, @NotNull RpeWidgetElementDelegate delegate) {
                String widgetId = delegate.getWidgetId();
                ReadOnlyStrictMap<String, RichPageParameterInternal> parametersDefinition = widgetsSidebar.getParametersDefinition(widgetId);
                // Widgets without a parameter definition are neither decorated nor returned.
                if (parametersDefinition == null) {
                    return;
                }
                StrictMap<String, RichPageParameterInternal> widgetParameters = delegate.getParameters(parametersDefinition, scope, pageParameters);
                // The action runs before the bookmark is recorded. Results follow the widget visit
                // order.
                if (areUsingSomePageParameter(widgetParameters)) {
                    action.execute(delegate.getDecorator(context), 
                                   context.getUiContext().localization());
                    result.add(delegate.getBookmark());
                }
            }
        });
        return result.toImmutable();
    }
    
    /**
     * Returns true at the first parameter that uses a page parameter. An empty map returns false.
     */
    private boolean areUsingSomePageParameter(@NotNull StrictMap<String, RichPageParameterInternal> widgetParameters) {
        for (RichPageParameterInternal parameter : widgetParameters.values()) {
            if (!parameter.usesSomePageParameter()) {
                continue;
            }
            return true;
        }
        return false;
    }
}
