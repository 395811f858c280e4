/*
 * A dialog page that asks which work item type a new calculated field is for, then navigates to
 * that type's calculated-fields detail page. The constructor places a label and a type combo in a
 * two-column grid. The OK callback reads the combo's selected item and builds the target address
 * from the item's text and value. The page has a cancel button and no save action.
 */
package com.cydevia.alm.ui.shared.wiki.calculatedfields;

import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class SelectItemTypeDialogPage extends AbstractDialogPage {

    private HTMLComposite content = new HTMLComposite();

    private JComboBox<String> typesCombo;

    public SelectItemTypeDialogPage(List<JSEnumOption> values) {
        super();
        content.setLayout(new GridLayout(2, "5", null, "margin: 4px;", false));
        GridLayout.Data layoutData = new GridLayout.Data(DefaultWikiMacroRenderer.css().LabelStyleClass());
        content.addChild(new HTMLTextWidget(Localization.getString("administration.workItems.selectWorkItemType") + ":"), layoutData);

        List<JComboBox.ComboBoxItem<String>> wiTypes = new ArrayList<JComboBox.ComboBoxItem<String>>();
        // The first entry, for all types, has a null value and carries the localized note about
        // merging specific and unspecific fields.
        wiTypes.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.allTypes"), null, null, Localization.getString("administration.workItems.message.mergedSpecificAndUnspecific"), null, null, null));
        for (JSEnumOption option : values) {
            // Each type uses its name as the label and its ID as the value, along with its icon
            // URL and description.
            wiTypes.add(new JComboBox.ComboBoxItem<String>(option.name, option.id, option.getIconUrl(), option.description, null, null));
        }
        typesCombo = new JComboBox<String>("", wiTypes, 150, false, false);
        content.addChild(typesCombo, null);
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return content;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {

            @Override
            public void callBack() {
                // Puts the selected label into typeName and the selected value into typeId. For
                // the all-types entry the value is null, so the text "null" is appended.
                NavigationControler.getInstance().navigate("#page:workitems/calculatedfieldsdetail?typeName=" + typesCombo.getSelectedItem().getText() + "&typeId="
                        + typesCombo.getSelectedItem().getValue());
            }
        };
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        // Null means the dialog offers no save action, only OK and cancel.
        return null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("administration.workItems.createNewCalculatedField");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/feedback.gif";
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    @Override
    protected String getOkLabel() {
        return Localization.getString("definition.next");
    }

    @Override
    protected String getOKButtonIconURL() {
        return "/cydevia/ria/images/wizards/next.gif";
    }

}
