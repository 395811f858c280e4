/*
 * Builds an inline comment editor for one activity element: a text area and a clickable save
 * label, placed together in a padded div appended to that activity. A save starts on a click of
 * the label or on a bare Enter and sends the text through the client's shared activity service. On
 * success the handler removes its widgets, replaces the activity's HTML with the returned markup,
 * reruns long-content processing on it and tells the client it is finished. The saving flag and
 * the disabled text area block a second request while one is pending; on error both are reset so
 * the user can retry.
 */
package com.cydevia.alm.ui.client.activity;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FieldSetElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class ActivityStreamAddCommentHandler {
    private ActivityStreamMacroClient client;
    /**
     * Target of the editor container, and the element whose whole inner HTML is overwritten after
     * a successful save.
     */
    private final Element activityElement;
    protected final String activityId;
    private TextArea commentArea;
    private DivElement commentAreaContainer;
    private Label addComment;
    /**
     * True from the moment a request is sent until its success or error callback runs; saveComment
     * drops any call made in between.
     */
    private boolean saving = false;
    
    public ActivityStreamAddCommentHandler(ActivityStreamMacroClient client, Element activityElement, String activityId) {
        this.client=client;
        this.activityElement=activityElement;
        this.activityId=activityId;
        commentArea = new TextArea();
        addComment = new Label();
        addComment.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        addComment.setText(Localization.getString("macro.activity-stream.saveComment"));
        addComment.setStylePrimaryName("activity_stream_savecomment");
        addComment.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                saveComment(commentArea.getText());
            }
        });
        commentArea.setStylePrimaryName("activity_stream_commentarea");
        client.setTextElementStyle(commentArea.getElement());
        commentArea.addKeyPressHandler(new KeyPressHandler(){
            public void onKeyPress(KeyPressEvent event) {
                // Only a bare Enter saves. Shift, Ctrl or Alt combined with Enter fall through to
                // the text area's normal key handling.
                if (KeyCodes.KEY_ENTER==event.getNativeEvent().getKeyCode()&&!event.isShiftKeyDown()&&!event.isControlKeyDown()&&!event.isAltKeyDown()) {
                    saveComment(commentArea.getText());
                }
            }
        });
        // Adding both widgets to the root panel attaches them so their handlers are live. Their
        // elements are then moved into the container below, and detach removes the widgets from
        // the root panel again.
        RootPanel.get().add(commentArea);
        RootPanel.get().add(addComment);
        commentAreaContainer = Document.get().createDivElement();
        commentAreaContainer.getStyle().setPadding(5., Style.Unit.PX);
        commentAreaContainer.getStyle().setPaddingLeft(58., Style.Unit.PX);
        // On Internet Explorer the text area is wrapped in a borderless fieldset and an inner div.
        // Elsewhere it is appended to the container directly.
        if (JSUtil.isMSIE) {
            FieldSetElement fieldSet = Document.get().createFieldSetElement();
            fieldSet.getStyle().setBorderWidth(0., Style.Unit.PX);
            DivElement divElement = Document.get().createDivElement();
            fieldSet.appendChild(divElement);
            divElement.appendChild(commentArea.getElement());
            commentAreaContainer.appendChild(fieldSet);
        } else {
            commentAreaContainer.appendChild(commentArea.getElement());
        }
        commentAreaContainer.appendChild(addComment.getElement());
        activityElement.appendChild(commentAreaContainer);
        // Focus is set only after the container is in the activity element, so the new editor
        // receives typing at once.
        commentArea.setFocus(true);
    }

    protected void saveComment(String text) {
        // Text that JSSharedUtil.isEmptyString treats as empty, or a save already in flight,
        // returns without sending a request.
        if (JSSharedUtil.isEmptyString(text)||saving) {
            return;
        }
        commentArea.setEnabled(false);
        saving=true;
        ActivityStreamMacroClient.activityService.addComment(activityId, text, new RPCCallback<String>() {
            public void callback(String result) {
                // The text area is not re-enabled here because updateAfterSave detaches it. Saving
                // is cleared only after the replacement has been applied.
                updateAfterSave(result);
                saving=false;
            }
            
            @Override
            public boolean handleError(Throwable caught) {
                // Re-enabling the text area and clearing the flag lets the same text be submitted
                // again. The base class then handles the error as usual.
                commentArea.setEnabled(true);
                saving=false;
                return super.handleError(caught);
            }
        });
    }

    protected void updateAfterSave(String result) {
        // Detach runs first so the editor container is removed before setInnerHTML discards the
        // activity's old content. The new content is then rescanned for overflow, and the client
        // drops this handler from its open list.
        detach();
        activityElement.setInnerHTML(result);
        client.processLongContent(activityElement);
        client.commentSaved(this);
    }

    protected void detach() {
        // Any exception while removing the container is ignored, so detach can run again or after
        // the container is already gone.
        try {
            commentAreaContainer.removeFromParent();
        } catch (Exception e) {
        }
        RootPanel.get().remove(commentArea);
        RootPanel.get().remove(addComment);
    }

    public boolean canDetach() {
        // True only while the text area is empty. The client uses this to close idle editors
        // without discarding typed text.
        return JSSharedUtil.isEmptyString(commentArea.getValue());
    }
    
    
}
