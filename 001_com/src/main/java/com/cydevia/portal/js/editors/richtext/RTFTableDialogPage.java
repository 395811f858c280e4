/*
 * Builds the form for inserting or editing a rich-text table and checks its input. The form covers
 * columns, bold columns, rows, header, width, border, text alignment, cell padding, vertical
 * alignment and a no-page-break flag. The constructor fills one grid container through addWidget,
 * so each field appears as a styled label followed by its control, in the order of the calls.
 * Callers seed the fields through the setters and read them back through the getters. The OK
 * callback checks rows and columns first, then the free-text fields with anchored regular
 * expressions, and runs the caller's callback only when every check passes.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.portal.js.editors.JSDurationEditor;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class RTFTableDialogPage extends AbstractDialogPage {

    protected interface CssBundle extends ClientBundle {
        @Source("RTFTableDialogPage.css")
        CSS css();
    }

    public interface CSS extends CssResource {
        String LabelStyleClass();
    }

    /**
     * Created lazily by css2 and kept for the page's lifetime, so ensureInjected runs only on the
     * first call.
     */
    private static CssBundle CSSB;

    @SuppressWarnings("unchecked")
    public final static CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Decides the dialog title and whether blank row and column counts pass validation.
     */
    private boolean edit;
    private IJSCallback callback;

    private GridLayout.Data labelStyleLayoutData;
    private HTMLComposite topContainer;
    private JTextBox columns;
    private JTextBox rows;
    private JSCheckBox header;
    private JSCheckBox border;
    private JTextBox boldCols;
    private JComboBox<String> textAlingCombo;
    private JComboBox<String> valingCombo;
    private JTextBox width;
    private JTextBox padding;
    /**
     * No control shows or edits this value; only setTableAlign and getTableAlign touch it.
     */
    private String align;
    private JSCheckBox noPageBreak;

    public RTFTableDialogPage(boolean edit, IJSCallback callback) {
        this.edit = edit;
        this.callback = callback;

        topContainer = new HTMLComposite();
        topContainer.setLayout(new GridLayout(4, "5", "wiki_gl_workaround", null));

        // One layout data instance is shared by every label that addWidget adds, so all labels get
        // the same CSS class.
        labelStyleLayoutData = new GridLayout.Data(css2().LabelStyleClass());

        columns = new JTextBox("columns", "3", false, false, null);
        columns.setWidth(40);
        addWidget(Localization.getString("definition.columns") + Localization.getString("definition.colon"), columns);
        
        boldCols = new JTextBox("boldCols", null, false, false, null);
        boldCols.setWidth(78);
        addBoldCols();

        rows = new JTextBox("rows", "3", false, false, null);
        rows.setWidth(40);
        addWidget(Localization.getString("definition.rows") + Localization.getString("definition.colon"), rows);

        header = new JSCheckBox("header", true, false);
        addWidget(Localization.getString("dialog.inserttable.tableHeader") + Localization.getString("definition.colon"), header);

        width = new JTextBox("width", "80%", false, false, null);
        // The width box is drawn 2 pixels narrower under MSIE than in other browsers.
        width.setWidth(JSUtil.isMSIE ? 76 : 78);
        addWidget(Localization.getString("dialog.inserttable.tableWidth") + Localization.getString("definition.colon"), width);

        border = new JSCheckBox("border", true, false);
        addWidget(Localization.getString("dialog.inserttable.tableBorder") + Localization.getString("definition.colon"), border);

        addAlign();

        padding = new JTextBox("padding", "5px", false, false, null);
        padding.setWidth(40);
        addWidget(Localization.getString("dialog.inserttable.tableCellPadding") + Localization.getString("definition.colon"), padding);

        addVAlign();

        noPageBreak = new JSCheckBox("nopagebreak", false, false);
        addWidget(Localization.getString("dialog.inserttable.noPageBreak") + Localization.getString("definition.colon"), noPageBreak);
    }

    /**
     * Puts the bold-columns box and a help icon in one row composite and adds that composite as a
     * single field. The InfoWindow is registered as a child of the page, and the icon's handler
     * only calls show on it.
     */
    private void addBoldCols() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout());
        composite.addChild(boldCols, null);
        final InfoWindow window = new InfoWindow();
        window.setWidth(390);
        window.setHeight(170);
        HTMLContainer cont = new HTMLContainer();
        cont.setCssClass(CssFonts.css().basic());
        cont.setHTMLContent(Localization.getString("dialog.inserttable.tableBoldColumnsHelpHtml"));
        window.setInfoContent(cont);
        registerChild(window);
        JIconAction icon = new JIconAction("/cydevia/ria/images/control/preview/help.gif", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                window.show();
            }
        }, JSDurationEditor.css().Icon(), Localization.getString("definition.help"), false);
        composite.addChild(icon, null);
        
        addWidget(Localization.getString("dialog.inserttable.tableBoldColumns") + Localization.getString("definition.colon"), composite);
    }

    private void addAlign() {
        List<JComboBox.Item<String>> items = new ArrayList<JComboBox.Item<String>>();
        items.add(new JComboBox.ComboBoxItem(Localization.getString("dialog.inserttable.tableAlingLeft"), "left", null, null, "left", null));
        items.add(new JComboBox.ComboBoxItem(Localization.getString("dialog.inserttable.tableAlingCenter"), "center", null, null, "center", null));
        items.add(new JComboBox.ComboBoxItem(Localization.getString("dialog.inserttable.tableAlingRight"), "right", null, null, "right", null));
        textAlingCombo = new JComboBox<String>("aling", items, 80, false, false);

        addWidget(Localization.getString("dialog.inserttable.tableAling") + Localization.getString("definition.colon"), textAlingCombo);
    }

    private void addVAlign() {
        List<JComboBox.Item<String>> items = new ArrayList<JComboBox.Item<String>>();
        items.add(new JComboBox.ComboBoxItem(Localization.getString("dialog.inserttable.tableVAlingTop"), "top", null, null, "top", null));
        items.add(new JComboBox.ComboBoxItem(Localization.getString("dialog.inserttable.tableVAlingMiddle"), "middle", null, null, "middle", null));
        items.add(new JComboBox.ComboBoxItem(Localization.getString("dialog.inserttable.tableVAlingBottom"), "bottom", null, null, "bottom", null));
        valingCombo = new JComboBox<String>("valing", items, 80, false, false);

        addWidget(Localization.getString("dialog.inserttable.tableVAling") + Localization.getString("definition.colon"), valingCombo);
    }

    /**
     * Adds the label first and then the widget, so each call adds one label/control pair to
     * topContainer.
     */
    private void addWidget(String label, IHTMLWidget widget) {
        topContainer.addChild(new HTMLTextWidget(label), labelStyleLayoutData);
        topContainer.addChild(widget, null);
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return topContainer;
    }

    /**
     * Accepts a comma-separated list of unsigned integers, with optional whitespace before each
     * comma and after it. For example, "1, 3 ,5" matches, while "1,,3" and "1," do not.
     */
    private static final String BOLD_COLS_PATTERN = "[0-9]+(\\s)*(,(\\s)*[0-9]+)*";
    /**
     * Accepts one to four whitespace-separated values, each a number with an optional unit such as
     * px, em or %. For example, "5px" and "2px 4px 2px 4px" match.
     */
    private static final String PADDING_PATTERN = "(([0-9]+|([0-9]+.[0-9]+))([%]|px|em|ex|cm|mm|in|pt|pc)?(\\s)+){0,3}(([0-9]+|([0-9]+.[0-9]+))([%]|px|em|ex|cm|mm|in|pt|pc)?)";
    /**
     * Accepts one number with an optional fractional part, optional whitespace and an optional
     * unit. For example, "80%", "12.5 em" and "600" match, while "auto" does not.
     */
    private static final String WIDTH_PATTERN = "([0-9]+)(\\.[0-9]+)?(\\s)*([%]|px|em|ex|cm|mm|in|pt|pc)?";

    /**
     * Wraps the pattern in ^ and $, so the whole input must match rather than a substring. A new
     * RegExp is built on every call.
     */
    private static native boolean check(String input, String pattern)  /*-{
		var re = new RegExp("^" + pattern+ "$");
		return re.test(input);
    }-*/;

    /**
     * In edit mode, null or empty passes. When inserting, the value must be present. Any non-empty
     * value must be a positive integer without leading zeros: "3" passes, while "0", "03" and " 3"
     * fail.
     */
    private boolean isValidRowsOrColumns(String value) {
        if (edit) {
            return value == null || value.length() == 0 || isNumber(value);
        } else {
            return value != null && isNumber(value);
        }
    }

    private boolean isNumber(String value) {
        return check(value, "[1-9][0-9]*");
    }

    /**
     * Input that is null or only whitespace passes without matching. Otherwise a mismatch shows
     * the localized message with the input passed as its argument, then returns false.
     */
    private boolean check(String input, String pattern, String msgKey) {
        boolean result = input == null
                || input.trim().length() == 0
                || check(input, pattern);   // exclude null && empty input values
        if (!result) {
            JSSharedUtil.alert(Localization.getString(msgKey, input));
        }
        return result;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {
            @Override
            public void callBack() {
                // Rows and columns are checked before any other field, and both failures share one
                // message. A failure returns before the caller's callback can run.
                if (!isValidRowsOrColumns(getRows()) || !isValidRowsOrColumns(getColumns())) {
                    JSSharedUtil.alert(Localization.getString("dialog.inserttable.enterValidColumnsAndRowsNumber.message"));
                    return;
                }
                // The && chain stops at the first failing check, so only one alert is shown per
                // click. The checks run in this order: bold columns, padding, width.
                if (check(getBoldColumns(), BOLD_COLS_PATTERN, "dialog.inserttable.invalidBoldColumns.message")
                        && check(getPadding(), PADDING_PATTERN, "dialog.inserttable.invalidPadding.message")
                        && check(getWidth(), WIDTH_PATTERN, "dialog.inserttable.invalidTableWidth.message")) {  // check for valid "tableWidth"
                    // With no callback, a valid form has no further effect in this method.
                    if (callback != null) {
                        callback.callBack();
                    }
                }
            }
        };
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected String getTitle() {
        // The title is chosen by the edit flag: table properties when editing, insert table
        // otherwise.
        return edit ? Localization.getString("dialog.inserttable.tablePropertiesDialog") :
            Localization.getString("dialog.inserttable.insertTable");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/table.png";
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    public String getColumns() {
        return columns.getValue();
    }

    public void setColumns(String columns) {
        this.columns.setValue(columns);
    }

    public String getBoldColumns() {
        return boldCols.getValue();
    }

    public void setBoldColumns(String colsToReplace) {
        boldCols.setValue(colsToReplace);
    }
    
    public String getRows() {
        return rows.getValue();
    }

    public void setRows(String rows) {
        this.rows.setValue(rows);
    }

    public boolean getHeader() {
        return header.isChecked();
    }

    public void setHeaded(boolean headed) {
        header.setChecked(headed);
    }

    public boolean getBorder() {
        return border.isChecked();
    }

    public void setBorder(boolean border) {
        this.border.setChecked(border);
    }

    public boolean getNoPageBreakInside() {
        return noPageBreak.isChecked();
    }

    public void setNoPageBreakInside(boolean value) {
        noPageBreak.setChecked(value);
    }
    
    public String getWidth() {
        return width.getValue();
    }

    public void setWidth(String tableWidth) {
        width.setValue(tableWidth);
    }

    public String getPadding() {
        return padding.getValue();
    }

    public void setPadding(String cellPadding) {
        padding.setValue(cellPadding);
    }

    public String getTextAlign() {
        return textAlingCombo.getValue();
    }

    public void setTextAlign(String textAlign) {
        // Selects by string, so the value given here should be one of the strings given to the
        // items in addAlign (left, center, right).
        textAlingCombo.select(textAlign);
    }

    /**
     * Returns null until setTableAlign is called.
     */
    public String getTableAlign() {
        return align;
    }

    public void setTableAlign(String tableAlign) {
        this.align = tableAlign;
    }

    public String getVAlign() {
        return valingCombo.getValue();
    }

    public void setVAlign(String verticalAlign) {
        // Expects one of the strings given to the items in addVAlign (top, middle, bottom).
        valingCombo.select(verticalAlign);
    }
}
