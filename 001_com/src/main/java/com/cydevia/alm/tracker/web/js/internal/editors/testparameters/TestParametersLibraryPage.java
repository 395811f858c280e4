/*
 * Shows the test parameter library of the project in the current site scope. Setting parameters
 * starts a server call that builds and initializes a TestParametersLibraryModel, and setModel
 * places that model's editor panel in the page. As the model container, it receives setModel and
 * refresh calls from the save request and the editor. Its unsaved-change checks forward to the
 * model.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.tracker.web.js.internal.ModelContainer;
import com.cydevia.alm.tracker.web.js.internal.SharedUiWidgetBase;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.widgets.IEditorWidget;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestParametersLibraryPage extends SharedUiWidgetBase implements IEditorWidget, ModelContainer<TestParametersLibraryModel> {
    /**
     * Null until the first load returns; refresh and the change checks treat null as having
     * nothing to do.
     */
    private TestParametersLibraryModel model;

    public TestParametersLibraryPage(final JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
    }

    @Override
    public Map<String, String> getParameters() {
        // Returns a new empty map each time because the page keeps no state in its navigation
        // parameters.
        return new HashMap<String, String>();
    }

    @Override
    public void setParameters(final PortalSiteContext context, final String subPath, final Map<String, String> parameters) {
        // Only the scope's project id is used; subPath and parameters are ignored.
        loadData(context.getScope().getProjectId());
    }

    private void loadData(@Nullable final String projectId) {
        ClientUiContext.getInstance().service().universalService().initialize(
                new TestParametersLibraryModel(projectId),
                new RPCWidgetCallback<TestParametersLibraryModel>(null, panel, true) {
                    @Override
                    public void callback(final TestParametersLibraryModel result) {
                        setModel(result);
                    }
                }
        );
    }

    @Override
    public void setModel(@NotNull final TestParametersLibraryModel model) {
        this.model = model;
        @SuppressWarnings("unchecked")
        final ClientWidget<?> uiProxy = (ClientWidget<?>) model.getUiProxy(this);
        // A new model has no editor yet, so each setModel builds a fresh editor and replaces the
        // previous panel.
        panel.setWidget(uiProxy.getGwtWidget());
    }

    @Override
    public void refresh() {
        if (model == null) {
            return;
        }
        // Reloads only when there are no unsaved changes or the user agrees to drop them, and it
        // uses the stored project id rather than the current scope.
        if (checkDiscardChanges()) {
            loadData(model.projectId);
        }
    }

    @NotNull
    @Override
    public UiContext context() {
        return ClientUiContext.getInstance();
    }

    @Override
    public final boolean checkDiscardChanges() {
        if (model != null && !model.checkDiscardChanges()) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean areThereUnsavedChanges() {
        if (model != null && model.areThereUnsavedChanges()) {
            return true;
        }
        return false;
    }

    @Override
    public String getShortcutIcon() {
        return "/cydevia/ria/images/topicIcons/testruns.png";
    }
}
