/*
 * Event registration for the rich-text editor. It adds keyboard, mouse, focus, blur, clipboard,
 * scroll, resize, control-select and DOM change events to the click registration it inherits. Most
 * methods take an HtmlEventHandler and return nothing.
 */
package com.cydevia.alm.shared.widget.input;

import org.jetbrains.annotations.NotNull;

public interface SharedRichTextAreaHandlers extends SharedRichTextHandlers {

    void addKeyDownHandler(@NotNull HtmlEventHandler handler);

    void addKeyUpHandler(@NotNull HtmlEventHandler handler);

    void addKeyPressHandler(@NotNull HtmlEventHandler handler);

    void addMouseDownHandler(@NotNull HtmlEventHandler handler);

    void addMouseUpHandler(@NotNull HtmlEventHandler handler);

    void addMouseMoveHandler(@NotNull HtmlEventHandler handler);

    void addFocusHandler(@NotNull HtmlEventHandler handler);

    void addBlurHandler(@NotNull HtmlEventHandler handler);

    void setContextMenuHandler(@NotNull HtmlEventHandler handler);

    void setScrollHandler(@NotNull HtmlEventHandler handler);

    void addDOMCharacterDataModifiedHandler(@NotNull HtmlEventHandler handler);

    void addDOMNodeInsertedHandler(@NotNull HtmlEventHandler handler);

    void addDOMNodeRemovedHandler(@NotNull HtmlEventHandler handler);

    void setControlSelectHandler(@NotNull HtmlEventHandler handler);

    void setResizeEndHandler(@NotNull HtmlEventHandler handler);

    void setCopyHandler(@NotNull HtmlEventHandler handler);

    void setCutHandler(@NotNull HtmlEventHandler handler);

    void setPasteHandler(@NotNull HtmlEventHandler handler);



    /**
     * Unlike the other registrations, this one returns a boolean and has a matching remove method.
     */
    boolean addDomMutationHandler(@NotNull DomMutationHandler handler);
    
    void removeDomMutationHandler(@NotNull DomMutationHandler handler);

    /**
     * Takes no arguments and belongs with the DOM mutation handler methods above it.
     */
    void handleDomMutationRecords();

    /**
     * Takes a flag, so the same method switches DOM event ignoring both on and off.
     */
    void ignoreDomEvents(boolean ignore);

}
