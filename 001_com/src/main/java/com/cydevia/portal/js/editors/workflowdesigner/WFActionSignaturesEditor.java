/*
 * Builds the signature settings row for a workflow action and writes every user change back into
 * the given signatures object, then runs the modified callback. getWidget builds the widgets
 * lazily: a main checkbox always, and, only when the prototype's signature mode is ON, a
 * hidden-or-shown details block with a signature policy combo and an auto-signature checkbox with
 * a signer role box. Every widget callback goes through fillData, which copies the state of all
 * widgets into the data in one pass. In ON mode fillData therefore relies on the combo, checkbox
 * and text box already created by getWidget.
 */
package com.cydevia.portal.js.editors.workflowdesigner;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.WorkflowData;
import com.cydevia.portal.shared.workflowdesigner.WFActionSignatures;
import com.cydevia.portal.shared.workflowdesigner.WFOperation;
import com.cydevia.portal.shared.workflowdesigner.WFOperationInfo;
import com.cydevia.portal.shared.workflowdesigner.WFParamInfo;
import com.cydevia.portal.shared.workflowdesigner.WFPrototype;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WFActionSignaturesEditor {
    @NotNull
    private WFPrototype prototype;
    @NotNull
    private WorkflowData workflowData;
    @NotNull
    private WFActionSignatures data;
    @NotNull
    private Runnable modifiedCallback;
    private boolean canModify;
    private HTMLComposite container;
    private JSCheckBox mainCheckBox;
    private JComboBox<WFOperation> policyCombo;
    private JTextBox signerRoleEditor;
    private JSCheckBox signCheckbox;

    /**
     * The workflow data, prototype and modify flag are taken from the actions editor once, here.
     * Changes to the editable state made after construction are not seen.
     */
    public WFActionSignaturesEditor(@NotNull WFActionsEditor actionsEditor, @NotNull WFActionSignatures data, @NotNull Runnable modifiedCallback) {
        this.data = data;
        this.workflowData = actionsEditor.getWorkflowData();
        this.prototype = actionsEditor.getPrototype();
        this.canModify = workflowData.canModify;
        this.modifiedCallback = modifiedCallback;
    }

    @NotNull
    public IHTMLJsWidget getWidget() {
        // Built on the first call only. Later calls return the same container and its existing
        // listeners.
        if (container == null) {
            container = new HTMLComposite();
            container.setLayout(new RowLayout(/*flats*/"0", null, null, /*preferredJustify*/true, /*preferredAlign*/"top"));

            mainCheckBox = new JSCheckBox("", data.areSignaturesEnabled(), /*readonly*/!canModify);
            mainCheckBox.addClass("cydevia-WorkflowDesigner-actions-checkboxContainer");

            container.addChild(mainCheckBox, new RowLayout.Data(null, "padding-right: 4px;", null));

            HTMLComposite signatureDetails;
            // The details block exists only in ON mode. In any other mode signatureDetails stays
            // null, and the main checkbox callback only updates the data.
            if (prototype.getSignaturesMode() == WFPrototype.WFSignaturesMode.ON) {
                signatureDetails = new HTMLComposite();
                signatureDetails.setLayout(new RowLayout(/*vertical*/true, "0", /*preferredHeight*/null, /*preferredJustify*/null));
                // The details start hidden when signatures are disabled and are toggled by the
                // main checkbox below.
                signatureDetails.setVisible(data.areSignaturesEnabled());
                container.addChild(signatureDetails, new RowLayout.Data(null, /*addStyle*/null, null));

                signatureDetails.addChild(createSignaturePolicyCombo(), new RowLayout.Data(/*preferredHeight*/null, /*addStyle*/null, /*addClass*/null));

                signatureDetails.addChild(createAutoSignaturePanel(), new RowLayout.Data(/*preferredHeight*/null, /*addStyle*/null, /*addClass*/null));
            } else {
                signatureDetails = null;
            }

            mainCheckBox.setValueChangedCallback(new IJSCallback() {
                @Override
                public void callBack() {
                    if (signatureDetails != null) {
                        signatureDetails.setVisible(mainCheckBox.isChecked());
                    }
                    fillData();
                }
            });
        }

        return container;
    }

    @NotNull
    private JComboBox<WFOperation> createSignaturePolicyCombo() {
        List<JComboBox.ComboBoxItem<WFOperation>> items = createSignaturePolicyItems();
        policyCombo = new JComboBox<>(/*borderTitle*/null, items, /*preferredWidth*/170, /*autocreate*/false, false);

        // A selection is preset only when signatures are enabled. A null policy selects the item
        // with a null value, which is the no-policy entry appended last in
        // createSignaturePolicyItems.
        if (data.areSignaturesEnabled()) {
            if (data.getSignaturePolicy() != null) {
                policyCombo.selectByValue(data.getSignaturePolicy().name);
            } else {
                policyCombo.selectByValue(null);
            }
        }

        policyCombo.setDisabled(!canModify);

        policyCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                fillData();
            }

            @Override
            public void openChanged() {
            }
        });
        return policyCombo;
    }

    /**
     * Writes the state of all widgets at once instead of only the changed one, so the data always
     * matches the full form after any callback.
     */
    private void fillData() {
        data.setSignaturesEnabled(mainCheckBox.isChecked());

        if (prototype.getSignaturesMode() == WFPrototype.WFSignaturesMode.ON) {
            WFOperation selectedData = policyCombo.getSelectedItemData();
            String policyName = selectedData != null ? selectedData.getName() : null;
            // An existing policy object is renamed in place, keeping its parameters, even when the
            // new name is null (no-policy chosen). A new policy object with no parameters is
            // created only when none exists and a real policy is chosen.
            if (data.getSignaturePolicy() != null) {
                data.getSignaturePolicy().name = policyName;
            } else if (policyName != null) {
                data.setSignaturePolicy(new WFOperationInfo(policyName, new ArrayList<WFParamInfo>()));
            }

            if (signCheckbox.isChecked()) {
                data.getAutoSignature().setEnabled(true);
                data.getAutoSignature().setSignerRole(signerRoleEditor.getValue());
            } else {
                data.getAutoSignature().setEnabled(false);
            }
            // The signer role is stored whether or not auto signing is checked, so text typed in
            // the box is kept in the data.
            data.getAutoSignature().setSignerRole(signerRoleEditor.getValue());
        } else if (prototype.getSignaturesMode() == WFPrototype.WFSignaturesMode.AUTO) {
            if (mainCheckBox.isChecked()) {
                data.getAutoSignature().setEnabled(true);
            }
        }

        fireElementChanged();
    }

    private void fireElementChanged() {
        modifiedCallback.run();
    }

    @NotNull
    private List<JComboBox.ComboBoxItem<WFOperation>> createSignaturePolicyItems() {
        List<JComboBox.ComboBoxItem<WFOperation>> items = new ArrayList<JComboBox.ComboBoxItem<WFOperation>>();
        // Each available policy becomes an item whose text is its label, whose value is its name
        // and whose data is the policy itself.
        for (WFOperation signaturePolicy : workflowData.signaturePolicies) {
            items.add(new JComboBox.ComboBoxItem<WFOperation>(signaturePolicy.getLabel(), signaturePolicy.getName(), /*icon*/null, signaturePolicy.getDescription(), signaturePolicy, /*iconClasses*/null));
        }
        // Items are sorted by displayed text before the no-policy entry is added, so that entry
        // always comes last. For example, labels B and A give the order A, B, no policy.
        Collections.sort(items, new Comparator<JComboBox.ComboBoxItem<WFOperation>>() {
            @Override
            public int compare(JComboBox.ComboBoxItem<WFOperation> o1, JComboBox.ComboBoxItem<WFOperation> o2) {
                return o1.getText().compareTo(o2.getText());
            }
        });
        // The no-policy entry has a null value and null data, so choosing it makes fillData
        // receive a null policy name.
        items.add(new JComboBox.ComboBoxItem<WFOperation>(Localization.getString("core.workflow.noSignaturePolicy.label"), /*value*/null,/*icon*/null,
                Localization.getString("core.workflow.noSignaturePolicy.description"), /*item*/null, /*iconClasses*/null));
        return items;
    }

    @NotNull
    private IHTMLWidget createAutoSignaturePanel() {
        HTMLComposite autoSignaturePanel = new HTMLComposite();
        autoSignaturePanel.setLayout(
                new RowLayout(/*flats*/"0", "cydevia-WorkflowDesigner-actions-autoSignature", /*preferredHeight*/null, /*preferredJustify*/true, /*preferredAlign*/"middle"));

        signCheckbox = new JSCheckBox("", data.getAutoSignature().isEnabled(), /*readonly*/!canModify);
        autoSignaturePanel.addChild(signCheckbox, new RowLayout.Data(/*preferredHeight*/null, /*addStyle*/null, /*addClass*/null));

        autoSignaturePanel.addChild(new HTMLTextWidget(Localization.getString("administration.workflow.label.actionSignsDocumentAs")),
                new RowLayout.Data(/*preferredHeight*/null, /*addStyle*/null, /*addClass*/null));

        // The role box is read-only when editing is not allowed or auto signing is unchecked.
        // After that, the checkbox callback controls whether it is enabled.
        signerRoleEditor = new JTextBox("", data.getAutoSignature().getSignerRole(), !canModify || !signCheckbox.isChecked(), /*isSingle*/true, /*styles*/null);
        autoSignaturePanel.addChild(signerRoleEditor, new RowLayout.Data(/*preferredHeight*/null, "width: 100%;", /*addClass*/null));

        signCheckbox.setValueChangedCallback(new IJSCallback() {
            @Override
            public void callBack() {
                signerRoleEditor.setEnabled(signCheckbox.isChecked());
                fillData();
            }
        });

        // The DOM change event fires when an edited value is committed, for example when the box
        // loses focus, not on every keystroke. fillData therefore runs once for each completed
        // edit.
        signerRoleEditor.setHandler("change", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                fillData();
            }
        }, false);
        return autoSignaturePanel;
    }
}
