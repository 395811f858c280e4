/*
 * Builds a button from a one-row, three-cell grid (icon, label, arrow) inside the superclass
 * widget, and opens a popup menu of ClientMenuItem entries. Each click is mapped to a grid cell. A
 * click on the icon or label cell runs the single click handler while the button is enabled. A
 * click on the arrow cell, outside any cell, or on a button with no handler toggles the popup.
 * showMenu respects the menu-enabled flag and runs an optional hook before positioning the popup
 * next to a reference widget, which defaults to the button. The popup is hidden when the button
 * detaches, and every item's command hides it too.
 */
package com.cydevia.alm.client.widget.button;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.CydeviaMenuBar;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientMenuButton extends AbstractClientButton implements
        SharedMenuButton, ClientWidget<SharedButton> {
    
    /**
     * Added to grid cells by setEnabled and to the arrow cell by setMenuEnabled.
     */
    public static final String DISABLED_STYLE = "cydevia-MenuButton-disabled";
    
    @NotNull
    private final PopupPanel popupPanel = new PopupPanel(true);
    @NotNull
    private final MenuBar menuBar = new CydeviaMenuBar(true);
    @NotNull
    private final Grid grid = new Grid();
    /**
     * Only one handler is kept; a later addClickHandler call replaces the earlier one.
     */
    private SharedEventHandler clickHandler;
    private Runnable beforeShowHandler;
    @NotNull
    private Widget relativeToWidget;
    /**
     * Gates only the click handler; the arrow toggle still works while disabled.
     */
    private boolean enabled = true;
    /**
     * Checked by showMenu, so a disabled menu never opens or runs the before-show hook.
     */
    private boolean menuEnabled = true;
    /**
     * True until addMenuItem runs, and true again after clearItems; addSeparator leaves it
     * unchanged.
     */
    private boolean empty = true;
    
    public ClientMenuButton() {
        super(false);
        this.menuBar.setAutoOpen(true);
        // Menu animation is turned off whenever JSUtil.isChrome is true.
        this.menuBar.setAnimationEnabled(!JSUtil.isChrome);
        this.menuBar.setStylePrimaryName("cydevia-MenuButton-Menu");
        
        this.popupPanel.add(this.menuBar);
        this.popupPanel.setStyleName("cydevia-MenuButton-Menu-Popup", true);
        // Clicks on the button are not treated as outside clicks. Otherwise auto-hide would close
        // the popup, and the toggle in handleOnClick would then see it closed and reopen it.
        this.popupPanel.addAutoHidePartner(getGwtWidget().getElement());
        this.relativeToWidget = getGwtWidget();
        
        // createGrid appends the grid into the widget's element, so getCellForEvent can map clicks
        // once the click listener is attached.
        createGrid();
        addClickHandler();
        addDetachHandler();
    }
    
    private void addClickHandler() {
        this.widget.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // The cell is null when the click falls outside the grid's cells.
                HTMLTable.Cell cell = ClientMenuButton.this.grid.getCellForEvent(event);
                handleOnClick(cell, event);
            }
        });
    }
    
    private void addDetachHandler() {
        this.widget.addAttachHandler(new AttachEvent.Handler() {
            public void onAttachOrDetach(AttachEvent event) {
                if (!event.isAttached()) {
                    ClientMenuButton.this.popupPanel.hide();
                }
            }
        });
    }
    
    protected void createGrid() {
        this.grid.setStylePrimaryName("cydevia-MenuButton-Grid");
        // Column 0 holds the icon, 1 the label or HTML, 2 the arrow; all stay hidden until their
        // setter shows them.
        this.grid.resize(1, 3);
        
        this.grid.getCellFormatter().setVisible(0, 0, false);
        this.grid.getCellFormatter().setVisible(0, 1, false);
        this.grid.getCellFormatter().setVisible(0, 2, false);
        this.grid.setCellPadding(0);
        this.grid.setCellSpacing(0);
        this.widget.getElement().appendChild(this.grid.getElement());
    }
    
    @Override
    @NotNull
    public SharedButton addClickHandler(@NotNull SharedEventHandler clickHandler) {
        // No GWT listener is added here; the constructor's listener calls this handler through
        // handleOnClick.
        this.clickHandler = clickHandler;
        return this;
    }
    
    protected void handleOnClick(@Nullable HTMLTable.Cell cell, @NotNull ClickEvent event) {
        // Keeps the click from reaching ancestor widgets.
        event.stopPropagation();
        // Example: with a handler set, a click in cell 1 calls the handler if enabled (and does
        // nothing if disabled), while cell 2 or a null cell toggles the menu.
        if (this.clickHandler == null || cell == null || cell.getCellIndex() >= 2) { // arrow cell
            if (isMenuShown()) {
                hideMenu();
            } else {
                showMenu();
            }
        } else {
            if (this.enabled) {
                this.clickHandler.handle(new ClientEvent(event));
            }
        }
    }
    
    @Override
    public boolean isMenuShown() {
        return this.popupPanel.isShowing();
    }
    
    @Override
    public void showMenu() {
        if (!this.menuEnabled) {
            return;
        }
        
        // An open menu is left as is, and the hook does not run a second time.
        if (isMenuShown()) {
            return;
        }
        
        if (this.beforeShowHandler != null) {
            this.beforeShowHandler.run();
        }
        
        // The popup is placed next to relativeToWidget, which is this button unless replaced.
        this.popupPanel.showRelativeTo(this.relativeToWidget);
    }
    
    @Override
    public void setReferenceWidgetForPopup(@NotNull SharedWidget<?> relativeTo) {
        // The argument must be a ClientWidget, otherwise the cast throws ClassCastException.
        this.relativeToWidget = ((ClientWidget<?>) relativeTo).getGwtWidget();
    }
    
    @Override
    public void setMenuPopupWidth(@NotNull String width) {
        this.popupPanel.setWidth(width);
    }
    
    @Override
    public void hideMenu() {
        this.popupPanel.hide();
    }
    
    @Override
    @NotNull
    public SharedMenuButton setBeforeShowHandler(@NotNull Runnable runnable) {
        this.beforeShowHandler = runnable;
        return this;
    }
    
    @Override
    @NotNull
    public WithMenu addMenuItem(@NotNull SharedMenuItem subItem) {
        // The argument must be a ClientMenuItem. Its GWT item is built now from its current
        // sub-items, with a callback that closes this popup when a leaf is chosen.
        this.menuBar.addItem(((ClientMenuItem) subItem).createMenuItem(new Runnable() {                
            @Override
            public void run() {
                ClientMenuButton.this.popupPanel.hide();
            }
        }));
        this.empty = false;
        return this;
    }
    
    @Override
    public boolean isEmpty() {
        return this.empty;
    }
    
    @Override
    @NotNull
    public WithMenu addSeparator() {
        // A separator alone does not make isEmpty return false.
        this.menuBar.addSeparator();
        return this;
    }
    
    @Override
    public void clearItems() {
        this.menuBar.clearItems();
        this.empty = true;
    }
    
    @Override
    @NotNull
    public SharedButton setIcon(@Nullable String iconUrl) {
        // With a null URL the old image stays in the cell, but the cell is hidden.
        if (iconUrl != null) {
            this.grid.setWidget(0, 0, new Image(iconUrl));
        }
        this.grid.getCellFormatter().setVisible(0, 0, iconUrl != null);
        // Resets the cell's primary style on every call, replacing one set through
        // setIconStylePrimaryName.
        this.grid.getCellFormatter().setStylePrimaryName(0, 0, "cydevia-MenuButton-IconCell");
        return this;
    }
    
    @Override
    @NotNull
    public SharedMenuButton setLabel(String label) {
        if (label != null) {
            // setLabel and setHtml share cell 1, so the later call wins.
            this.grid.setWidget(0, 1, new Label(label));
        }
        this.grid.getCellFormatter().setVisible(0, 1, label != null);
        this.grid.getCellFormatter().setStylePrimaryName(0, 1, "cydevia-MenuButton-LabelCell");
        return this;
    }

    @Override
    @NotNull
    public SharedButton setHtml(String content) {
        if (content != null) {
            this.grid.setWidget(0, 1, new HTML(content));
        }
        this.grid.getCellFormatter().setVisible(0, 1, content != null);
        this.grid.getCellFormatter().setStylePrimaryName(0, 1, "cydevia-MenuButton-LabelCell");
        return this;
    }

    @Override
    @NotNull
    public SharedMenuButton withArrow() {
        // Uses a built-in small arrow image.
        return withArrow("/cydevia/ria/images/combo_box_arrow_small.png");
    }
    
    @Override
    @NotNull
    public SharedMenuButton withArrow(@NotNull String iconUrl) {
        this.grid.setWidget(0, 2, new Image(iconUrl));
        this.grid.getCellFormatter().setVisible(0, 2, true);
        this.grid.getCellFormatter().setStylePrimaryName(0, 2, "cydevia-MenuButton-ArrowCell");
        return this;
    }
    
    @Override
    @NotNull
    public SharedButton setEnabled(boolean value) {
        // The superclass is updated first; the local flag then drives the per-cell styling below.
        super.setEnabled(value);
        this.enabled = value;
        
        // Walks all three columns and adds or removes DISABLED_STYLE on each.
        for (int i = 0; i < this.grid.getColumnCount(); i++) {
            if (this.enabled) {
                this.grid.getCellFormatter().removeStyleName(0, i, DISABLED_STYLE);
            } else {
                this.grid.getCellFormatter().addStyleName(0, i, DISABLED_STYLE);
            }
        }
        
        return this;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }
    
    @Override
    @NotNull
    public SharedMenuButton setMenuEnabled(boolean value) {
        this.menuEnabled = value;
        
        if (this.menuEnabled) {
            // Only the arrow cell is styled here; a later setEnabled(true) also removes the style
            // from that cell.
            this.grid.getCellFormatter().removeStyleName(0, 2, DISABLED_STYLE);
        } else {
            this.grid.getCellFormatter().addStyleName(0, 2, DISABLED_STYLE);
        }
        
        return this;
    }    
    
    @Override
    public boolean isMenuEnabled() {
        return this.menuEnabled;
    }
    
    @Override
    @NotNull
    public SharedMenuButton addStyleNameForPopupWindow(@NotNull String style) {
        this.popupPanel.addStyleName(style);
        return this;
    }
    
    @Override
    public SharedMenuButton setIconStylePrimaryName(@NotNull String style) {
        // Replaces the icon cell's primary style; a later setIcon resets it again.
        this.grid.getCellFormatter().setStylePrimaryName(0, 0, style);
        return this;
    }
    
    @Override
    @NotNull
    public final SharedMenuButton setStylePrimaryName(@NotNull String style) {
        // Final override that only narrows the return type for chaining.
        super.setStylePrimaryName(style);
        return this;
    }    

    @Override
    @NotNull
    public SharedMenuButton addArrowStyleName(@NotNull String style) {
        this.grid.getCellFormatter().addStyleName(0, 2, style);
        return this;
    }
}
