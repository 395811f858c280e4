/*
 * Builds the settings side panel from top to bottom: a header switch back to the other side panel,
 * action buttons from the settings data provider, an optional view selector, a stretchable filler,
 * smaller link buttons, and a tail with the logo and product info. The constructor builds this
 * layout once. After that, each page change calls updateState, which refreshes the visibility,
 * URLs and info text of the existing buttons and fills the view selector's entries again.
 * PanelButton and PanelPopupButton share PanelItem's row of icon slot, optional bold label and
 * hover background.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.widgets.basic.BasePanel;
import com.cydevia.alm.ui.client.widgets.basic.LinkPanel;
import com.cydevia.alm.ui.client.widgets.basic.PopupButton;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;
import com.cydevia.alm.ui.shared.customization.CustomizationValueString;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.util.ClipboardTool;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps references to the buttons and the info HTML so that updateState can refresh them in place
 * instead of rebuilding the layout.
 */
public class SettingsPanel extends SinglePanel {

    private SideArea sideArea;
    private ISettingsDataProvider dataProvider;

    /**
     * Filled by addAction for both the main actions and the links, in the order they are added;
     * updateActions and resetPage walk this list.
     */
    private List<PanelButton> actionButtons = new ArrayList<PanelButton>();
    /**
     * Stays null unless the init data's canUsePDI flag is set, so updateViews checks it first.
     */
    private PanelPopupButton viewsButton;

    /**
     * Passed with layout to PortalBase.recalculateHeigth when the provider reports MSIE.
     */
    private BasePanel heightFix;
    private VerticalPanel layout;
    /**
     * Created in addTail, which the constructor runs before the first updateState; updateActions
     * uses it, so no refresh may run before addTail.
     */
    private HTML infoHtml;

    public SettingsPanel(SideArea sideArea) {
        this.sideArea = sideArea;
        // The provider is fetched once here, and every later refresh reads from this instance.
        this.dataProvider = sideArea.getPortalBase().getProvider().getSettingDataProvider();
        setHeight("100%");

        layout = new VerticalPanel();
        // Fixed table layout makes cell widths follow the table width rather than the cell
        // content.
        layout.getElement().getStyle().setProperty("tableLayout", "fixed");
        // Rows are added in display order; the filler has to stay between the upper actions and
        // the links for the links and tail to end up at the bottom.
        addHead(layout);
        addActions(layout);
        // The separator and view selector appear only when canUsePDI is set; otherwise viewsButton
        // stays null.
        if (Workbench.getInstance().getInitData().canUsePDI) {
            addSeparator(layout);
            addViewsSelector(layout);
        }
        // stretches to push the links and tail to the bottom; MSIE recalculates it instead
        heightFix = new BasePanel();
        layout.add(heightFix);
        if (!sideArea.getPortalBase().getProvider().isMSIE()) {
            layout.setCellHeight(heightFix, "100%");
        }
        addLinks(layout);
        // Fixed 20px gap between the links and the tail.
        addFilling("20px", layout);
        addTail(layout);

        setWidget(layout);
        layout.setSize("100%", "100%");
        setStylePrimaryName("cydevia-SettingsPanel");

        // Registered after the layout exists, because updateState reaches every button and
        // infoHtml.
        sideArea.getPortalBase().getProvider().addPageChangedCallback(new Command() {
            @Override
            public void execute() {
                updateState();
            }
        });
        // Initial refresh, so visibility and URLs match the current page before any page change
        // fires.
        updateState();
    }

    /**
     * Acts only when the provider reports MSIE, where the filler cell gets no 100% height;
     * SideArea calls it on window resize and when this panel is shown.
     */
    public void recalculateHeight() {
        if (sideArea.getPortalBase().getProvider().isMSIE()) {
            PortalBase.recalculateHeigth(layout, heightFix);
        }
    }

    protected void updateState() {
        updateActions();
        updateViews();
    }

