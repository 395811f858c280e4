/*
 * Holds one menu entry's label, sub-label, icon, tooltip, enabled flag, style and either a
 * selection handler or nested sub-items, and builds a GWT MenuItem from them on demand.
 * createMenuItem makes either a leaf, whose command runs the close callback and then the handler
 * if enabled, or a submenu whose items are built recursively with the same callback.
 * createHtmlLabel produces the item's HTML from a Renderable, or else from the icon, label and
 * sub-label. Most setters also update an already built MenuItem; addStyleName and removeStyleName
 * need it to exist.
 */
package com.cydevia.alm.client.widget.button;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.CydeviaMenuBar;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientMenuItem implements SharedMenuItem {
    @NotNull
    private String label;
    @Nullable
    private String subLabel;
    @Nullable
    private String icon;
    @Nullable
    private String toolTip;
    private boolean enabled = true;
    private Runnable selectionHandler;
    
    /**
     * Null entries stand for separators.
     */
    private final List<ClientMenuItem> subItems = new ArrayList<ClientMenuItem>();
    /**
     * Null until createMenuItem runs; each later call replaces it.
     */
    private MenuItem menuItem;
    /**
     * Stored so createMenuItem can reapply it to each newly built element.
     */
    private String style;
    /**
     * When set, it replaces the icon, label and sub-label in the generated HTML.
     */
    private Renderable renderable;
    
    public ClientMenuItem(@NotNull String label) {
        this.label = label;
    }
    
    @Override
    @NotNull
    public WithMenu addMenuItem(@NotNull SharedMenuItem subItem) {
        // Throws ClassCastException unless the argument is a ClientMenuItem.
        this.subItems.add((ClientMenuItem) subItem);
        return this;
    }
    
    @Override
    public boolean isEmpty() {
        // Separators count as entries, so one addSeparator call makes this false.
        return this.subItems.isEmpty();
    }
    
    @Override
    @NotNull
    public WithMenu addSeparator() {
        // Null is the separator marker that createWithSubMenu turns into a real separator.
        this.subItems.add(null);
        return this;
    }
    
    @Override
    @NotNull
    public SharedMenuItem setSelectionHandler(@NotNull Runnable handler) {
        this.selectionHandler = handler;
        return this;
    }
    
    @NotNull
    public MenuItem createMenuItem(@Nullable final Runnable closeCallback) {
        // Sub-items make a submenu item, and combining them with a selection handler is rejected.
        if (!this.subItems.isEmpty()) {
            if (this.selectionHandler != null) {
                throw new IllegalStateException("Cannot use selection handler and sub items together");
            }
            createWithSubMenu(closeCallback);
        } else {
            // The true flag makes MenuItem treat the label string as HTML.
            this.menuItem = new MenuItem(createHtmlLabel(), true, new Command() {
                @Override
                public void execute() {
                    // The callback runs before the enabled check, so choosing a disabled item
                    // still closes the popup.
                    if (closeCallback != null) {
                        closeCallback.run();
                    }
                    // Enabled and the handler are read when the command runs, so later setter
                    // calls take effect.
                    if (ClientMenuItem.this.enabled && ClientMenuItem.this.selectionHandler != null) {
                        ClientMenuItem.this.selectionHandler.run();
                    }
                }
            });
        }
        
        // A null, empty or whitespace-only tooltip sets no title.
        if (!StringUtils.isEmptyTrimmed(this.toolTip)) {
            this.menuItem.setTitle(this.toolTip);
        }
        
        this.menuItem.setEnabled(this.enabled);
        this.menuItem.setStylePrimaryName("cydevia-MenuButton");
        
        if (this.style != null) {
            setStyleAttribute(this.style);
        }
        
        return this.menuItem;
    }
    
    private void createWithSubMenu(@Nullable final Runnable closeCallback) {
        // A new menu bar is built on every call.
        MenuBar menuBar = new CydeviaMenuBar(true);
        menuBar.setStylePrimaryName("cydevia-MenuButton-Menu");
        menuBar.setAutoOpen(true);
        
        for (ClientMenuItem subItem : this.subItems) {
            if (subItem != null) {
                // Passing the same callback down lets a nested leaf close the top-level popup.
                menuBar.addItem(subItem.createMenuItem(closeCallback));
            } else {
                menuBar.addSeparator();
            }
        }
        
        this.menuItem = new MenuItem(createHtmlLabel(), true, menuBar); 
    }

    @NotNull
    private String createHtmlLabel() {
        HtmlBuilder builder = ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();

        if (this.renderable == null) {
            if (this.icon != null) {
                // Icons recognised by SharedPlanItem.isAwesomeFont are inserted as raw HTML;
                // anything else becomes an img tag whose src is built from the icon string.
                if (SharedPlanItem.isAwesomeFont(this.icon)) {
                    fragmentBuilder.html(this.icon);
                } else {
                    fragmentBuilder.tag().img()
                        .attributes()
                        .className("cydevia-MenuButton-Icon")
                        .src(HtmlLinkFactory.fromEncodedUrl(this.icon));
                }
            }
            HtmlTagBuilder labelSpan = fragmentBuilder.tag().span();
            labelSpan.attributes().className("cydevia-MenuButton-label");
            labelSpan.append().text(this.label);
            if (this.subLabel != null) {
                HtmlTagBuilder subLabelSpan = fragmentBuilder.tag().span();
                subLabelSpan.attributes().className("cydevia-MenuButton-subLabel");
                subLabelSpan.append().text(this.subLabel);
            }
        } else {
            this.renderable.render(fragmentBuilder);
        }
        // The fragment is marked finished before the builder's text is read.
        fragmentBuilder.finished();
        return builder.toString();
    }
    
    @Override
    @NotNull
    public SharedMenuItem setRenderableContent(@NotNull Renderable renderable) {
        // Does not refresh a MenuItem that was already built; the next createHtmlLabel call picks
        // it up.
        this.renderable = renderable;
        return this;
    }
    
    @Override
    @NotNull
    public SharedMenuItem setIcon(@Nullable String icon) {
        this.icon = icon;
        if (this.menuItem != null) {
            // Rebuilds the whole label HTML, not just the icon.
            this.menuItem.setHTML(createHtmlLabel());
        }
        return this;
    }

    @Override
    @NotNull
    public SharedMenuItem setCheckedIcon(boolean checked) {
        if (checked) {
            // Goes through setIcon, so a built item is refreshed as well.
            setIcon("/cydevia/ria/images/checkbox/checked.png");
        } else {
            setIcon("/cydevia/ria/images/checkbox/unchecked.png");
        }
        return this;
    }
    
    @Override
    @NotNull
    public SharedMenuItem setLabel(@NotNull String label) {
        this.label = label;
        if (this.menuItem != null) {
            this.menuItem.setHTML(createHtmlLabel());
        }
        return this;
    }
    
    @Override
    @NotNull
    public SharedMenuItem setSubLabel(@Nullable String subLabel) {
        this.subLabel = subLabel;
        if (this.menuItem != null) {
            this.menuItem.setHTML(createHtmlLabel());
        }
        return this;
    }
    
    @Override
    @NotNull
    public SharedMenuItem setTooltip(@Nullable String toolTip) {
        this.toolTip = toolTip;
        if (this.menuItem != null) {
            // Unlike createMenuItem, a null or blank tooltip is passed straight to setTitle here.
            this.menuItem.setTitle(toolTip);
        }
        return this;
    }

    @Override
    @Nullable
    public String getIcon() {
        return this.icon;
    }

    @Override
    @Nullable
    public String getTooltip() {
        return this.toolTip;
    }

    @Override
    @Nullable
    public Runnable getSelectionHandler() {
        return this.selectionHandler;
    }

    @Override
    @NotNull
    public SharedMenuItem setEnabled(boolean value) {
        this.enabled = value;
        
        if (this.menuItem != null) {
            this.menuItem.setEnabled(value);
        }
        
        return this;
    }
    
    @Override
    public boolean isEnabled() {
        return this.enabled;
    }
    
    @Override
    @NotNull
    public ClientMenuItem addStyleName(@NonNls @NotNull String style) {
        // Needs createMenuItem to have run first, otherwise menuItem is null.
        this.menuItem.addStyleName(style);        
        return this;
    }
    
    @Override
    @NotNull
    public ClientMenuItem removeStyleName(@NonNls @NotNull String style) {
        this.menuItem.removeStyleName(style);        
        return this;
    }

    @Override
    @NotNull
    public SharedMenuItem setStyleAttribute(@NotNull String value) {
        this.style = value;
        if (this.menuItem != null) {
            // When the browser type reports IE, a helper sets the style; otherwise the whole style
            // attribute is replaced with the value.
            if (ClientUiContext.getInstance().browserType().isIE()) {
                ClientHtmlElement.setStyleIE(this.menuItem.getElement(), value);
            } else {
                this.menuItem.getElement().setAttribute("style", value);
            }
        }
        return this;
    }
}
