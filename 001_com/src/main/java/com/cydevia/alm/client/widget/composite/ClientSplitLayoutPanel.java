/*
 * Adapts a GWT SplitLayoutPanel to SharedSplitLayoutPanel, converting each shared child to its GWT
 * widget before delegating to the panel. The panel is a private subclass whose onResize runs the
 * normal layout and then calls the handler stored by setResizeListener. Both steps are gated by
 * the splitterEnabled field. Child sizes go straight through to the GWT panel, which measures them
 * in pixels.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedSplitLayoutPanel;

import org.jetbrains.annotations.NotNull;

public class ClientSplitLayoutPanel extends AbstractClientWidget<SharedSplitLayoutPanel> implements SharedSplitLayoutPanel, ClientWidget<SharedSplitLayoutPanel> {

    @NotNull
    private final SplitLayoutPanel panel;
    /**
     * Null until setResizeListener is called; onResize checks for null before calling it.
     */
    private SharedEventHandler resizeHandler;
    private boolean splitterEnabled = true;

    /**
     * The splitter size is handed to the GWT constructor and sets the thickness of each dragger
     * between panes.
     */
    public ClientSplitLayoutPanel(int splitterSizeInPixels) {
        this.panel = new SimpleSplitLayoutPanel(splitterSizeInPixels);
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        return panel;
    }

    @Override
    @NotNull
    public SharedSplitLayoutPanel addNorth(@NotNull SharedWidget<?> child, double size) {
        panel.addNorth(getGwtWidget(child), size);
        return this;
    }

    @Override
    @NotNull
    public SharedSplitLayoutPanel addEast(@NotNull SharedWidget<?> child, double size) {
        panel.addEast(getGwtWidget(child), size);
        return this;
    }

    @Override
    @NotNull
    public SharedSplitLayoutPanel addSouth(@NotNull SharedWidget<?> child, double size) {
        panel.addSouth(getGwtWidget(child), size);
        return this;
    }

    @Override
    @NotNull
    public SharedSplitLayoutPanel addWest(@NotNull SharedWidget<?> child, double size) {
        panel.addWest(getGwtWidget(child), size);
        return this;
    }

    @Override
    @NotNull
    public SharedSplitLayoutPanel setCenter(@NotNull SharedWidget<?> child) {
        // add places the child in the centre region, which takes the space left by the edge panes.
        panel.add(getGwtWidget(child));
        return this;
    }

    @Override
    @NotNull
    public SharedSplitLayoutPanel setWidgetSize(@NotNull SharedWidget<?> child, double size) {
        this.panel.setWidgetSize(getGwtWidget(child), size);
        return this;
    }

    @Override
    @NotNull
    public SharedSplitLayoutPanel remove(@NotNull SharedWidget<?> child) {
        // forceLayout makes the remaining panes take the freed space at once instead of waiting
        // for the next layout pass.
        this.panel.remove(getGwtWidget(child));
        this.panel.forceLayout();
        return this;
    }

    @Override
    @NotNull
    public SharedSplitLayoutPanel setResizeListener(@NotNull SharedEventHandler handler) {
        this.resizeHandler = handler;
        return this;
    }

    @Override
    @NotNull
    public SharedSplitLayoutPanel setWidgetMinSize(@NotNull SharedWidget<?> child, int minSize) {
        panel.setWidgetMinSize(ClientSplitLayoutPanel.this.getGwtWidget(child), minSize);
        return this;
    }

    /**
     * Inner class, so onResize can read the outer splitterEnabled and resizeHandler fields.
     */
    class SimpleSplitLayoutPanel extends SplitLayoutPanel {

        public SimpleSplitLayoutPanel(int splitterSizeInPixels) {
            super(splitterSizeInPixels);
        }

        @Override
        public void onResize() {
            if (splitterEnabled) {
                super.onResize();
                if (resizeHandler != null) {
                    // The handler receives null as its event argument, so handlers must not rely
                    // on an event object.
                    resizeHandler.handle(null);
                }
            }
        }
    }

}
