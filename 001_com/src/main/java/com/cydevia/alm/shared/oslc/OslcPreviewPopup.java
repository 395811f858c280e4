/*
 * Shows a hover preview of an OSLC compact resource in one reusable popup. displayPopup replaces
 * the popup content with a frame of the small preview and a progress panel, then places it near
 * the cursor. The popup closes 500 ms after scheduleCloseTimer unless cancelCloseTimer runs first.
 * Moving onto the popup cancels the close, leaving it schedules the close again, and each
 * displayPopup cancels any pending close. Size limits and position come from where the cursor sits
 * relative to the browser window.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.oslc.model.OslcCompactResource;
import com.cydevia.alm.shared.oslc.model.Preview;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedFrame;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OslcPreviewPopup {
    private static final int DEFAULT_DISTANCE_TOP_LEFT = 5;
    private static final String PX = "px";
    @NotNull
    private UiContext context;
    @NotNull
    private SharedPopupPanel popupPanel;
    @NotNull
    private Timer closeTimer;

    public OslcPreviewPopup(@NotNull UiContext context) {
        this.context = context;
        this.popupPanel = context.create().composite().popupPanel();
        this.closeTimer = new Timer() {
            @Override
            public void run() {
                popupPanel.hide();
            }
        };
        popupPanel.addMouseOverListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (event != null) {
                    cancelCloseTimer();
                }
            }
        });
        popupPanel.addMouseOutListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (event != null) {
                    scheduleCloseTimer();
                }
            }
        });
    }

    public void scheduleCloseTimer() {
        closeTimer.schedule(500);
    }

    public void cancelCloseTimer() {
        closeTimer.cancel();
    }

    /**
     * Accepts digits with an optional decimal fraction, so "400" and "12.5" pass while "400px",
     * "-3" and null do not.
     */
    private boolean isNumeric(@Nullable String text) {
        if (text != null) {
            return text.matches("\\d+(\\.\\d+)?");
        } else {
            return false;
        }
    }

    /**
     * Does nothing when the resource has no small preview, and throws if the preview has no URL. x
     * is moved 20 px right of the cursor before any sizing or placement.
     */
    public void displayPopup(int x, int y, @NotNull OslcCompactResource oslcCompactResource) {
        cancelCloseTimer();
        x += 20;
        Preview preview = oslcCompactResource.getSmallPreview();
        if (preview != null) {
            String previewUrl = preview.getPreviewUrl();
            String hintHeight = withUnit(preview.getHintHeight());
            String hintWidth = withUnit(preview.getHintWidth());
            if (previewUrl == null) {
                throw new IllegalStateException("Preview url should not be null");
            }
            // Only when the URL contains "lis/oslc" and the hints are exactly 660px by 800px is
            // the height raised to 690px; all other hints pass through unchanged.
            if (previewUrl.contains("lis/oslc") && ("660px".equals(hintHeight)) && ("800px".equals(hintWidth))) {
                hintHeight = "690px";
            }

            // The frame starts hidden while a progress panel of the same size is shown; when the
            // frame finishes loading, the progress panel is hidden and the frame made visible.
            SharedFrame frame = context.create().composite().frame(previewUrl);

            setDynamicStyleProperties(frame, hintHeight, hintWidth, x, y);
            frame.addStyleName("cydevia-oslc-popup-panel-content");
            frame.setStyleProperty("display", "block");
            frame.setStyleProperty("visibility", "hidden");
            SharedRpcAwarePanel rpcAwarePanel = context.create().composite().rpcAwarePanel();
            setDynamicStyleProperties(rpcAwarePanel, hintHeight, hintWidth, x, y);
            rpcAwarePanel.addStyleName("cydevia-oslc-popup-panel-content");
            rpcAwarePanel.setPanelBackground(SharedRpcAwarePanelBackground.White);
            rpcAwarePanel.showProgress();

            frame.addOnLoadHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    rpcAwarePanel.setStyleProperty("visibility", "hidden");
                    frame.setStyleProperty("visibility", "visible");
                }
            });

            SharedCompositePanel panel = context.create().composite().flowPanel();
            panel.add(rpcAwarePanel);
            panel.add(frame);
            popupPanel.setContent(panel);
            popupPanel.show(); //need to call show to have proper offset height (once panel is attached)
            // The offsets are read after show, once the content is attached. They are then used to
            // move the popup left of or above the cursor when the cursor sits in the right or
            // lower half of the window.
            int offsetHeight = frame.getOffsetHeight();
            int offsetWidth = frame.getOffsetWidth();
            //correction of box position
            popupPanel.setPosition(adjustPopupPositionX(x, offsetWidth), adjustPopupPositionY(y, offsetHeight));
        }
    }

    @Nullable
    private String withUnit(@Nullable String size) {
        if (size != null && isNumeric(size)) {
            size += PX;
        }
        return size;
    }

    /**
     * Both the frame and the progress panel get these values, so the two overlap exactly.
     */
    private void setDynamicStyleProperties(@NotNull SharedWidget widget, @Nullable String hintHeight, @Nullable String hintWidth, int x, int y) {
        widget.setStyleProperty("height", hintHeight);
        widget.setStyleProperty("width", hintWidth);
        widget.setStyleProperty("maxHeight", calculateVh(y));
        widget.setStyleProperty("maxWidth", calculateVw(x));
    }

    /**
     * Past the window's horizontal middle the popup is placed to the left. For example, x 900 and
     * width 400 in a 1000 px window give 500, while x 300 stays 300.
     */
    private int adjustPopupPositionX(int x, int width) {
        if (widthRatio(x) > 0.5) {
            return calculateTopOrLeftPosition(x, width);
        } else {
            return x;
        }
    }

    private int adjustPopupPositionY(int y, int height) {
        if (heightRatio(y) > 0.5) {
            return calculateTopOrLeftPosition(y, height);
        } else {
            return y;
        }
    }

    /**
     * The maximum width is the larger share of the window on either side of x. At x 200 in a 1000
     * px window, the ratio 0.2 becomes 0.8, giving 80 vw; at x 700 it stays at 70 vw.
     */
    @NotNull
    private String calculateVw(int x) {
        double mousePositionInPercent = widthRatio(x);
        if (mousePositionInPercent < 0.5) {
            mousePositionInPercent = 1 - mousePositionInPercent;
        }
        return (mousePositionInPercent * 100) + "vw";
    }

    @NotNull
    private String calculateVh(int y) {
        double mousePositionInpercent = heightRatio(y);
        if (mousePositionInpercent < 0.5) {
            mousePositionInpercent = 1 - mousePositionInpercent;
        }
        return (mousePositionInpercent * 100) + "vh";
    }

    /**
     * A negative result, which occurs when the popup is larger than the space before the cursor,
     * is replaced by a 5 px margin from the window edge.
     */
    private int calculateTopOrLeftPosition(int position, int size) {
        int calculatedPosition = position - size;
        if (calculatedPosition < 0) {
            return DEFAULT_DISTANCE_TOP_LEFT;
        } else {
            return calculatedPosition;
        }
    }

    private double widthRatio(int x) {
        return (double)x / Window.getClientWidth();
    }

    private double heightRatio(int y) {
        return (double)y / Window.getClientHeight();
    }
}
