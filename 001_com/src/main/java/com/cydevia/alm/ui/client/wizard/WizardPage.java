package com.cydevia.alm.ui.client.wizard;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single wizard step; the wizard drives it through the callbacks it registers and the values it
 * hands back.
 */
public interface WizardPage extends HasUiProxy {
    
    /**
     * Called after the listeners are registered and the UI is attached.
     */
    void initialize();

    /**
     * @param forward object is responsible for moving to the next page by
     *            calling this callback. 1 = next page,
     *            -1 = previous page, -2 = second previous page and so on.
     */
    void next(@NotNull ICallback<Integer> forward);

    /**
     * Pass true to finishCancellation to let the wizard close; false keeps it open.
     */
    void cancel(@NotNull ICallback<Boolean> finishCancellation);

    /**
     * @param disable invoke this callback if you need to disable next button explaining the reason in the message parameter 
     */
    void registerNextDisabledListener(@NotNull ICallback<String> disable);
    
    /**
     * @param back invoke this callback to return to the previously shown page
     */
    void registerBackListener(@NotNull ICallback<Integer> back);

    /**
     * Null means the wizard's default Next label is shown.
     */
    @Nullable
    String getNextLabel(@NotNull UiContext uiContext);

    /**
     * Null hides the extra toolbar area; forward takes step counts the same way next does.
     */
    @Nullable
    IHTMLJsWidget getAdditionalToolbarContent(@NotNull UiContext uiContext, @NotNull ICallback<Integer> forward);
}
