/*
 * Provides the upload dialog's content: a file chooser and a "replace existing" checkbox. Saving
 * first checks that a file was picked, then uploads it, then passes the bare file name and the
 * uploaded path to setTemplateContent for the parent view's exporter. Only when that call succeeds
 * are the parent view's templates reloaded and the dialog closed.
 */
package com.cydevia.alm.ui.shared.wiki.export.templates;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.client.tracker.ImportExportDataServiceAsync;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

public class ExportTemplatesDialogPage extends AbstractDialogPage  {
	/**
	 * Each dialog page creates its own wrapped service proxy, separate from the page widget's
	 * proxy.
	 */
	private final ImportExportDataServiceAsync service = (ImportExportDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ImportExportDataService.class));
    private IScope scope;
    private HTMLRPCAwareContainer pageContainer;
    private ExporterView parentView;
    private HTMLComposite composite;
    private JSFileUpload fileUpload;
    private JSCheckBox override;

    public ExportTemplatesDialogPage(final IScope scope, ExporterView parentView) {
        this.scope = scope;
        this.parentView=parentView;
        GridLayout.Data labelStyle=new GridLayout.Data(DefaultWikiMacroRenderer.css().LabelStyleClass()); 
        // create and register page container
        pageContainer = new HTMLRPCAwareContainer();

        composite=new HTMLComposite();
        registerChild(composite);
        // A two-column grid: the first row holds the label and the file input, the second an empty
        // cell and the checkbox row.
        composite.setLayout(new GridLayout(2, "5", null, null, false)); //$NON-NLS-1$

        composite.addChild(new HTMLTextWidget(Localization.getString("administration.workItems.uploadTemplate")+":"), labelStyle); //$NON-NLS-1$ //$NON-NLS-2$
 
        fileUpload = new JSFileUpload();
        composite.addChild(fileUpload, null);

        HTMLComposite htmlComposite = new HTMLComposite();
        htmlComposite.setLayout(new GridLayout(2, "2", null, null, false)); //$NON-NLS-1$

        // The empty cell pushes the checkbox row under the file input column.
        composite.addChild(new HTMLContainer(), null);
        composite.addChild(htmlComposite,null);
        
        override = new JSCheckBox("override",false,false); //$NON-NLS-1$
        htmlComposite.addChild(override,null);
        htmlComposite.addChild(new HTMLTextWidget(Localization.getString("administration.workItems.replaceExistingExportTemplate")),null); //$NON-NLS-1$
        
        // The composite is shown through pageContainer, which getContent returns.
        pageContainer.setContent(composite);
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return pageContainer;
    }

    /**
     * Keeps only the part after the last forward slash or backslash. Example: "C:\docs\t.docx"
     * becomes "t.docx", and "t.docx" comes back unchanged.
     */
    private String getFileName(String file){
    	String fileName = file;
    	int lastSlash = file.lastIndexOf('/');		
		int lastBackSlash = file.lastIndexOf('\\');
		
		// Picks the larger of the two indexes, so mixed separators are handled; -1 for both means
		// no separator.
		int lastSlashRealIndex =(lastSlash < lastBackSlash) ? lastBackSlash : lastSlash;

		if(lastSlashRealIndex >= 0)
		{
			fileName = file.substring(lastSlashRealIndex + 1);
		}

    	return fileName;
    }
    
    @Override
    protected IJSCallback getSaveCallBack() {
        return new IJSCallback() {            
            @Override
            public void callBack() {
                if (!fileUpload.isFilled()) {
                    // no file selected
                    JSSharedUtil.alert(Localization.getString("dialog.import.importSelectFile")); //$NON-NLS-1$
                    return;
                }
                
                // The name is taken from the input before uploading, so the upload callback can
                // use it.
                final String fileName = getFileName(fileUpload.getInputValue());
                fileUpload.upload(new JSFileUpload.ICallback() {

					@Override
					public void fileUploaded(String uploadedPath) {						
						// The override checkbox is read when the upload finishes, not when save is
						// clicked.
						service.setTemplateContent(fileName,uploadedPath,
								scope, parentView.getDescriptorId(), override.isChecked(), new RPCWidgetCallback<List<JSExporter.JSExportTemplate>>(null, pageContainer, true) {	
							@Override
							public void callback(List<JSExporter.JSExportTemplate> updatedTemplates) {	
								parentView.reloadTemplates(updatedTemplates);
								// closeCallBack comes from the base dialog page. It runs only
								// after the server call succeeds, so a failure leaves the dialog
								// open.
								closeCallBack.callBack();
							}});
						
					}

					@Override
					public boolean fileUploadFailed(Throwable caught) {
						// No extra handling happens here; false is returned to the caller.
						return false;
					}
				});
            }
        };
    }

    @Override
    protected IJSCallback getOkCallBack() {
        // not used
        return null;
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    @Override
    protected String getTitle() {
		return  Localization.getString("administration.workItems.uploadExportTemplate");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/feedback.gif"; //$NON-NLS-1$
    }

}
