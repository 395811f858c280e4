/*
 * A container widget that renders an inline reply text area under a comment tree node and mirrors
 * the typed text into a placeholder child comment of that node. show() marks the section
 * displayed, opens the node, reveals selfNode and writes the rendered form into the container div.
 * render() emits that div and records its id so getContainer() can find it later. Each keyup or
 * change event calls updateReply(), which creates, updates or removes a trailing comment flagged
 * as added, then fires a change for mainParent's data while the editor's change-by-me flag is set.
 * hide() drops that trailing added comment and, if one was there, empties the container.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.commentseditor;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JTextArea;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class ReplySection extends HTMLJsContainerWidget {

    @NotNull
    private final JSCommentsEditor editor;

    /**
     * Its data is what updateReply and hide pass to fireElementChanged; unlike node and selfNode
     * it is set only in the constructor.
     */
    @NotNull
    private JTreeModelNode<JSComment> mainParent;

    /**
     * The comment whose child list receives the placeholder reply; show() opens it.
     */
    @NotNull
    private JTreeModelNode<JSComment> node;

    //fictive node for edit area
    @NotNull
    private JTreeModelNode<JSComment> selfNode;

    /**
     * Created lazily by the first renderContent call and reused afterwards, so its event handlers
     * are registered only once.
     */
    private JTextArea replyArea;

    /**
     * Id returned by appendElementStart in render, used by getContainer to find the div.
     */
    private String containerId;

    private DivElement container;

    /**
     * Read by render, so a re-render while a reply is open still includes the form.
     */
    public boolean displayed;

    public ReplySection(@NotNull JSCommentsEditor editor, @NotNull JTreeModelNode<JSComment> mainParent, @NotNull JTreeModelNode<JSComment> node, @NotNull JTreeModelNode<JSComment> selfNode) {
        this.editor = editor;
        this.node = node;
        this.mainParent = mainParent;
        this.selfNode = selfNode;
    }

    /**
     * Retargets the section to another comment and edit-area node while keeping mainParent, the
     * text area and the displayed flag.
     */
    void setNodes(@NotNull JTreeModelNode<JSComment> node, @NotNull JTreeModelNode<JSComment> selfNode) {
        this.node = node;
        this.selfNode = selfNode;
    }

    /**
     * Example: with no children and text "hi", a new placeholder flagged added is appended and
     * given "hi"; on the next keystroke the last child is that placeholder, so it is reused rather
     * than duplicated.
     */
    private void updateReply() {
        List<JSComment> subComments = node.getData().getChildComments();
        String text = replyArea.getValue();
        JSComment lastItem = null;
        // An empty child list leaves lastItem null, which forces a new placeholder below.
        if (subComments.size() > 0) {
            lastItem = subComments.get(subComments.size() - 1);
        }
        // With null text and a real last child, lastItem stays that real comment and is left as
        // it is.
        if (lastItem == null || (!(lastItem.isAdded()) && text != null)) {
            // The placeholder comes from the editor's factory and is flagged added, so later calls
            // and hide() can tell it apart from saved replies.
            lastItem = editor.createEmptyInstance();
            lastItem.setAdded(true);
            subComments.add(lastItem);
        }
        // The flag is reset in finally, so it is cleared even if the model update throws.
        editor.setChangeByMe(true);
        try {
            // Only items flagged added are touched: null text removes the placeholder, and a real
            // last comment is never edited here.
            if (text == null && lastItem.isAdded()) {
                subComments.remove(lastItem);
            } else if (lastItem.isAdded()) {
                lastItem.setText(text);
            }
            JSComment mainData = mainParent.getData();
            // The change is fired for mainParent's data rather than node's.
            editor.getModel().fireElementChanged(mainData);
        } finally {
            editor.setChangeByMe(false);
        }
    }

    /**
     * Order matters: renderContent creates replyArea on first use, which focus() at the end relies
     * on; if the container div is not in the document, the markup is built but not inserted.
     */
    public void show() {
        displayed = true;
        node.setOpen(true);
        selfNode.setVisible(true);
        IHTMLJsBuilder builder = HTMLBuilder.createInstance(null, ClientUiContext.getInstance());
        renderContent(builder);
        if (getContainer() != null) {
            getContainer().setInnerHTML(builder.toString());
        }
        replyArea.focus();
    }

    /**
     * Builds a two-row table holding a bold localized caption and the text area's markup, and
     * returns the builder it was given.
     */
    private IHTMLJsBuilder renderContent(IHTMLJsBuilder builder) {
        if (replyArea == null) {
            replyArea = new JTextArea("", null, 50, 20, JSCommentsEditor.css().Area());
            replyArea.setAutoResizeByContent(true);
            replyArea.setHeight(100);
            // keyup and change run the same update and resize, so the model follows the text as it
            // is edited.
            replyArea.setHandler("keyup", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    updateReply();
                    replyArea.autoResizeByContent();
                }
            }, true);
            replyArea.setHandler("change", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    updateReply();
                    replyArea.autoResizeByContent();
                }
            }, true);
            registerChild(replyArea);
        }

        builder.appendTable("0", "2", null, "width:100%;background:#F2F7FB;");
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", CssFonts.css().basic(), "font-weight:bold", null);
        builder.appendText(Localization.getString("form.commentsEditor.replyText") + Localization.getString("definition.colon"));
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
        builder.appendHTML("<tr>");
        builder.appendHTML("<td>");
        replyArea.render(builder);
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
        builder.appendHTML("</table>");
        return builder;
    }

    /**
     * Only a trailing comment flagged added is removed; if the last reply is a real one, no change
     * is fired and the container keeps its markup. Example: children [A, placeholder] lose the
     * placeholder, a change is fired and the div is emptied.
     */
    public void hide() {
        displayed = false;
        List<JSComment> comments = node.getData().getChildComments();
        int size = comments.size();
        if (size != 0) {
            JSComment lastItem = comments.get(size - 1);
            if (lastItem != null && lastItem.isAdded()) {
                comments.remove(lastItem);
                editor.setChangeByMe(true);
                try {
                    JSComment mainData = mainParent.getData();
                    editor.getModel().fireElementChanged(mainData);
                } finally {
                    editor.setChangeByMe(false);
                }
                if (getContainer() != null) {
                    getContainer().setInnerHTML("");
                }
            }
        }

        // The edit-area node is hidden in every case.
        selfNode.setVisible(false);
    }

    /**
     * Looks the div up by the id recorded in render and caches it; returns null while no element
     * has that id, which callers check.
     */
    private DivElement getContainer() {
        if (container == null) {
            container = (DivElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The cache is reset because the new markup replaces the earlier element; the div is
        // always emitted, its content only while displayed is true.
        container = null;
        containerId = builder.appendElementStart("div", null, null, null, true, null);
        if (displayed) {
            renderContent(builder);
        }
        builder.appendElementEnd("div");
    }
}
