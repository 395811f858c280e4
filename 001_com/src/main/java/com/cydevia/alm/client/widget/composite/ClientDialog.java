/*
 * Client-side SharedDialog backed by a CydeviaDialogBox popup. Popup handling, buttons and
 * resizing come from ClientDialogBase, reached through getPopupPanel, getResizePanel and
 * getGlassElement. Construction creates the box, content panel and resize panel. prepareShow then
 * stacks a title grid, the content, the buttons and the resize handle inside a wrapper panel.
 * Title, escape-closing and modality are stored in fields and read when the dialog is prepared or
 * queried.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.widgets.CydeviaDialogBox;
import com.cydevia.reina.web.js.util.IJSCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog built on CydeviaDialogBox; the layout is assembled only in prepareShow, so most parts
 * are null until the dialog is first shown.
 */
public class ClientDialog extends ClientDialogBase implements SharedDialog, ClientWidget<SharedDialog> {

    private final CydeviaDialogBox dialog;
    /**
     * Created in the constructor, so setContent and addContentContainerStyle work before the
     * dialog is first shown.
     */
    protected final SimplePanel contentPanel;

    /**
     * Kept so createTop can build the title label later, even when title() is called before
     * rendering.
     */
    private String title;

    private FlowPanel mainPanel;
    private ResizePanel resizePanel;
    private Widget caption;
    private boolean closeOnEscape = false;
    /**
     * Stays true until setModal is called; while true, isModal reports true whatever the box's own
     * state.
     */
    private boolean defaultModal = true;
    private Label titleLabel;

    public ClientDialog() {
        dialog = new CydeviaDialogBox(false, false);
        contentPanel = new SimplePanel();
        contentPanel.setStylePrimaryName("cydevia-ClientDialog-Content");
        // buttonsPanel is inherited from ClientDialogBase and only styled here.
        buttonsPanel.setStylePrimaryName("cydevia-ClientDialog-Buttons");

        // Built in the constructor so getResizePanel never returns null, even before prepareShow.
        createResizePanel();
    }

    @Override
    @NotNull
    public SharedDialog setCloseOnEscape(boolean closeOnEscape) {
        this.closeOnEscape = closeOnEscape;
        return this;
    }

    @Override
    @NotNull
    PopupPanel getPopupPanel() {
        return dialog;
    }

    private void createResizePanel() {
        resizePanel = new ResizePanel(dialog) {
            @Override
            protected int getHeightAdjustment() {
                if (CydeviaGWTUtil.isIE8()) {
                    // On IE8 the height is reduced by the caption's offset height, so a 24-pixel
                    // caption gives -24; caption is only assigned in prepareShow, so this relies
                    // on that having run.
                    return -caption.getOffsetHeight();
                }
                return 0;
            }
        };
        getResizePanel().setStylePrimaryName("cydevia-ClientDialog-ResizePanel");
    }

    @Override
    @NotNull
    public SharedDialog title(@NotNull String title) {
        this.title = title;
        if (titleLabel != null) { // if title called after dialog is rendered
            titleLabel.setText(title);
        }
        return this;
    }

    @Override
    @NotNull
    public SharedDialog errorMessage(@NotNull String message, @Nullable SharedButton... buttons) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    protected void prepareShow() {
        dialog.setStylePrimaryName("cydevia-ClientDialog");
        // The escape callback is registered only if closeOnEscape is true at prepare time, so a
        // later setCloseOnEscape has no effect until prepareShow runs again.
        if (closeOnEscape) {
            dialog.setEscCallback(new IJSCallback() {

                @Override
                public void callBack() {
                    close();
                }
            });
        }

        caption = dialog.getCaption().asWidget();
        caption.setStylePrimaryName("cydevia-ClientDialog-Caption");

        FlowPanel mainPanelWrapper = new FlowPanel();
        mainPanelWrapper.setStylePrimaryName("cydevia-ClientDialog-Wrapper");

        mainPanel = new FlowPanel();
        mainPanelWrapper.add(mainPanel);
        dialog.setWidget(mainPanelWrapper);
        mainPanel.setStylePrimaryName("cydevia-ClientDialog-MainPanel");
        // The order of adds sets the vertical order: header, content, buttons, then the resize
        // handle last.
        mainPanel.add(createTop());
        mainPanel.add(createCenterContentPanel());
        mainPanel.add(buttonsPanel);

        mainPanel.add(getResizePanel());
        getPopupPanel().setGlassStyleName("cydevia-ClientDialog-Glass");
    }

    private Grid createTop() {
        Grid headerGrid = new Grid(1, 2);
        headerGrid.setStylePrimaryName("cydevia-ClientDialog-Top");
        headerGrid.getCellFormatter().setStylePrimaryName(0, 0, "cydevia-ClientDialog-TitleCell");

        // If title() was never called, the label is created from a null title.
        titleLabel = new Label(title);
        titleLabel.setStylePrimaryName("cydevia-ClientDialog-Title");
        headerGrid.setWidget(0, 0, titleLabel);

        // showXButton is inherited; without it cell (0,1) stays empty.
        if (showXButton) {
            Image x = createCloseIcon();
            headerGrid.setWidget(0, 1, x);
        }
        return headerGrid;
    }

    private FlowPanel createCenterContentPanel() {
        FlowPanel contentCenterPanel = new FlowPanel();
        contentCenterPanel.setStylePrimaryName("cydevia-ClientDialog-Center");
        contentCenterPanel.add(contentPanel);
        return contentCenterPanel;
    }

    @Override
    @NotNull
    public SharedDialog setContent(@Nullable SharedWidget<?> content) {
        // The inherited getGwtWidget converts the shared widget to its GWT widget; null empties
        // the content panel.
        contentPanel.setWidget(content != null ? this.<Widget> getGwtWidget(content) : null);
        return this;
    }

    @Override
    @NotNull
    public SharedDialog addContentContainerStyle(@NotNull String style) {
        contentPanel.addStyleName(style);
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
        return dialog.getGlassElement();
    }

    @Override
    protected boolean isModal() {
        // Returns true until setModal is first called; after setModal(false) the result depends
        // only on dialog.isModal().
        if (defaultModal == true || dialog.isModal()) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public SharedDialog setModal(boolean modal) {
        // Any call, including setModal(true), clears the default, so from then on the box's own
        // modal state decides isModal.
        defaultModal = false;
        return super.setModal(modal);
    }
}
