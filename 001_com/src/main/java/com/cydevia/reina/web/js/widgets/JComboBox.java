/*
 * Implements a drop-down combo widget for GWT that draws itself as an HTML table with a main icon
 * cell, a text box cell, an optional clear icon cell and a selector arrow cell, and tracks the
 * chosen entry as an index into a list of items. Every selection goes through selectInternal,
 * which restyles the popup rows, updates the text box through updateAfterSelect and can notify
 * Listeners. show builds the popup markup (a hidden search bar plus an items table) into an
 * HTMLPopupContainer and adds a window click listener that closes it; hide removes both and
 * restores the full list if a search had filtered it. Typing one character jumps to a matching
 * item, and typing more opens the search bar, which filters oldItems into items until hide puts
 * them back. DOM nodes are found lazily through ids generated during render, so DOM updates are
 * skipped until render has run once.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the type of the payload carried by each ComboBoxItem; select(T) and setDefaultValue compare
 * it with JSSharedUtil.areEqual.
 */
public class JComboBox<T> extends HTMLJsContainerWidget {
    private static CssBundle CSSB;

    /**
     * Creates the shared bundle on the first call and injects its stylesheet once; later calls
     * from any combo reuse the same instance.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * -1 means no fixed width: setWidth then makes the text box full size, and render writes no
     * width style.
     */
    private int width = -1;
    protected JIconAction icon;
    protected JTextBox textbox;
    protected JIconAction iconCombo;

    /**
     * sizePrefix and iconPrefix are subtracted from width in selectInternal to size the text box;
     * sizePrefix is 2 in every browser, and iconPrefix is 17 in MSIE and 19 elsewhere.
     */
    private int sizePrefix;
    protected int iconPrefix;
    /**
     * Index into items, which is the filtered list while a search is active; -1 means nothing is
     * selected.
     */
    private int selectedIndex = -1;
    /**
     * Index set by setDefaultValue; performSearch and hide fall back to it when a search leaves no
     * matches.
     */
    private int defaultSelection = -1;

    private List<Listener> listeners;
    private IJSEventHandler globalClickListener;
    private boolean editable;
    /**
     * When true, the text box is writable and getValue returns the typed text instead of the
     * selected item's value.
     */
    protected boolean editValueMode;
    private String cssClass;
    /**
     * Index of the row last hovered with the mouse, or -1; keySelect starts from it once instead
     * of from selectedIndex and then resets it.
     */
    protected int mouseSelection = -1;
    private boolean disabled;
    private String itemsTableId;
    private TableElement itemsTable;
    /**
     * Guards hide, so calling hide on a closed combo does nothing and fires no openChanged.
     */
    protected boolean shown;
    private JIconAction clearIcon;
    /**
     * Last width given to the text box; handleTextboxChange reuses it and takes 16 px off when the
     * clear icon is shown.
     */
    private int lastTextBoxWidth;
    /**
     * Set at the end of render; the lazy element getters look up ids only once it is true and
     * return null before that.
     */
    private boolean wasRendered;
    private HandlerReference containerHandler;

    /**
     * Characters typed into the read-only text box while the popup is up; one character jumps to
     * an item, a second one opens the search panel.
     */
    private String typedText = "";
    private String searchBarId;
    private DivElement searchBar;
    private JTextBox searchBox;
    private String itemsOverflowAreaId;
    private DivElement itemsOverflowArea;
    /**
     * True while the search panel is active; hide uses it to put oldItems back into items.
     */
    private boolean showedSearchPanel;
    /**
     * The unfiltered list that performSearch filters and that hide restores.
     */
    private List<? extends Item<T>> oldItems;
    /**
     * Cleared while popup markup is replaced or a search redraws the list, so the search box blur
     * handler does not close the popup during the redraw.
     */
    protected boolean ableToHideByBlur = true;
    private String iconContainerId;
    private String clearIconContainerId;
    private TableCellElement clearIconContainer;
    private TableCellElement iconContainer;
    /**
     * Pixel width of the selector arrow cell written by render.
     */
    protected int iconComboWidth = 19;
    private String tooltip;
    private JIconAction closeIcon;
    private String textBoxCellId;
    private TableCellElement textboxCell;

    /**
     * Base entry type; entries that are not ComboBoxItems are drawn by renderGroupItem as bold
     * rows without handlers and cannot be selected.
     */
    public static class Item<T> {

        public static int SECOND_LEVEL_PADDING = 20;

        public static int THIRD_LEVEL_PADDING = 40;

        protected String text;
        protected String icon;
        /**
         * Left padding in pixels written into the row's content cell style.
         */
        protected int padding = 1;

        public Item(String text, String icon) {
            this.text = text;
            this.icon = icon;
        }

        public String getText() {
            return text;
        }

        public void renderTextPart(@NotNull IHTMLJsBuilder builder) {
            builder.appendText(text);
        }

        /**
         * Plain items never supply their own markup; ComboBoxItem overrides this based on its
         * data.
         */
        public boolean shouldBeRendered() {
            return false;
        }

        public void setPadding(int padding) {
            this.padding = padding;
        }

        public int getPadding() {
            return padding;
        }

        public String getIconUrl() {
            if (icon == "") {
                return null;
            }
            return icon;
        }

        public String getIcon() {
            return icon;
        }

        public void setIconUrl(String iconUrl) {
            this.icon = iconUrl;
        }

        /**
         * Equality is by text alone, and items lists use it in indexOf and contains when selection
         * is mapped between lists.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            Item<T> other = (Item<T>) obj;
            return JSSharedUtil.areEqual(text, other.text);
        }

    }

    /**
     * Selectable entry holding a value, a payload, a tooltip, an optional click handler, extra
     * cell style and an optional URL hash opened from its icon.
     */
    public static class ComboBoxItem<T> extends Item<T> {

        private String value;
        private IJSEventHandler onClick;
        private T data;
        private String style = "";
        private String tooltip;
        /**
         * Disabled entries are drawn grey with no event handlers, and their icon uses the disabled
         * image class.
         */
        public boolean disabled = false;
        private String urlHash;

        /**
         * Style string that callers can pass as the style argument to draw a top border above an
         * entry.
         */
        public static String SEPARATOR_STYLE = "border-top:1px solid #7F9DB9;";

        /**
         * The shorter constructors delegate with an empty style and a null URL hash.
         */
        public ComboBoxItem(String text, String value, String icon, String tooltip, T data, IJSEventHandler onClick) {
            this(text, value, icon, tooltip, data, onClick, "");

        }

        public String getStyle() {
            return style;
        }

        public ComboBoxItem(String text, String value, String icon, String tooltip, T data, IJSEventHandler onClick, String style) {
            this(text, value, icon, tooltip, data, onClick, style, null);
        }

        public ComboBoxItem(String text, String value, String icon, String tooltip, T data, IJSEventHandler onClick, String style, String urlHash) {
            super(text, icon);
            this.value = value;
            this.style = style;
            this.tooltip = tooltip;
            this.data = data;
            this.onClick = onClick;
            this.urlHash = urlHash;
        }

        /**
         * When the payload implements ShouldBeRenderedInJComboBox it writes its own markup in
         * place of the plain text.
         */
        public void renderTextPart(@NotNull IHTMLJsBuilder builder) {
            if (!shouldBeRendered()) {
                super.renderTextPart(builder);
            } else {
                ((ShouldBeRenderedInJComboBox) data).renderForJComboBox(builder);
            }
        }

