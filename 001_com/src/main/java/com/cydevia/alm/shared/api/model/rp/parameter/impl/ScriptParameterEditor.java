/*
 * Edits a script parameter through a syntax-highlighted text area in Velocity mode, plus a link
 * that switches the area to full screen. A change event updates the parameter value and notifies
 * the callback only when the normalized text differs from the old value. Dependency processing is
 * deferred until the area loses focus after such a change.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedParagraphWithLink;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedHighlightTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptParameterEditor extends NoncollapsibleParameterEditor<ScriptParameterImpl> {
    
    private final SharedHighlightTextArea area;
    /**
     * Set when a change altered the value and cleared on blur, so dependencies are processed once
     * per edit, when focus leaves, rather than on every change event.
     */
    private boolean wasChange;
    
    public ScriptParameterEditor(@NotNull ScriptParameterImpl parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
        area = context.create().input().hightlightTextArea("text/velocity", null);
        // Handlers are attached before updateUi loads the parameter's current value into the area.
        initArea();
        updateUi();
        
        contentPanel.add(headerPanel);
        contentPanel.add(area);
        contentPanel.add(createFullScreenLabel(context, area));
    }
    
    public static @NotNull SharedWidget<?> createFullScreenLabel(@NotNull UiContext context, final @NotNull SharedHighlightTextArea area) {
        boolean isMac = context.browserProxy().isMac();
        // Mac users see Ctrl plus Command plus F, and others see F11. This hint and the Esc hint
        // are passed as arguments into the localized message.
        String events = isMac ? "<kbd>Ctrl</kbd> + <kbd>\u2318</kbd> + <kbd>F</kbd>" : "<kbd>F11</kbd>";
        String esc = "<kbd>Esc</kbd>";
        String key = context.localization().getString("richpages.widget.scriptWidget.switchToFullScreen", new String[] { events, esc });
        
        SharedParagraphWithLink openFullScreenP = context.create().button().paragraphWithLink();
        openFullScreenP.setHtml(key)
                .addStyleName("cydevia-rpe-editorFullscreenLabel")
                .addLinkClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        area.switchToFullScreen();
                    }
                });
        return openFullScreenP;
    }
    
    private void initArea() {
        this.area.ensureDebugId(ScriptParameterImpl.AREA_DEBUG_ID)
                .setStylePrimaryName("cydevia-rpe-scriptParameter-area")
                .setChangeHandler(new Runnable() {
                    @Override
                    public void run() {
                        handleChange();
                    }
                })
                .setBlurHandler(new Runnable() {
                    @Override
                    public void run() {
                        if (wasChange) {
                            processDependenciesIfIsSource();
                            wasChange = false;
                        }
                    }
                });
    }
    
    protected void handleChange() {
        final String oldValue = parameter.value;
        // Normalizes the area text with StringUtils.getNullOrNotEmpty before comparing, so the
        // callback fires and wasChange is set only when the stored value actually changed.
        parameter.value = StringUtils.getNullOrNotEmpty(area.getValue());
        if (!ObjectUtils.areEqual(oldValue, parameter.value)) {
            callback.valueChanged();
            wasChange = true;
        }
    }
    
    @Override
    protected void updateUi() {
        this.area.setValue(StringUtils.getNotNull(parameter.value));
    }
    
    public void validate() {
        // Copies the text into the parameter without notifying the callback or marking a change,
        // so no dependency processing follows.
        parameter.value = StringUtils.getNullOrNotEmpty(area.getValue());
    }
    
}