    public void updateActions() {
        // Product info is replaced on each refresh, not only at construction.
        infoHtml.setHTML(dataProvider.getProductInfoHtml());
        for (PanelButton actionButton : actionButtons) {
            ISettingsDataProvider.IAction action = actionButton.getAction();
            // Skips PanelButtons made through the five-argument constructor, whose action is null.
            if (action != null) {
                // Hidden while disabled; handleOut clears any leftover hover background, and a
                // null URL leaves the previous link URL in place.
                actionButton.setVisible(action.isEnabled());
                actionButton.handleOut();
                actionButton.updateUrlContext(action.getUrl());
            }
        }
    }

    /**
     * Returns early when the selector was never built. Otherwise the selector is visible only when
     * the provider returns a non-null item list, and after those items come two groups, each
     * preceded by a separator: normal or compact view, then normal or high contrast.
     */
    private void updateViews() {
        if (viewsButton == null) {
            return;
        }
        List<PopupButton.Item> viewItems = dataProvider.getViewItems();
        viewsButton.setVisible(viewItems != null);
        viewsButton.setItems(viewItems);
        viewsButton.setLabel(dataProvider.getCurrentViewLabel());

        viewsButton.addSeparator();

        // Only the exact value "yes" counts as enabled; null or any other value means normal. For
        // example, compact_ui "yes" gives the compact entry menuItemIcon and the normal entry
        // menuItemIconHidden.
        final String compactUI = (String) UICustomizationManager.getData("compact_ui");
        final boolean isCompactUI = "yes".equals(compactUI);
        // The normal entry passes toggle true, so choosing it stores "no"; the compact entry
        // passes false and stores "yes".
        addItem(Localization.getString("navigation.normalView"), isCompactUI ? "menuItemIconHidden" : "menuItemIcon", "compact_ui", true);
        addItem(Localization.getString("navigation.compactView"), isCompactUI ? "menuItemIcon" : "menuItemIconHidden", "compact_ui", false);

        viewsButton.addSeparator();

        final String highContrast = (String) UICustomizationManager.getData("high_contrast");
        final boolean isHighContrast = "yes".equals(highContrast);
        addItem(Localization.getString("navigation.normalContrastView"), isHighContrast ? "menuItemIconHidden" : "menuItemIcon", "high_contrast", true);
        addItem(Localization.getString("navigation.highContrastView"), isHighContrast ? "menuItemIcon" : "menuItemIconHidden", "high_contrast", false);

    }

    /**
     * Choosing an item stores the setting it stands for: with
     * toggle true the value becomes "no", otherwise "yes". The page reloads only after the server
     * confirms, so the new layout is read from saved data.
     */
    private void addItem(final String label, final String iconStyle, final String buttonType, final boolean toggle) {
        // Every entry uses the same checkmark image, and only the caller's iconStyle tells the
        // current option apart from the other one.
        PopupButton.Item item = new PopupButton.Item(label, null,
                "/cydevia/ria/images/bubble_panel/checkmark.png", iconStyle, new Command() {

                    @Override
                    public void execute() {
                        UICustomizationManager.setDataImmediately(buttonType, new CustomizationValueString(toggle ?  "no" : "yes"), new RPCRegisteredCallback() {

                            @Override
                            public void callback(Object result) {
                                Window.Location.reload();
                            }
                        });
                    }
                });

        viewsButton.addItem(item);
    }

    /**
     * Adds a 6px row with 4px top padding that holds a centred 1px line at 90% width.
     */
    private void addSeparator(VerticalPanel container) {
        SinglePanel separator = new SinglePanel();
        separator.setWidth("100%");
        separator.setHeight("6px");
        separator.setPadding(4, 0, 0, 0);
        BasePanel basePanel = new BasePanel();
        basePanel.setWidth("90%");
        basePanel.setHeight("1px");
        basePanel.setStylePrimaryName("cydevia-SettingsSeparator");
        separator.setWidget(basePanel);
        container.add(separator);
        container.setCellHeight(separator, "6px");
        container.setCellHorizontalAlignment(separator, HasHorizontalAlignment.ALIGN_CENTER);
    }

    private void addFilling(String height, VerticalPanel container) {
        BasePanel filling = new BasePanel();
        container.add(filling);
        container.setCellHeight(filling, height);
    }

