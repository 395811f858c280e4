/*
 * Preview form for time points that loads and saves through an RPC proxy to TimePointsDataService.
 * Saving wraps the model URI, the changed values and the form scope in a JSTimePoint; creating
 * asks the service for a template for the scope. Any loaded object that is not a JSTimePoint is
 * rejected with a localized error. Layout is handed to a TimePointFormLayouter built and
 * registered in the constructor.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.TimePointsDataService;
import com.cydevia.alm.ui.client.tracker.TimePointsDataServiceAsync;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TimePointForm extends PreviewForm<JSTimePoint, FormModel, TimePointFormLayouter> {
    
    /**
     * GWT deferred binding creates the service proxy; the result of CydeviaRPCRB.setTo is cast to
     * the async interface and kept for the form's life.
     */
    private final TimePointsDataServiceAsync service = (TimePointsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(TimePointsDataService.class));
    
    public TimePointForm(boolean underTable) {
        super(underTable, false);
        // Runs the override below, so the base buttons come first, then history, iterator and
        // refresh buttons.
        createToolbarButtons(true, true);
        layouter = new TimePointFormLayouter(this);
        registerChild(layouter);
    }
    
    @Override
    protected FormModel createFormModel() {
        return new FormModel();
    }
    
    @Override
    protected void executeSave(@NotNull PreviewForm.SaveChanges changes, RPCCallback<JSTimePoint> saveCallback) {
        JSTimePoint object = new JSTimePoint(model.getUri(), changes.getChangedValues());
        // Scope is copied onto the outgoing object so the save carries the form's scope.
        object.scope = scope;
        service.saveInstance(object, saveCallback);
    }
    
    @Override
    protected void create2(String projectId, RPCCallback callback) {
        // The template is requested by scope; projectId is not passed on.
        service.getTemplate(scope, callback);
    }
    
    @Override
    protected boolean isRightInstance(IJSUIObject object) {
        if (!(object instanceof JSTimePoint)) {
            // Message reads error text, colon, a space, then the time point message, HTML-escaped
            // before display.
            displayAuxContent(HTMLBuilder.escape2((new StringBuilder()).append(Localization.getString("definition.error"))
                    .append(Localization.getString("definition.colon")).append(" ").append(Localization
                    .getString("form.timepoint.error.objectIsNotTimePoint")).toString()), true);
            return false;
        }
        return true;
    }
    
    public String getPrototypeName() {
        return "TimePoint";
    }
    
    protected Map<String, Object> getValuesForSave() {
        Map<String, Object> map = super.getValuesForSave();
        // In create mode the project value from the loaded data is always added, so a new time
        // point is saved with its project even if the user never changed it.
        if (isCreateMode()) {
            map.put("project", data.getValue("project"));
        }
        return map;
    }
    
    @Override
    protected void createToolbarButtons(boolean createEditButton, boolean createSaveButton) {
        super.createToolbarButtons(createEditButton, createSaveButton);
        createHistoryButton();
        createIteratorButtons();
        createSimpleRefreshButton();
    }
}
