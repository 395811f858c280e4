/*
 * Shared text area backed by a GWT TextArea, with optional growth of its height to fit its
 * content. Key-down and key-up both call autoResizeByContent. Key-up then passes one ClientEvent
 * to each registered key-up handler in order. setChangeHandler and setClickHandler each attach a
 * single GWT listener on first use, and later calls only swap the delegate. setHeight records the
 * last height set, which autoResizeByContent uses as its lower bound and as the reference for its
 * change threshold.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.input.SharedTextArea;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientTextArea extends AbstractClientWidget<SharedTextArea> implements SharedTextArea, ClientWidget<SharedTextArea> {

    private final TextArea area;
    @Nullable
    private ClickHandler gwtClickHandler;
    /**
     * Current delegate of the single GWT click listener. setClickHandler replaces it rather than
     * adding another.
     */
    private SharedEventHandler clickHandler;

    @Nullable
    private ChangeHandler gwtChangeHandler;
    private SharedEventHandler changeHandler;

    private boolean autoResizeByContent;
    private int autoResizeAdjustment;

    /**
     * Last height passed to setHeight, or -1 when it was null. autoResizeByContent uses it both as
     * a minimum and as the reference for deciding whether to resize.
     */
    private int height = -1;

    private StrictListImpl<SharedEventHandler> keyUpHandlers = new StrictListImpl<SharedEventHandler>();

    public ClientTextArea() {
        area = new TextArea();
        area.addKeyDownHandler(new KeyDownHandler() {

            @Override
            public void onKeyDown(KeyDownEvent event) {
                autoResizeByContent();
            }
        });

        area.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
                autoResizeByContent();

                ClientEvent eve = new ClientEvent((DomEvent) event);
                for (SharedEventHandler sharedEventHandler : keyUpHandlers) {
                    sharedEventHandler.handle(eve);
                }
            }
        });
    }

    /**
     * The measured height is clamped to at least the current height, so this method never shrinks
     * the area. Only setValue resets it downward. Example: height 40, scrollHeight 100 in Chrome
     * becomes 96, which is above 40 and 18 and differs by 56, so setHeight(96 + adjustment) runs.
     */
    protected void autoResizeByContent() {
        if (autoResizeByContent) {
            int scrollHeight = area.getElement().getScrollHeight();
            // On Chrome, and wherever JSUtil.isFF5 is set, the measured scroll height is reduced
            // by 4 pixels before comparing.
            if (JSUtil.isChrome || JSUtil.isFF5) {
                scrollHeight -= 4;
            }
            if (scrollHeight < height) {
                scrollHeight = height;
            }

            if (scrollHeight < 18) {
                scrollHeight = 18;
            }

            // Changes of 5 pixels or less are ignored. For example, height 40 and a measured 42
            // leave the size unchanged.
            if (Math.abs(scrollHeight - height) > 5) {
                setHeight(scrollHeight + autoResizeAdjustment);
            }
        }
    }

    @NotNull
    @Override
    public SharedTextArea setValue(@Nullable final String value) {
        area.setValue(value);
        if (autoResizeByContent) {
            // Drops to the 18 pixel floor first so that the next measurement can come out below
            // the old height. The area is re-measured 50 ms later, after the new value has been
            // rendered.
            setHeight(18 + autoResizeAdjustment);
            ClientUiContext.getInstance().browserProxy().scheduleTimeout(50, new Runnable() {

                @Override
                public void run() {
                    autoResizeByContent();
                }
            });
        }

        return this;
    }

    @NotNull
    @Override
    public String getValue() {
        return area.getValue();
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        return area;
    }

    @NotNull
    @Override
    public SharedTextArea setFocus(final boolean focused) {
        area.setFocus(focused);
        return this;
    }

    @NotNull
    @Override
    public SharedTextArea setFocusLater() {
        // Focus is set by a 1 ms timer, so it happens after the current event handling returns.
        new CydeviaTimer() {
            @Override
            public void run() {
                area.setFocus(true);
            }
        }.schedule(1);
        return this;
    }

    @NotNull
    @Override
    public SharedTextArea setEnabled(final boolean enabled) {
        area.setEnabled(enabled);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return area.isEnabled();
    }

    @NotNull
    @Override
    public SharedTextArea setChangeHandler(@NotNull final SharedEventHandler handler) {
        changeHandler = handler;
        // The GWT listener is added only once. Later calls only replace changeHandler, so repeated
        // calls never stack listeners.
        if (gwtChangeHandler == null) {
            gwtChangeHandler = new ChangeHandler() {

                @Override
                public void onChange(final ChangeEvent event) {
                    if (changeHandler != null) {
                        changeHandler.handle(new ClientEvent((DomEvent) event));
                    }
                }

            };
            area.addChangeHandler(gwtChangeHandler);
        }

        return this;
    }

    @NotNull
    @Override
    public SharedTextArea setClickHandler(@NotNull final SharedEventHandler handler) {
        clickHandler = handler;
        if (gwtClickHandler == null) {
            gwtClickHandler = new ClickHandler() {

                @Override
                public void onClick(final ClickEvent event) {
                    if (clickHandler != null) {
                        clickHandler.handle(new ClientEvent((DomEvent) event));
                    }
                }

            };
            area.addClickHandler(gwtClickHandler);
        }
        return this;
    }

    @Override
    @NotNull
    public SharedTextArea setAutoResizeByContent(boolean autoResizeByContent) {
        this.autoResizeByContent = autoResizeByContent;
        return this;
    }

    @Override
    @NotNull
    public SharedTextArea setAutoResizeAdjustment(int pixels) {
        autoResizeAdjustment = pixels;
        return this;
    }

    @Override
    @NotNull
    public SharedTextArea setHeight(@Nullable Integer heightInPX) {
        // null is stored as -1, which sets no lower bound, so the 18 pixel floor in
        // autoResizeByContent applies instead.
        this.height = heightInPX != null ? heightInPX : -1;
        super.setHeight(heightInPX);
        return this;
    }

    @Override
    public void selectAll() {
        area.selectAll();
    }

    @Override
    @NotNull
    public SharedTextArea addKeyUpHandler(@NotNull SharedEventHandler handler) {
        // Handlers run in the order they were added, on each key-up, after the auto-resize step.
        keyUpHandlers.add(handler);
        return this;
    }
}
