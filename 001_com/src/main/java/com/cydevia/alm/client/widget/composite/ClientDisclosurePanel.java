/*
 * Wraps a GWT DisclosurePanel and, when a uiDataKey is given, keeps its open state in the
 * context's uiData, so another panel built with the same key starts in that state. GWT open and
 * close events update the stored value and then run the registered open or close handlers with a
 * null event. The constructor registers the GWT handlers before it applies the initial state, so
 * the first change of state already writes through to uiData.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDisclosurePanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientDisclosurePanel extends AbstractClientWidget<SharedDisclosurePanel> implements SharedDisclosurePanel, ClientWidget<SharedDisclosurePanel> {

    @NotNull
    private DisclosurePanel widget = new DisclosurePanel();

    @NotNull
    private StrictListImpl<SharedEventHandler> openHandlers = new StrictListImpl<SharedEventHandler>();

    @NotNull
    private StrictListImpl<SharedEventHandler> closeHandlers = new StrictListImpl<SharedEventHandler>();

    /**
     * Null turns persistence off: setupPanelState and updateUIData then ignore uiData entirely.
     */
    private String uiDataKey;

    @NotNull
    private UiContext context;

    public ClientDisclosurePanel(@NotNull UiContext context, boolean openByDefault, @Nullable String uiDataKey) {
        this.context = context;
        this.uiDataKey = uiDataKey;
        // Must run before setupPanelState so that an initial open fires a GWT event that this
        // class already listens to; at that point no shared handlers are registered yet.
        createOpenAndCloseHandler();
        initHeaderContainerStyle();
        setupPanelState(openByDefault);
    }

    private void createOpenAndCloseHandler() {
        widget.addOpenHandler(new OpenHandler<DisclosurePanel>() {

            @Override
            public void onOpen(OpenEvent<DisclosurePanel> event) {
                updateUIData(true);
                fireOpenHandlers();
            }
        });
        widget.addCloseHandler(new CloseHandler<DisclosurePanel>() {

            @Override
            public void onClose(CloseEvent<DisclosurePanel> event) {
                updateUIData(false);
                fireCloseHandlers();
            }
        });
    }

    private void initHeaderContainerStyle() {
        widget.setStylePrimaryName("cydevia-ClientDisclosurePanel");
    }

    private void setupPanelState(boolean openByDefault) {
        // A stored value wins over openByDefault: if the key holds false and openByDefault is
        // true, the panel starts closed. With no key, or nothing stored yet, openByDefault
        // applies.
        if (uiDataKey != null && context.uiData().getValue(uiDataKey) != null) {
            widget.setOpen(context.uiData().getBoolean(uiDataKey));
        } else {
            widget.setOpen(openByDefault);
        }
    }

    @Override
    @NotNull
    public SharedDisclosurePanel setHeader(@Nullable SharedWidget<?> header) {
        // Null removes the header; otherwise the shared widget is unwrapped to its GWT widget.
        widget.setHeader(header != null ? getGwtWidget(header) : null);
        return this;
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return widget;
    }

    @Override
    @NotNull
    public SharedDisclosurePanel addOpenHandler(@NotNull SharedEventHandler handler) {
        // Handlers run from the GWT open event in the order they were added; adding one does not
        // call it for the current state.
        openHandlers.add(handler);
        return this;
    }

    @Override
    @NotNull
    public SharedDisclosurePanel addCloseHandler(@NotNull SharedEventHandler handler) {
        closeHandlers.add(handler);
        return this;
    }

    @Override
    @NotNull
    public SharedDisclosurePanel setContent(@Nullable SharedWidget<?> content) {
        widget.setContent(content != null ? getGwtWidget(content) : null);
        return this;
    }

    @Override
    @NotNull
    public SharedDisclosurePanel setAnimationEnable(boolean enable) {
        widget.setAnimationEnabled(enable);
        return this;
    }

    @Override
    @NotNull
    public SharedDisclosurePanel setOpen(boolean isOpen) {
        // uiData is written here directly as well, so it is updated even when the panel already
        // had this state. Listeners run only if GWT raises an open or close event.
        widget.setOpen(isOpen);
        updateUIData(isOpen);
        return this;
    }

    @Override
    public boolean isOpen() {
        return widget.isOpen();
    }

    private void fireOpenHandlers() {
        for (SharedEventHandler handler : openHandlers) {
            // Each handler receives null, so none can rely on an event object.
            handler.handle(null);
        }
    }

    private void fireCloseHandlers() {
        for (SharedEventHandler handler : closeHandlers) {
            handler.handle(null);
        }
    }

    private void updateUIData(boolean open) {
        if (uiDataKey != null) {
            context.uiData().setBoolean(uiDataKey, open);
        }
    }
}
