/*
 * Maps the shared drag-panel contract onto a DragPanel built for one drag direction. The
 * constructor fixes the direction, and every later setter or listener call is passed unchanged to
 * that DragPanel and returns this for chaining. Because of this, the range, corrections, enabled
 * state and listeners are held by the DragPanel, not by this class.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.composite.SharedDragPanel;

import org.jetbrains.annotations.NotNull;

public class ClientDragPanel<T extends SharedDragPanel.Range> extends AbstractClientWidget<SharedDragPanel<T>> implements SharedDragPanel<T>, ClientWidget<SharedDragPanel<T>> {
    /**
     * Assigned once in the constructor and returned by getGwtWidget, so the widget placed on the
     * page is the same object the setters configure.
     */
    @NotNull
    private DragPanel dragPanel;
    
    @SuppressWarnings("null")
    public ClientDragPanel(@NotNull DragPanelDirection dragDirection) {
        // Maps the shared direction enum onto DragPanel's own enum one to one, VERTICAL to
        // VERTICAL and HORIZONTAL to HORIZONTAL; any other value leaves no panel and raises
        // IllegalArgumentException.
        switch (dragDirection) {
        case VERTICAL:
            this.dragPanel = new DragPanel(DragPanel.DragDirection.VERTICAL);
            break;
        case HORIZONTAL:
            this.dragPanel = new DragPanel(DragPanel.DragDirection.HORIZONTAL);
            break;
        default:
            throw new IllegalArgumentException("Unknown drag panel direction " + dragDirection.getClass().toString());
        }
    }
    
    @Override
    @NotNull
    public Widget getGwtWidget() {
        return this.dragPanel;
    }
    
    @SuppressWarnings("null")
    @Override
    @NotNull
    public SharedDragPanel<T> setHorizontalCorrection(int horizontalCorrectionPx) {
        // Both corrections are pixel offsets passed straight to the DragPanel; no clamping or
        // validation happens here.
        this.dragPanel.setHorizontalCorrection(horizontalCorrectionPx);
        return this;
    }
    
    @SuppressWarnings("null")
    @Override
    @NotNull
    public SharedDragPanel<T> setVerticalCorrection(int verticalCorrectionPx) {
        this.dragPanel.setVerticalCorrection(verticalCorrectionPx);
        return this;
    }
    
    @SuppressWarnings("null")
    @Override
    @NotNull
    public SharedDragPanel<T> setRange(@NotNull T range) {
        // The range object is passed through as given, and its bounds are checked or applied only
        // inside the DragPanel.
        this.dragPanel.setRange(range);
        return this;
    }
    
    @SuppressWarnings("null")
    @Override
    @NotNull
    public SharedDragPanel<T> addValueChangeListener(@NotNull ValueChangeListener valueChangeListener) {
        this.dragPanel.addValueChangeListener(valueChangeListener);
        return this;
    }
    
    @SuppressWarnings("null")
    @Override
    @NotNull
    public SharedDragPanel<T> setEnabled(boolean enabled) {
        this.dragPanel.setEnabled(enabled);
        return this;
    }
    
    @SuppressWarnings("null")
    @Override
    @NotNull
    public SharedDragPanel<T> addDragBeginListener(@NotNull Runnable dragBeginListener) {
        this.dragPanel.addDragBeginListener(dragBeginListener);
        return this;
    }
    
    @SuppressWarnings("null")
    @Override
    @NotNull
    public SharedDragPanel<T> addDragEndListener(@NotNull Runnable dragEndListener) {
        this.dragPanel.addDragEndListener(dragEndListener);
        return this;
    }
    
}