    /**
     * The switch leaves settings through sideArea.showPanel, which picks the administration or
     * navigation panel for the current perspective.
     */
    private void addHead(Panel container) {
        HorizontalPanel panel = new HorizontalPanel();
        panel.add(new PanelSwitch("/cydevia/ria/images/portal/settings_on.png", null, Localization.getString("portal.sidearea.settings.hide"),
                "/cydevia/ria/images/portal/button_arrow_up.png", new ClickHandler() {

                    @Override
                    public void onClick(ClickEvent event) {
                        sideArea.showPanel();
                    }
                }));
        container.add(panel);
    }

    /**
     * Actions get the "action" style and links from addLinks get "action-small"; both kinds go
     * into actionButtons, so both are refreshed on page change.
     */
    private void addActions(Panel container) {
        for (ISettingsDataProvider.IAction action : dataProvider.getSettingsActions()) {
            addAction(action, "action", container);
        }
    }

    private void addLinks(Panel container) {
        for (ISettingsDataProvider.IAction action : dataProvider.getSettingsLinks()) {
            addAction(action, "action-small", container);
        }
    }

    private void addAction(ISettingsDataProvider.IAction action, String stylePrimaryName, Panel container) {
        PanelButton actionButton = new PanelButton(action);
        actionButton.setStylePrimaryName(stylePrimaryName);
        container.add(actionButton);
        actionButtons.add(actionButton);
    }

    /**
     * Created without items; updateViews fills it on each refresh.
     */
    private void addViewsSelector(Panel container) {
        viewsButton = new PanelPopupButton("/cydevia/ria/images/portal/view.png", Localization.getString("definition.view"), null);
        container.add(viewsButton);
    }