        /**
         * Custom-rendered entries show no icon, so the main icon is hidden and the row icon cell
         * stays empty.
         */
        public String getIconUrl() {
            if (shouldBeRendered()) {
                return null;
            }
            return super.getIconUrl();
        }

        public String getIcon() {
            if (shouldBeRendered()) {
                return null;
            }
            return super.getIcon();
        }

        public boolean shouldBeRendered() {
            if (data instanceof ShouldBeRenderedInJComboBox) {
                return true;
            }
            return false;
        }

        public String getTooltip() {
            return tooltip;
        }

        public String getUrlHash() {
            return urlHash;
        }

        public String getValue() {
            return value;
        }

        public IJSEventHandler getOnClickHandler() {
            return onClick;
        }

        public T getData() {
            return data;
        }

        @Override
        public boolean equals(Object obj) {
            // A group heading or other plain Item is never equal to a ComboBoxItem.
            if (!(obj instanceof ComboBoxItem)) {
                return false;
            }
            final ComboBoxItem<T> other = (ComboBoxItem<T>) obj;
            // Two entries match only when text, value and payload are all equal.
            if (super.equals(obj) &&
                    JSSharedUtil.areEqual(value, other.value) &&
                    JSSharedUtil.areEqual(data, other.data)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Heading row used to group entries; selectInternal returns false for it, so it can never
     * become the selection.
     */
    public static class ComboGroupBoxItem<T> extends Item<T> {

        public ComboGroupBoxItem(String text, String icon) {
            super(text, icon);
        }
    }

    /**
     * Popup holding the list; toggle and isOpened treat a non-null value as open, and hide sets it
     * back to null.
     */
    protected HTMLPopupContainer itemsContainer;

    private List<? extends Item<T>> items;
    /**
     * Handler for the extra row drawn when there are more items than maxRenderedItems; it opens
     * the search panel and stops the click from reaching the container's toggle handler.
     */
    private IJSEventHandler useFilterHandler = new IJSEventHandler() {
        @Override
        public void handleEvent(Event event, Node target) {
            handleSearchPanel();
            JSUtil.stopEventPropagation(event);
        }
    };
    private String containerId;
    private TableElement container;
    /**
     * Cap on rows drawn per list; it comes from the workbench init data, or is unlimited when
     * there is none.
     */
    private int maxRenderedItems;
    private boolean allowSearch = true;
    private boolean renderItemIcons;
    @Nullable
    private String name;
    @Nullable
    private String customStyle;

    public JComboBox(String name, List<? extends Item<T>> items, int width, boolean editable, boolean editValueMode) {
        this(name, items, width, editable, editValueMode, true);
    }

    /**
     * The text box must exist before setWidth and select, which write into it, and the items must
     * be set before the first select. setEditValueMode runs while textbox is still null, so it
     * only records the flag that createTextBox then reads to pick the class and read-only state.
     */
    public JComboBox(String name, List<? extends Item<T>> items, int width, boolean editable, boolean editValueMode, boolean renderItemIcons) {
        if (!StringUtils.isEmpty(name)) {
            this.name = name;
        }

        this.renderItemIcons = renderItemIcons;
        this.editable = editable;
        if (editable) {
            setEditValueMode(editValueMode);
        }
        createTextBox();

        // A null list leaves items null, so select(-1) below clears the text box.
        if (items != null) {
            this.items = items;
        }

        if (JSUtil.isMSIE) {
            sizePrefix = 2;
            iconPrefix = 17;
        } else {
            sizePrefix = 2;
            iconPrefix = 19;
        }

        // Main icon that shows the selected item's icon; clicking it opens that item's URL hash in
        // a new window when there is one.
        icon = new JIconAction(getBlankImage(), new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                ComboBoxItem<T> selectedItem = getSelectedItem();
                handleURLHash(event, selectedItem);
            }
        }, null, null, false);
        icon.setCssClass(css().IconImage());

        icon.setVisible(false);
        registerChild(icon);

        // Resizes the icon cell to 16 px or 0 px whenever the icon is shown or hidden, so the text
        // box takes the freed space.
        icon.addListener(new JIcon.Listener() {
            public void visibleChanged(boolean visible) {
                if (getIconContainer() != null) {
                    getIconContainer().getStyle().setWidth(visible ? 16 : 0, Style.Unit.PX);
                }
            }
        });

        // The arrow toggles only in edit mode; in read-only mode the container click handler does
        // the toggling, so a click never toggles twice.
        iconCombo = new JIconAction(getIconImage(), new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                if (editValueMode) {
                    textbox.focus();
                    toggle();
                }
            }
        }, css().Image(), null, true);
        registerChild(iconCombo);

        setCssClass(StyleCss());

        setWidth(width);

        // Selects the first item if possible; if it is a heading, select(0) fails and the text box
        // stays empty.
        if (this.items != null && this.items.size() > 0) {
            select(0);
        } else {

            select(-1);
        }

