/*
 * Toolbar action that prompts for a link or other plain wiki markup, parses the trimmed text into
 * a wiki page, renders it to HTML and inserts that HTML into the editor. Top-level paragraphs are
 * unwrapped first, so the inserted HTML holds their content without the paragraph wrappers. When
 * the editor has an undo handler, a snapshot is taken just before insertion, so the insertion can
 * be undone in one step.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.user.client.Window;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.wiki.editor.WikiEditor;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.portal.shared.wiki.WikiPage;
import com.cydevia.portal.shared.wiki.WikiParagraph;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class RichTextWikiAction extends RichTextAction  {

    public RichTextWikiAction(JSRichTextEditor editor, JSToolbar toolbar) {
        super(editor, toolbar, null, "/cydevia/ria/images/RTF/UI_link.gif", "insertLinkOrPlainWiki");
    }

    @Override
    protected void executeInternal() {
        editor.registerBookmark();
        String entered = Window.prompt(Localization.getString("richtext.validation.message.enterLinkOrAnyOtherPlainWikiSyntaxConstruct") + Localization.getString("definition.colon"), "");
        // A cancelled prompt returns null; empty or whitespace-only input also inserts nothing.
        if (entered==null || entered.trim().length()<=0) {
            return;
        }
        WikiEditor wikiEditor = WikiEditor.getInstance();
        WikiPage wikiPage = wikiEditor.parseWiki(entered.trim());
        removeParagraphs(wikiPage);
        IHTMLJsBuilder htmlSerializer = new HTMLBuilder(true, false);
        wikiPage.render(htmlSerializer);
        if (editor.undoRedoHandler != null) {
            editor.undoRedoHandler.snapshot();
        }
        editor.insertHTML(htmlSerializer.toString());
    }

    /**
     * Replaces top-level paragraphs of the parsed page with their children.
     * 
     * @param wikiPage
     */
    private void removeParagraphs(WikiPage wikiPage) {
        List<WikiNode> oldChildren = new ArrayList<WikiNode>();
        // Copied first because the page's child list is cleared on the next line.
        oldChildren.addAll(wikiPage.getChildren());
        wikiPage.removeAllChildren();
        // Order is kept: a paragraph's children take its place among the other top-level nodes.
        for (WikiNode child : oldChildren) {
            if (child instanceof WikiParagraph) {
                wikiPage.addChildren(child.getChildren());
            } else {
                wikiPage.addChild(child);
            }
        }
    }


    
}
