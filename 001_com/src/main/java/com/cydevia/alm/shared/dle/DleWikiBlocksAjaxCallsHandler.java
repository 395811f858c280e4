/*
 * Watches XWiki AJAX call messages to find when a burst of calls begins and ends, so that wiki
 * block parts can react. A counter of started calls drives two delayed steps. On the first start,
 * it records node references to every WikiBlockPart element. When the count falls back to zero, it
 * revisits those blocks and reports any that changed to the changes detector. Each step runs 500
 * ms after it is scheduled, does nothing if the view is no longer attached, and runs inside the
 * model's event context.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.DleChangesDetector;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.readonly.WikiBlockPart;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWikiBlocksAjaxCallsHandler
{
    @NotNull
    private final DleModel model;
    /**
     * Calls started and not yet finished. "Finished" messages are ignored while it is zero, so it
     * cannot go below zero.
     */
    private int startedCallsCount;
    @NotNull
    private final StrictList<HtmlNodeReference<HtmlElement, DleEventContext>> wikiBlockElementReferences = new StrictListImpl<HtmlNodeReference<HtmlElement, DleEventContext>>();

    public DleWikiBlocksAjaxCallsHandler(@NotNull DleModel model)
    {
        this.model = model;
    }

    public void handleXwikiAjaxCallMessage(@Nullable String message)
    {
        if (message == null)
        {
            return;
        }
        // Only the step to 1 schedules the snapshot; later starts in the same burst only count.
        // Messages with any other prefix are ignored.
        if (message.startsWith("Started: "))
        {
            ++startedCallsCount;
            if (startedCallsCount == 1)
            {
                model.getUiContext().browserProxy().scheduleTimeout(500, new Runnable()
                {
                    public void run()
                    {
                        firstCallStarted();
                    }
                });
            }
        }
        else if (startedCallsCount > 0 && message.startsWith("Finished: "))
        {
            --startedCallsCount;
            // For example, two starts and two finishes move the count 1, 2, 1, 0, and only the
            // last finish schedules allCallsFinished.
            if (startedCallsCount <= 0)
            {
                model.getUiContext().browserProxy().scheduleTimeout(500, new Runnable()
                {
                    public void run()
                    {
                        allCallsFinished();
                    }
                });
            }
        }
    }

    private void firstCallStarted()
    {
        // The timeout can fire after the editor is detached, and then nothing runs.
        if (!isStillAttached())
        {
            return;
        }

        model.executeInContext().normal(new RunnableInContext<DleEventContext>()
        {
            public void run(@NotNull final DleEventContext context)
            {
                firstCallStartedImpl(context);
            }
        });
    }

    private void firstCallStartedImpl(@NotNull final DleEventContext context)
    {
        wikiBlockElementReferences.clear();
        context.getParts().visitParts(null, null, new PartVisitor<CommonRichTextPart>()
        {
            public boolean visit(@NotNull CommonRichTextPart part)
            {
                if (part instanceof WikiBlockPart)
                {
                    // Node references are stored instead of elements, so each block can be looked
                    // up again after the DOM changes; the list is cleared at the start of each
                    // burst of calls, so it holds only the latest snapshot.
                    wikiBlockElementReferences.add(context.getNodeReference(part.getElement()));
                }
                return true;
            }
        });
    }

    private void allCallsFinished()
    {
        if (!isStillAttached())
        {
            return;
        }

        model.executeInContext().normal(new RunnableInContext<DleEventContext>()
        {
            public void run(@NotNull final DleEventContext context)
            {
                allCallsFinishedImpl(context);
            }
        });
    }

    private void allCallsFinishedImpl(@NotNull final DleEventContext context)
    {
        // A reference whose element no longer resolves, or whose element no longer maps to a
        // WikiBlockPart, is skipped.
        for (HtmlNodeReference<HtmlElement, DleEventContext> elemRef : wikiBlockElementReferences)
        {
            HtmlElement element = elemRef.get(context);
            if (element != null)
            {
                DlePart part = context.getParts().getPartFor(element);
                if (part instanceof WikiBlockPart)
                {
                    // The part reports whether it changed, and only then is the changes detector
                    // told. The cast requires the model's detector to be a DleChangesDetector.
                    boolean changed = ((WikiBlockPart)part).handleXWikiAjaxCallsFinished();
                    if (changed)
                    {
                        ((DleChangesDetector)model.getChangesDetector()).wikiBlockHeightChanged(part);
                    }
                }
            }
        }
    }

    private boolean isStillAttached()
    {
        return model.getUiProxy(model.getUiContext()).isStillAttached();
    }
}
