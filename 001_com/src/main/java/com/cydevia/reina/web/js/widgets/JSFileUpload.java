/*
 * Renders a file input inside a multipart POST form with a hidden iframe, and uploads the chosen
 * file by submitting that form to an upload URL tagged with a per-instance upload id. render
 * writes the markup through the builder and records the generated element ids. The getters then
 * look up the DOM elements from those ids and cache them. upload subscribes to a success topic and
 * a failure topic, both suffixed with the upload id, and then submits. FileUploadSubscriber routes
 * the first matching message to the caller's ICallback and unsubscribes both topics. A change
 * handler set through setHandler runs only when checkExtensions accepts the selection; otherwise
 * the input is cleared.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.UIFriendlyException;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.portal.js.internal.JSErrorDialog;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileUpload extends HTMLJsContainerWidget {
    public interface CSS extends CssResource {
        String fieldAttachmentUploadButton();

        String fieldAttachmentFileNameLabel();

        String fieldAttachmentUploadContainer();

        String fieldAttachmentUploadContainerDecorated();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSFileUpload.css")
        CSS css();
    }

    /**
     * Created and injected on the first css() call and shared by all instances.
     */
    private static CssBundle CSSB;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Topic prefixes; the upload id is appended so each instance listens only for messages about
     * its own upload.
     */
    public static final String FILE_UPLOADED_TOPIC = "file_uploaded";
    public static final String FILE_UPLOAD_FAILED_TOPIC = "file_upload_failed";

    /**
     * Cached DOM lookups; render nulls them so they are looked up again from the ids produced by
     * the latest render.
     */
    private FormElement form;
    private InputElement input;
    private SpanElement filenameLabel;

    /**
     * Ids returned by the builder during render; null until render runs.
     */
    private String formId;
    private String inputId;
    private String filenameLabelId;

    private String uploadId;
    private String value;
    private IJSEventHandler handler;
    private FileUploadSubscriber fileUploadSubscriber;
    private boolean useDecoratedFilenameLabel;

    /**
     * Shared counter giving ids FileUpload0, FileUpload1 and so on, in construction order.
     */
    private static int count;
    private static String prefix = "FileUpload";

    public JSFileUpload() {
        uploadId = prefix + count;
        count++;
    }

    public void setUseDecoratedFilenameLabel(boolean useDecoratedFilenameLabel) {
        this.useDecoratedFilenameLabel = useDecoratedFilenameLabel;
    }

    public void setHandler(final IJSEventHandler handler) {
        // Wraps the given handler so it only sees change events that pass checkExtensions; a
        // rejected selection is cleared instead. render registers whatever is stored in this field
        // at render time.
        this.handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (checkExtensions()) {
                    handler.handleEvent(event, target);
                } else {
                    clear();
                }
            }
        };
    }

    @Override
    public FormElement getJDOM() {
        if (form == null) {
            // Looks the form up by id only while nothing is cached; this gives null before render
            // or if the element is not in the document.
            form = (FormElement)Document.get().getElementById(formId);
        }
        return form;
    }

    public InputElement getInput() {
        if (input == null) {
            input = (InputElement)Document.get().getElementById(inputId);
        }
        return input;
    }

    public String getInputValue() {
        if (getInput() != null) {
            return getInput().getValue();
        }
        return null;
    }

    public String getUserDefinedFileName() {
        findFilenameContainer();
        // Returns null when no label element is found, as when the decorated label was not
        // rendered.
        return filenameLabel == null ? null : filenameLabel.getInnerText();
    }

    public void setUserDefinedFileName(String filename) {
        findFilenameContainer();
        if (filenameLabel != null) {
            filenameLabel.setInnerText(filename);
        }
    }

    private void findFilenameContainer() {
        if (filenameLabel == null) {
            filenameLabel = (SpanElement)Document.get().getElementById(filenameLabelId);
        }
    }

    public void clear() {
        if (getInput() != null) {
            // Only the input value is cleared; the filename label text keeps whatever was set.
            getInput().setValue("");
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {

        // In decorated mode the upload container sits in the first cell of a one-row table and the
        // label goes in the second cell.
        if (useDecoratedFilenameLabel) {
            builder.appendTable("0", "0", null, null);
            builder.appendElementStart("tr", null, null, null);
            builder.appendElementStart("td", null, "vertical-align: middle;", null);
        }

        // Drops the cached form so getJDOM finds the one written by this render.
        form = null;
        builder.appendElementStart("div", getUploadContainerClassName(), null, null);

        // Posts multipart data with uploadId in the query string; the same id is passed as a form
        // argument and given to the hidden iframe below.
        formId = builder.appendFormStart("POST", "multipart/form-data", "/cydevia/fileupload"
                + "?uploadId=" + uploadId, uploadId, null, true, null);

        List<HandlerReference> handlers = new ArrayList<HandlerReference>();
        // The change listener reaches the input through this list.
        handlers.add(registerEventHandler("change", handler, false));

        input = null;
        inputId = builder.appendInput("userfile", "file", CssFonts.css().basic(),
                "height:22px;font-size:13px;width:300px", value, false, false, 0, true, null,
                handlers);

        builder.appendIFrameStart(uploadId, (EasyURL)null, (String)null,
                "display:none", (String)null, (String)null, 0, true, (List)null);
        builder.appendElementEnd("iframe");
        builder.appendElementEnd("form");
        builder.appendElementEnd("div");

        if (useDecoratedFilenameLabel) {
            builder.appendElementEnd("td");
            builder.appendElementStart("td", null, "vertical-align: middle;", "width=100%");

            // Putting the icon and span inside a label bound to the input with for= lets clicks on
            // them open the file chooser.
            builder.appendElementStart("label", null, null, "for=\"" + inputId + "\"");
            builder.appendImage("/cydevia/ria/images/control/addAttachmentIcon.png",
                    css().fieldAttachmentUploadButton(), null,
                    Localization.getString("field.Attachment.upload.button.label"));
            // Reset so findFilenameContainer looks up the span written by this render.
            filenameLabel = null;
            filenameLabelId = builder.appendElementStart("span", css()
                    .fieldAttachmentFileNameLabel(), null, null, true, null);
            builder.appendElementEnd("span");
            builder.appendElementEnd("label");
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
            builder.appendElementEnd("table");
        }
    }

    @NotNull
    private String getUploadContainerClassName() {
        return useDecoratedFilenameLabel ? css().fieldAttachmentUploadContainerDecorated()
                : css().fieldAttachmentUploadContainer();
    }

    public interface ICallback {
        /**
         * @param result - File uploading result
         */
        public void fileUploaded(String result);

        /**
         * Callback will be called when JSClientMessageHandler.ISubscriber receive
         * failed notification
         * @param exception - error
         * @return whether the upload handler handled the failed result
         */
        public boolean fileUploadFailed(Throwable exception);
    }

    public void upload(ICallback callBack) {
        // An empty input is reported to the callback as success with a null result, and no request
        // is sent.
        if (!isFilled()) {
            callBack.fileUploaded(null);
            return;
        }
        // Allows one upload per instance at a time; calling again while either topic still has a
        // subscriber throws.
        if (fileUploadSubscriber != null && fileUploadSubscriber.isSubscribed()) {
            throw new IllegalStateException("There is already uploading attachment.");
        }
        // Listeners are in place before the form is submitted.
        fileUploadSubscriber = new FileUploadSubscriber(callBack, uploadId);
        fileUploadSubscriber.subscribe();
        // If the form is not in the document, nothing is submitted and the subscriptions stay
        // until a message arrives or unregistered runs.
        if (getJDOM() != null) {
            getJDOM().submit();
        }
    }

    @Override
    public void unregistered() {
        super.unregistered();
        // Drops outstanding subscriptions when the widget is unregistered, so no callback fires
        // for it afterwards.
        if (fileUploadSubscriber != null) {
            fileUploadSubscriber.unsubscribe();
        }
    }

    /**
     * Holds the two topic listeners for one upload. Each listener unsubscribes both before calling
     * back, so one object delivers at most one result. After unsubscribe the listeners are null
     * and subscribe throws, which is why upload creates a fresh instance each time.
     */
    private static class FileUploadSubscriber {
        public FileUploadSubscriber(@NotNull ICallback callBack, @NotNull String uploadId) {
            this.callBack = callBack;
            this.uploadId = uploadId;
            createSubscribers();
        }

        @Nullable
        JSClientMessageHandler.ISubscriber<String> subscriber;

        @Nullable
        JSClientMessageHandler.ISubscriber<String> subscriberFailed;

        @NotNull
        ICallback callBack;

        @NotNull
        private String uploadId;

        private void createSubscribers() {
            this.subscriber = new JSClientMessageHandler.ISubscriber<String>() {
                @Override
                public void message(String message) {
                    unsubscribe();
                    callBack.fileUploaded(message);
                }
            };

            subscriberFailed = new JSClientMessageHandler.ISubscriber<String>() {
                @Override
                public void message(String message) {
                    unsubscribe();
                    UIFriendlyException exception = new UIFriendlyException(message);
                    // When the callback returns false, the error is shown in the shared error
                    // dialog instead.
                    if (!callBack.fileUploadFailed(exception)) {
                        JSErrorDialog.getInstance().handleError(exception, false);
                    }
                }
            };
        }

        public void subscribe() {
            if (subscriber != null && subscriberFailed != null) {
                JSClientMessageHandler.getInstance().subscribe(
                        FILE_UPLOADED_TOPIC + uploadId, subscriber);
                JSClientMessageHandler.getInstance().subscribe(
                        FILE_UPLOAD_FAILED_TOPIC + uploadId, subscriberFailed);
            } else {
                throw new IllegalStateException(
                        "There are no subscribers. Probably method unsubscribe already called.");
            }

        }

        public void unsubscribe() {
            if (subscriber != null) {
                JSClientMessageHandler.getInstance().unsubscribe(FILE_UPLOADED_TOPIC + uploadId,
                        subscriber);
            }

            if (subscriberFailed != null) {
                JSClientMessageHandler.getInstance().unsubscribe(
                        FILE_UPLOAD_FAILED_TOPIC + uploadId, subscriberFailed);
            }
            subscriber = null;
            subscriberFailed = null;
        }

        public boolean isSubscribed() {
            // Asks the message handler about the topics rather than checking this object's own
            // listener fields.
            if (JSClientMessageHandler.getInstance().isSubscribed(FILE_UPLOADED_TOPIC + uploadId)
                    || JSClientMessageHandler.getInstance().isSubscribed(
                            FILE_UPLOAD_FAILED_TOPIC + uploadId)) {
                return true;
            }
            return false;
        }
    }

    public boolean isFilled() {
        // Example: with no file selected the value is empty, so this gives false.
        if (getInput() != null && input.getValue() != null && input.getValue().length() > 0) {
            return true;
        }
        return false;
    }

    public void setValue(String url) {
        value = url;
        if (getInput() != null) {
            input.setValue(url);
        }
    }

    public void reset() {
        // Requires the rendered form, because getJDOM returns null before that.
        getJDOM().reset();
    }

    public String getFileName() {
        String fileName = getInputValue();
        if (fileName != null) {
            // Example: C:\fakepath\a.txt gives a.txt; a value with no slash or backslash is
            // returned unchanged.
            int lastSlashIdx = fileName.lastIndexOf('/');
            int lastBackslashIdx = fileName.lastIndexOf('\\');
            int lastSeparatorIdx = (lastSlashIdx < lastBackslashIdx) ? lastBackslashIdx
                    : lastSlashIdx;
            if (lastSeparatorIdx >= 0) {
                fileName = fileName.substring(lastSeparatorIdx + 1);
            }
        }
        return fileName;
    }

    /**
     * Accepts every selection here; a subclass can override this to reject a file, which
     * setHandler's wrapper then clears.
     */
    protected boolean checkExtensions() {
        return true;
    }
}
