/*
 * Provides a text field with a watermark overlay, an icon and prompt text shown in a cell before
 * the box while it is empty and unfocused, plus an optional clear icon, and reports edits and
 * Enter presses to a listener. The constructor only stores the listener; initWidgets must run
 * before the other methods, since it creates the box, the clear icon and the overlay they use.
 * Protected factory and flag methods let subclasses swap the text widget, the icons and the style,
 * drop the clear icon by returning null, or keep the text after Enter. Focus hides the overlay,
 * and blur brings it back only when the box is empty.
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
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;

import org.jetbrains.annotations.NotNull;

/**
 * IWatermarkText text value can appear with transparent icon. By focus it disappears.
 * 
 * Uses args - box - text field to display the text value - clearIcon - (optional) value
 * should be cleared - listener - indicate value change
 */
public class WatermarkTextField extends SimplePanel implements IWatermarkText
{

    /**
     * Callbacks receive the box's current value; the listener may be null, in which case nothing
     * is reported.
     */
    public interface Listener
    {
        /**
         * Triggered when the value of the text field changes.
         */
        void valueChanged(String value);

        void enterPressed(String value);
    }

    private static final String PRIMARY_STYLE = "cydevia-SearchBox";
    /**
     * Default prompt, read once when the overlay is built in initWidgets; later changes go through
     * setWatermarkText.
     */
    private String watermarkText = "Search";
    private TextBoxBase box;
    private Image clearIcon;
    private Listener listener;
    private Label overlayLabel;
    private SinglePanel overlayPanel;

