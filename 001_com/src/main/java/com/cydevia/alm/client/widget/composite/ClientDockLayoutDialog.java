/*
 * Lays out a dialog inside a CydeviaPopupPanel as nested pixel-based DockLayoutPanels. From the
 * outside in, it has a 30px move strip on top, a 60px header holding the title, the close icon and
 * the error label, a 50px button row unless the dialog is built without buttons, a 30px bottom
 * strip with the resize handle, 30px side borders, and the content in the centre. The base class
 * drives showing, the glass and closing through getPopupPanel, getResizePanel and getGlassElement.
 * All edge slots are added in the constructor, so setContent only ever changes the centre.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientDockLayoutDialog extends ClientDialogBase implements SharedDockLayoutDialog, ClientWidget<SharedDialog> {

    private final CydeviaPopupPanel popup;
    private final DockLayoutPanel mainPanel;
    private final MovePanel movePanel;
    private final DockLayoutPanel topPanel;
    private final Label titleLabel;
    private final Label errorLabel;
    private final DockLayoutPanel bottomPanel;
    private final ResizePanel resizePanel;
    private Widget contentWidget;
    /**
     * Fixed at construction: when true, the button row never enters the layout and addButton
     * throws.
     */
    private final boolean withoutButtons;

    public ClientDockLayoutDialog(boolean withoutButtons) {
        super();

        this.popup = new CydeviaPopupPanel(false, true);
        this.mainPanel = new DockLayoutPanel(Style.Unit.PX);
        this.movePanel = new MovePanel(popup);
        this.topPanel = new DockLayoutPanel(Style.Unit.PX);
        this.titleLabel = new Label();
        this.errorLabel = new Label();
        this.bottomPanel = new DockLayoutPanel(Style.Unit.PX);
        this.resizePanel = new ResizePanel(popup);

        this.withoutButtons = withoutButtons;
        // Styles are set before the panels are assembled; the order of the later setUp calls
        // decides how the edges stack.
        setUpClasses();
        popup.setWidget(mainPanel);
        setUpMainPanel();
        setUpTop();
        setUpBottom();
    }

    @Override
    @NotNull
    PopupPanel getPopupPanel() {
        return popup;
    }

    private void setUpMainPanel() {
        // Added before topPanel, so the move strip sits above the header; in the same way,
        // bottomPanel ends up below the button row.
        mainPanel.addNorth(movePanel, 30);
        mainPanel.addSouth(bottomPanel, 30);
        // left and right borders
        mainPanel.addWest(new SimplePanel(), 30);
        mainPanel.addEast(new SimplePanel(), 30);
    }

    private void setUpTop() {
        // The header is 60px tall by default; setHeaderHeight resizes this slot.
        mainPanel.addNorth(topPanel, 60);
        // The close icon takes a 27px column on the right, the title takes the top 25px of what is
        // left, and the error wrapper fills the rest.
        topPanel.addEast(createCloseIcon(), 27);
        topPanel.addNorth(titleLabel, 25);

        HorizontalPanel wrapper = new HorizontalPanel();
        // Stays hidden until errorMessage receives a non-blank message.
        errorLabel.setVisible(false);
        wrapper.add(errorLabel);
        topPanel.add(wrapper);
    }

    private void setUpBottom() {
        bottomPanel.addEast(resizePanel, 30);
        if (!withoutButtons) {
            // The 50px row exists only when the dialog has buttons, and it stacks above the 30px
            // bottom strip.
            mainPanel.addSouth(buttonsPanel, 50);
        }
    }

    @Override
    @NotNull
    public SharedButton addButton(@NotNull String label, boolean autoClose) {
        // addGreenButton goes through this method too, so it also throws for button-less dialogs.
        if (withoutButtons) {
            throw new IllegalStateException("This dialog is without buttons");
        }
        return super.addButton(label, autoClose);
    }

    private void setUpClasses() {
        popup.setStylePrimaryName("cydevia-ClientDialog");
        movePanel.setStylePrimaryName("cydevia-DockLayoutDialog-MovePanel");
        titleLabel.setStylePrimaryName("cydevia-ClientDialog-Title");
        errorLabel.setStylePrimaryName("cydevia-ClientDialog-ErrorMessage");
        buttonsPanel.setStylePrimaryName("cydevia-DockLayoutDialog-Buttons");
        resizePanel.setStylePrimaryName("cydevia-DockLayoutDialog-ResizePanel");
    }

    @Override
    @NotNull
    public SharedDialog title(@NotNull String title) {
        titleLabel.setText(title);
        return this;
    }

    @Override
    @NotNull
    public SharedDialog errorMessage(@NotNull String message, @Nullable SharedButton... buttons) {
        // For example, "Name required" shows the label and disables the given buttons, while an
        // empty or blank message hides the label and enables them.
        boolean enabled = setErrorMessage(message, buttons);
        errorLabel.setText(errorMessage);
        errorLabel.setVisible(!enabled);
        return this;
    }

    @Override
    protected void prepareShow() {
    }

    @Override
    @NotNull
    public SharedDialog setContent(@Nullable SharedWidget<?> content) {
        // GWT's DockLayoutPanel holds a single centre widget, so the previous content is removed
        // before the new content is added; null just clears the content.
        if (contentWidget != null) {
            mainPanel.remove(contentWidget);
        }
        contentWidget = content != null ? getGwtWidget(content) : null;
        if (contentWidget != null) {
            mainPanel.add(contentWidget);
        }
        return this;
    }

    @Override
    @NotNull
    public SharedDialog addContentContainerStyle(@NotNull String style) {
        mainPanel.addStyleName(style);
        return this;
    }

    @Override
    @NotNull
    ResizePanel getResizePanel() {
        return resizePanel;
    }

    @Override
    @NotNull
    Element getGlassElement() {
        return popup.getGlassElement();
    }

    @Override
    @NotNull
    public SharedDockLayoutDialog setHeaderHeight(double size) {
        // size is in pixels because mainPanel uses Style.Unit.PX.
        mainPanel.setWidgetSize(topPanel, size);
        return this;
    }

    @Override
    @NotNull
    public SharedDialog setCloseOnEscape(boolean closeOnEscape) {
        return this;
    }

}