    private void addTail(Panel container) {
        HorizontalPanel panel = new HorizontalPanel();
        panel.setSpacing(3);
        Image image = new Image("/cydevia/ria/images/logos/small/siemens_logo_white.png");
        SinglePanel logo = new SinglePanel(image);
        // Clicking the logo copies the provider's build id to the clipboard and then leaves
        // settings.
        logo.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                ClipboardTool.copyTextToClipBoard(dataProvider.getBuildId());
                sideArea.showPanel();
            }
        });

        VerticalPanel verticalPanel = new VerticalPanel();
        verticalPanel.setSpacing(8);
        verticalPanel.add(logo);

        // Kept in a field so that updateActions can replace its content later.
        infoHtml = new HTML(dataProvider.getProductInfoHtml());
        infoHtml.setStylePrimaryName("tail");
        verticalPanel.add(infoHtml);
        panel.add(verticalPanel);
        panel.setStylePrimaryName("tailMargin");

        container.add(panel);
    }

    /**
     * Clears the hover background on every action and link button; SideArea calls this when
     * settings opens, so a button hovered earlier does not stay highlighted.
     */
    public void resetPage() {
        for (PanelButton action : actionButtons) {
            action.getElement().getStyle().clearBackgroundImage();
        }
    }

    /**
     * Row for one provider action: a click runs the action, and when the action has a URL, the row
     * content is wrapped in a link.
     */
    public static class PanelButton extends PanelItem {
        private ISettingsDataProvider.IAction action;
        private LinkPanel linkPanel;

        public PanelButton(final ISettingsDataProvider.IAction action) {
            // Icon, label, URL and target are read from the action once here; of these, only the
            // URL is refreshed later, through updateUrlContext.
            this(action.getIconUrl(), action.getLabel(), new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    action.execute();
                }
            }, action.getUrl(), action.getTarget());
            this.action = action;
        }

        public ISettingsDataProvider.IAction getAction() {
            return action;
        }

        public PanelButton(String imageUrl, String text, ClickHandler handler, String url, String target) {
            super(imageUrl, null);
            Label label = new Label(text);
            label.getElement().getStyle().setProperty("display", "inline-table");
            label.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
            // The label gets a 30px left margin when there is no icon and 6px otherwise.
            label.getElement().getStyle().setMarginLeft(imageUrl == null ? 30 : 6, Style.Unit.PX);
            panel.add(label);

            // The handler is bound to container, not to the link.
            container.addClickHandler(handler);
            if (url != null) {
                // A null target defaults to "_self", the same window.
                if (target == null) {
                    target = "_self";
                }
                linkPanel = new LinkPanel(panel, url, target);
                linkPanel.setStylePrimaryName("LinkPanel");
                // The link wraps panel and becomes the container's widget.
                container.setWidget(linkPanel);
            }
        }

        /**
         * A null URL keeps the current one.
         */
        public void updateUrlContext(String url) {
            if (url != null) {
                linkPanel.setUrl(url);
            }
        }

    }

    /**
     * Row with an icon and a bold label, followed by a drop-down PopupButton; the public methods
     * pass straight through to that button.
     */
    public static class PanelPopupButton extends PanelItem {
        private PopupButton popupButton = new PopupButton("");

        public PanelPopupButton(String imageUrl, String label, List<PopupButton.Item> items) {
            super(imageUrl, label);
            popupButton.getElement().getStyle().setDisplay(Style.Display.BLOCK);
            popupButton.setArrowIconUrl("/cydevia/ria/images/portal/button_arrow_down.png");
            popupButton.addStyleName("cydevia-SettingsPopupButton");

            // items may be null; SettingsPanel passes null and adds its entries later.
            if (items != null) {
                for (PopupButton.Item item : items) {
                    popupButton.addItem(item);
                }
            }

            HorizontalPanel contentPanel = new HorizontalPanel();
            contentPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
            contentPanel.add(panel);

            contentPanel.add(popupButton);
            
            container.setWidget(contentPanel);
            // nowrap keeps the label and the drop-down on one line.
            getElement().getStyle().setProperty("whiteSpace", "nowrap");
        }

        public void setLabel(String label) {
            popupButton.setLabel(label);
        }

        public void setItems(List<PopupButton.Item> items) {
            popupButton.setItems(items);
        }

        public void addSeparator() {
            popupButton.addSeparator();
        }

        public void addItem(PopupButton.Item item) {
            popupButton.addItem(item);
        }

    }

    /**
     * Base for both button kinds: a padded container with a hover highlight, holding a flow row of
     * a 30px icon slot and an optional bold label. Subclasses append to panel or give container
     * another widget.
     */
    public static abstract class PanelItem extends Composite {
        protected SinglePanel container = new SinglePanel();
        protected FlowPanel panel;

        public PanelItem(String imageUrl, String label) {
            // One handler instance serves both mouse-over and mouse-out events.
            MouseHandler mouseHandler = new MouseHandler();
            container.addDomEventHandler(mouseHandler, MouseOverEvent.getType());
            container.addDomEventHandler(mouseHandler, MouseOutEvent.getType());

            container.setPadding(8, 0, 8, 0);

            panel = new FlowPanel();
            panel.setWidth("100%");

            // The icon slot is added even without an image, so the labels keep the same indent.
            SinglePanel imagePanel = new SinglePanel();
            imagePanel.setWidth("30px");
            imagePanel.getElement().getStyle().setDisplay(Style.Display.INLINE);
            if (imageUrl != null) {
                Image image = new Image(imageUrl);
                image.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
                imagePanel.setWidget(image);
            }
            panel.add(imagePanel.setPadding(0, 5, 0, 20));

            if (label != null) {
                // The label is inserted as HTML, followed by the localized colon and a
                // non-breaking space.
                HTML labelHTML = new HTML(label + Localization.getString("definition.colon") + "&nbsp;");
                labelHTML.getElement().getStyle().setFontWeight(Style.FontWeight.BOLD);
                labelHTML.getElement().getStyle().setMarginLeft(6, Style.Unit.PX);
                labelHTML.getElement().getStyle().setProperty("display", "inline-table");
                labelHTML.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);

                panel.add(labelHTML);
            }
            container.setWidget(panel);

            initWidget(container);
        }

        private class MouseHandler implements MouseOverHandler, MouseOutHandler {

            @Override
            public void onMouseOut(MouseOutEvent event) {
                handleOut();
            }

            @Override
            public void onMouseOver(MouseOverEvent event) {
                // Hovering sets the selected background image; handleOut removes it.
                container.getElement().getStyle().setBackgroundImage("url('/cydevia/ria/images/backgrounds/navigator_dark_bg_selected.png')");
            }

        }

        /**
         * Public so that SettingsPanel can clear the highlight during a refresh without a
         * mouse-out event.
         */
        public void handleOut() {
            container.getElement().getStyle().clearBackgroundImage();

        }

    }


}
