/*
 * Builds the shared behaviour of popup dialogs on top of a GWT PopupPanel that each subclass
 * supplies, together with its resize panel, its glass element and a prepareShow hook. Buttons
 * added through addButton and addGreenButton collect in buttonsPanel, and the subclass decides
 * where that panel sits. show runs prepareShow, gives the glass and then the popup a z-index,
 * centres and shows the popup, and then sets up the glass from the modal flag. Modal dialogs are
 * recorded in the static shownModalDialogs list until close or a detach removes them.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.client.widget.button.ClientButton;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClientDialogBase extends AbstractClientWidget<SharedDialog> implements SharedDialog, ClientWidget<SharedDialog> {

    protected final HorizontalPanel buttonsPanel;

    /**
     * Called with a null event by fireCloseEvent, which only the X icon triggers, so auto-close
     * buttons and direct close() calls never reach it.
     */
    private SharedEventHandler closeHandler;

    /**
     * Created lazily and then reused, so every auto-close button of this dialog shares one handler
     * instance.
     */
    private SharedEventHandler autoCloseHandler;

    /**
     * Set to true by setModal(false) and back to false by setModal(true); it makes setupModal use
     * an invisible glass that appears only while a mouse button is held on the popup.
     */
    protected boolean isAutoGlassMode;

    protected String errorMessage;

    protected boolean showXButton = true;

    public ClientDialogBase() {
        buttonsPanel = new HorizontalPanel();
    }

    @NotNull
    abstract PopupPanel getPopupPanel();

    @NotNull
    abstract ResizePanel getResizePanel();

    abstract void prepareShow();

    @NotNull
    abstract Element getGlassElement();

    @Override
    @NotNull
    public SharedDialog addButtonSeparator(int width) {
        VerticalPanel separator = new VerticalPanel();
        // Width is in pixels: for example, 12 adds an empty 12px-wide column between neighbouring
        // buttons.
        separator.setWidth(width + "px");
        buttonsPanel.add(separator);
        return this;
    }

    @Override
    @NotNull
    public SharedButton addButton(@NotNull String label, boolean autoClose) {
        // Buttons are appended to buttonsPanel in call order. With autoClose set, a click only
        // hides the dialog and does not run the close handler.
        ClientButton button = new ClientButton(false);
        button.setStylePrimaryName("cydevia-ClientDialog-Button").setLabel(label);
        if (autoClose) {
            button.addClickHandler(getAutoCloseHandler());
        }
        buttonsPanel.add(button.getGwtWidget());
        return button;
    }

    @NotNull
    private SharedEventHandler getAutoCloseHandler() {
        if (autoCloseHandler == null) {
            autoCloseHandler = new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    ClientDialogBase.this.close();
                }
            };
        }
        return autoCloseHandler;
    }

    @Override
    @NotNull
    public SharedButton addGreenButton(@NotNull String label, boolean autoClose) {
        // Same button as addButton, with the green style name added on top of the primary button
        // style.
        return addButton(label, autoClose).addStyleName("cydevia-ClientDialog-Button-Green");
    }

    @Override
    @NotNull
    public SharedDialog setCloseHandler(@NotNull SharedEventHandler closeHandler) {
        this.closeHandler = closeHandler;
        return this;
    }

    protected void fireCloseEvent() {
        if (closeHandler != null) {
            closeHandler.handle(null);
        }
    }

    @NotNull
    protected Image createCloseIcon() {
        Image x = new Image("/cydevia/ria/images/dialogs/x.png");
        x.setStylePrimaryName("cydevia-ClientDialog-X");
        x.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // The dialog is hidden and dropped from shownModalDialogs before the close handler
                // runs, so the handler already sees it as closed.
                ClientDialogBase.this.close();
                fireCloseEvent();
            }
        });
        return x;
    }

    @Override
    @NotNull
    public SharedDialog setModal(boolean modal) {
        getPopupPanel().setModal(modal);
        // For example, setModal(false) followed by show() gives the invisible glass with its mouse
        // handlers, while setModal(true) gives the visible glass style.
        isAutoGlassMode = !modal;
        return this;
    }

    @Override
    @NotNull
    public final SharedDialog center() {
        getPopupPanel().center();
        return this;
    }

    @Override
    @NotNull
    public final SharedDialog close() {
        getPopupPanel().hide();
        // Non-modal dialogs are never added to the registry, so for them this removal has nothing
        // to find.
        shownModalDialogs.remove(this);
        return this;
    }

    @Override
    @NotNull
    public final Widget getGwtWidget() {
        return getPopupPanel();
    }

    @Override
    @NotNull
    public final SharedDialog show(@Nullable SharedWidget referenceWidget) {
        // prepareShow runs first so that subclass content is in place before center() computes the
        // popup's position.
        prepareShow();
        getPopupPanel().setGlassEnabled(true);
        // The glass takes its z-index from the first getNextIndex call and the popup from the
        // second, in that order.
        getGlassElement().getStyle().setZIndex(JSPopupWindow.getNextIndex());
        getPopupPanel().getElement().getStyle().setZIndex(JSPopupWindow.getNextIndex());
        getPopupPanel().center();
        getPopupPanel().show();
        // Runs after show(), so a non-modal dialog's glass is hidden again right after the popup
        // was shown with the glass enabled.
        setupModal();
        if (isModal()) {
            shownModalDialogs.add(this);
            // Covers detaches that bypass close(), such as removing the popup from the page, so
            // the registry still loses the dialog.
            getPopupPanel().addAttachHandler(new AttachEvent.Handler() {
                @Override
                public void onAttachOrDetach(AttachEvent attachEvent) {
                    if (!getPopupPanel().isAttached()) {
                        shownModalDialogs.remove(ClientDialogBase.this);
                    }
                }
            });
        }
        return this;
    }

    private void setupModal() {
        // For non-modal dialogs the glass stays enabled on the popup but is not displayed, so the
        // page behind it remains visible and usable.
        if (!isModal()) {
            getGlassElement().getStyle().setDisplay(Style.Display.NONE);
        }
        // In auto glass mode, a mouse down on the popup displays the invisible glass over the
        // page, and the matching mouse up hides it again.
        if (isAutoGlassMode) {
            getPopupPanel().setGlassStyleName("cydevia-ClientDialog-Glass-Invisible");
            getPopupPanel().addDomHandler(new MouseDownHandler() {
                @Override
                public void onMouseDown(MouseDownEvent event) {
                    getGlassElement().getStyle().setDisplay(Style.Display.BLOCK);
                }
            }, MouseDownEvent.getType());
            getPopupPanel().addDomHandler(new MouseUpHandler() {
                @Override
                public void onMouseUp(MouseUpEvent event) {
                    getGlassElement().getStyle().setDisplay(Style.Display.NONE);
                }
            }, MouseUpEvent.getType());
        } else {
            // Reached whenever isAutoGlassMode is false, that is, when the last setModal call was
            // not setModal(false).
            getPopupPanel().setGlassStyleName("cydevia-ClientDialog-Glass");
        }
    }

    protected boolean isModal() {
        return getPopupPanel().isModal();
    }

    @Override
    @NotNull
    public SharedDialog showXButton(boolean show) {
        showXButton = show;
        return this;
    }

    @NotNull
    public static final StrictListImpl<ClientDialogBase> shownModalDialogs = new StrictListImpl<ClientDialogBase>();

    @Override
    @NotNull
    public final SharedDialog setResizeable(boolean resizeable) {
        // Clearing the inline background image lets the stylesheet background show, while a
        // non-resizeable dialog forces it to none. The resize panel is shown or hidden to match.
        if (resizeable) {
            getPopupPanel().getElement().getStyle().clearBackgroundImage();
        } else {
            getPopupPanel().getElement().getStyle().setBackgroundImage("none");
        }
        getResizePanel().setVisible(resizeable);
        return this;
    }

    @Override
    @NotNull
    public final SharedDialog setResizeHandler(@NotNull SharedEventHandler resizeHandler) {
        getResizePanel().setResizeHandler(resizeHandler);
        return this;
    }

    @Override
    @NotNull
    public final SharedDialog setResizeMoveHandler(@NotNull SharedEventHandler resizeMoveHandler) {
        getResizePanel().setResizeMoveHandler(resizeMoveHandler);
        return this;
    }

    /**
     * @return is enabled
     */
    protected boolean setErrorMessage(@NotNull String message, @Nullable SharedButton... buttons) {
        // The message is kept in errorMessage for subclasses. Buttons are enabled only when the
        // message is empty after trimming: "  " enables them and returns true, "Name required"
        // disables them and returns false. A null array leaves all buttons untouched.
        this.errorMessage = message;
        boolean enabled = StringUtils.isEmptyTrimmed(message);
        if (buttons != null) {
            for (SharedButton button : buttons) {
                button.setEnabled(enabled);
            }
            return enabled;
        }
        return enabled;
    }

    @Override
    public boolean isShown() {
        return getPopupPanel().isShowing();
    }
}
