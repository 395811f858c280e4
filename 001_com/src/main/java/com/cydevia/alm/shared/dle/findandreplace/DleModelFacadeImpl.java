/*
 * Implements the facade by delegating every call to one DleModel. The UI context, command stack,
 * executor, shortcut handling and editability come from the model itself. The area, the lazy load
 * and find services and the lazy load handler come from its content model. Nothing is cached, so
 * each call returns whatever the model returns at that moment.
 */
package com.cydevia.alm.shared.dle.findandreplace;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadHandler;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadService;
import com.cydevia.alm.shared.rt.CommonInContextExecutor;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;

public class DleModelFacadeImpl implements DleModelFacade {

    /**
     * Assigned only in the constructor, so the facade stays bound to this one model.
     */
    private DleModel model;

    public DleModelFacadeImpl(@NotNull DleModel model) {
        this.model = model;
    }

    @Override
    @NotNull
    public UiContext getUiContext() {
        return model.getUiContext();
    }

    @Override
    @NotNull
    public SharedRichTextArea getArea() {
        // Looked up through getContentModel() on every call rather than held in a field, like the
        // other content-model getters below.
        return model.getContentModel().getArea();
    }

    @Override
    @NotNull
    public DleLazyLoadService getLazyLoadService() {
        return model.getContentModel().getLazyLoadService();
    }

    @Override
    @NotNull
    public DleLazyFindService getLazyFindService() {
        return model.getContentModel().getLazyFindService();
    }

    @Override
    @NotNull
    public DleLazyLoadHandler getLazyLoadHandler() {
        return model.getContentModel().getLazyLoadHandler();
    }

    @Override
    @NotNull
    public CommandStackFacade<DleEventContext> getCommandStack() {
        return model.getCommandStack();
    }

    @Override
    @NotNull
    public CommonInContextExecutor<DleEventContext> executeInContext() {
        return model.executeInContext();
    }

    @Override
    public boolean handleShortcut(@NotNull SharedEvent event) {
        // Passes the event on and returns the model's boolean unchanged.
        return model.handleShortcut(event);
    }

    @Override
    public boolean isPageEditable() {
        return model.isPageEditable();
    }

}