        // Click handler for the whole combo; render attaches it to the container table.
        containerHandler = registerEventHandler("click", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                if (!editValueMode) {
                    if (textbox != null) {
                        textbox.focus();
                    }
                    toggle();
                }
            }
        }, false);

        final InitData initData = Workbench.getInstance().getInitData();
        maxRenderedItems = initData == null ? Integer.MAX_VALUE : initData.maxRenderedItemsInCombo;

    }

    /**
     * Hook that lets subclasses supply another text box; the css class argument depends on the
     * edit mode.
     */
    protected JTextBox createTextBoxImpl(String cssClass) {
        return new JTextBox(null, null, false, true, cssClass);
    }

    private void createTextBox() {
        textbox = createTextBoxImpl(editValueMode ? css().InputEditable() : css().Input());
        registerChild(textbox);
        // In read-only mode keys are not typed into the box; they drive navigation and type-ahead
        // through the handlers below.
        if (!editValueMode) {
            textbox.setReadOnly(true);
        }
        // In read-only mode Down (40) and Up (38) move the selection by one step and open the
        // popup if needed, Enter (13) and Escape (27) close it, and in Chrome Backspace (8) is
        // kept from propagating.
        textbox.setHandler("keydown", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                if (!editValueMode) {
                    if (event.getKeyCode() == 40) {
                        keySelect(1);
                        JSUtil.stopEventPropagation(event);
                        textbox.focus();
                    } else if (event.getKeyCode() == 38) {
                        keySelect(-1);
                        JSUtil.stopEventPropagation(event);
                        textbox.focus();
                    } else if (event.getKeyCode() == 13 || event.getKeyCode() == 27) {
                        JSUtil.stopEventPropagation(event);
                        hide();
                    } else if (JSUtil.isChrome && event.getKeyCode() == 8) {
                        JSUtil.stopEventPropagation(event);
                    }
                }
            }
        }, false
        );
        // Keypress feeds type-ahead only until the search panel is showing; after that the search
        // box takes the typing.
        textbox.setHandler("keypress", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                if (!editValueMode) {
                    if (!showedSearchPanel) {
                        handleKeyTyping(event);
                        textbox.focus();
                    }
                }
            }
        }, false
        );

        // Both keyup and change update the clear icon visibility and the text box width.
        final IJSEventHandler handler = new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                handleTextboxChange();
            }
        };
        textbox.setHandler("keyup", handler, true);
        textbox.setHandler("change", handler, false);

        // A single callback serves focus and blur; hasFocus tells which of the two occurred.
        textbox.setFocusListener(new IJSCallback() {
            public void callBack() {
                if (textbox.hasFocus()) {
                    handleFocus();
                } else {
                    handleBlur();
                }
            }
        }
        );

        // Only editable combos get a clear icon; clicking it resets the typed text, the search
        // flag and the box value.
        if (editable) {
            clearIcon = new JIconAction("/cydevia/ria/images/search_combo_erase.gif", new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    typedText = "";
                    showedSearchPanel = false;
                    textbox.setValue("");
                }
            }, css().ImageClear(), Localization.getString("definition.clear"), false);
            clearIcon.setVisible(false);
            // Like the main icon, this resizes its cell to 16 px or 0 px on visibility changes.
            clearIcon.addListener(new JIcon.Listener() {
                public void visibleChanged(boolean visible) {
                    if (getClearIconContainer() != null) {
                        getClearIconContainer().getStyle().setWidth(visible ? 16 : 0, Style.Unit.PX);
                    }
                }
            });
            registerChild(clearIcon);
        }
    }

    /**
     * Subclass hooks; here focus and blur both restore the class that matches the current edit
     * mode.
     */
    protected void handleFocus() {
        textbox.setCssClass(editValueMode ? css().InputEditable() : css().Input());
    }

    protected void handleBlur() {
        textbox.setCssClass(editValueMode ? css().InputEditable() : css().Input());
    }

    /**
     * A null tooltip is stored as an empty string. It goes to the arrow and, once rendered, to the
     * text cell.
     */
    public void setTooltip(String tooltip) {
        if (tooltip == null) {
            tooltip = "";
        }
        this.tooltip = tooltip;
        iconCombo.setTitle(tooltip);
        if (getTextBoxCell() != null) {
            getTextBoxCell().setTitle(tooltip);
        }
    }

    /**
     * Records the index of the first ComboBoxItem whose payload equals elementData; the current
     * selection is unchanged, and a missing match keeps the earlier default.
     */
    public void setDefaultValue(T elementData) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            final Item<T> item = items.get(i);
            if (item instanceof ComboBoxItem) {
                ComboBoxItem cItem = (ComboBoxItem) item;
                if (JSSharedUtil.areEqual(elementData, cItem.data)) {
                    defaultSelection = i;
                    return;
                }
            }
        }
    }

    public void setValue(String value) {
        if (editValueMode) {
            textbox.setValue(value);
        } else {
            // Items are compared by value, not by text. The selected item is kept when it already
            // has the value.
            final ComboBoxItem<T> selectedItem = getSelectedItem();
            if (selectedItem != null && JSSharedUtil.areEqual(value, selectedItem.getValue())) {
                return;
            }
            // The first ComboBoxItem with an equal value is selected and listeners are notified;
            // when nothing matches on a non-editable combo the selection stays as it was.
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    final Item<T> item = items.get(i);
                    if (item instanceof ComboBoxItem) {
                        ComboBoxItem cItem = (ComboBoxItem) item;
                        if (JSSharedUtil.areEqual(value, cItem.getValue())) {
                            select(i);
                            return;
                        }
                    }
                }
            }
            // An editable combo with an unknown value switches into free-text mode.
            if (editable) {
                editValueMode = true;
                // go edit mode
                textbox.setValue(value);
            }
        }
    }

    /**
     * Does nothing on a non-editable combo. Entering edit mode copies the selected item's value,
     * not its text, into the box and makes it writable; leaving only makes it read-only again.
     */
    public void setEditValueMode(boolean mode) {
        if (editable) {
            editValueMode = mode;
            if (mode) {
                if (textbox != null) {
                    if (getSelectedItem() != null) {
                        textbox.setValue(getSelectedItem().getValue());
                    }
                    textbox.setCssClass(css().InputEditable());
                    textbox.setReadOnly(false);
                }
            } else {
                if (textbox != null) {
                    textbox.setReadOnly(true);
                }

            }
        }
    }

    /**
     * In edit mode this is the raw typed text, which need not match any item's value.
     */
    public String getValue() {
        if (editValueMode) {
            return textbox.getValue();
        } else {
            if (getSelectedItem() == null) {
                return null;
            }
            return getSelectedItem().getValue();
        }
    }

    public T getSelectedItemData() {
        final ComboBoxItem<T> selectedItem = getSelectedItem();
        return selectedItem != null ? selectedItem.getData() : null;
    }

    /**
     * Returns the displayed text: the item text in read-only mode, or the value or typed text in
     * edit mode.
     */
    public String getText() {
        return textbox.getValue();
    }

    /**
     * mode is the step, +1 or -1. From the start index it steps in that direction, skipping
     * headings, until a select succeeds or the list ends. Example: items A, B, C, Group, D with C
     * selected and mode 1 try index 3 (fails on Group) and then select D at 4. Reaching either end
     * changes nothing. After a successful select, which already notified listeners, they are
     * notified once more.
     */
    private void keySelect(int mode) {
        if (disabled) {
            return;
        }
        // The popup is opened first so the rows exist and can be highlighted.
        if (!shown) {
            show();
        }
        int startPoint = selectedIndex;
        // A hovered row takes precedence as the starting point, but only for this one key press.
        if (mouseSelection >= 0) {
            startPoint = mouseSelection;
            mouseSelection = -1;
        }
        int newIndex = startPoint + mode;
        if (items != null) {

            int pos = newIndex;
            boolean select = false;
            while (!select && pos < items.size() && pos >= 0) {
                select = select(pos);
                pos += mode;
            }
            if (select) {
                fireSelectionChanged();
            }
        }
    }

    /**
     * The old selection is captured before clear so updateItems can find it again by equality in
     * the new list. Setting oldItems as well means a later search filters the new list.
     */
    public void setItems(List<? extends Item<T>> items) {
        final ComboBoxItem<T> oldSelectedItem = getSelectedItem();
        clear();
        this.items = items;
        oldItems = items;
        updateItems(items, oldSelectedItem);
    }

    public List<? extends Item<T>> getItems() {
        return items;
    }

    public void focus() {
        textbox.focus();
    }

    /**
     * Returns null for an out-of-range index, for example after a filter shrank the list;
     * selectInternal never stores the index of a heading, which keeps the cast valid for indices
     * it sets.
     */
    public ComboBoxItem<T> getSelectedItem() {
        if (items == null || selectedIndex < 0 || selectedIndex >= items.size()) {
            return null;
        }
        return (ComboBoxItem<T>) items.get(selectedIndex);
    }

    /**
     * The index counts every entry, headings included, so it is the list position that select(int)
     * expects.
     */
    public boolean select(T elementData) {
        if (items == null) {
            return false;
        }
        int index = 0;
        for (Item<T> item : items) {
            if (item instanceof ComboBoxItem) {
                ComboBoxItem cItem = (ComboBoxItem) item;
                if (JSSharedUtil.areEqual(elementData, cItem.data)) {
                    select(index);
                    return true;
                }
            }
            index++;
        }
        return false;
    }

    public boolean selectByValue(String value) {
        if (items == null) {
            return false;
        }
        int index = 0;
        for (Item<T> item : items) {
            if (item instanceof ComboBoxItem) {
                ComboBoxItem itm = (ComboBoxItem) item;
                if (JSSharedUtil.areEqual(value, itm.value)) {
                    select(index);
                    return true;
                }
            }
            index++;
        }
        return false;
    }

    /**
     * Compares item text case-insensitively and selects the first match.
     */
    public boolean selectByText(@NotNull String text) {
        if (items == null) {
            return false;
        }
        int index = 0;
        for (Item<T> item : items) {
            if (item instanceof ComboBoxItem) {
                ComboBoxItem itm = (ComboBoxItem) item;
                if (JSSharedUtil.areStringsEqualIgnoreCase(text, itm.text)) {
                    select(index);
                    return true;
                }
            }
            index++;
        }
        return false;
    }

    /**
     * Once rendered, the container is resized and the current selection is applied again without
     * notifying listeners, so the text box width follows the new width.
     */
    public void setWidth(int newWidth) {
        width = newWidth;
        if (width == -1) {
            textbox.setFullSize();
        }
        if (getJDOM() != null) {
            container.getStyle().setWidth(newWidth, Style.Unit.PX);
            selectInternal(selectedIndex, false);
        }
    }

    /**
     * Notifies listeners when the selection succeeds.
     */
    public boolean select(int index) {
        return selectInternal(index, true);
    }

    /**
     * select item from unfiltered collection
     *
     * @param index index of selected item
     * @return true if selected successfully
     */
    public boolean selectUnfiltered(int index) {
        List<Item<T>> currentItems = new ArrayList<Item<T>>();
        currentItems.addAll(items);
        items = oldItems;
        boolean result = select(index);
        items = currentItems;
        return result;
    }

    /**
     * The text width is the combo width minus both prefixes. Example: width 200 with iconPrefix 19
     * gives 179, and updateAfterSelect recalculates it when the item has an icon. A heading
     * returns false and changes nothing. An index that is out of range or points to null returns
     * false, hides the icon and clears the text box.
     */
    public boolean selectInternal(int index, boolean withProgress) {
        int textWidth = width - sizePrefix - iconPrefix;
        if (items != null && index >= 0 && items.size() > index &&
                items.get(index) != null) {
            Item<T> selectedItem = items.get(index);
            if (selectedItem instanceof ComboGroupBoxItem) {
                return false;
            }
            if (selectedItem.shouldBeRendered()) {
                // A custom-rendered item keeps the text box 1 px wide, because its own markup
                // fills the cell.
                textWidth = 1;
            }
            // The previously selected row loses its highlight before the index changes; rows are
            // looked up by item index because renderItems writes one row per item in order.
            if (selectedIndex != -1 && getItemsBody() != null && getItemsBody().getChildNodes() != null) {
                TableRowElement row = (TableRowElement) getItemsBody().getChildNodes().getItem(selectedIndex);
                if (row != null) {
                    row.setClassName(css().ItemContainer());
                }
            }

            selectedIndex = index;

            if (getItemsBody() != null && getItemsBody().getChildNodes() != null) {
                TableRowElement row = (TableRowElement) getItemsBody().getChildNodes().getItem(selectedIndex);
                if (row != null) {
                    row.setClassName(css().ItemOver());
                }
            }

            updateAfterSelect((ComboBoxItem<T>) selectedItem, textWidth);

            if (withProgress) {
                fireSelectionChanged();
            }
            return true;
        }
        // Reached for -1 or any invalid index, for example when the list is empty.
        icon.setVisible(false);
        textbox.setValue("");
        textbox.setWidth(textWidth);
        lastTextBoxWidth = textWidth;
        return false;
    }

    /**
     * In edit mode the box shows the item's value, otherwise its text. If the item has no tooltip,
     * the combo's currently stored tooltip is applied again.
     */
    protected void updateAfterSelect(ComboBoxItem<T> selectedItem, int textWidth) {
        if (editValueMode) {
            textbox.setValue(selectedItem.getValue());
        } else {
            textbox.setValue(selectedItem.getText());
        }
        if (selectedItem.getTooltip() != null) {
            setTooltip(selectedItem.getTooltip());
        } else {
            setTooltip(tooltip);
        }

        if (!selectedItem.shouldBeRendered()) {
            if (selectedItem.getIconUrl() != null) {
                icon.setSrc(selectedItem.getIconUrl());
                icon.setVisible(true);
                // With an icon the width becomes width minus iconPrefix minus 16 px for the icon,
                // for example 200 - 19 - 16 = 165. A negative result, as with width -1, makes the
                // box full size instead.
                textWidth = width - iconPrefix - 16;
                if (textWidth < 0) {
                    textbox.setFullSize();
                } else {
                    textbox.setWidth(textWidth);
                }
            } else {
                icon.setVisible(false);
                if (textWidth < 0) {
                    textbox.setFullSize();
                } else {
                    textbox.setWidth(textWidth);
                }
            }
        }

        // Custom-rendered items skip the sizing above and keep width 1; reRenderTextBox then
        // redraws their cell.
        lastTextBoxWidth = textWidth;
        reRenderTextBox();
    }

    /**
     * Drops the list and empties any rendered popup list; setItems assigns the new list right
     * afterwards.
     */
    private void clear() {
        if (items != null) {
            items = null;
        }
        if (getItemsOverflowArea() != null) {
            getItemsOverflowArea().setInnerHTML("");
        }
    }

    /**
     * The table's first child holds the rows, whose child nodes are in item order.
     */
    private Element getItemsBody() {
        return getItemsTable() != null ? (Element) getItemsTable().getFirstChild() : null;
    }

    /**
     * Like the other lazy getters, this looks the element up by its generated id once after render
     * and caches it; callers that write new markup null the cache so the next call looks it up
     * again.
     */
    private TableElement getItemsTable() {
        if (wasRendered && itemsTable == null) {
            itemsTable = (TableElement) Document.get().getElementById(itemsTableId);
        }
        return itemsTable;
    }

    private TableCellElement getTextBoxCell() {
        if (wasRendered && textboxCell == null) {
            textboxCell = (TableCellElement) Document.get().getElementById(textBoxCellId);
        }
        return textboxCell;

    }

    private DivElement getSearchComponent() {
        if (wasRendered && searchBar == null) {
            searchBar = (DivElement) Document.get().getElementById(searchBarId);
        }
        return searchBar;
    }

    private DivElement getItemsOverflowArea() {
        if (wasRendered && itemsOverflowArea == null) {
            itemsOverflowArea = (DivElement) Document.get().getElementById(itemsOverflowAreaId);
        }
        return itemsOverflowArea;
    }


    /**
     * An existing popup means the combo is open.
     */
    private void toggle() {
        if (itemsContainer != null) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Does nothing while disabled. The popup is registered as a child again if it was dropped from
     * children, and its content is rebuilt on every show.
     */
    public void show() {
        if (disabled) {
            return;
        }

        shown = true;

        if (itemsContainer == null) {
            itemsContainer = new HTMLPopupContainer();
            registerChild(itemsContainer);
            itemsContainer.setCssClass(css().ItemsContainer());
        }

        if (itemsContainer != null && (children == null || !children.contains(itemsContainer))) {
            registerChild(itemsContainer);
        }

        updateItemsContainerContent();

        // Only one window listener exists at a time, and hide removes it. It is added after a 100
        // ms timeout, so the click that opened the popup has finished before the listener starts.
        if (globalClickListener == null) {
            globalClickListener = new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    if (canHide(target)) {
                        hide();
                    }
                }
            };
            JSContext.setJSTimeout(new IJSCallback() {
                public void callBack() {
                    JWindow.getTopLevelWindow().addClickListener(globalClickListener);

                }
            }, 100);
        }
        fireOpenChanged();
    }

    /**
     * The HTML is built first; when the combo is in the DOM, the content is swapped with
     * blur-hiding suppressed, the popup is sized to the combo and shown, then widened to fit the
     * table and aligned under the combo. The table width is measured only after show, when the
     * popup is displayed.
     */
    private void updateItemsContainerContent() {
        final IHTMLJsBuilder builder = renderContainerContent();
        if (itemsContainer != null && getJDOM() != null) {
            boolean hideByBlurTemp = ableToHideByBlur;
            ableToHideByBlur = false;
            itemsContainer.setHTMLContent(builder.toString());
            ableToHideByBlur = hideByBlurTemp;
            int actualWidth = getJDOM().getOffsetWidth();
            itemsContainer.setWidth(actualWidth);
            itemsContainer.show(null);
            adjustItemsTableWidthToContent(actualWidth);
            itemsContainer.allignToObject(getJDOM(), new HTMLPopupContainer.PositionOffset(false, true, 0, 0));
        }

        // Scrolls the list so the selected row is at the top of the overflow area, using the row's
        // offsetTop.
        if (items != null && items.size() > 0 && selectedIndex != -1 &&
                getItemsBody() != null && getItemsBody().getChildNodes() != null) {
            Element child = (Element) getItemsBody().getChildNodes().getItem(selectedIndex);
            if (child != null) {
                int i = child.getOffsetTop();
                getItemsOverflowArea().setScrollTop(i > 0 ? i : 0);
            }
        }

    }

    /**
     * Writes the hidden search bar, then the overflow div around the items table. With more than 8
     * items the div gets a fixed 144 px height so the list scrolls.
     */
    protected IHTMLJsBuilder renderContainerContent() {
        final IHTMLJsBuilder builder = (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        renderSearchBar(builder);
        int cHeight = 144;
        boolean more = false;
        if (items != null && items.size() > 8) {
            more = true;
        }
        // The cached element is dropped because this markup gets a new id.
        itemsOverflowArea = null;
        itemsOverflowAreaId = builder.appendElementStart(
                "div", css().ItemsOverFlowArea(),
                more ? new StringBuilder("height:").append(cHeight).append("px;").toString() : "",
                null,
                true, null);

        renderItems(builder, items);

        // end overflowArea
        builder.appendElementEnd("div");
        return builder;
    }

    /**
     * Widens the popup when the table plus 20 px is wider than the combo: to table width plus 30,
     * or to 160 when the table is narrower than 160. Example: combo 200 and table 190 give 220;
     * combo 150 and table 140 give 160.
     */
    protected void adjustItemsTableWidthToContent(int actualWidth) {
        if (getItemsTable() != null &&
                (getItemsTable().getOffsetWidth() + 20) > actualWidth) {
            itemsContainer.setWidth(getItemsTable().getOffsetWidth() + 30);
            if (getItemsTable().getOffsetWidth() < 160) {
                itemsContainer.setWidth(160);
            }
        }
    }

    /**
     * The search bar is written hidden on every show. The search box and close icon are created
     * once and then only rendered again.
     */
    private void renderSearchBar(IHTMLJsBuilder builder) {

        searchBar = null;
        searchBarId = builder.appendElementStart(
                "div", null, "display:none;", null, true, null);
        builder.appendTable("0", "1", null, null);
        builder.appendHTML("<tr><td>");
        if (searchBox == null) {
            searchBox = new JTextBox("", "", false, false, null);
            IJSEventHandler handler = new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    if (items == null || !allowSearch) {
                        return;
                    }

                    // The key code is read now because the search runs 10 ms later, after the box
                    // value includes the key just pressed.
                    final int keyCode = event == null ? -1 : event.getKeyCode();
                    JSContext.setJSTimeout(new IJSCallback() {
                        public void callBack() {
                            performSearch(keyCode);
                        }
                    }, 10);
                }
            };
            // Leaving the search box acts like a click outside, unless blur-hiding is suppressed,
            // the popup is closed or no window listener exists.
            IJSEventHandler blurHandler = new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    if (ableToHideByBlur && shown && globalClickListener != null) {
                        globalClickListener.handleEvent(event, target);
                    }
                }
            };
            searchBox.setWidth(140);
            searchBox.setHandler("keydown", handler, false);
            searchBox.setHandler("blur", blurHandler, false);
            registerChild(searchBox);
        }
        searchBox.render(builder);
        builder.appendHTML("</td><td>");
        // The close icon reopens the popup through clearTyping, which brings back the unfiltered
        // list.
        if (closeIcon == null) {
            closeIcon = new JIconAction("/cydevia/ria/images/search_combo_erase.gif", new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    clearTyping();
                }
            },
                    null, null, false);
            registerChild(closeIcon);
        }
        closeIcon.render(builder);
        builder.appendHTML("</td></tr></table></div>");
    }

    /**
     * Writes one row per entry in list order, so row index equals item index. Once more than
     * maxRenderedItems + 1 entries would be drawn it stops and adds a filter row. Example: with a
     * limit of 50 and 60 items, items 0 to 50 are drawn and the extra row reports 60 - 50 = 10.
     */
    private void renderItems(IHTMLJsBuilder builder, List items) {
        itemsTable = null;
        itemsTableId = builder.appendTable(
                "0", "0", css().ItemsTable(), null, true, null);

        if (items != null) {
            int i = 0;
            Iterator<? extends Item<T>> iter = items.iterator();
            while (iter.hasNext()) {
                if (i++ > maxRenderedItems) {
                    renderItem(builder, new ComboBoxItem<T>(Localization.getString("definition.useFilter", String.valueOf(items.size() - maxRenderedItems)), null, null, null, null, useFilterHandler));
                    break;
                }
                Item<T> next = iter.next();
                if (next instanceof ComboBoxItem) {
                    ComboBoxItem cItem = (ComboBoxItem) next;
                    if (cItem.disabled) {
                        renderDisabledItem(builder, cItem);
                    } else {
                        renderItem(builder, cItem);
                    }
                } else {
                    renderGroupItem(builder, next);
                }
            }
        }
        // end table
        builder.appendElementEnd("table");
    }

    /**
     * Arrow keys, Enter and Escape act as in the text box. Any other key filters oldItems by
     * case-insensitive substring on item text; headings and items with empty text are left out.
     */
    private void performSearch(int keyCode) {
        if (!allowSearch) {
            return;
        }
        if (keyCode == 40) {
            keySelect(1);
        } else if (keyCode == 38) {
            keySelect(-1);
        } else if (keyCode == 13 || keyCode == 27) {
            hide();

        } else {
            if (selectedIndex != -1 && keyCode + "" == "undefined") {
                return;
            }
            // Rewriting the list can blur the search box, so blur-hiding stays off until the
            // timeout below turns it back on.
            ableToHideByBlur = false;
            final List<Item<T>> filteredItems = new ArrayList<Item<T>>();
            final String searchTerm = searchBox.getValue().toLowerCase();
            if (oldItems != null) {
                for (Object element : oldItems) {
                    Item<T> item = (Item<T>) element;
                    if (item instanceof ComboBoxItem) {
                        ComboBoxItem comboItem = (ComboBoxItem) item;
                        if (comboItem.getText() != null &&
                                comboItem.getText().length() > 0 &&
                                comboItem.getText().toLowerCase().indexOf(searchTerm) != -1) {
                            filteredItems.add(item);
                        }
                    }
                }
            }
            items = filteredItems;
            final IHTMLJsBuilder builder = (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
            renderItems(builder, items);
            mouseSelection = -1;
            // Only the overflow area's content is replaced, so the search bar and its input stay
            // in place.
            getItemsOverflowArea().setInnerHTML(builder.toString());
            // More than 8 matches get a fixed 137 px height so the list scrolls.
            if (items != null && items.size() > 8) {
                getItemsOverflowArea().getStyle().setHeight(137, Style.Unit.PX);
            } else {
                getItemsOverflowArea().getStyle().clearHeight();
            }
            if (itemsContainer != null) {
                itemsContainer.allignToObject(getJDOM(), new HTMLPopupContainer.PositionOffset(false, true, 0, 0));
            }
            if (items.size() > 0) {
                select(0);
            } else {
                // With no matches the default index is selected against the full list, then the
                // empty filtered list is put back; getSelectedItem then returns null, but the text
                // box shows the default item.
                if (defaultSelection != -1 && oldItems.size() > 0) {
                    items = oldItems;
                    select(defaultSelection);
                    items = filteredItems;
                } else {
                    select(-1);
                }
            }
            // After 200 ms focus returns to the search box and blur-hiding is turned back on.
            JSContext.setJSTimeout(new IJSCallback() {
                public void callBack() {
                    searchBox.focus();
                    ableToHideByBlur = true;
                }
            }, 200);

        }

    }

    /**
     * A null event becomes key code -1, which falls through to the filtering branch.
     */
    protected void performSearch(Event event) {
        performSearch(event == null ? -1 : event.getKeyCode());
    }

    /**
     * Walks up at most 10 ancestors looking for the search bar div; a target nested deeper counts
     * as outside it.
     */
    protected boolean isSearchBar(Element target) {
        int cycle = 10;
        while (target != null && cycle > 0) {
            if (target == getSearchComponent()) {
                return true;
            }
            target = (Element) target.getParentNode();
            cycle--;
        }
        return false;
    }

    /**
     * hide resets the typed text and restores any filtered list, then show rebuilds the popup with
     * the search bar hidden again.
     */
    protected void clearTyping() {
        textbox.focus();
        hide();
        show();
    }

    /**
     * Firefox reports the character in charCode, other browsers in keyCode; codes up to 40 are
     * ignored. The first character selects the first ComboBoxItem whose text starts with it,
     * case-insensitively, and scrolls its row to the top. A second character opens the search
     * panel. Example: typing b selects Beta, then e makes the text be, which becomes the search
     * query.
     */
    protected void handleKeyTyping(Event event) {
        if (items == null || !allowSearch) {
            return;
        }
        int charCode = JSUtil.isFF ? event.getCharCode() : event.getKeyCode();
        if (charCode <= 40) {
            return;
        }
        final String character = JSUtil.fromCharCode(charCode);
        typedText += character;
        if (typedText.length() <= 1) {
            for (Object element : items) {
                Item<T> item = (Item<T>) element;
                if (item instanceof ComboBoxItem) {
                    ComboBoxItem comboItem = (ComboBoxItem) item;
                    final String text = comboItem.getText();
                    if (text != null && text.length() > 0) {
                        String firstChar = new StringBuilder(String.valueOf(text.charAt(0))).toString();

                        if (firstChar.toLowerCase().equals(character.toLowerCase())) {
                            // indexOf uses Item.equals, so it finds the first entry with equal
                            // text.
                            final int indexOf = items.indexOf(comboItem);
                            Element itemsBody = getItemsBody();
                            if (itemsBody != null) {
                                NodeList<Node> itemsBodyChildren = itemsBody.getChildNodes();
                                if (itemsBodyChildren != null) {
                                    Node itemNode = itemsBodyChildren.getItem(indexOf);
                                    if (itemNode instanceof Element) {
                                        int i = ((Element) itemNode).getOffsetTop();
                                        getItemsOverflowArea().setScrollTop(i > 0 ? i : 0);
                                    }
                                }
                            }
                            select(indexOf);
                            textbox.focus();
                            return;
                        }
                    }
                }
            }
        } else {
            handleSearchPanel();
        }
    }

    /**
     * Snapshots the current list as oldItems and clears the selection. If the search bar has been
     * rendered, it shows the bar, fills it with the typed text, and after 20 ms focuses it and
     * runs the search.
     */
    private void handleSearchPanel() {
        showedSearchPanel = true;
        selectedIndex = -1;
        oldItems = items;
        if (getSearchComponent() != null) {
            getSearchComponent().getStyle().setDisplay(Style.Display.BLOCK);
            searchBox.setValue(typedText);
            JSContext.setJSTimeout(new IJSCallback() {
                public void callBack() {
                    JSUtil.focusInputElement(searchBox.getJDOM());
                    performSearch(null);
                }
            }, 20);
        }
    }


    /**
     * Headings get no event handlers and always get an icon cell, even when renderItemIcons is
     * false.
     */
    private void renderGroupItem(IHTMLJsBuilder builder, Item<T> item) {

        builder.appendElementStart("tr", css().ItemContainer(), null, null);
        builder.appendElementStart("td", css().ImgContent(), null, null);
        if (item.getIconUrl() != null) {
            builder.appendImage(item.getIconUrl(), css().ImgContentImg(), null, null);
        }
        builder.appendElementEnd("td");
        builder.appendElementStart("td", css().ItemContent(), "font-weight:bold;padding-left:" + item.getPadding() + "px;", null);

        item.renderTextPart(builder);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
    }

    /**
     * Disabled entries are drawn grey with no mouse or click handlers, so the mouse cannot pick
     * them.
     */
    private void renderDisabledItem(IHTMLJsBuilder builder, ComboBoxItem<T> item) {
        builder.appendElementStart("tr", css().ItemContainer(), null, null);
        builder.appendElementStart("td", css().ImgContent(), null, handleParams(builder, item));
        renderItemIcon(builder, item);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", css().ItemContent(),
                "color:gray;padding-left:" + item.getPadding() + "px;" + item.getStyle(), handleParams(builder, item));

        renderItemText(builder, item);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
    }

    /**
     * Does nothing when already closed. The popup and cached table are dropped because their
     * markup is gone.
     */
    public void hide() {
        if (!shown) {
            return;
        }

        shown = false;

        if (itemsContainer != null) {
            itemsContainer.hide();
        }

        itemsContainer = null;
        itemsTable = null;
        typedText = "";

        // Ending a search restores the full list and maps the selection into it: the default index
        // when no matches were left, the selected item's position in oldItems when one was
        // selected, and otherwise index 0.
        if (showedSearchPanel) {
            showedSearchPanel = false;
            if (items == null || items.size() == 0) {
                if (defaultSelection != -1) {
                    selectedIndex = defaultSelection;
                }
            } else {
                final Item<T> selectedItem = getSelectedItem();
                mouseSelection = -1;
                if (selectedItem == null) {
                    selectedIndex = 0;
                    select(0);
                } else {
                    selectedIndex = oldItems.indexOf(selectedItem);
                }
            }
            items = oldItems;
        }

        // Removes the window listener added by show; the next show creates a new one.
        JWindow.getTopLevelWindow().removeClickListener(globalClickListener);
        globalClickListener = null;

        fireOpenChanged();
    }

    public boolean isOpened() {
        return itemsContainer != null ? true : false;
    }

    /**
     * Looks the item up by equality in the current list, which may be the filtered one.
     */
    public int getItemIndex(ComboBoxItem item) {
        return items != null ? items.indexOf(item) : -1;
    }

    /**
     * Handlers are registered before the row is written, so the one-element array lets them read
     * the row id that appendElementStart returns later.
     */
    private void renderItem(IHTMLJsBuilder builder, final ComboBoxItem<T> item) {

        final String[] id = new String[1];

        List<HandlerReference> list = new ArrayList<HandlerReference>();

        list.add(
                registerEventHandler("mouseover", new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        if (getItemsBody() != null && getItemsBody().getChildNodes() != null) {
                            try {
                                TableRowElement row = (TableRowElement) getItemsBody().getChildNodes().getItem(selectedIndex);
                                if (row != null) {
                                    row.setClassName(css().ItemContainer());
                                }
                            } catch (Exception e) {
                            }
                        }
                        Document.get().getElementById(id[0]).setClassName(css().ItemOver());
                        if (JComboBox.this.items != null) {
                            mouseSelection = JComboBox.this.items.indexOf(item);
                        }
                    }
                }, false
                )
        );

        list.add(
                registerEventHandler("mouseout", new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        final Element element = Document.get().getElementById(id[0]);
                        if (element != null) {
                            element.setClassName(css().ItemContainer());
                        }
                    }
                }, false));

        // An item's own click handler replaces the default one entirely, so such a click neither
        // closes the popup nor selects the item.
        if (item.getOnClickHandler() != null) {
            list.add(registerEventHandler("click", item.getOnClickHandler(), false));
        } else {
            list.add(
                    registerEventHandler("click", new IJSEventHandler() {
                        public void handleEvent(Event event, Node target) {
                            handleItemClick(item);
                        }
                    }, false
                    )
            );
        }

        // The selected item's row starts highlighted.
        id[0] = builder.appendElementStart("tr",
                selectedIndex == items.indexOf(item) ? css().ItemOver() : css().ItemContainer(), null, null, true, list);

        // The icon cell is left out when renderItemIcons is false, so the content cell is then the
        // row's only cell.
        if (renderItemIcons) {
            builder.appendElementStart("td", css().ImgContent(), null, handleParams(builder, item));
            renderItemIcon(builder, item);
            builder.appendElementEnd("td");
        }

        builder.appendElementStart("td", css().ItemContent(), "padding-left:" + item.getPadding() + "px;" + item.getStyle(), handleParams(builder, item));

        renderItemText(builder, item);
        builder.appendElementEnd("td");
        // end row
        builder.appendElementEnd("tr");
    }

    /**
     * Subclass hooks for an entry's text and icon cells.
     */
    protected void renderItemText(IHTMLJsBuilder builder, ComboBoxItem<T> item) {
        item.renderTextPart(builder);
    }

    protected void renderItemIcon(IHTMLJsBuilder builder, ComboBoxItem<T> item) {

        // With a URL hash the icon gets a pointer cursor and a click handler that opens the hash
        // in a new window.
        if (item.getIconUrl() != null) {
            boolean hasUrlHash = item.getUrlHash() != null;
            builder.appendImage(
                    item.getIconUrl(),
                    item.disabled ? css().ImgContentImgDisabled() : css().ImgContentImg(),
                    hasUrlHash ? "cursor:pointer" : null,
                    null,
                    false,
                    hasUrlHash ? registerEventHandler("click", new IJSEventHandler() {
                        public void handleEvent(Event event, Node target) {
                            handleURLHash(event, item);
                        }
                    }, false) : null,
                    null, null);
        }
    }

    /**
     * Builds an escaped title attribute from the item's tooltip, or null when it has none.
     */
    private String handleParams(IHTMLJsBuilder builder, ComboBoxItem<T> item) {
        return item.tooltip != null ? "title=\"" + builder.escapeForAttribute(item.tooltip) + "\"" : null;
    }

    /**
     * If the popup is open and registered, only its content is redrawn and the selection index is
     * kept as it is. Otherwise the old item is selected again at its new position if the list
     * still contains it, else the first ComboBoxItem, else nothing; listeners are then notified
     * once more. Example: new list Group, X, Y without the old item: select(0) fails on Group, and
     * the loop selects X at 1.
     */
    private void updateItems(List items, ComboBoxItem<T> oldSelectedItem) {
        if (itemsContainer != null && itemsContainer.isRegisteredWithParents()) {
            updateItemsContainerContent();
        } else {
            if (items != null && items.size() > 0) {
                if (!items.contains(oldSelectedItem)) {
                    select(0);
                    int i = 0;
                    Iterator<? extends Item<T>> iter = items.iterator();
                    while (iter.hasNext()) {
                        Item<T> element = iter.next();
                        if (element instanceof ComboBoxItem) {
                            select(i);
                            break;
                        }
                        i++;
                    }
                } else {
                    select(items.indexOf(oldSelectedItem));
                }
            } else {
                select(-1);
            }
            fireSelectionChanged();
        }
    }


    /**
     * Stored for render; applied directly once the table exists.
     */
    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
        if (getJDOM() != null) {
            container.setClassName(cssClass);
        }
    }

    /**
     * Hiding a rendered combo also closes its popup.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (getJDOM() != null) {
            JSUtil.showTable(getJDOM(), visible);
            if (!visible) {
                hide();
            }

        }
    }

    /**
     * The container table, looked up by id after render and cached until the next render.
     */
    public TableElement getJDOM() {
        if (wasRendered && container == null) {
            container = (TableElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    /**
     * The list is created on the first add; the same listener can be added twice and is then
     * called twice.
     */
    public void addListener(Listener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList<Listener>();
        }
        this.listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }
    }

    private void fireSelectionChanged() {
        if (listeners != null) {
            for (Listener listener : listeners) {
                listener.selectionChanged();
            }
        }
    }

    private void fireOpenChanged() {
        if (listeners != null) {
            for (Listener listener : listeners) {
                listener.openChanged();
            }
        }
    }

    /**
     * selectionChanged follows selection changes made by select, keys and setItems; openChanged
     * follows show and each hide that actually closes.
     */
    public static interface Listener {
        public void selectionChanged();

        public void openChanged();
    }


    /**
     * Class names from the JComboBox.css stylesheet of the bundle.
     */
    public static interface CSS extends CssResource {
        String ItemOver();

        String Css();

        String CssWithoutTableLayout();

        String ItemsOverFlowArea();

        String InputEditable();

        String ImgContentImg();

        String ImgContentImgDisabled();

        String InputFocus();

        String Icon();

        String ImgContent();

        String Image();

        String ItemsContainer();

        String ItemContainer();

        String ItemsTable();

        String ImageClear();

        String IconImage();

        String Input();

        String ItemContent();

    }


    protected interface CssBundle extends ClientBundle {
        @Source("JComboBox.css")
        CSS css();
    }


    /**
     * Only for a selected custom-rendered item after render: replaces the text cell's markup with
     * the text box and the item's own markup, then focuses the box unless the search panel is
     * active.
     */
    private void reRenderTextBox() {
        final ComboBoxItem<T> selectedItem = getSelectedItem();
        if (selectedItem != null && selectedItem.shouldBeRendered()) {
            if (getTextBoxCell() != null) {
                IHTMLJsBuilder builder = (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
                renderTextBox(builder);
                getTextBoxCell().setInnerHTML(builder.toString());
                if (!showedSearchPanel) {
                    textbox.focus();
                }
            }
        }
    }

    /**
     * Each render generates new ids, so the cached elements are reset before their ids are
     * written. Cells are the main icon, the text box, the clear icon for editable combos and the
     * selector arrow. The container click handler is attached to the table, and wasRendered is set
     * last.
     */
    public void render(IHTMLJsBuilder builder) {
        String style = "";
        if (width >= 0) {
            style = "width:" + width + "px;";
        }
        if (!visible) {
            style += "display:none;";
        }

        if (customStyle != null) {
            style += customStyle;
        }

        container = null;
        containerId = builder.appendTable(
                "0", "0", cssClass != null ? cssClass : StyleCss(), style, name, true, Collections.singletonList(containerHandler));

        builder.appendHTML("<tr>");

        iconContainer = null;
        iconContainerId = builder.appendElementStart("td", null, isIconVisible() + "padding-left:2px;", null, true, null);
        renderMainIcon(builder);

        builder.appendHTML("</td>");
        textboxCell = null;
        textBoxCellId = builder.appendElementStart("td", null, "width:100%; padding-right:4px;overflow:hidden;position:relative;",
                tooltip != null ? "title=\"" + builder.escapeForAttribute(tooltip) + "\"" : null, true, null);

        renderTextBox(builder);

        builder.appendHTML("</td>");
        if (editable) {
            // The clear icon cell is 16 px wide only while the icon is visible.
            clearIconContainerId = builder.appendElementStart("td", null, clearIcon.isVisible() ? "width:16px" : null, null, true, null);
            clearIcon.render(builder);
            builder.appendHTML("</td>");
        }

        builder.appendElementStart("td", null, "width:" + iconComboWidth + "px", null, false, null, StringUtils.getNotNull(name) + "_selector");
        iconCombo.render(builder);
        builder.appendHTML("</td></tr></table>");

        wasRendered = true;
    }

    public void setStyle(String style) {
        this.customStyle = style;
    }

    /**
     * A custom-rendered item still gets the text box, shrunk to 1 px, so the keyboard handlers on
     * it keep working, and its own markup follows it.
     */
    protected void renderTextBox(IHTMLJsBuilder builder) {
        builder.appendElementStart("div", null, "white-space:nowrap;", null);
        final ComboBoxItem<T> selectedItem = getSelectedItem();
        if (selectedItem != null && selectedItem.shouldBeRendered()) {
            textbox.setWidth(1);
            textbox.render(builder);
            selectedItem.renderTextPart(builder);
        } else {
            textbox.setStyle(null);
            textbox.render(builder);
        }
        builder.appendHTML("</div>");
    }

    /**
     * Returns a style fragment, not a boolean: 16 px width when the icon is visible, otherwise
     * empty.
     */
    protected String isIconVisible() {
        return icon.isVisible() ? "width:16px;" : "";
    }

    protected void renderMainIcon(IHTMLJsBuilder builder) {
        icon.render(builder);
    }

    private TableCellElement getClearIconContainer() {
        if (wasRendered && clearIconContainer == null) {
            clearIconContainer = (TableCellElement) Document.get().getElementById(clearIconContainerId);
        }
        return clearIconContainer;
    }


    private TableCellElement getIconContainer() {
        if (wasRendered && iconContainer == null) {
            iconContainer = (TableCellElement) Document.get().getElementById(iconContainerId);
        }
        return iconContainer;
    }

    /**
     * Disables the text box and arrow and closes the popup; show and keySelect check the flag and
     * do nothing while it is set.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        textbox.setDisabled(disabled);
        if (disabled) {
            hide();
        }
        iconCombo.setDisabled(disabled);
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Errors from hide are swallowed so the parent's cleanup still runs.
     */
    public void unregistered() {
        try {
            hide();
        } catch (Exception e) {
        }
        super.unregistered();
    }


    /**
     * hide runs first, restoring the full list after a search, so the index found by equality
     * refers to the full list.
     */
    protected void handleItemClick(ComboBoxItem<T> item) {
        hide();
        setEditValueMode(false);
        select(getItemIndex(item));
    }

    /**
     * Empty text or read-only mode hides the clear icon and restores the last width. Otherwise, in
     * edit mode, the clear icon is shown and 16 px is taken from the box: for example 165 becomes
     * 149, or the box is made full size when the result would be negative.
     */
    protected void handleTextboxChange() {
        if (textbox.getValue() == null || textbox.getValue().length() == 0 || !editValueMode) {
            if (editable) {
                clearIcon.setVisible(false);
            }
            if (lastTextBoxWidth >= 0) {
                textbox.setWidth(lastTextBoxWidth);
            } else {
                textbox.setFullSize();
            }
        } else {
            if (editValueMode) {
                if ((lastTextBoxWidth - 16) >= 0) {
                    textbox.setWidth(lastTextBoxWidth - 16);
                } else {
                    textbox.setFullSize();
                }
                clearIcon.setVisible(true);
            }
        }
    }

    public void scrollIntoView() {
        if (textbox.getJDOM() != null) {
            textbox.getJDOM().scrollIntoView();
        }
    }

    /**
     * Hooks that subclasses override to change the combo's class and images.
     */
    protected String StyleCss() {
        return css().Css();
    }

    protected String getIconImage() {
        return "/cydevia/ria/images/combo_box_old.png";
    }

    protected String getBlankImage() {
        return "/cydevia/ria/images/blank.gif";
    }

    /**
     * Clicks in the search bar, on the arrow or on the text box leave the popup open; the arrow
     * and the container have their own toggle handling.
     */
    protected boolean canHide(Node target) {
        return !isSearchBar((Element) target)
                && target != iconCombo.getJDOM()
                && (textbox == null || target != textbox.getJDOM());
    }

    /**
     * Acts only when the item has a URL hash, and stops the click there so it does not also reach
     * the combo's own handlers.
     */
    private void handleURLHash(Event event, ComboBoxItem<T> item) {
        if (item != null && item.getUrlHash() != null) {
            JSUtil.openInNewWindow(item.getUrlHash(), null);
            event.stopPropagation();
        }
    }

    /**
     * The flag gates both type-ahead and search filtering.
     */
    public void enableSearch() {
        allowSearch = true;
    }

    public void disableSearch() {
        allowSearch = false;
    }

}
