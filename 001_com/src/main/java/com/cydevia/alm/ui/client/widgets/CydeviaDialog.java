/*
 * Base for dialogs whose body, caption text, button set and callbacks come from subclass hooks.
 * Every constructor calls create(), which asks those hooks for the caption, the content widget and
 * the callbacks, then lays out the content above a row of text buttons. create() runs inside the
 * constructor chain, so the hooks are called before the subclass's field initializers and
 * constructor body, and they must not rely on fields set there. The OK and Save buttons only run
 * their callbacks, while Cancel hides the dialog.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.localization.Localization;

/**
 * Standard Cydevia dialog
 */

public abstract class CydeviaDialog extends DialogBox {

    public CydeviaDialog() {
        super();
        create();
    }

    public CydeviaDialog(boolean autoHide, boolean modal) {
        super(autoHide, modal);
        create();
    }

    public CydeviaDialog(boolean autoHide) {
        super(autoHide);
        create();
    }

    /**
     * Create widget (shared by constructors)
     */
    private void create(){
        getElement().getStyle().setZIndex(10);

        setText(getTitleText());
        
        final VerticalPanel dialogContents = new VerticalPanel();
        dialogContents.setWidth("100%");
        dialogContents.setHeight("100%");
        dialogContents.setStylePrimaryName("dialogContents");

        final SimplePanel contentPanel = new SimplePanel();
        contentPanel.setStylePrimaryName("contentPanel");
        
        final HorizontalPanel contentPanelInner = new HorizontalPanel();
        contentPanelInner.setHeight("100%");
        contentPanelInner.setWidth("100%");
        contentPanelInner.setSpacing(10);

        // getContent() is called once per instance, here, and its cell takes the row's full
        // height.
        final Widget content = getContent();
        contentPanelInner.add(content);
        contentPanelInner.setCellHeight(content, "100%");
        
        contentPanel.add(contentPanelInner);
        
        // The inner panel goes straight into the vertical layout and takes all of its height, so
        // the buttons row keeps its natural height at the bottom.
        dialogContents.add(contentPanelInner);
        dialogContents.setCellHeight(contentPanelInner, "100%");
        
        
        final Widget buttonsContents = getButtonsContents();
        dialogContents.add(buttonsContents);

        add(dialogContents);

        
        // Replacing the primary style name swaps the default DialogBox style for this one, and
        // dependent style names follow the new name.
        setStylePrimaryName("cydevia-DialogBox");
    }

    /**
     * Create panel with the top close button
     */
    private void createTopButtons(){
        // Row 0, column 1 of the dialog's decorator table holds the caption, and the close-button
        // panel is inserted before the caption's element there.
        final Element td = getCellElement(0, 1);

        final SimplePanel topButtons = new SimplePanel();
        topButtons.setStylePrimaryName("titleButtons");

        final HorizontalPanel topButtonsLayout = new HorizontalPanel();

        final HTML closeButton = new HTML("<img style=\"vertical-align:middle\" src=\"/cydevia/ria/images/control/close2.gif\">");
        closeButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                hide();
            }
        });

        topButtonsLayout.add(closeButton);
        topButtonsLayout.setCellVerticalAlignment(closeButton, HasVerticalAlignment.ALIGN_MIDDLE);

        topButtons.add(topButtonsLayout);

        td.insertFirst(topButtons.getElement());

        // The element was inserted by hand, outside the widget tree, so adopt() makes the panel a
        // logical child and lets its click handler receive events.
        adopt(topButtons);
    }

    /**
     * Create panel with buttons
     */
    private Widget getButtonsContents(){
        final HorizontalPanel buttonsContents = new HorizontalPanel();
        buttonsContents.setStylePrimaryName("buttonsContents");

        // The getter is called again on each click, so a callback changed after construction takes
        // effect. A null result at construction leaves the button out entirely.
        if (getOkCallBack() != null) {
            // OK and Save get the button-splitter style exactly when a Cancel button follows them,
            // and Cancel is always created as the end button. With OK and Cancel shown, only OK
            // gets the splitter.
            final HTML okButton = createButton(getOkLabel(), ! showCancelButton(), new ClickHandler() {
                @Override
                public void onClick(final ClickEvent event) {
                    getOkCallBack().callBack();
                }
            });
            buttonsContents.add(okButton);
            buttonsContents.setCellVerticalAlignment(okButton, HasVerticalAlignment.ALIGN_MIDDLE);
        }

        if (getSaveCallBack() != null) {
            // The Save label is always the localized definition.save text, with no overridable
            // label hook like OK has.
            final HTML saveButton = createButton(Localization.getString("definition.save"), ! showCancelButton(), new ClickHandler() {
                @Override
                public void onClick(final ClickEvent event) {
                    getSaveCallBack().callBack();
                }
            });
            buttonsContents.add(saveButton);
            buttonsContents.setCellVerticalAlignment(saveButton, HasVerticalAlignment.ALIGN_MIDDLE);
        }
        
        if (showCancelButton()) {
            final HTML cancelButton = createButton(getCancelLabel(), true, new ClickHandler() {
                @Override
                public void onClick(final ClickEvent event) {
                    hide();
                }
            });
            buttonsContents.add(cancelButton);
            buttonsContents.setCellVerticalAlignment(cancelButton, HasVerticalAlignment.ALIGN_MIDDLE);
        }

        // This non-breaking-space cell takes all leftover width, which keeps the buttons packed at
        // the left end of the row.
        final HTML blank = new HTML("&nbsp;");
        
        buttonsContents.add(blank);
        buttonsContents.setCellWidth(blank, "100%");

        return buttonsContents;
    }

    private HTML createButton(final String text, final boolean isEnd, final ClickHandler clickHandler) {
        final HTML result = new HTML(text);
        result.setStylePrimaryName("button");
        if (! isEnd) {
            result.addStyleName("button-splitter");
        }
        result.addClickHandler(clickHandler);
        return result;
    }

    /**
     * Create panel with dialog title
     */
    private Widget getTitleContents(){
        // The label's cell takes full width and pushes the optional image to the right edge.
        // getTitleImage() is read twice, once to test it and once to load it.
        final HorizontalPanel titleContents = new HorizontalPanel();
        titleContents.setStylePrimaryName("titleCaption");

        final Label titleLabel = new Label(getTitleText());
        titleLabel.setStylePrimaryName("titleLabel");

        titleContents.add(titleLabel);
        titleContents.setCellWidth(titleLabel, "100%");
        titleContents.setCellVerticalAlignment(titleLabel, HasVerticalAlignment.ALIGN_MIDDLE);

        if(getTitleImage() != null){
            final Image titleImage = new Image(getTitleImage());

            titleContents.add(titleImage);
            titleContents.setCellVerticalAlignment(titleImage, HasVerticalAlignment.ALIGN_MIDDLE);
        }

        return titleContents;
    }

    /**
     * Called once during construction to supply the dialog body.
     */
    protected abstract Widget getContent();

    protected abstract String getTitleText();

    /**
     * Decides whether Cancel is shown and also whether OK and Save are styled as end buttons.
     */
    protected abstract boolean showCancelButton();

    protected abstract IJSCallback getOkCallBack();

    protected String getOkLabel() {
        return Localization.getString("definition.ok");
    }

    protected String getCancelLabel() {
        return Localization.getString("definition.cancel");
    }

    protected abstract IJSCallback getSaveCallBack();

    protected abstract String getTitleImage();
}
