/*
 * A text box with a placeholder overlay made of an icon and text, a clear icon, and a Listener
 * that is told about value changes, Enter and Shift+Enter. Key-up and change events update the
 * clear icon at once and pass value notices through an EventsThrottler. Enter is reported on
 * key-press, while Shift+Enter and Escape are handled on key-up. The overlay hides on focus or on
 * a click and comes back on blur when the box is empty. Overlay, box and clear icon sit in the
 * cells of a fixed-layout table.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class SearchBox extends SimplePanel {

    private TextBox box;
    private Image clearIcon;
    private Listener listener;
    private Label overlayLabel;
    private SinglePanel overlayPanel;
    private Image icon;
    @NotNull
    private EventsThrottler changeEventsThrottler;

    public interface Listener {

        void valueChanged(String value);

        void enterPressed(String value);

        void shiftEnterPressed(String value);
    }

    public SearchBox(int width, Listener listener, String overlayText, Image icon) {
        this.listener = listener;
        this.icon = icon;
        changeEventsThrottler = new EventsThrottler(UiContextFactory.getInstance(), 200);
        setStylePrimaryName("cydevia-SearchBox");
        box = new TextBox();
        overlayLabel = new Label(overlayText);
        clearIcon = new Image("/cydevia/ria/images/clearIcon.png");
        clearIcon.setTitle(Localization.getString("definition.clear"));

        initBox();
        initClearIcon();

        // A width of -1 means auto width; any other value is a width in pixels.
        setWidth(width == -1 ? "auto" : width + "px");

        // The overlay panel is built here, after initBox has registered handlers that use it.
        // Those handlers run only on later browser events.
        setWidget(createLayout());
    }
    private void createOverlayPanel() {
        HorizontalPanel layout = new HorizontalPanel();
        layout.setStyleName("overlayPanel");
        layout.add(icon);
        layout.add(overlayLabel);
        layout.setCellVerticalAlignment(icon, HasVerticalAlignment.ALIGN_MIDDLE);
        layout.setCellVerticalAlignment(overlayLabel, HasVerticalAlignment.ALIGN_MIDDLE);

        overlayPanel = new SinglePanel();
        overlayPanel.setWidget(layout);
        overlayPanel.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                focus();
            }
        });
    }

    /**
     * Hides the overlay, then focuses the native input element directly.
     */
    private void focus() {
        overlayPanel.setVisible(false);
        box.getElement().focus();
    }

    /**
     * The overlay comes back only for an empty value, whether that is null or "".
     */
    private void blur() {
        if (box.getValue() == null || box.getValue().isEmpty()) {
            overlayPanel.setVisible(true);
        }
    }

    public void setOverlayText(String text) {
        overlayLabel.setText(text);
    }

    private HorizontalPanel createLayout() {
        HorizontalPanel layout = new HorizontalPanel();

        layout.setWidth("100%");
        layout.setHeight("100%");

        // Fixed table layout keeps the cell widths set below: the overlay cell is 1px, the clear
        // icon 20px, and the box takes the rest.
        layout.getElement().getStyle().setProperty("tableLayout", "fixed");

        createOverlayPanel();
        layout.add(overlayPanel);
        layout.add(box);
        layout.add(clearIcon);

        layout.setCellWidth(overlayPanel, "1px");
        layout.setCellWidth(box, "100%");
        layout.setCellWidth(clearIcon, "20px");

        layout.setCellVerticalAlignment(box, HasVerticalAlignment.ALIGN_MIDDLE);
        layout.setCellHorizontalAlignment(clearIcon, HasHorizontalAlignment.ALIGN_CENTER);
        layout.setCellVerticalAlignment(clearIcon, HasVerticalAlignment.ALIGN_MIDDLE);
        return layout;
    }

    private void initClearIcon() {
        clearIcon.setVisible(false);

        clearIcon.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                clearBoxFocus();
            }
        });

    }

    private void initBox() {
        box.setStylePrimaryName(JSUtil.isMSIE ? "cydevia-SearchBoxInputIE" : "cydevia-SearchBoxInput");

        box.addKeyPressHandler(new KeyPressHandler() {

            @Override
            public void onKeyPress(KeyPressEvent event) {
                // Plain Enter is reported here. Its key-up then falls through to valueChanged,
                // while Shift+Enter is caught on key-up instead.
                if (event.getNativeEvent().getKeyCode() == 13 && !event.isShiftKeyDown()) {
                    listener.enterPressed(box.getValue());
                }
            }
        });

        box.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
                if (event.getNativeKeyCode() == 27) {
                    // Escape clears the box, and clearing already runs valueChanged.
                    clearBoxFocus();
                } else if (event.isShiftKeyDown() && event.getNativeKeyCode()==13) {
                	listener.shiftEnterPressed(box.getValue());
                } else {
                    valueChanged();
                }
            }
        });

        box.addChangeHandler(new ChangeHandler() {

            @Override
            public void onChange(ChangeEvent event) {
                valueChanged();
            }
        });

        box.addBlurHandler(new BlurHandler() {

            @Override
            public void onBlur(BlurEvent event) {
                blur();
            }
        });

        box.addFocusHandler(new FocusHandler() {

            @Override
            public void onFocus(FocusEvent event) {
                overlayPanel.setVisible(false);
            }
        });
    }

    /**
     * The clear icon is shown only for non-empty text. The runnable reads the box value when the
     * throttler runs it, so the listener receives the current text, not the text at the time of
     * the event.
     */
    protected void valueChanged() {
        boolean showClearIcon = box.getValue() != null && !"".equals(box.getValue());
        clearIcon.setVisible(showClearIcon);
        if (listener != null) {
            changeEventsThrottler.handleEvent(new Runnable() {
                @Override
                public void run() {
                    listener.valueChanged(box.getValue());
                }
            });
        }
    }

    /**
     * Refocusing fires the focus handler, which keeps the overlay hidden after the clear.
     */
    public void clearBoxFocus() {
        clearBox();
        box.getElement().focus();
    }

    public void clearBox() {
        // Setting null empties the box. valueChanged then hides the clear icon and notifies the
        // listener through the throttler.
        box.setValue(null);
        valueChanged();
    }

    public String getValue() {
        return box.getValue();
    }

}
