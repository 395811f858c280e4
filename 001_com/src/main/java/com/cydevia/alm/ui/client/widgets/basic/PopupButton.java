/*
 * Drop-down button made of a label and an arrow image side by side, with a popup menu of Items
 * shown relative to that layout. Clicking the arrow toggles the menu through handle. Clicking the
 * label does the same unless a ClickHandler action was given; then the label runs that action
 * instead, and a splitter separates it from the arrow. Each menu entry runs its Item's command and
 * then closes the popup. Both constructors call create, which builds every widget field, so all
 * other methods rely on it having run.
 */
package com.cydevia.alm.ui.client.widgets.basic;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.MenuItemSeparator;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;

import java.util.List;

public class PopupButton extends SimplePanel {

    /**
     * The menu entry's markup is built once, when the entry is added. The command field is read
     * only at click time, so replacing it later still takes effect.
     */
    public static class Item {
        public String label;
        public String iconUrl;
        public String iconStyle;
        public String toolTip;
        public Command command;

        public Item(String label, String toolTip, String iconUrl, String iconStyle, Command command) {
            this.label = label;
            this.toolTip = toolTip;
            this.iconUrl = iconUrl;
            this.iconStyle = iconStyle;
            this.command = command;
        }

        /**
         * Renders a span titled with the tooltip, then an optional icon image with iconStyle as
         * its class, then the label text. With a null iconUrl, e.g. label Edit, the result is just
         * the titled span holding Edit. finished() is called before toString to complete the
         * fragment.
         */
        public String getHTML() {
            HtmlFragmentBuilder builder = UiContextFactory.getInstance().createHtmlFragmentBuilderFor().gwt();
            HtmlTagBuilder span = builder.tag().span();
            span.attributes().title(toolTip);
            if (iconUrl != null) {
                HtmlTagBuilder img = span.append().tag().img();
                img.attributes().className(iconStyle).src(HtmlLinkFactory.fromEncodedUrl(iconUrl));
            }
            span.append().text(label);
            builder.finished();
            return builder.toString();
        }
    }

    private PopupPanel popup;
    private MenuBar menu;
    private Image arrow;
    private HTML labelWidget;
    private HorizontalPanel layout;

    public PopupButton(String label) {
        create(label, null);
    }

    public PopupButton(String label, ClickHandler action) {
        create(label, action);
    }

    public void setArrowIconUrl(String iconUrl) {
        arrow.setUrl(iconUrl);
    }

    public void addItem(final Item item) {
        // The first item added while the label is null or empty also becomes the button's label.
        // Later items leave the label alone, and setItems does not clear it.
        if (labelWidget.getHTML() == null || labelWidget.getHTML().isEmpty()) {
            setLabel(item.getHTML());
        }
        menu.addItem(new MenuItem(item.getHTML(), true, new Command() {
            @Override
            public void execute() {
                if (item.command != null) {
                    item.command.execute();
                }
                // The popup closes after the command runs. With a null command the entry only
                // closes the menu.
                close();
            }
        }));
    }

    public void addSeparator() {
        MenuItemSeparator separator = new MenuItemSeparator();
        separator.setStylePrimaryName("cydevia-MenuBar-separator");
        menu.addSeparator(separator);
    }

    public void setLabel(String label) {
        // Takes HTML rather than plain text, so Item.getHTML output renders as markup.
        labelWidget.setHTML(label);
    }

    public void setLabelStylePrimaryName(String styleName) {
        labelWidget.setStylePrimaryName(styleName);
    }

    private void create(String label, ClickHandler action) {

        setStylePrimaryName("cydevia-PopupButton");
        // Inline-block display lets the button sit within a line like a regular button.
        getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);

        layout = new HorizontalPanel();

        labelWidget = new HTML(label);
        labelWidget.setStylePrimaryName("label");

        // With an action given, the label becomes the primary part of a split button. Without one,
        // it simply toggles the menu like the arrow.
        if (action != null) {
            labelWidget.addClickHandler(action);
        } else {
            labelWidget.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    handle();
                }
            });
        }

        // The arrow always toggles the menu, whatever the label does.
        SinglePanel arrowContainer = new SinglePanel();
        arrowContainer.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                handle();
            }
        });
        // Fixed default image; setArrowIconUrl replaces it.
        arrow = new Image("/cydevia/ria/images/button_arrow.gif");
        arrow.setStylePrimaryName("arrow");
        arrowContainer.setWidget(arrow);

        layout.add(labelWidget);
        // The splitter cell exists only for split buttons, marking where the label's action ends
        // and the menu arrow begins.
        if (action != null) {
            HTML splitter = new HTML("&nbsp;");
            splitter.setStylePrimaryName("splitter");
            layout.add(splitter);
            layout.setCellVerticalAlignment(splitter, HasVerticalAlignment.ALIGN_MIDDLE);
        }
        layout.add(arrowContainer);

        layout.setCellVerticalAlignment(labelWidget, HasVerticalAlignment.ALIGN_MIDDLE);
        layout.setCellVerticalAlignment(arrowContainer, HasVerticalAlignment.ALIGN_MIDDLE);

        setWidget(layout);

        popup = new PopupPanel();
        // Clicks on the button itself are not treated as outside clicks. So when handle closes the
        // menu, no auto-hide runs first, which would otherwise make handle reopen it.
        popup.addAutoHidePartner(getElement());
        popup.setAutoHideEnabled(true);
        // true makes the menu bar vertical, listing one entry per row.
        menu = new MenuBar(true);
        menu.setStylePrimaryName("cydevia-MenuBar");
        popup.setWidget(menu);
    }

    protected void close() {
        popup.hide();
    }

    public void open() {
        popup.showRelativeTo(layout);
    }

    /**
     * Toggles the menu; the label and arrow click handlers both route here.
     */
    public void handle() {
        if (popup.isShowing()) {
            close();
        } else {
            open();
        }
    }

    public void removeAllItems() {
        // Only the menu is cleared; the label keeps its current content.
        menu.clearItems();
    }

    public void setItems(List<Item> items) {
        // Replaces all entries; a null list leaves the menu empty.
        menu.clearItems();
        if (items != null) {
            for (Item item : items) {
                addItem(item);
            }
        }
    }
}
