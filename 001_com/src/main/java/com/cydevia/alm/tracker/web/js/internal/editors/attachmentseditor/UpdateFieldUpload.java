/*
 * Extends the file upload widget so an existing attachment can be replaced. At first only an
 * update icon is shown; clicking it renders the inherited upload field into one container and a
 * title text box into another. Callers place the three pieces separately through render,
 * renderControl and renderTitleEditor. The checkExtensions override compares the chosen file's
 * extension with the old attachment's and asks the user to confirm a mismatch. Title edits reach
 * the handler given to setTitleHandler.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.attachmentseditor;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSImageNameValidator;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class UpdateFieldUpload extends JSFileUpload {
    /**
     * Stays null until the first css2 call, which creates the bundle and injects its CSS; later
     * calls reuse the same bundle.
     */
    private static CssBundle CSSB = null;

    public interface CSS extends CssResource {
        String Icon();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("UpdateFieldUpload.css")
        CSS css();

    }

    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private JIconAction updateButton;

    private JTextBox titleBox;

    private HTMLContainer container;

    private boolean displayed; // the editor is displayed instead of the link

    private IJSEventHandler titleHandler;

    private HTMLContainer containerTitle;

    /**
     * Attachment being replaced; its filename gives the expected extension and its title prefills
     * the title box.
     */
    private JSAttachment oldData;

    public UpdateFieldUpload(JSAttachment data) {
        oldData = data;
        // Clicking the icon fills the upload and title containers; the icon widget itself is left
        // in place.
        updateButton = new JIconAction("/cydevia/ria/images/control/update.gif", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                displayEditor();
            }
        }, css2().Icon(), Localization.getString("form.button.updateExistingFile.tooltip"), false);

        container = new HTMLContainer();
        containerTitle = new HTMLContainer();
        // Inline display keeps the title container from starting a new block.
        containerTitle.setStyles("display:inline;");

        // Title editor, prefilled with the current attachment title
        titleBox = new JTextBox("", data.getTitle(), false, false, null);
        registerChild(titleBox);

        registerChild(container);
        registerChild(containerTitle);
        registerChild(updateButton);
    }

    /**
     * Uses super.render rather than this class's render, which only outputs the still-empty
     * container, so the real upload field markup ends up inside container; containerTitle is then
     * filled and made visible.
     */
    protected void displayEditor() {
        displayed = true;
        IHTMLJsBuilder builder = new HTMLBuilder();
        super.render(builder);
        container.setHTMLContent(builder.toString());

        IHTMLJsBuilder builderTitle = new HTMLBuilder();
        titleBox.render(builderTitle);
        containerTitle.setHTMLContent(builderTitle.toString());
        containerTitle.setVisible(true);
    }

    @Override
    // asks for confirmation if the new file's extension differs (ignoring case) from the old one
    protected boolean checkExtensions() {
        String oldFilename = oldData.getFilename();
        String fileNameSuffix = JSImageNameValidator.getFileNameSuffix(oldFilename);

        // An old filename without a suffix compares as the empty suffix.
        if (fileNameSuffix == null) {
            fileNameSuffix = "";
        }

        // With no chosen file the uploaded suffix stays empty.
        String uploadedFileName = getInputValue();
        String uploadedFileNameSuffix = "";

        if (uploadedFileName != null) {
            uploadedFileNameSuffix = JSImageNameValidator.getFileNameSuffix(uploadedFileName);
        }

        // Example: old report.PDF and new report.pdf differ only in case, so true is returned with
        // no dialog; old a.doc and new a.txt open the confirm dialog, new suffix first and old
        // second, and the user's answer becomes the result.
        if (!StringUtils.areEqualIgnoreCase(fileNameSuffix, uploadedFileNameSuffix)) {
            return JSSharedUtil.confirm(Localization.getString("dialog.upload.extensionsDoNotMatch",
                    uploadedFileNameSuffix, fileNameSuffix), true);
        }
        return true;
    }

    /**
     * Re-renders only the title box into its container, leaving the upload field and the
     * container's visibility as they are.
     */
    protected void displayTitleEditor() {
        IHTMLJsBuilder builderTitle = new HTMLBuilder();
        titleBox.render(builderTitle);
        containerTitle.setHTMLContent(builderTitle.toString());
    }

    /**
     * Outputs only the upload container, which stays empty until displayEditor fills it; the
     * update icon and title editor are placed through renderControl and renderTitleEditor.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    /**
     * Update button control.
     *
     * @param builder html builder
     **/
    public void renderControl(IHTMLJsBuilder builder) {
        updateButton.render(builder);
    }

    /**
     * Update Title Editor.
     *
     * @param builder html builder
     * @param container Update Title Editor container
     **/
    public void renderTitleEditor(IHTMLJsBuilder builder, IHTMLJsContainerWidget container) {
        // The title container is empty until displayEditor or displayTitleEditor fills it.
        containerTitle.render(builder);
    }

    public String getTitleValue() {
        // Initially the attachment's title, as prefilled in the constructor.
        return titleBox.getValue();
    }

    /**
     * Attaching the same handler to keyup and change lets both each keystroke and each committed
     * edit reach it.
     */
    public void setTitleHandler(IJSEventHandler titleUpdateCallback) {
        this.titleHandler = titleUpdateCallback;
        titleBox.setHandler("keyup", titleHandler, true);
        titleBox.setHandler("change", titleHandler, true);
    }
}