    public WatermarkTextField(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public void initWidgets(int width)
    {
        setStylePrimaryName(getPrimaryStyle());
        box = createTextWidget();
        clearIcon = createClearIcon();
        initBox();
        initClearIcon();
        // A width of -1 means "auto"; any other value is taken as pixels, e.g. 200 gives "200px".
        setWidth(width == -1 ? "auto" : width + "px");
        HorizontalPanel layout = createLayout();
        setWidget(layout);
    }

    protected String getPrimaryStyle()
    {
        return PRIMARY_STYLE;
    }

    protected Image createClearIcon()
    {
        return new Image("/cydevia/ria/images/search_combo_erase.gif");
    }

    protected TextBoxBase createTextWidget()
    {
        return new TextBox();
    }

    private void createOverlayPanel()
    {
        HorizontalPanel layout = new HorizontalPanel();
        layout.setStyleName("overlayPanel");
        Image icon = createDefaultIcon();
        overlayLabel = new Label(getWatermarkText());
        // A subclass's createDefaultIcon may return null, leaving only the label in the overlay.
        if (icon != null) {
            layout.add(icon);
        }
        layout.add(overlayLabel);
        if (icon != null) {
            layout.setCellVerticalAlignment(icon, HasVerticalAlignment.ALIGN_MIDDLE);
        }
        layout.setCellVerticalAlignment(overlayLabel, HasVerticalAlignment.ALIGN_MIDDLE);

        overlayPanel = new SinglePanel();
        overlayPanel.setWidget(layout);
        // Clicking the overlay hides it and moves focus into the box.
        overlayPanel.addClickHandler(new ClickHandler()
        {

            @Override
            public void onClick(ClickEvent event)
            {
                focus();
            }
        });

    }

    @Override
    public String getWatermarkText()
    {
        return watermarkText;
    }

    @Override
    public void setWatermarkText(String value)
    {
        watermarkText = value;
        // Must follow initWidgets, since overlayLabel is created there.
        overlayLabel.setText(watermarkText);
    }

    protected Image createDefaultIcon()
    {
        return new Image("/cydevia/ria/images/control/search_box.png");
    }

    private void focus()
    {
        overlayPanel.setVisible(false);
        // Focus goes through the DOM element directly; the box's focus handler also hides the
        // overlay.
        box.getElement().focus();
    }

    private void blur()
    {
        // The overlay returns only for a null or empty value, so any typed text keeps it hidden.
        if (box.getValue() == null || box.getValue().isEmpty()) {
            overlayPanel.setVisible(true);
        }
    }

    private HorizontalPanel createLayout()
    {
        HorizontalPanel layout = new HorizontalPanel();
        layout.setWidth("100%");
        layout.setHeight("100%");

        createOverlayPanel();
        layout.add(overlayPanel);
        layout.add(box);
        // The clear icon cell is added only when createClearIcon returned an icon.
        if (withClearIcon()) {
            layout.add(clearIcon);
        }

        layout.setCellWidth(overlayPanel, "1px"); // shrinks the overlay cell to its content
        layout.setCellWidth(box, "100%");
        layout.setCellVerticalAlignment(box, HasVerticalAlignment.ALIGN_MIDDLE);
        if (withClearIcon()) {
            layout.setCellWidth(clearIcon, "20px");
            layout.setCellHorizontalAlignment(clearIcon, HasHorizontalAlignment.ALIGN_CENTER);
            layout.setCellVerticalAlignment(clearIcon, HasVerticalAlignment.ALIGN_MIDDLE);
        }
        return layout;
    }

    protected boolean withClearIcon()
    {
        if (clearIcon != null) {
            return true;
        }
        return false;
    }

    private void initClearIcon()
    {
        if (withClearIcon()) {
            // Hidden until valueChanged sees a non-empty value.
            clearIcon.setVisible(false);
            clearIcon.addClickHandler(new ClickHandler()
            {

                @Override
                public void onClick(ClickEvent event)
                {
                    clearBox();
                }
            });
        }
    }

    private void initBox()
    {
        box.setWidth("100%");
        box.addKeyUpHandler(new KeyUpHandler()
        {

            @Override
            public void onKeyUp(KeyUpEvent event)
            {
                // Enter reports the current value and then, by default, clears the box, which also
                // reports an empty value through valueChanged. Any other key reports the value on
                // every key release, even for keys that do not alter the text.
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    if (listener != null) {
                        listener.enterPressed(box.getValue());
                    }
                    if (clearOnEnterKey()) {
                        clearBox();
                    }
                } else {
                    valueChanged();
                }
            }
        });
        // Change events report edits that produce no key release, such as a mouse paste, once the
        // browser commits them.
        box.addChangeHandler(new ChangeHandler()
        {

            @Override
            public void onChange(ChangeEvent event)
            {
                valueChanged();
            }

        });
        box.addBlurHandler(new BlurHandler()
        {

            @Override
            public void onBlur(BlurEvent event)
            {
                blur();
            }
        });
        box.addFocusHandler(new FocusHandler()
        {
            @Override
            public void onFocus(FocusEvent event)
            {
                overlayPanel.setVisible(false);
            }
        });
    }

    protected boolean clearOnEnterKey()
    {
        return true;
    }

    protected void valueChanged()
    {
        // The clear icon shows for any non-empty value, including whitespace only: " " shows it,
        // while "" hides it.
        boolean showClearIcon = (box.getValue() != null && !"".equals(box.getValue()));
        if (withClearIcon()) {
            clearIcon.setVisible(showClearIcon);
        }
        if (listener != null) {
            listener.valueChanged(box.getValue());
        }
    }

    private void clearBox()
    {
        // Clears the box, reports the now empty value, and returns focus so the overlay stays
        // hidden.
        box.setValue(null);
        valueChanged();
        box.getElement().focus();
    }

    @Override
    public String getTextValue()
    {
        return box.getText();
    }

    @Override
    public void setReadOnly(boolean readOnly)
    {
        box.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly()
    {
        return box.isReadOnly();
    }

    @Override
    public void setTextValue(@NotNull String value)
    {
        // Sets the text without calling valueChanged, so the listener hears nothing and the clear
        // icon and overlay keep their current visibility.
        box.setText(value);
    }

}
