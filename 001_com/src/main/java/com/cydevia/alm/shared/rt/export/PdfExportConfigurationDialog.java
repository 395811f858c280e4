/*
 * Shows a resizable dialog for editing a PDF export configuration as XML in a highlighting text
 * area that takes a tag schema. The constructor opens the dialog at once with an RPC-aware panel,
 * then asks the server to initialize the configuration. The label, the text area and the buttons
 * are built only when that call returns. Save checks the text, copies it into the configuration
 * and persists it. Reset deletes the configuration, persists and reloads it, then rebuilds the
 * content. Cancel and closing the dialog clear the text area.
 */
package com.cydevia.alm.shared.rt.export;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedHighlightTextArea;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PdfExportConfigurationDialog implements CommonComponentWithChanges {

    /**
     * Debug id given to the text area so it can be located in the page.
     */
    public static final String      FRAME                   = "cydevia-dle-pdfExportConfigurationDialog-frame";

    /**
     * Debug ids for the Save and Reset buttons; the Reset button carries DELETE_BUTTON.
     */
    public static final String      SAVE_BUTTON             = "cydevia-dle-pdfExportConfigurationDialog-save";
    public static final String      DELETE_BUTTON           = "cydevia-dle-pdfExportConfigurationDialog-delete";

    /**
     * Replaced by the server's result after initialize and after a reset, and the handlers below
     * read this field rather than a captured copy.
     */
    @NotNull
    private PdfExportConfig         configuration;

    @NotNull
    private UiContext               context;
    @NotNull
    private SharedDialog            dialog;

                                    // components
    private                   SharedHighlightTextArea textArea;
    @NotNull
    private SharedRpcAwarePanel     rpcPanel;
    private SharedLabel             label;

    public PdfExportConfigurationDialog(@NotNull PdfExportConfig config, @NotNull UiContext context) {
        this.context = context;
        this.configuration = config;
        dialog = context
                .create()
                .composite()
                .dockLayoutDialog(905, 500, false)
                .title(context.localization().getString("dialog.exportToPDF.configure.title"))
                .addContentContainerStyle("cydevia-dle-pdfExportConfigurationDialog-content");

        // On each resize the text area height is recomputed from the panel's current height.
        dialog.setResizeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                updateTextAreaHeight();
            }
        });

        rpcPanel = context.create().composite().rpcAwarePanel().setPanelStyle(SharedRpcAwarePanelStyle.Normal).setPanelBackground(SharedRpcAwarePanelBackground.White);

        dialog.setContent(rpcPanel);

        // The server-initialized configuration replaces the one passed in, and only then are the
        // content and buttons created.
        context.service().universalService().initialize(configuration, new RPCWidgetCallback<PdfExportConfig>(null, rpcPanel, true) {
            @Override
            public void callback(PdfExportConfig result) {
                configuration = result;
                createWidget(rpcPanel);
                createButtons();
            }
        });

        // The dialog is shown before the RPC completes, so the panel appears first and is filled
        // when initialize returns.
        dialog.show(null);
    }

    /**
     * Relative help URL that createWidget places in the label's anchor.
     */
    public String getHelpLink() {
        return "/cydevia/help/index.jsp?tab=links&contextId=com.cydevia.xray.web.export";
    }

    /**
     * Builds a fresh vertical panel with the label and text area and makes it parent's content. It
     * runs after initialize and again after each reset, and each run also sets the dialog's close
     * handler again.
     */
    private void createWidget(@NotNull SharedRpcAwarePanel parent) {
        SharedPanel result = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-dle-pdfExportConfigurationDialog-panel");
        textArea = context.create().input().hightlightTextArea(null, getConfigurationTagSchema()).ensureDebugId(FRAME).setStyleProperty("height", "100%");
        textArea.setValue(configuration.getXML());
        // Anchor that opens the help page in a new tab, with localized link text.
        String helpLink = new StringBuilder("<a target=\"_blank\" href=\"").append(getHelpLink()).append("\">").append(context.localization().getString("definition.help")).append("</a>").toString();

        // Read-only wins over existing, and existing wins over the default: a read-only
        // configuration shows the read-only message with no help link, while an existing editable
        // one shows the other message with the link.
        String labelText = context.localization().getString("dialog.exportToPDF.configure.messageDefault", new String[] { helpLink });

        if (configuration.isReadOnly()) {
            labelText = context.localization().getString("dialog.exportToPDF.configure.messageReadOnly");
        } else if (configuration.exist()) {
            labelText = context.localization().getString("dialog.exportToPDF.configure.message", new String[] { helpLink });
        }

        label = context.create().simple().htmlLabel(labelText).setStylePrimaryName("cydevia-dle-printDialog-text");

        result.add(label);
        // The label is added above the text area, so the area's height is the panel height less
        // the label's height.
        result.add(textArea).setSize(textArea, "100%");

        parent.setContent(result);
        textArea.focus();

        // On close the text area is set to an empty value.
        dialog.setCloseHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                clearTextArea();
                return;
            }

        });
        // Sized once both widgets are in the panel, since the height is read from their offsets.
        updateTextAreaHeight();

    }

    private void clearTextArea() {
        textArea.setValue("");

    }

    /**
     * Tag schema for the text area: a single top element export containing pdf, which takes four
     * margin attributes and has header and footer children, each taking height and scope
     * attributes.
     */
    public String getConfigurationTagSchema() {
        return "{\n" +
                "    \"!top\": [\n" +
                "        \"export\"\n" +
                "    ],\n" +
                "    \"export\": {\n" +
                "        \"children\": [\n" +
                "            \"pdf\"\n" +
                "        ]\n" +
                "    },\n" +
                "    \"pdf\": {\n" +
                "        \"attrs\": {\n" +
                "            \"marginLeft\": null,\n" +
                "            \"marginRight\": null,\n" +
                "            \"marginTop\": null,\n" +
                "            \"marginBottom\": null\n" +
                "        },\n" +
                "        \"children\": [\n" +
                "            \"header\",\n" +
                "            \"footer\"\n" +
                "        ]\n" +
                "    },\n" +
                "    \"header\": {\n" +
                "        \"attrs\": {\n" +
                "            \"height\": null,\n" +
                "            \"scope\": null\n" +
                "        }\n" +
                "    },\n" +
                "    \"footer\": {\n" +
                "        \"attrs\": {\n" +
                "            \"height\": null,\n" +
                "            \"scope\": null\n" +
                "        }\n" +
                "    }\n" +
                "}";
    }

    /**
     * Adds Save, Cancel, a separator of 20, and Reset, in that order; it runs once, after
     * initialize returns.
     */
    private void createButtons() {
        SharedButton saveButton = dialog.addButton(context.localization().getString("definition.save"), false).addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                // Text with validation errors stops the save with an alert, before anything is
                // copied into the configuration.
                if (textArea.hasValidationErrors()) {
                    context.browserProxy().alert(context.localization().getString("dialog.exportToPDF.configure.validationErrors"));
                    return;
                }
                // The text must be copied in before persist, because persist sends the
                // configuration object.
                storeValue();
                context.service().universalService().persist(configuration, new RPCExtendedCallback<PdfExportConfig>(null, rpcPanel, true) {
                    @Override
                    public void callback(PdfExportConfig result) {
                        // On success the area is cleared and the dialog closed.
                        clearTextArea();
                        dialog.close();
                        return;
                    }
                });

            }
        });
        saveButton.ensureDebugId(SAVE_BUTTON);

        if (configuration.isReadOnly()) {
            saveButton.setEnabled(false);
            saveButton.setTitle(context.localization().getString("dialog.exportToPDF.configure.messageReadOnly"));
        }

        // Cancel only clears the text area and leaves the configuration untouched.
        dialog.addButton(context.localization().getString("definition.cancel"), true).addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                clearTextArea();
                return;
            }

        });

        dialog.addButtonSeparator(20);

        final SharedButton deleteButton = dialog.addButton(context.localization().getString("definition.reset"), false);

        deleteButton.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                // Nothing happens unless the user confirms. On confirm, the configuration is
                // deleted locally and then persisted and reloaded, the content is rebuilt from the
                // reloaded configuration, and Reset is disabled.
                if(context.browserProxy().confirm(context.localization().getString("dialog.exportToPDF.configure.resetConfirmation"))){
                    configuration.delete();
                    context.service().universalService().persistAndLoad(configuration, new RPCExtendedCallback<PdfExportConfig>(null, rpcPanel, true) {
    
                        @Override
                        public void callback(PdfExportConfig result) {
                            configuration = result;
                            createWidget(rpcPanel);
                            deleteButton.setEnabled(false);
                        }
                    });
                }
                return;

            }

        });
        // Reset starts enabled only when a configuration exists; a read-only configuration
        // disables it anyway and gives it the read-only message as its title.
        deleteButton.setEnabled(configuration.exist());
        if (configuration.isReadOnly()) {
            deleteButton.setEnabled(false);
            deleteButton.setTitle(context.localization().getString("dialog.exportToPDF.configure.messageReadOnly"));
        }
        deleteButton.ensureDebugId(DELETE_BUTTON);

    }

    @NotNull
    public SharedDialog getDialog() {
        return dialog;
    }

    /**
     * Always false, while areThereUnsavedChanges below reflects edits in the text area.
     */
    @Override
    public boolean areThereChangesForSave() {
        return false;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        // Reports whether the text area's content differs, as tracked by the text area itself.
        return textArea.hasChanges();
    }

    private void storeValue() {
        this.configuration.setXML(textArea.getValue());

    }
    
    private void updateTextAreaHeight() {
        // Height is the panel height minus the label height minus 6; for example, a panel of 400
        // and a label of 40 give a text area of 354.
        textArea.setHeight(rpcPanel.getOffsetHeight() - label.getOffsetHeight() - 6);
    }

}
