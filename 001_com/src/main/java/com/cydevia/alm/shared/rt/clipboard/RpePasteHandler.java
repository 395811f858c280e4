/*
 * Paste handling for the RPE editor, built on the common paste processor. The processor sizes the
 * clipboard container as a copy does, turns top-level DLE heading divs into h6 elements during
 * low-level cleaning, and after each pasted part loads RPE widgets or sets a table width from its
 * macro parameters. Redo runs those after-paste steps again over the remembered parts.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.RpeWidgetsLazyLoader;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.TablePart;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.portal.shared.wiki.WikiEditHelper;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RpePasteHandler extends CommonPartClipboardHandler<RpeEventContext> {

    public RpePasteHandler(@NotNull RpeModel rpeModel, 
                @NotNull RichTextClipboardHandlerHelper clipboardHelper,
                @NotNull SharedRichTextArea area) {
        super(rpeModel, clipboardHelper, area);
    }

    @Override
    protected void handle(@NotNull AbstractEvent<RpeEventContext> event) {
        // A new Processor per event keeps each paste's state separate.
        helper.handle(event.getBasicEvent(), event.getEventContext(), new Processor(event, area));
    }

    @Override
    @NotNull
    protected RpeModel getModel() {
        return (RpeModel) super.getModel();
    }

    private final class Processor extends CommonPasteEventProcessor<RpeEventContext> {
        
        public Processor(@NotNull AbstractEvent<RpeEventContext> event, @NotNull SharedRichTextArea area) {
            super(event, area);
        }

        @Override
        public boolean processBefore() {
            boolean result = super.processBefore();
            RpeCopyHandler.setClipboardContainerWidth(clipboardContainer, eventContext);
            return result;
        }

        @Override
        protected void processAfterSimple(@NotNull CommonCommandTransaction transaction) {
            cleanUpClipboardContainerSimple();
            insertElementContentAtCursor(transaction, clipboardContainer);
        }

        @Override
        protected void afterPaste(@NotNull CommonRichTextPart part) {
            // The two checks are independent: RPE parts get their widgets loaded, table parts get
            // a width.
            if (part instanceof RpePart) {
                new RpeWidgetsLazyLoader(getModel()).loadWidgetsForPart(eventContext, (RpePart) part);
            }
            if (part instanceof TablePart) {
                fixTableWidth((TablePart)part);
            }
        }
        
        private void fixTableWidth(@NotNull TablePart part) {
            HtmlElement element = part.getElement();
            // Parameters come from the element id; if they cannot be parsed, or the macro name is
            // not "table" after trimming, the width is left as it is.
            Map<String, String> params = WikiEditHelper.parseParamsFromId(element.getId());
            if (params == null) {
                return;
            }
            String macroName = params.get("name");
            if (StringUtils.areEqualTrimmed(macroName, "table")) {
                WikiMacro tableMacro = new WikiMacro(params);
                Map<String, String> tableMacroParams = tableMacro.parseParametersAsNamed();
                String width = tableMacroParams.get("width");
                // A blank or missing width falls back to 80%; a width parameter of 500px gives the
                // style width 500px.
                if (StringUtils.isEmptyTrimmed(width)) {
                    width = "80%";
                }
                element.getStyle().setProperty("width", width);
            }            
        }

        @Override
        protected void redoSideEffects(@NotNull CommonEventContextWithParts context) {
            // parts is inherited and may be null, in which case redo does nothing; otherwise
            // afterPaste runs again for each part.
            if (parts != null) {
                for (CommonRichTextPart part : parts) {
                    afterPaste(part);
                }
            }
        }

        @Override
        @NotNull
        protected CommonPartPasteContext<RpeEventContext> createPasteContext(@NotNull SourceOfPasteProvider sourceProvider) {
            return new RpePasteContext(eventContext, sourceProvider);
        }
        
        @Override
        protected void lowLevelCleaning() {
            // A copy of the child list is iterated, since replacing a heading changes the
            // container's children.
            StrictListImpl<HtmlNode> elements = new StrictListImpl<HtmlNode>(clipboardContainer.getChildNodes()); //can be modified
            for (HtmlNode node : elements) {
                if (convertHighLevelHeading(node)) {
                }
            }
        }

        private boolean convertHighLevelHeading(@NotNull HtmlNode node) {
            // Only a DLE heading that is a div is replaced, by a new h6 element; any other node is
            // left as it is and false is returned.
            if (HeadingPart.isDleHeading(node)) {
                HtmlElement element = node.asElement();
                if (element.is().div()) {
                    HtmlUtils.replaceByAnother(element.createNewElement().h6(), element);
                    return true;
                }
            }
            return false;
        }
        
    }

}
