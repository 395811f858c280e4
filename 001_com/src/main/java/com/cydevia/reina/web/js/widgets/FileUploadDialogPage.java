/*
 * Abstract dialog page that lets the user pick a file, uploads it and hands the file name and
 * server path to a subclass's start method. getContent builds the content lazily: an optional
 * hint, a labelled JSFileUpload and a red error line, wrapped in an HTMLRPCAwareContainer that is
 * also passed to start. The start button and the OK callback both run handleStart, which alerts
 * and stops if no file is chosen. setButtons switches between the idle state (start and cancel
 * shown) and the post-upload state (only close shown). init returns the page to idle and clears
 * the error text.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public abstract class FileUploadDialogPage extends AbstractDialogPage {
    private final String title;
    private final String titleImage;
    private String hint;
    private HTMLRPCAwareContainer rpcAwareContainer;
    private HTMLComposite mainComposite;
    private JSFileUpload fileUpload;
    private JSWizardButton startButton;
    private JSWizardButton closeButton;
    private HTMLStyledTextWidget errorText;

    /**
     * Both buttons are created and registered here, before getContent, so renderButtons can draw
     * them whether or not the content exists yet. A null startText falls back to the localized
     * start label.
     */
    public FileUploadDialogPage(String title, String titleImage, String startText) {
        this.title = title;
        this.titleImage = titleImage;

        startText = startText != null ? startText : Localization.getString("definition.start");
        startButton =
                new JSWizardButton(startText, "/cydevia/ria/images/wizards/start.gif", null, new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node node) {
                        handleStart();
                    }
                }, false, false);
        registerChild(startButton);
        closeButton =
                new JSWizardButton(Localization.getString("definition.close"), "/cydevia/ria/images/wizards/close.gif",
                        null, new IJSEventHandler() {

                            @Override
                            public void handleEvent(Event event, Node node) {
                                // Close delegates to the inherited closeCallBack.
                                closeCallBack.callBack();
                            }
                        }, false, false);
        registerChild(closeButton);
    }

    /**
     * Must be called before the first getContent, because the hint widget is added only while the
     * intro composite is built; later calls change nothing on screen.
     */
    protected void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * errorText is null until getContent has run, hence the null check before clearing it.
     */
    public void init() {
        setButtons(true, false, true);
        if (errorText != null) {
            errorText.setText("");
        }
    }

    /**
     * The parameter names shadow the button fields, so this. is needed to reach the widgets.
     */
    protected void setButtons(boolean startButton, boolean closeButton, boolean cancelButton) {
        this.startButton.setVisible(startButton);
        this.cancelButton.setVisible(cancelButton);
        this.closeButton.setVisible(closeButton);
    }

    @Override
    protected void renderButtons(IHTMLJsBuilder builder) {
        // Render order is start, close, cancel; setButtons decides which of them are visible.
        startButton.render(builder);
        closeButton.render(builder);
        cancelButton.render(builder);
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected String getTitleImage() {
        return titleImage;
    }

    @Override
    protected IHTMLJsWidget getContent() {
        // The widget tree is built once; later calls return the same container, so errorText and
        // fileUpload keep pointing at the rendered widgets.
        if (rpcAwareContainer == null) {
            mainComposite = new HTMLComposite();
            mainComposite.setLayout(new RowLayout(true, "5", null, null));
            final HTMLComposite introComposite = createIntroComposite();
            mainComposite.addChild(introComposite, null);
            final HTMLComposite fileComposite = createFileComposite();
            mainComposite.addChild(fileComposite, null);
            final HTMLComposite errorComposite = createErrorComposite();
            mainComposite.addChild(errorComposite, null);
            rpcAwareContainer = new HTMLRPCAwareContainer();
            rpcAwareContainer.setContent(mainComposite);
            registerChild(rpcAwareContainer);
        }
        return rpcAwareContainer;
    }

    private HTMLComposite createErrorComposite() {
        final HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, "color: red; width: 100%; height: 100%;" + "wrap"));
        errorText = new HTMLStyledTextWidget("", null);
        composite.addChild(errorText, null);
        return composite;
    }

    private HTMLComposite createIntroComposite() {
        final HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));
        if (hint != null) {
            final HTMLTextWidget hintWidget = new HTMLTextWidget(hint);
            hintWidget.setWrap(true);
            composite.addChild(hintWidget, null);
        }
        return composite;
    }

    private HTMLComposite createFileComposite() {
        final HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new GridLayout(2, "5", null, null));
        final String fileUrl =
                Localization.getString("definition.file") + Localization.getString("definition.colon");
        final String fileUrlStyle =
                "color:black;font-weight:bold;height:22px;text-align:right;vertical-align:middle;white-space:nowrap;";
        // With two grid columns, the bold right-aligned label sits beside the upload control on
        // one row.
        composite.addChild(new HTMLTextWidget(fileUrl), new GridLayout.Data(null, fileUrlStyle));
        fileUpload = new JSFileUpload();
        composite.addChild(fileUpload, null);
        return composite;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        // Pressing OK does exactly what the start button does.
        return new IJSCallback() {

            @Override
            public void callBack() {
                handleStart();
            }
        };
    }

    /**
     * The upload is asynchronous. On success the page switches to close-only and calls start with
     * the name reported by fileUpload plus the server path. On failure the start and cancel
     * buttons return and false goes back to JSFileUpload.
     */
    protected void handleStart() {
        if (!fileUpload.isFilled()) {
            JSSharedUtil.alert(Localization.getString("dialog.upload.selectFile"));
            return;
        }
        fileUpload.upload(new JSFileUpload.ICallback() {

            @Override
            public void fileUploaded(String serverPath) {
                setButtons(false, true, false);
                start(fileUpload.getFileName(), serverPath, rpcAwareContainer);
            }

            @Override
            public boolean fileUploadFailed(Throwable caught) {
                setButtons(true, false, true);
                return false;
            }

        });
    }

    /**
     * Subclasses process the uploaded file here; the container passed is the one holding this
     * page's content.
     */
    protected abstract void start(String fileName, String serverPath, HTMLRPCAwareContainer container);

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    /**
     * getContent must have run first, since errorText is created there.
     */
    public void displayError(String errorMessage) {
        errorText.setText(errorMessage);
    }

}
