/*
 * Carries the state of one paste operation: the event context, a source provider, the object
 * pasted into, flags for external work items and image processing, and warnings collected along
 * the way. isFromSameScope compares the current object's scope with the source provider's scope.
 * It is false while no reference is set. Warnings accumulate through addMessage until reset, and
 * getMessage joins them into one text.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.rt.CommonEventContextBase;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextPasteContext<C extends CommonEventContextBase>
{
    @NotNull
    private final C eventContext;
    
    @NotNull
    private final List<String> warningMessages = new ArrayList<String>();
    
    private ModelObjectReference currentReference;
    
    /**
     * Plain flag, false until setCurrentWorkItemExternal sets it.
     */
    private boolean currentWorkItemExternal;
    
    @NotNull
    protected final SourceOfPasteProvider sourceProvider;
    
    /**
     * Images are processed by default; setProcessImages(false) turns this off.
     */
    private boolean processImages = true;
    
    public RichTextPasteContext(@NotNull final C eventContext, @NotNull final SourceOfPasteProvider sourceProvider)
    {
        this.eventContext = eventContext;
        this.sourceProvider = sourceProvider;
    }
    
    @NotNull
    public C getEventContext()
    {
        return eventContext;
    }
    
    @Nullable
    public ModelObjectReference getCurrentObjectReference()
    {
        return currentReference;
    }
    
    @Nullable
    public WorkItemReference getCurrentWorkItemReference()
    {
        // Null when no reference is set or the reference is not a work item.
        return currentReference instanceof WorkItemReference ? (WorkItemReference) currentReference : null;
    }
    
    public void setCurrentObjectReference(@Nullable final ModelObjectReference value)
    {
        currentReference = value;
    }
    
    public boolean isCurrentWorkItemExternal()
    {
        return currentWorkItemExternal;
    }
    
    public void setCurrentWorkItemExternal(final boolean value)
    {
        currentWorkItemExternal = value;
    }
    
    public boolean isFromSameDocument()
    {
        // Always true here; the method is not final, so subclasses can override it.
        return true;
    }
    
    public boolean isFromSameScope()
    {
        if (currentReference == null)
        {
            return false;
        }
        // A reference is needed to know its scope, so an unset reference never counts as the same
        // scope.
        return currentReference.scope().equals(sourceProvider.getSourceScope());
    }
    
    @NotNull
    public SourceOfPasteProvider getSourceProvider()
    {
        return sourceProvider;
    }
    
    public void addMessage(@NotNull final String message)
    {
        warningMessages.add(message);
    }
    
    @Nullable
    public String getMessage()
    {
        // Returns null rather than an empty string when there are no warnings, so callers can test
        // for null.
        if (warningMessages.isEmpty())
        {
            return null;
        }
        
        final StringBuilder message = new StringBuilder();
        
        for (final String warningMessage : warningMessages)
        {
            // Each warning is followed by a newline, the last one included: "A" and "B" give
            // "A\nB\n".
            message.append(warningMessage).append("\n");
        }
        
        return message.toString();
    }
    
    public void reset()
    {
        // Clears only the warnings; the reference and both flags keep their values.
        warningMessages.clear();
    }
    
    public void setProcessImages(final boolean process)
    {
        processImages = process;
    }
    
    public boolean isProcessImages()
    {
        return processImages;
    }
}
