/*
 * Builds the summary-defect part of the testing configuration form and exposes its current values
 * to the owning view. The two builder methods create the widgets, so they must run before any
 * getter, setter or enableAllInputs call. `connect` must also run before the checkbox is toggled,
 * because its callback writes straight into the model. The severity combo and the two number boxes
 * do not write to the model. They only raise the view's change notice, and the model reads their
 * values later.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class TestingConfigurationViewSummaryDefectSection {

    /**
     * The owning view supplies the shared `ignoreChanges` flag, the change callback, the text
     * padding style and the text-box change handler.
     */
    private final TestingConfigurationViewImpl view;
    /**
     * Null until `connect` is called; only the checkbox callback uses it.
     */
    private TestingConfigurationModel model;

    protected JSCheckBox createSummaryDefectBox;
    protected HTMLComposite summaryDefectDetails;
    protected JComboBox<String> summaryDefectSeverityCombo;
    protected JTextBox maxCreatedDefectsBox;
    protected JTextBox maxCreatedDefectsPercentBox;

    public TestingConfigurationViewSummaryDefectSection(TestingConfigurationViewImpl view) {
        this.view = view;
    }

    /**
     * Adds 2px of top padding to line the checkbox up with its label in Internet Explorer; other
     * browsers get an empty style.
     */
    private String getCheckBoxStyle() {
        return JSUtil.isMSIE ? "padding-top:2px;" : "";
    }

    /**
     * Returns a row holding the checkbox and its localized label, and stores the checkbox in the
     * field of the same name for later reads and writes.
     */
    protected IHTMLWidget createSummaryDefectBox() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout("5", null, null, false));
        createSummaryDefectBox = new JSCheckBox("", false, false);
        createSummaryDefectBox.setValueChangedCallback(new IJSCallback() {
            @Override
            public void callBack() {
                // While the view sets `ignoreChanges`, both the model update and the change notice
                // are skipped. This keeps programmatic calls such as `setCreateSummaryDefect` from
                // counting as user edits.
                if (!view.ignoreChanges) {
                    // The checkbox pushes its state into the model at once, unlike the other
                    // inputs in this section.
                    model.changeSummaryDefectCreation(createSummaryDefectBox.isChecked());
                    view.changeCallback.callBack();
                }
            }
        });
        composite.addChild(createSummaryDefectBox, new RowLayout.Data(null, getCheckBoxStyle()));
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.testing.createSummaryDefect")), null);
        return composite;
    }

    /**
     * Lays out one sentence with inputs embedded in it: text part 1, severity combo, part 2,
     * max-count box, part 3, max-percent box, part 4. Each text part gets the view's padding
     * style.
     */
    protected IHTMLWidget createSummaryDefectDetailsBox() {
        summaryDefectDetails = new HTMLComposite();
        summaryDefectDetails.setLayout(new RowLayout("5", null, null, false));
        summaryDefectDetails.addChild(new HTMLTextWidget(Localization.getString("administration.testing.summaryDefectDetails1")), new RowLayout.Data(null, view.getTextPadding()));
        summaryDefectSeverityCombo = new JComboBox<String>(null, null, 120, false, false);
        summaryDefectDetails.addChild(summaryDefectSeverityCombo, null);
        summaryDefectSeverityCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                if (!view.ignoreChanges) {
                    // A selection change only marks the form changed; the chosen value is read
                    // later through `getSummaryDefectSeverity`.
                    view.changeCallback.callBack();
                }
            }

            @Override
            public void openChanged() {
            }
        });
        summaryDefectDetails.addChild(new HTMLTextWidget(Localization.getString("administration.testing.summaryDefectDetails2")), new RowLayout.Data(null, view.getTextPadding()));
        maxCreatedDefectsBox = new JTextBox(null, null, false, false, null);
        maxCreatedDefectsBox.setWidth(30);
        // The view attaches its own change handling to both number boxes instead of a local
        // listener.
        view.addChangeHandler(maxCreatedDefectsBox);
        summaryDefectDetails.addChild(maxCreatedDefectsBox, null);
        summaryDefectDetails.addChild(new HTMLTextWidget(Localization.getString("administration.testing.summaryDefectDetails3")), new RowLayout.Data(null, view.getTextPadding()));
        maxCreatedDefectsPercentBox = new JTextBox(null, null, false, false, null);
        maxCreatedDefectsPercentBox.setWidth(30);
        view.addChangeHandler(maxCreatedDefectsPercentBox);
        summaryDefectDetails.addChild(maxCreatedDefectsPercentBox, null);
        summaryDefectDetails.addChild(new HTMLTextWidget(Localization.getString("administration.testing.summaryDefectDetails4")), new RowLayout.Data(null, view.getTextPadding()));
        return summaryDefectDetails;
    }

    public void connect(TestingConfigurationModel model) {
        this.model = model;
    }

    public String getSummaryDefectSeverity() {
        return summaryDefectSeverityCombo.getValue();
    }

    public void setCreateSummaryDefect(boolean create) {
        createSummaryDefectBox.setChecked(create);
    }

    /**
     * Rebuilds the severity list and then selects `severity`. The first item is the localized
     * default-severity entry with a null value; one item per allowed option follows in the order
     * given. For example, two allowed options give three items. An empty list leaves only the
     * default entry, and a null list fails in the loop.
     */
    public void setSummaryDefectSeverityAndAllowed(String severity, ArrayList<JSEnumOption> allowed) {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("administration.testing.defaultSeverity"), null, null, null, null, null));
        for (JSEnumOption severityEnum : allowed) {
            // The option's id serves as the item's value, so `select` and
            // `getSummaryDefectSeverity` work with ids, not display names.
            items.add(new JComboBox.ComboBoxItem<String>(severityEnum.name, severityEnum.id, severityEnum.getIconUrl(), severityEnum.description, severityEnum.id, null));
        }
        summaryDefectSeverityCombo.setItems(items);
        summaryDefectSeverityCombo.select(severity);
    }

    /**
     * The checkbox is made read-only while the other three inputs are disabled.
     */
    public void enableAllInputs(boolean enabled) {
        createSummaryDefectBox.setReadOnly(!enabled);
        summaryDefectSeverityCombo.setDisabled(!enabled);
        maxCreatedDefectsBox.setDisabled(!enabled);
        maxCreatedDefectsPercentBox.setDisabled(!enabled);
    }
}
