/*
 * Declares a JavaScript-side HTML builder contract on top of IHTMLBuilder, with one method family
 * per element kind. Most families have overloads that take handlers either as a list of
 * HandlerReference or as three separate click, mouse-over and mouse-out references. Some overloads
 * also add style, height or width arguments.
 */
package com.cydevia.reina.web.js.html;

import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.HasEncodedUrl;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for HTML building. The aim of all these appendXXXStart methods is
 * to create opening part of the HTML element with its properties and to return
 * the rest to a caller. After some stuff follows a content which should be
 * appended to the returned string. Then there is a call to appendElementEnd
 * method which closes the element.
 */
public interface IHTMLJsBuilder extends IHTMLBuilder
{
    ///////////////////
    //Common elements//
    ///////////////////
    String appendElementStart(String tagName, String id, String cssClass, String align,
            boolean indent, List<HandlerReference> handlers);
    
    /**
     * Only the tag name is required, and every other argument may be null. The return value is
     * nullable, so callers must check it before appending content to it. Among the
     * appendElementStart overloads, only this one takes an inline style.
     */
    @Nullable String appendElementStart(@NotNull String tagName, @Nullable String id, @Nullable String cssClass, @Nullable String align,
                                        boolean indent, @Nullable List<HandlerReference> handlers, @Nullable String style);

    /**
     * Takes the three common handlers as separate HandlerReference arguments instead of a list, so
     * click and hover handlers can be passed without building a list.
     */
    String appendElementStart(String tagName, String id, String cssClass, String align,
            boolean indent, HandlerReference onClickHandler,
            HandlerReference onMouseOverHandler,
            HandlerReference onMouseOutHandler);

    //////////
    //Common//
    //////////
    String appendHyperlinkStart(HasEncodedUrl url, String text, String cssClass,
            String align, boolean indent, List<HandlerReference> handlers);

    /**
     * Same as the HasEncodedUrl overload, but takes the link target as a plain string.
     */
    String appendHyperlinkStart(String url, String text, String cssClass,
                                String align, boolean indent, List<HandlerReference> handlers);

    //Table
    String appendTable(String id, String cssClass, String align, String width,
            boolean indent, List<HandlerReference> handlers);

    /**
     * Adds a height argument to the list-based table overload.
     */
    String appendTable(String id, String cssClass, String align, String width,
                       String height, boolean indent, List<HandlerReference> handlers);

    /**
     * Table variant with the three handlers passed individually and no height argument.
     */
    String appendTable(String id, String cssClass, String align, String width,
                       boolean indent, HandlerReference onClickHandler,
                       HandlerReference onMouseOverHandler,
                       HandlerReference onMouseOutHandler);

    //Cells
    String appendCellStart(String id, String cssClass, String type, String align,
                           String valign, String width, boolean indent, List<HandlerReference> handlers);

    //Images
    String appendImage(String id, String cssClass, String width, String height,
            boolean indent, List<HandlerReference> handlers);

    /**
     * Image overload with click, mouse-over and mouse-out handlers passed individually rather than
     * as a list.
     */
    String appendImage(String id, String cssClass, String width, String height,
            boolean indent, HandlerReference onClickHandler,
            HandlerReference onMouseOverHandler,
            HandlerReference onMouseOutHandler);

    /**
     * Replaces the indent flag with an inline style string; the handlers are still passed
     * individually.
     */
    String appendImage(String id, String cssClass, String width, String height,
                       String style, HandlerReference onClickHandler,
                       HandlerReference onMouseOverHandler,
                       HandlerReference onMouseOutHandler);

    //Input
    String appendInput(String id, String cssClass, String align, String size,
            String value, boolean password, boolean readOnly, int maxLength,
            boolean disabled, String promptId, List<HandlerReference> handlers);

    /**
     * Same as the previous input overload, plus an optional inline style placed before the handler
     * list.
     */
    String appendInput(String id, String cssClass, String align, String size,
            String value, boolean password, boolean readOnly, int maxLength,
            boolean disabled, String promptId, @Nullable String style, List<HandlerReference> handlers);

    /**
     * Takes width, height and style in place of the password, readOnly and maxLength arguments, so
     * callers of this overload cannot pass those three options.
     */
    String appendInput(String id, String cssClass, String align, String size,
            String value, String width, String height, String style,
            boolean disabled, String promptId, List<HandlerReference> handlers);

    //Checkbox
    String appendCheckBox(String id, String cssClass, String align, boolean checked,
            boolean indeterminated, boolean disabled, List<HandlerReference> handlers);

    //Radio button
    String appendRadio(String id, boolean selected, String align, List<HandlerReference> handlers);

    //Form
    String appendFormStart(String id, String cssClass, String action, String paramString,
            String lastOp, boolean disabled, List<HandlerReference> handlers);

    //Frames
    @Deprecated
    String appendIFrameStart(String id, String cssClass, String type, String align,
            String valign, String width, int param, boolean disabled,
            List<HandlerReference> handlers);

    /**
     * Takes the frame source as an EasyURL and drops the type argument; this is the non-deprecated
     * alternative to the overload above it.
     */
    String appendIFrameStart(String id, EasyURL url, String cssClass, String align,
            String valign, String width, int param, boolean disabled,
            List<HandlerReference> handlers);
    
    //TextArea
    String appendTextarea(String id, String cssClass, String tooltip, String align, 
        String rows, String cols, String overflow, String value, boolean disabled, List<HandlerReference> handlers);
}
