/*
 * Lets the user resize an element with four drag panels, one per edge, and reports each drag as a
 * proposed new size. The constructor builds the draggers and groups them in one flow panel;
 * subclasses implement startResizing to place them around the element. Each dragger's value-change
 * callback adds the dragged distance to the element's current rendered width or height. It records
 * that distance on the matching edge of a fresh SizeDimensions and hands it to every registered
 * listener. Fluent setters store the offset area, container, tooltips, offset point and enabled
 * state for subclasses to use.
 */
package com.cydevia.alm.shared.widget.composite.resizer;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDragPanel;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SharedResizeGrid {
    protected static final int DRAGGER_WIDTH = 7;
    protected static final int DRAGGER_POSITION_CORRECTION = 4;

    @NotNull
    private UiContext context;
    /**
     * Read by every dragger callback to get the current size, so it must be assigned before any
     * dragger reports a value.
     */
    protected InternalHtmlElement elementToResize;
    protected SharedDragPanel<SharedDragPanel.HorizontalRange> leftDrag;
    protected SharedDragPanel<SharedDragPanel.HorizontalRange> rightDrag;
    protected SharedDragPanel<SharedDragPanel.VerticalRange> topDrag;
    protected SharedDragPanel<SharedDragPanel.VerticalRange> bottomDrag;
    protected HtmlElement containerElement;
    @NotNull
    private StrictListImpl<SizeChangedListener> sizeChangeListeners = new StrictListImpl<>();
    @NotNull
    private GridTooltip gridTooltip = new GridTooltip();
    /**
     * Held so that setupEnabled can push it to all four draggers again after a change.
     */
    private boolean enabled;
    @Nullable
    protected SharedRichTextArea area;
    @Nullable
    protected Point offsetPoint;
    protected SharedCompositePanel draggersContainer;

    public interface SizeChangedListener {
        void sizeChanged(@NotNull SizeDimensions sizeDimensions);
    }

    /**
     * The context must be stored before createResizeGrid runs, because every dragger is created
     * through it.
     */
    public SharedResizeGrid(@NotNull UiContext context) {
        this.context = context;
        createResizeGrid();
    }

    /**
     * The draggers must all exist before they are added to the shared container, or null panels
     * would be added.
     */
    protected void createResizeGrid() {
        createBottomDrag();
        createTopDrag();
        createLeftDrag();
        createRightDrag();
        setDragPanelsToPopupContainer();
    }

    /**
     * Left, right, top and bottom draggers are added in that order to one flow panel that
     * subclasses can place as a unit.
     */
    private void setDragPanelsToPopupContainer() {
        draggersContainer = context.create().composite().flowPanel().add(leftDrag).add(rightDrag).add(topDrag)
                .add(bottomDrag);
    }

    /**
     * Dragging the right edge outward by a positive value widens the element. For example, offset
     * width 200 and value 30 give width 230 and right 30, with height unchanged.
     */
    private void createRightDrag() {
        rightDrag = context.create().composite().horizontalDragPanel().setStylePrimaryName(
                "cydevia-ResizerGrid-HorizontalPanel")
                .addValueChangeListener(new SharedDragPanel.ValueChangeListener() {

                    @Override
                    public void valueChanged(int value) {
                        SizeDimensions sizeDimensions = new SizeDimensions();
                        sizeDimensions.height = getElemToResizeNewHeight(0);
                        sizeDimensions.width = getElemToResizeNewWidth(value);
                        sizeDimensions.right = value;
                        fireSizeChangeListeners(sizeDimensions);
                    }
        });
        addDragStyleListeners(rightDrag);
    }

    /**
     * The left dragger reports a leftward move as a negative value, which is why it is negated. A
     * value of -30 on a 200-pixel-wide element gives width 230 and left 30.
     */
    private void createLeftDrag() {
        leftDrag = context.create().composite().horizontalDragPanel().setStylePrimaryName(
                "cydevia-ResizerGrid-HorizontalPanel")
                .addValueChangeListener(new SharedDragPanel.ValueChangeListener() {

                    @Override
                    public void valueChanged(int value) {
                        SizeDimensions sizeDimensions = new SizeDimensions();
                        sizeDimensions.height = getElemToResizeNewHeight(0);
                        // it is sign changed and negative because the change is not offset change but width change
                        sizeDimensions.width = getElemToResizeNewWidth(-value);
                        sizeDimensions.left = -value;
                        fireSizeChangeListeners(sizeDimensions);
                    }
        });
        addDragStyleListeners(leftDrag);
    }

    /**
     * As with the left edge, an upward drag arrives negative. A value of -20 on a 100-pixel-high
     * element gives height 120 and top 20.
     */
    private void createTopDrag() {
        topDrag = context.create().composite().verticalDragPanel().setStylePrimaryName(
                "cydevia-ResizerGrid-VerticalPanel")
                .addValueChangeListener(new SharedDragPanel.ValueChangeListener() {

                    @Override
                    public void valueChanged(int value) {
                        SizeDimensions sizeDimensions = new SizeDimensions();
                        // it is sign changed and negative because the change is not offset change but height change
                        sizeDimensions.height = getElemToResizeNewHeight(-value);
                        sizeDimensions.width = getElemToResizeNewWidth(0);
                        sizeDimensions.top = -value;
                        fireSizeChangeListeners(sizeDimensions);
                    }
        });
        addDragStyleListeners(topDrag);
    }

    /**
     * A downward drag of 20 on a 100-pixel-high element gives height 120 and bottom 20, with width
     * unchanged.
     */
    private void createBottomDrag() {
        bottomDrag = context.create().composite().verticalDragPanel().setStylePrimaryName(
                "cydevia-ResizerGrid-VerticalPanel")
                .addValueChangeListener(new SharedDragPanel.ValueChangeListener() {

                    @Override
                    public void valueChanged(int value) {
                        SizeDimensions sizeDimensions = new SizeDimensions();
                        sizeDimensions.height = getElemToResizeNewHeight(value);
                        sizeDimensions.width = getElemToResizeNewWidth(0);
                        sizeDimensions.bottom = value;
                        fireSizeChangeListeners(sizeDimensions);
                    }
        });
        addDragStyleListeners(bottomDrag);
    }

    /**
     * Adds the "Dragging" dependent style name for the length of a drag, so the active dragger can
     * be styled apart from the others.
     */
    private <T extends SharedDragPanel.Range> void addDragStyleListeners(
            @NotNull final SharedDragPanel<T> dragPanel) {
        dragPanel.addDragBeginListener(new Runnable() {
            @Override
            public void run() {
                dragPanel.addStyleDependentName("Dragging");
            }
        });
        dragPanel.addDragEndListener(new Runnable() {
            @Override
            public void run() {
                dragPanel.removeStyleDependentName("Dragging");
            }
        });
    }

    /**
     * Adds to the element's current rendered width, not to the last reported size, so each value
     * is taken against whatever size the element has when the event fires.
     */
    private int getElemToResizeNewWidth(int widthDiff) {
        return elementToResize.getOffsetWidth() + widthDiff;
    }

    private int getElemToResizeNewHeight(int heightDiff) {
        return elementToResize.getOffsetHeight() + heightDiff;
    }

    public abstract void startResizing(@NotNull HtmlElement elementToResize, @NotNull ResizeRanges ranges);

    /**
     * Does nothing by default; subclasses may override it to tear down what startResizing set up.
     */
    public void stopResizing() {

    }

    @NotNull
    public SharedResizeGrid setOffsetArea(@NotNull SharedRichTextArea area) {
        this.area = area;
        return this;
    }

    @NotNull
    public SharedResizeGrid setContainerElement(@NotNull HtmlElement container) {
        this.containerElement = container;
        return this;
    }

    @NotNull
    public SharedResizeGrid addSizeChangeListener(@NotNull SizeChangedListener sizeChangedListener) {
        sizeChangeListeners.add(sizeChangedListener);
        return this;
    }

    @NotNull
    public SharedResizeGrid setGridTooltip(@NotNull GridTooltip gridTooltip) {
        this.gridTooltip = gridTooltip;
        return this;
    }

    /**
     * Applies the flag to the draggers at once, which works because the constructor has already
     * created them.
     */
    public SharedResizeGrid setEnabled(boolean enabled) {
        this.enabled = enabled;
        setupEnabled();
        return this;
    }

    protected void setupEnabled() {
        topDrag.setEnabled(enabled);
        bottomDrag.setEnabled(enabled);
        leftDrag.setEnabled(enabled);
        rightDrag.setEnabled(enabled);
    }

    /**
     * Reads whichever GridTooltip is current. setGridTooltip only stores the object, so this must
     * be called afterwards for new titles to appear.
     */
    protected void setupGridTooltip() {
        this.topDrag.setTitle(gridTooltip.verticalUp);
        this.bottomDrag.setTitle(gridTooltip.verticalDown);
        this.leftDrag.setTitle(gridTooltip.horizontalLeft);
        this.rightDrag.setTitle(gridTooltip.horizontalRight);
    }

    /**
     * Listeners run in the order they were added and all receive the same SizeDimensions instance.
     * Any change one listener makes to it is seen by the listeners after it.
     */
    private void fireSizeChangeListeners(@NotNull SizeDimensions sizeDimensions) {
        GWT.log(sizeDimensions.toString());

        for (SizeChangedListener listener : sizeChangeListeners) {
            listener.sizeChanged(sizeDimensions);
        }
    }

    @NotNull
    public SharedResizeGrid setOffsetPoint(@NotNull Point offsetPoint) {
        this.offsetPoint = offsetPoint;
        return this;
    }

    /**
     * Subclasses compute where to anchor the draggers from the element, the optional text area and
     * the optional offset.
     */
    @NotNull
    protected abstract Point getReferencePoint(@NotNull HtmlElement htmlElement,
            @Nullable SharedRichTextArea textArea, @Nullable Point elementOffset);
}
