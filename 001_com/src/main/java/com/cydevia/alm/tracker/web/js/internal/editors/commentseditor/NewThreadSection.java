/*
 * Builds the form for starting a new comment thread: a title box, an auto-resizing text area and,
 * when the editor configuration enables per-view visibility, a master checkbox plus a hat combo
 * whose entries each carry a checkbox. Edits to title, text or hat selection call
 * editor.updateNewComment so the editor can refresh its pending comment. The ticked hats are
 * copied into actualySelectedHats, which is null while the master box is unchecked, and
 * getActualHatIds turns them into "hat:"-prefixed ids. render emits the table hidden unless show
 * is set, and show and hide then toggle it by looking the table up by id.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.commentseditor;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextArea;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewThreadSection extends HTMLJsContainerWidget {

    private JSCommentsEditor editor;

    /**
     * Live-document mode drops the title and visibility row and shows the text area in a single
     * column.
     */
    private boolean isForLiveDocs;

    JTextBox titleBox;

    JTextArea textArea;

    private MyComboBox hatsCombo;

    /**
     * Id returned by the builder; getTable looks the element up lazily, and render clears the
     * cached element.
     */
    private String tableId;

    private TableElement table;

    /**
     * Decides the table's initial display in render and makes hide clear the text only when the
     * form was shown.
     */
    private boolean show;

    /**
     * One checkbox per hat, keyed by the combo item's data; filled by the MyComboBox constructor
     * and used both to render the items and to read the selection.
     */
    private Map<IJSListItem, JSCheckBox> itemCheckBoxes = new HashMap<IJSListItem, JSCheckBox>();

    private Map<IJSListItem, IJSCallback> itemChangeCallbacks = new HashMap<IJSListItem, IJSCallback>();

    private JSCheckBox mainCheckBox;

    /**
     * Set while updateAfterSelect ticks checkboxes itself, so their change callbacks do not
     * re-enter checkboxChanged.
     */
    private boolean checkBoxUpdateByMe;

    /**
     * Null while the master checkbox is unchecked; otherwise the hats whose checkboxes are ticked,
     * possibly none.
     */
    private ArrayList<JSHat> actualySelectedHats;

    private DivElement info;

    private String infoId;

    public NewThreadSection(JSCommentsEditor editor) {
        this.editor = editor;
        createAreaBox();
        createTitleBox();

        // Without per-view visibility, hatsCombo and mainCheckBox stay null, and the methods using
        // them check for that.
        if (editor.getConfiguration().hasPerViewVisbility()) {
            createHatsCombo();
            createMainCheckBox();
        }
    }

    /**
     * Runs when the user toggles one hat's checkbox: recomputes the selection and writes the
     * selected labels, comma-separated, into the combo text. With hats labelled A and B ticked the
     * text becomes "A, B" or "B, A", following the hash map's order.
     */
    private void checkboxChanged(IJSListItem data) {
        if (hatsCombo == null) {
            return;
        }

        updateSelectedHats();

        String value = "";
        // With the master box unchecked the list is null and the combo text is left unchanged.
        if (actualySelectedHats != null) {
            for (Object element : actualySelectedHats) {
                JSHat hat = (JSHat) element;

                if (!"".equals(value)) {
                    value += ", ";
                }

                value += hat.getLabel();

            }
            hatsCombo.mySetValue(value);
        }
    }

    /**
     * Rebuilds actualySelectedHats from the checkboxes and then notifies the editor; ticked hats
     * are ignored while the master box is unchecked.
     */
    private void updateSelectedHats() {
        if (mainCheckBox == null) {
            return;
        }
        List<JSHat> temp = new ArrayList<JSHat>();
        Set<IJSListItem> keySet = itemCheckBoxes.keySet();

        for (Object element : keySet) {
            JSHat hat = (JSHat) element;
            JSCheckBox checkBox = itemCheckBoxes.get(hat);
            if (checkBox.isChecked()) {
                temp.add(hat);
            }
        }

        if (!mainCheckBox.isChecked()) {
            actualySelectedHats = null;
        } else {
            actualySelectedHats = new ArrayList<JSHat>();
            actualySelectedHats.addAll(temp);
        }

        editor.updateNewComment();
    }

    /**
     * Returns null while the master checkbox is unchecked, otherwise one "hat:<id>" entry per
     * selected hat; a hat with a null id yields "hat:".
     */
    public List<String> getActualHatIds() {
        if (actualySelectedHats == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (Object element : actualySelectedHats) {
            JSHat hat = (JSHat) element;
            String id = hat.getId() == null ? "" : hat.getId();
            result.add("hat:" + id);
        }
        return result;
    }

    private void createAreaBox() {
        // The text area starts at a height of 100 and grows with its content; both keyup and
        // change refresh the pending comment and resize it.
        textArea = new JTextArea("", null, 50, 20, JSCommentsEditor.css().Area());
        textArea.setAutoResizeByContent(true);
        textArea.setHeight(100);

        textArea.setHandler("keyup", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                editor.updateNewComment();
                textArea.autoResizeByContent();
            }
        }, true);

        textArea.setHandler("change", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                editor.updateNewComment();
                textArea.autoResizeByContent();
            }
        }, true);

        registerChild(textArea);
    }

    public void setForLiveDocs(boolean forLiveDocs) {
        isForLiveDocs = forLiveDocs;
    }

    private void createHatsCombo() {
        List<JSHat> hats = editor.getAvailableHats();
        // Starts disabled; checking the master checkbox enables it.
        hatsCombo = new MyComboBox(null, createHatComboItems(hats), 200, false, false);
        hatsCombo.setDisabled(true);
        registerChild(hatsCombo);
    }

    private List<? extends JComboBox.Item<IJSListItem>> createHatComboItems(List<JSHat> hats) {
        List<JComboBox.ComboBoxItem<IJSListItem>> hatBoxItems = new ArrayList<JComboBox.ComboBoxItem<IJSListItem>>();
        for (JSHat hat : hats) {
            // Each item keeps the hat itself as data, and that object is the key used in
            // itemCheckBoxes.
            hatBoxItems.add(new JComboBox.ComboBoxItem(hat.getName(), hat.getId(), hat.getIconUrl(), null, hat, null));
        }
        return hatBoxItems;
    }

    private void createTitleBox() {
        titleBox = new JTextBox("", null, false, false, JSCommentsEditor.css().Title());

        titleBox.setHandler("keyup", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                editor.updateNewComment();
            }
        }, true);

        titleBox.setHandler("change", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                editor.updateNewComment();
            }

        }, true);

        registerChild(titleBox);
    }

    private void createMainCheckBox() {
        mainCheckBox = new JSCheckBox("", false, false);
        // Checking the master box enables the combo and ticks the hat matching the current role;
        // unchecking disables it and clears every hat checkbox.
        mainCheckBox.setValueChangedCallback(new IJSCallback() {
            @Override
            public void callBack() {
                if (hatsCombo == null) {
                    return;
                }

                hatsCombo.setDisabled(!mainCheckBox.isChecked());

                if (mainCheckBox.isChecked()) {
                    selectDefaultInHatCombo();
                } else {
                    deselectAllInHatCombo();
                }

            }

        });
        registerChild(mainCheckBox);
    }

    private void deselectAllInHatCombo() {
        for (Object element : itemCheckBoxes.values()) {
            JSCheckBox box = (JSCheckBox) element;
            box.setChecked(false);
        }
    }

    /**
     * Picks the hat whose id equals the current context role; with a null role, a hat with a null
     * id matches. Only the first match is ticked and selected in the combo; with no match nothing
     * is selected.
     */
    private void selectDefaultInHatCombo() {
        String currentRole = NavigationControler.getInstance().getCurrentContext().getRole();
        for (Object element : itemCheckBoxes.keySet()) {
            JSHat hat = (JSHat) element;
            if ((currentRole != null && currentRole.equals(hat.getId())) || (currentRole == hat.getId())) {
                JSCheckBox checkBox = itemCheckBoxes.get(hat);
                if (checkBox != null) {
                    checkBox.setChecked(true);
                }
                hatsCombo.select(hat);
                break;
            }
        }
    }

    /**
     * Looks the rendered table up once and caches it; render resets the cache because each render
     * may assign a new id.
     */
    private TableElement getTable() {
        if (table == null) {
            table = (TableElement) Document.get().getElementById(tableId);
        }
        return table;
    }

    /**
     * Same lazy lookup for the info placeholder div.
     */
    private DivElement getInfo() {
        if (info == null) {
            info = (DivElement) Document.get().getElementById(infoId);
        }
        return info;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        table = null;
        // The table starts hidden unless show was already called, so a re-render keeps the current
        // visibility.
        tableId = builder.appendTable("0", "3", JSCommentsEditor.css().AddTable(), show ? null : "display:none;", true,
                null);

        if (!isForLiveDocs) {
            //row start
            builder.appendHTML("<tr>");

            // Title:
            builder.appendElementStart("td", CssFonts.css().basic(), "font-weight:bold;white-space:nowrap", null);
            builder.appendText(Localization.getString("definition.title") + Localization.getString("definition.colon"));
            builder.appendElementEnd("td");
            builder.appendElementStart("td", null, "width:50%", null);
            titleBox.render(builder);
            builder.appendElementEnd("td");
            // visibility restriction
            builder.appendElementStart("td", CssFonts.css().basic(), "font-weight:bold;white-space:nowrap", null);
            // The visibility checkbox and label appear only when the init data has canUsePDI set
            // and the controls were created.
            if ((Workbench.getInstance().getInitData()).canUsePDI && mainCheckBox != null) {
                builder.appendTable("0", "2", null, null);
                builder.appendHTML("<tr><td>");
                mainCheckBox.render(builder);
                builder.appendHTML("</td>");

                builder.appendElementStart("td", CssFonts.css().basic(), "white-space:nowrap;", null);
                builder.appendText(Localization.getString("form.workitem.message.comment.visibleOnlyTo")
                        + Localization.getString("definition.colon"));
                builder.appendHTML("</td></tr></table>");
            }
            builder.appendElementEnd("td");

            builder.appendElementStart("td", null, "width:50%", null);
            if ((Workbench.getInstance().getInitData()).canUsePDI && hatsCombo != null) {
                hatsCombo.render(builder);
            }
            builder.appendElementEnd("td");

            // row end
            builder.appendElementEnd("tr");
        } else {
            // row
            builder.appendHTML("<tr>");

            builder.appendElementStart("td", CssFonts.css().basic(), null, null);
            builder.appendText(Localization.getString("form.workitem.message.livedocComments"));
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
        }

        // Row
        builder.appendHTML("<tr>");
        // In live-document mode the text area takes the whole row.
        if (isForLiveDocs) {
            // td for text area
            builder.appendCellStart(null, null, null, null, null, null);
            textArea.render(builder);
            builder.appendElementEnd("td");
        } else {
            // An empty first cell keeps the text area under the title box, which it then spans
            // with three columns, matching the four cells of the title row.
            builder.appendElementStart("td", null, null, null);
            builder.appendElementEnd("td");
            // td for text area
            builder.appendCellStart("3", null, null, null, null, null);
            textArea.render(builder);
            builder.appendElementEnd("td");
        }

        // row end
        builder.appendElementEnd("tr");

        builder.appendElementEnd("table");

        // info placeholder, shown while there are no comments yet
        if (!show && editor.getModel().getData().size() == 0) {
            // Cache reset because this render gives the placeholder div a fresh id.
            info = null;
            infoId = builder.appendElementStart("div", CssFonts.css().basic(), "padding:8px;padding-top:0px", null,
                    true, null);
            builder.appendElementEnd("div");
        }
    }

    /**
     * Marks the form shown, hides the info placeholder and reveals the table, focusing the text
     * area in live-document mode and the title box otherwise. If the table is not in the page yet,
     * only the flag is set and the next render emits the table visible.
     */
    public void show(boolean withFocus) {
        show = true;

        if (getInfo() != null) {
            getInfo().getStyle().setDisplay(Style.Display.NONE);
        }

        if (getTable() != null) {
            JSUtil.showTable(getTable(), true);
            if (withFocus) {
                if (isForLiveDocs) {
                    textArea.focus();
                } else {
                    titleBox.focus();
                }
            }

        }
    }

    /**
     * Clears only the text area, not the title or the hat selection, and only if the form was
     * shown.
     */
    public void hide() {
        if (show) {
            textArea.setValue(null);
            if (getTable() != null) {
                JSUtil.showTable(getTable(), false);

            }
        }
        show = false;
    }

    /**
     * Combo that shows a checkbox for each hat in place of an icon and keeps those checkboxes in
     * step with the combo's single selection.
     */
    private class MyComboBox extends JComboBox<IJSListItem> {

        public MyComboBox(String name, List<? extends Item<IJSListItem>> items, int width, boolean editable,
                boolean editValueMode) {
            super(name, items, width, editable, editValueMode);

            for (Object element : items) {
                final ComboBoxItem<IJSListItem> item = (ComboBoxItem<IJSListItem>) element;
                JSCheckBox checkBox = new JSCheckBox(null, false, false);
                checkBox.setCancelBubble(true);
                // Written into the outer section's maps; this constructor runs inside
                // createHatsCombo, before hatsCombo is assigned.
                itemCheckBoxes.put(item.getData(), checkBox);

                registerChild(checkBox);

                IJSCallback callback = new IJSCallback() {
                    @Override
                    public void callBack() {
                        if (!checkBoxUpdateByMe) {
                            checkboxChanged(item.getData());
                        }
                    }
                };

                itemChangeCallbacks.put(item.getData(), callback);
                checkBox.setValueChangedCallback(callback);
            }
        }

        @Override
        protected void updateAfterSelect(ComboBoxItem<IJSListItem> selectedItem, int textWidth) {

            // Selecting an item ticks only that hat's checkbox and clears the others, with
            // checkBoxUpdateByMe suppressing checkboxChanged for each change; the selection is
            // then recomputed once.
            super.updateAfterSelect(selectedItem, textWidth);

            for (Object element : itemCheckBoxes.keySet()) {
                final JSHat hat = (JSHat) element;
                JSCheckBox box = itemCheckBoxes.get(hat);

                if (hat.equals(selectedItem.getData())) {
                    // The finally block resets the flag even if setChecked throws, so later user
                    // clicks still reach checkboxChanged.
                    checkBoxUpdateByMe = true;
                    try {
                        box.setChecked(true);
                    } finally {
                        checkBoxUpdateByMe = false;
                    }
                } else {
                    checkBoxUpdateByMe = true;
                    try {
                        box.setChecked(false);
                    } finally {
                        checkBoxUpdateByMe = false;
                    }
                }
            }
            updateSelectedHats();
        }

        @Override
        public void setValue(String value) {
            super.setValue(value);
        }

        @Override
        protected String isIconVisible() {
            // Zero-width icon slot, so the selected value shows no icon.
            return "width:0px;";
        }

        @Override
        protected void handleTextboxChange() {
        }

        @Override
        protected void renderItemText(IHTMLJsBuilder builder, ComboBoxItem<IJSListItem> item) {
            ((JSHat) item.getData()).render(builder, false, true);
        }

        @Override
        protected void renderItemIcon(IHTMLJsBuilder builder, ComboBoxItem<IJSListItem> item) {
            // The hat's checkbox takes the icon position; an item without one gets nothing.
            JSCheckBox checkBox = itemCheckBoxes.get(item.getData());
            if (checkBox != null) {
                checkBox.render(builder);
            }
        }

        @Override
        protected void handleItemClick(ComboBoxItem<IJSListItem> item) {
            // Clicking an item row selects it by its index.
            select(getItemIndex(item));
        }

        /**
         * Writes the label text straight into the text box and hides the icon, without changing
         * the combo's selected item.
         */
        protected void mySetValue(String value) {
            this.textbox.setValue(value);
            this.icon.setVisible(false);
        }
    }
}
