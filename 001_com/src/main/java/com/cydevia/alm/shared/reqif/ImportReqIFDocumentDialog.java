/*
 * Runs the ReqIF import dialog, which uploads a chosen file and hands it on for target selection.
 * When a file is picked, its name is validated and the server is asked whether a file of that name
 * already exists in the current project, which toggles a warning row. Start uploads the file, then
 * persists it through the ReqIF service under the original file name. On success it opens the
 * workbench's target selection with the space hint and closes the dialog.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedFileUpload;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.internal.Workbench;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportReqIFDocumentDialog
{
    @NotNull private final UiContext context; // NOSONAR
    @NotNull private final SharedRpcAwarePanel rpcPanel; // NOSONAR
    @NotNull private final SharedDialog dialog; // NOSONAR
    @NotNull private final SharedFileUpload upload; // NOSONAR
    private SharedButton startButton; // NOSONAR
    @NotNull private final ReqIfServiceAsync service; // NOSONAR
    @NotNull private final SharedGrid warning; // NOSONAR
    @NotNull private final String spaceHint; // NOSONAR
    
    public ImportReqIFDocumentDialog(@NotNull UiContext context, @NotNull String spaceHint)
    {
        this.context = context;
        this.spaceHint = spaceHint;
        this.service = context.service().reqIfService();
        String title = context.localization().getString("dialog.import.reqif.importDialogTitle");
        this.dialog = context.create().composite().dialog().title(title);
        this.rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
        this.dialog.setContent(this.rpcPanel);
        // The upload input and the warning grid must exist before initPanel, which puts both in
        // the layout.
        this.upload = createFileUploadInput();
        // The warning grid has one row with an icon cell and a message cell. It stays hidden until
        // the server reports that a file with the chosen name exists.
        this.warning = context.create().composite().grid().resize(1, 2).setStylePrimaryName("cydevia-reqif-warning").setVisible(false);
        initPanel();
        addButtons();
    }
    
    private void addButtons()
    {
        this.startButton = this.dialog.addButton(this.context.localization().getString("definition.start"), false);
        this.startButton.addClickHandler(new SharedEventHandler()
        {
            @Override
            public void handle(@Nullable SharedEvent event)
            {
                // The button is disabled first so a second click cannot start another upload; it
                // starts disabled until a valid file is chosen.
                startButton.setEnabled(false);
                upload();
            }
        }).setEnabled(false);
        this.dialog.addButton(this.context.localization().getString("definition.cancel"), true);
    }
    
    /**
     * An empty or missing name shows the localized message, keeps Start disabled and clears the
     * input; any other name enables Start.
     */
    private void checkFileName(@NotNull String fileName)
    {
        String validationMessage = validateFileName(fileName);
        if (validationMessage != null)
        {
            this.context.browserProxy().alert(validationMessage);
            this.startButton.setEnabled(false);
            this.upload.setValue(null);
        }
        else
        {
            this.startButton.setEnabled(true);
        }
    }
    
    @Nullable
    private String validateFileName(@Nullable String fileName)
    {
        if (fileName == null || StringUtils.isEmpty(fileName))
        {
            return this.context.localization().getString("dialog.import.reqif.missingFileMessage");
        }

        return null;
    }
    
    private void initPanel()
    {
        SharedCompositePanel flowPanel = this.context.create().composite().flowPanel();
        flowPanel.add(this.context.create().simple().label(this.context.localization().getString("dialog.import.reqif.importDialogMessage")).setStylePrimaryName("cydevia-reqif-importDialogMessage"));
        flowPanel.add(this.upload);
        this.warning.getCell(0, 0).setStylePrimaryName("cydevia-reqif-warning-cell").setWidget(this.context.create().simple().image("/cydevia/ria/images/topicIconsSmall/App_184-warning.png"));
        this.warning.getCell(0, 1).setStylePrimaryName("cydevia-reqif-warning-cell").setWidget(this.context.create().simple().htmlLabel(
                this.context.localization().getString("dialog.import.reqif.importDialogWarning")));
        flowPanel.add(this.warning);
        this.rpcPanel.setContent(flowPanel);
    }
    
    @NotNull
    private SharedFileUpload createFileUploadInput()
    {
        final SharedFileUpload fileUpload = this.context.create().input().fileUpload();
        return fileUpload.addChangeHandler(new SharedEventHandler()
        {

            @Override
            public void handle(@Nullable SharedEvent event)
            {
                checkFileName(fileUpload.getValue());
                // The existence check runs on every change, even after a failed validation, and
                // its Boolean result directly sets the warning's visibility.
                ImportReqIFDocumentDialog.this.service.reqIfFileExists(ImportReqIFDocumentDialog.this.context.currentProjectId(),
                        fileUpload.getValue(), new RPCCallback<Boolean>()
                        {
                            
                            @Override
                            public void callback(Boolean result)
                            {
                                warning.setVisible(result);
                            }
                        });
            }
        });
    }
    
    public void show()
    {
        this.dialog.show(null);
    }
    
    private void upload()
    {
        // The file name is captured before uploading so the callbacks can persist the file under
        // the name the user chose.
        final String fileName = this.upload.getFileName();
        if (fileName == null)
        {
            throw new RuntimeException("No ReqIF file was selected.");
        }
        
        this.upload.upload(new SharedFileUpload.FileUploadCallback()
        {
            @Override
            public void fileUploaded(@Nullable String serverPath)
            {
                if (serverPath == null)
                {
                    throw new RuntimeException("Upload started without selecting a file, this should be impossible.");
                }
                // The server path from the upload is paired with the original file name when the
                // file is stored.
                persistReqIFFile(fileName, serverPath);
            }
            
            @Override
            public boolean fileUploadFailed(@Nullable Throwable caught)
            {
                // The failure alert puts the input's current value into the localized
                // import-failed message.
                ImportReqIFDocumentDialog.this.context.browserProxy().alert(ImportReqIFDocumentDialog.this.context.localization().getString("dialog.reqif.importFailedMessage", ImportReqIFDocumentDialog.this.upload.getValue())); //$NON-NLS-1$
                return false;
            }
        });
    }
    
    private void persistReqIFFile(@NotNull final String fileName, @NotNull String serverPath)
    {
        // Start stays disabled, and its tooltip shows an uploading notice while the file is
        // persisted.
        this.startButton.setEnabled(false);
        this.startButton.setTitle(this.context.localization().getString("dialog.import.reqif.uploading"));
        this.service.persistReqIFFile(fileName, serverPath, this.context.currentProjectId(), new RPCCallback<Void>()
        {
            @Override
            public void callback(Void result)
            {
                // Target selection opens only after the service confirms the file is stored, and
                // the dialog closes afterwards.
                Workbench.importReqIfDocumentSelectTarget(spaceHint, fileName);
                ImportReqIFDocumentDialog.this.dialog.close();
            }
            
            @Override
            public boolean handleError(Throwable caught)
            {
                return super.handleError(caught);
            }
        });
    }
}
