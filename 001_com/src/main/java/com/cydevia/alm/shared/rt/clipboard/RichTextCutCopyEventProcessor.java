/*
 * Builds the content for a cut or copy. processBefore syncs the editor to the model, creates a
 * temporary clipboard container, fills it with a clone of the selection, cleans that clone, and
 * moves the selection onto it. The container then supplies the HTML and plain text for the
 * clipboard. These are either written into the event, copied directly by tryExecuteManually, or
 * copied by the browser from the moved selection. Subclasses supply the type, execCommand,
 * processAfter and dispose, and the cut and copy handlers release the container in dispose.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaptionParagraph;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.reina.web.js.util.ClipboardTool;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RichTextCutCopyEventProcessor implements ClipboardCutCopyEventProcessor
{
    @NotNull
    protected final RichTextEditor editor;
    
    @NotNull
    protected final RteEventContext eventContext;
    
    /**
     * Null until processBefore succeeds. The clipboard getters and tryExecuteManually read it
     * without a null check, so they need processBefore to have returned true.
     */
    protected HtmlElement clipboardContainer;
    
    public RichTextCutCopyEventProcessor(@NotNull final RichTextEditor editor, @NotNull final RteEventContext eventContext)
    {
        
        this.editor = editor;
        this.eventContext = eventContext;
    }
    
    @Override
    public boolean processBefore()
    {
        editor.copyValueToModel();
        final HtmlElement newClipboardContainer = eventContext.createClipboardContainer();
        // No container could be created; returning false makes the helper cancel the event or skip
        // the exec step.
        if (newClipboardContainer == null)
        {
            return false;
        }
        clipboardContainer = newClipboardContainer;
        copySelectionContentToContainer();
        processContainerContent();
        // With the selection on the container, a native cut or copy picks up the cleaned clone
        // instead of the original content.
        eventContext.setSelectionToClipboardContainer();
        
        GWT.log("processBeforeImpl cut copy end: " + clipboardContainer.getInnerHtml());
        return true;
    }
    
    private void copySelectionContentToContainer()
    {
        // When the selection's common ancestor is a caption paragraph, the range is widened with
        // extendBoundaries before cloning. The clone is appended to the container, and the
        // document itself is left untouched.
        HtmlRange range = eventContext.getSelection();
        if (RichTextCaptionParagraph.is(range.analyze().getCommonAncestorContainer()))
        {
            range = range.extendBoundaries();
        }
        final ReadOnlyStrictList<HtmlNode> clonedContents = range.execute().cloneContents();
        clipboardContainer.getChildNodes().addAll(clonedContents);
    }
    
    private void processContainerContent()
    {
        // Order matters: the fragment cleanUp runs first, then zero-width spaces are stripped, and
        // finally SourceOfPasteProviderImpl records the current object reference in the container.
        new RichTextFragment(new RichTextNodeFactory(clipboardContainer), new SimpleRichTextChildNodesProxy(clipboardContainer)).cleanUp();
        removeZws(clipboardContainer);
        SourceOfPasteProviderImpl.addSourceInfo(clipboardContainer, editor.getCurrentObjectReference());
        
    }
    
    static void removeZws(@NotNull final HtmlElement clipboardContainer)
    {
        clipboardContainer.findDescendant(new ModelNodeSelector<HtmlNode>()
        {
            
            @Override
            public boolean matches(@NotNull final HtmlNode node)
            {
                if (node.isText())
                {
                    final HtmlText text = node.asText();
                    final String data = text.getData();
                    if (data.contains("\u200b"))
                    {
                        text.setData(data.replace("\u200b", ""));
                    }
                }
                return false;
            }
        });
    }
    
    @Override
    public boolean tryExecuteManually(@Nullable final String htmlToPaste)
    {
        // Ignores htmlToPaste and copies the container's text and HTML through ClipboardTool; the
        // result tells the helper whether this fallback worked.
        return ClipboardTool.copyTextToClipBoardDirectly(clipboardContainer.getInnerText(), clipboardContainer.getInnerHtml());
    }
    
    @Override
    @NotNull
    public String getHtmlForClipboard()
    {
        return clipboardContainer.getInnerHtml();
    }
    
    @Override
    @NotNull
    public String getTextForClipboard()
    {
        return clipboardContainer.getInnerText();
    }
    
    /**
     * Same rule as the helper's isChrome: Chrome but not Edge on the client, browser type alone
     * elsewhere.
     */
    protected boolean isChrome()
    {
        final boolean isChromeOrEdge = eventContext.getUiContext().browserType().isChrome();
        if (GWT.isClient())
        {
            if (isChromeOrEdge && !JSUtil.isEdge)
            {
                return true;
            }
            return false;
        }
        return isChromeOrEdge;
    }
    
}
