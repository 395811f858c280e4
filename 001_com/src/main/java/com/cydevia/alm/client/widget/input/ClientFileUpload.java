package com.cydevia.alm.client.widget.input;

import com.google.gwt.dom.client.InputElement;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.input.SharedFileUpload;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * File chooser that uploads the chosen file to the file upload servlet; the servlet answers with
 * the name of the stored file, which is handed to the callback.
 */
public class ClientFileUpload extends AbstractClientWidget<SharedFileUpload> implements SharedFileUpload, ClientWidget<SharedFileUpload> {

    private static final String UPLOAD_URL = "/cydevia/fileupload";
    private static final String UPLOADED = "file_uploaded";
    private static final String FAILED = "file_upload_failed";
    /**
     * One counter shared by every instance, so each upload on the page gets its own id. The
     * servlet's answer keys carry this id, so an answer is matched to its own upload.
     */
    private static int uploadCounter;

    @NotNull
    private final FormPanel form = new FormPanel();
    @NotNull
    private final FileUpload fileUpload = new FileUpload();
    private boolean enabled = true;
    @Nullable
    private HandlerRegistration submitCompleteRegistration;

    public ClientFileUpload() {
        // A multipart POST is needed for the browser to send the file's content rather than only
        // its name.
        form.setEncoding(FormPanel.ENCODING_MULTIPART);
        form.setMethod(FormPanel.METHOD_POST);
        // The name under which the file part is sent in the form.
        fileUpload.setName("file");
        form.setWidget(fileUpload);
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        return form;
    }

    @NotNull
    @Override
    public SharedFileUpload upload(@NotNull final FileUploadCallback callback) {
        // For example, on the third upload the id is "3", the action ends in "?uploadId=3", and
        // the answer is searched for "file_uploaded3".
        final String uploadId = String.valueOf(++uploadCounter);
        form.setAction(UPLOAD_URL + "?uploadId=" + uploadId);
        // Only the latest upload's handler stays registered, so an earlier callback is never
        // called for this submit.
        if (submitCompleteRegistration != null) {
            submitCompleteRegistration.removeHandler();
        }
        submitCompleteRegistration = form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
            @Override
            public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
                String results = event.getResults();
                // Success is checked first. The failure message is looked up only when no stored
                // name is found.
                String storedName = readValue(results, UPLOADED + uploadId);
                if (storedName != null) {
                    callback.fileUploaded(storedName);
                } else {
                    String message = readValue(results, FAILED + uploadId);
                    // The fallback text is used when the answer holds neither key, e.g. an error
                    // page.
                    callback.fileUploadFailed(new Exception(message != null ? message : "Upload failed"));
                }
            }
        });
        form.submit();
        return this;
    }

    /**
     * The second argument of publishFromFrame("topic", "value") in the servlet's answer, or null
     * when the topic is not there.
     */
    @Nullable
    private static String readValue(@Nullable String results, @NotNull String topic) {
        if (results == null) {
            return null;
        }
        // For example, in publishFromFrame("file_uploaded3", "a.txt") this finds the quoted topic.
        // Adding the topic length plus 2 skips both of its quotes, so the next quote found opens
        // the value.
        int topicStart = results.indexOf("\"" + topic + "\"");
        if (topicStart < 0) {
            return null;
        }
        int valueStart = results.indexOf('"', topicStart + topic.length() + 2);
        if (valueStart < 0) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        for (int i = valueStart + 1; i < results.length(); i++) {
            char c = results.charAt(i);
            // A backslash makes the next character literal, so an escaped quote does not end the
            // value.
            if (c == '\\' && i + 1 < results.length()) {
                value.append(results.charAt(++i));
            } else if (c == '"') {
                return value.toString();
            } else {
                value.append(c);
            }
        }
        // A value with no closing quote counts as missing.
        return null;
    }

    /**
     * Opens the browser's file dialog.
     */
    @NotNull
    @Override
    public SharedFileUpload invokeFileUploadDialog() {
        fileUpload.getElement().<InputElement>cast().click();
        return this;
    }

    /**
     * Browsers do not let scripts choose the file, so only clearing (null or empty) has an effect.
     */
    @NotNull
    @Override
    public SharedFileUpload setValue(@Nullable String text) {
        if (text == null || text.length() == 0) {
            // The reset clears the whole form, which holds only this file input.
            form.reset();
        }
        return this;
    }

    @NotNull
    @Override
    public String getValue() {
        String value = fileUpload.getFilename();
        // Never null, so callers get an empty string when no file is chosen.
        return value != null ? value : "";
    }

    @NotNull
    @Override
    public SharedFileUpload addChangeHandler(@NotNull final SharedEventHandler handler) {
        fileUpload.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                handler.handle(new ClientEvent(event));
            }
        });
        return this;
    }

    /**
     * The chosen file's name without the folder some browsers put in front, or null.
     */
    @Nullable
    @Override
    public String getFileName() {
        String value = fileUpload.getFilename();
        if (value == null || value.length() == 0) {
            return null;
        }
        // Both separators are checked. When there is none the index is -1 and the whole name is
        // kept. For example, "C:\docs\a.txt" gives "a.txt".
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        return value.substring(slash + 1);
    }

    @NotNull
    @Override
    public SharedFileUpload setEnabled(boolean enabled) {
        // The flag is kept separately and is what isEnabled reports.
        this.enabled = enabled;
        fileUpload.setEnabled(enabled);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
