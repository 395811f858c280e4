/*
 * Shows a dialog page for the details of one time-matrix entry: time spent, type, comment and a
 * checkbox to reuse those values. The constructor builds the widgets and then fills the type combo
 * through dataLoaded. Each field starts from the given work record if it has a value there, and
 * otherwise from the values the TimeMatrix remembers. getContent renders the widgets into two HTML
 * tables. The OK callback checks the required fields only when a time spent is entered, then hands
 * all values to TimeMatrix.updateDetails and closes the dialog only if that call returns true.
 */
package com.cydevia.alm.tracker.web.js.internal.timeMatrix;

import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecord;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecordsConfig;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class EditDetailsPage extends AbstractDialogPage {

    /**
     * Set only by dataLoaded; the render and OK paths read typeRequired and commentRequired from
     * it.
     */
    private JSWorkRecordsConfig config;

    /**
     * The first item is a blank entry with null data, so a null selected data value means no type
     * was chosen.
     */
    private JComboBox<JSEnumOption> combo;

    private JTextBox textBox;

    private TimeMatrix timeMatrix;

    private JSWorkRecord workRecord;

    private JTextBox textBoxTS;

    private JSCheckBox rememberCheck;

    /**
     * The order matters: timeMatrix and workRecord must be set before the create methods read
     * them, and combo must exist before dataLoaded fills it.
     */
    public EditDetailsPage(JSWorkRecordsConfig config, JSWorkRecord workRecord, TimeMatrix timeMatrix) {
        this.timeMatrix = timeMatrix;
        this.workRecord = workRecord;
        createCombo();
        createTextBox();
        createTextBoxTS();
        createRememberCheck();
        dataLoaded(config);
    }

    private void createRememberCheck() {
        // Starts checked when the TimeMatrix reports saved values for the current work item.
        rememberCheck = new JSCheckBox("", timeMatrix.areValuesSavedForActualWI(), false);
        registerChild(rememberCheck);
    }

    private void createTextBoxTS() {
        // Shows the record's time spent as text, or empty when there is no record or it has no
        // time spent.
        textBoxTS = new JTextBox("", workRecord != null && workRecord.getTimeSpent() != null ? workRecord.getTimeSpent().toString() : null, false, false, null);
        registerChild(textBoxTS);
    }

    /**
     * Builds the combo items from config.typeEnumerations, each labelled by the option and keyed
     * by its id. It then preselects the record's own type if it has one, and otherwise the type
     * the TimeMatrix remembers.
     */
    protected void dataLoaded(JSWorkRecordsConfig data) {
        config = data;

        List<JComboBox.ComboBoxItem<JSEnumOption>> items = new ArrayList<JComboBox.ComboBoxItem<JSEnumOption>>();
        // The blank item lets the user clear the type; its null data is what the required-type
        // checks test.
        items.add(new JComboBox.ComboBoxItem("", null, null, null, null, null));
        for (Object element : config.typeEnumerations) {
            JSEnumOption opt = (JSEnumOption) element;
            items.add(new JComboBox.ComboBoxItem(opt.getLabel(), opt.id, opt.getIconUrl(), opt.getTooltip(), opt, null));
        }
        combo.setDisabled(false); // now we have data
        combo.setItems(items);
        if (workRecord != null && workRecord.getType() != null) {
            combo.selectByValue(workRecord.getType().id);
        } else if (timeMatrix.rememberedType != null) { // has something to remember
            combo.selectByValue(timeMatrix.rememberedType.id);
        }
    }

    /**
     * Uses the record's comment first and the remembered comment second, so a record's own value
     * always wins over a remembered one.
     */
    private void createTextBox() {
        String comment = null;
        if (workRecord != null && workRecord.getComment() != null) { // has individual value
            comment = workRecord.getComment();
        } else if (timeMatrix.rememberedComment != null) { // has something to remember
            comment = timeMatrix.rememberedComment;
        }
        textBox = new JTextBox("", comment, false, false, null);
        registerChild(textBox);
    }

    private void createCombo() {
        List<JComboBox.ComboBoxItem<JSEnumOption>> items = new ArrayList<JComboBox.ComboBoxItem<JSEnumOption>>();
        combo = new JComboBox<JSEnumOption>("", items, 150, false, false);
        combo.setDisabled(true); // until we have loaded data
        registerChild(combo);
    }

    @Override
    protected IHTMLJsWidget getContent() {
        HTMLContainer container = new HTMLContainer();

        IHTMLJsBuilder builder = new HTMLBuilder();
        renderDetails(builder);
        builder.appendHTML("<br/>");
        renderProperties(builder);
        container.setStyles("padding:5px");
        container.setHTMLContent(builder.toString());

        return container;
    }

    /**
     * The work item and date come from timeMatrix.activeWI and activeDay, not from workRecord, so
     * this table still fills in when workRecord is null.
     */
    private void renderDetails(IHTMLJsBuilder builder) {
        builder.appendTable("0", "2", null, "table-layout:fixed");
        builder.appendHTML("<tr>");
        builder.appendCellStart("1", "1", "right", null, CssFonts.css().basic(), "height:20px;width:100px;white-space:nowrap;");
        builder.appendText(Localization.getString("definition.workItem"));
        builder.appendText(Localization.getString("definition.colon"));
        builder.appendHTML("</td>");
        builder.appendCellStart("1", "1", null, null, CssFonts.css().basic(), null);
        builder.appendElementStart("div", null, "overflow:hidden;width:300px;", null);
        // The div clips the title at 300px with no wrap, so a long title can't widen the fixed
        // table.
        timeMatrix.activeWI.idTitleIconRenderer(builder).withLink(false).noWrap(true).render();
        builder.appendHTML("</div>");
        builder.appendHTML("</td></tr><tr>");

        builder.appendHTML("<tr>");
        builder.appendCellStart("1", "1", "right", null, CssFonts.css().basic(), "height:20px");
        builder.appendText(Localization.getString("definition.date"));
        builder.appendText(Localization.getString("definition.colon"));
        builder.appendHTML("</td><td>");
        builder.appendText(JSSharedUtil.formatDateOnly(timeMatrix.activeDay.getDate()));
        builder.appendHTML("</td></tr><tr>");

        builder.appendHTML("<tr>");
        builder.appendCellStart("1", "1", "right", null, CssFonts.css().basic(), "white-space:nowrap;");
        builder.appendText(Localization.getString("dialog.newWorkRecordInfo.timeSpent"));
        // When typeRequired is set, the time-spent label also gets the red asterisk, because a
        // type is demanded only once time is entered.
        if (config.typeRequired) { // type for time spent (!) required
            builder.appendHTML("<span style='color:red'>*</span>");
        }
        builder.appendText(Localization.getString("definition.colon"));
        builder.appendHTML("</td><td>");
        textBoxTS.render(builder);
        builder.appendHTML("</td></tr></table>");
    }

    /**
     * Renders the type combo, the comment box and the remember checkbox. A red asterisk goes on
     * type or comment when the config requires it.
     */
    private void renderProperties(IHTMLJsBuilder builder) {
        builder.appendElementStart("div", null, "border:1px solid #95BCD5;padding:3px", null);
        builder.appendTable("0", "2", null, null);
        builder.appendHTML("<tr>");
        builder.appendCellStart("1", "1", "right", null, CssFonts.css().basic(), "width:96px");
        builder.appendText(Localization.getString("definition.type"));
        if (config.typeRequired) {
            builder.appendHTML("<span style='color:red'>*</span>");
        }
        builder.appendText(Localization.getString("definition.colon"));
        builder.appendHTML("</td><td>");
        combo.render(builder);
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("1", "1", "right", null, CssFonts.css().basic(), null);
        builder.appendText(Localization.getString("dialog.newWorkRecordInfo.comment"));
        if (config.commentRequired) {
            builder.appendHTML("<span style='color:red'>*</span>");
        }
        builder.appendText(Localization.getString("definition.colon"));
        builder.appendHTML("</td><td>");
        textBox.render(builder);
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("1", "1", "right", null, CssFonts.css().basic(), null);
        builder.appendHTML("</td><td>");
        renderRememberCheck(builder);
        builder.appendHTML("</td></tr></table></div>");
    }

    /**
     * Wraps the checkbox and its label in a nested two-cell table so the box stays top-aligned
     * beside the text.
     */
    private void renderRememberCheck(IHTMLJsBuilder builder) {
        builder.appendTable("0", "2", null, null);
        builder.appendHTML("<tr>");
        builder.appendCellStart("1", "1", null, "top", CssFonts.css().basic(), "height:20px");
        rememberCheck.render(builder);
        builder.appendHTML("</td>");
        builder.appendCellStart("1", "1", null, null, CssFonts.css().basic(), "height:20px");
        builder.appendText(Localization.getString("dialog.newWorkRecordInfo.useSameValues"));
        builder.appendHTML("</td></tr></table>");
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {
            @Override
            public void callBack() {
                // The first blank item gives null here.
                JSEnumOption type = combo.getSelectedItem().getData();
                String comment = textBox.getValue();
                String timeSpent = textBoxTS.getValue();

                // A blank or whitespace-only time spent skips every check, so an entry can be
                // cleared without filling type or comment.
                if (timeSpent != null && timeSpent.trim().length() > 0) {
                    // Checked first so that the user gets one combined message instead of two. For
                    // example, with both required, a comment of "  " and the blank type, only this
                    // alert is shown.
                    if (config.commentRequired && !isCommentFilled(comment) && config.typeRequired && type == null) {
                        JSSharedUtil.alert(Localization.getString("form.workitem.message.fillWRCommentAndType"));
                        return;
                    }

                    if (config.commentRequired && !isCommentFilled(comment)) {
                        JSSharedUtil.alert(Localization.getString("form.workitem.message.fillWRComment"));
                        return;
                    }

                    // In a live document a comment such as "a,b" or "a;b" is rejected. This check
                    // runs after the required-comment check and before the type check.
                    if (timeMatrix.isLiveDoc()) {
                        if (comment != null && (comment.indexOf(",") != -1 || comment
                                .indexOf(";") != -1)) {
                            JSSharedUtil.alert(Localization.getString("form.workitem.message.workRecordInvalidComment"));
                            return;
                        }
                    }

                    if (config.typeRequired && type == null) {
                        JSSharedUtil.alert(Localization.getString("form.workitem.message.fillWRType"));
                        return;
                    }
                }

                // The time spent is read again from the box rather than from the trimmed test
                // above, so surrounding spaces reach updateDetails unchanged.
                boolean updateDetails = timeMatrix.updateDetails(type, comment, textBoxTS.getValue(), rememberCheck.isChecked());
                // The dialog stays open when updateDetails returns false.
                if (updateDetails) {
                    closeCallBack.callBack();
                }
            }
        };
    }

    /**
     * Whitespace-only text counts as not filled, matching the trim test used for time spent.
     */
    private boolean isCommentFilled(String comment) {
        if (comment != null && comment.trim().length() > 0) {
            return true;
        }
        return false;
    }

    private boolean areRequiredFieldsFilled() {
        if (textBoxTS.getValue() == null || textBoxTS.getValue().trim().length() == 0) { // other fields only matter once time spent is filled
            return true;
        }
        if (config.typeRequired) { // type for time spent (!) required
            if (combo.getSelectedItem().getData() == null) {
                return false;
            }
        }
        if (config.commentRequired) { // comment is required
            if (textBox.getValue() == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null; // no save button
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.newWorkRecordInfo.newWorkRecord");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/feedback.gif";
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

}
