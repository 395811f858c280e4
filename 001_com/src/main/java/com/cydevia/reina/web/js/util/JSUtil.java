/*
 * Static helpers for browser-side DOM work in a GWT client: browser detection, element removal and
 * visibility, sizes and positions, scrolling, window opening, input focus, event and modifier-key
 * checks, and IE selection calls. A static initializer reads the browser type, user agent and
 * platform once. It stores flags that the helpers then consult to choose between IE-specific and
 * standard DOM APIs. The scroll helpers build on getOffsetTop, which sums offsets up to a scroll
 * container.
 */
package com.cydevia.reina.web.js.util;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSUtil {
    
    static final String REVISION_URL_PARAM = "revision=";
    
    public static final boolean isMSIE;
    public static final boolean isMSIE11;
    public static final boolean isFF;
    public static final boolean isChrome;
    public static final boolean isEdge;

    @Deprecated
    public static final boolean isFF5;
    public static int browserVersion;
    public static final boolean isMacPlatform;

    static {
        final String browserType = CydeviaGWTUtil.getBrowserType();
        // isMSIE covers every browser type beginning with "ie", IE11 included, so code that must
        // exclude IE11 also checks isMSIE11.
        isMSIE = browserType != null && browserType.startsWith("ie");
        isMSIE11 = browserType != null && browserType.startsWith("ie11");
        isFF = getUserAgent().indexOf("Firefox") > 0;
        isFF5 = getUserAgent().indexOf("Firefox/5") > 0;
        // The GWT browser type "safari" is what sets isChrome here.
        isChrome = "safari".equals(browserType);
        isEdge = getUserAgent().contains("Edge/");

        if (isMSIE) {
            // IE always gets 7. Firefox gets 3, 2 or 0. Chrome gets the number after "Chrome/", or
            // 0 if that is absent. Any other browser gets -1.
            browserVersion = 7;
        } else {
            if (isFF) {
                final String userAgent = getUserAgent();
                if (userAgent.indexOf("Firefox/3") > 0) {
                    browserVersion = 3;
                } else if (userAgent.indexOf("Firefox/2") > 0) {
                    browserVersion = 2;
                } else {
                    browserVersion = 0;
                }
            } else {
                if (isChrome){
                    final RegExp RE_CHROME_VER = RegExp.compile("Chrome/(\\d+)");
                    final MatchResult matchResult = RE_CHROME_VER.exec(getUserAgent());
                    // For a user agent containing "Chrome/NN", group 1 holds the digits NN.
                    browserVersion = matchResult != null ? Integer.parseInt(matchResult.getGroup(1)) : 0;
                } else{
                    browserVersion = -1;
                }
            }
        }

        // Lets isPlatformCtrlOnly treat Cmd as the shortcut modifier on Mac.
        isMacPlatform = getPlatform().indexOf("Mac") >= 0;
    }

    private native static String getUserAgent()
    /*-{
        return navigator.userAgent;
    }-*/;

    public static void removeChild(Element child) {
        final String tagName = child.getTagName();
        // On IE, non-table elements are moved into a hidden div and destroyed by clearing its
        // HTML. Table, tr, td and th elements are detached from their parent directly, as on other
        // browsers.
        if (isMSIE
                && (!"table".equalsIgnoreCase(tagName))
                && (!"tr".equalsIgnoreCase(tagName))
                && (!"td".equalsIgnoreCase(tagName))
                && (!"th".equalsIgnoreCase(tagName))) {
            // The bin is created once, hidden, appended to the body, and then reused for every
            // later removal.
            if (garbageBin == null) {
                garbageBin = Document.get().createDivElement();
                garbageBin.getStyle().setDisplay(Style.Display.NONE); 
                Document.get().getBody().appendChild(garbageBin);
            }                                    
            garbageBin.appendChild(child);
            garbageBin.setInnerHTML("");            
        } else {
            if ((child != null) && (child.getParentElement() != null)) {
                child.getParentElement().removeChild(child);
            }
        }
        // Runs after either branch, once the element has left the document.
        JSContext.deleteObject(child);
    }

    public static void removeAllChildren(Element node) {
        node.setInnerHTML("");
    }

    /**
     * Hiding sets an inline display of none. Showing removes the inline property, so the cell
     * returns to its stylesheet or default display rather than a forced value. A null cell is
     * ignored; showTr and showTable follow the same rules.
     */
    public native static void showTd(TableCellElement cell, boolean show) /*-{
        if (!cell)
            return;
        if (@com.cydevia.reina.web.js.util.JSUtil::isMSIE) {
            if (show)
                cell.style.removeAttribute("display");
            else
                cell.style.setAttribute("display", "none");
        } else {
            if (show)
                cell.style.removeProperty("display");
            else 
                cell.style.setProperty("display", "none", "");
        }
    }-*/;

    public native static void showTr(TableRowElement row, boolean show) /*-{
        if (!row)
            return;
        if (@com.cydevia.reina.web.js.util.JSUtil::isMSIE) {
            if (show)
                row.style.removeAttribute("display");
            else
                row.style.setAttribute("display", "none");
        } else {
            if (show)
                row.style.removeProperty("display");
            else 
                row.style.setProperty("display", "none", "");
        }
    }-*/;

    public native static void showTable(Element table, boolean show) /*-{
   		if (!table)
   			return;
       if (@com.cydevia.reina.web.js.util.JSUtil::isMSIE) {
           if (show)
               table.style.removeAttribute("display");
           else
            table.style.setAttribute("display", "none");
       } else {
           if (show)
               table.style.removeProperty("display");
           else 
            table.style.setProperty("display", "none", "");
       }
   }-*/;

    /**
     * @param property e.g. "padding-top"
     * @return e.g. "0px"
     */
    public native static String getComputedStyle(Element element, String property) /*-{
        if (@com.cydevia.reina.web.js.util.JSUtil::isMSIE) {
            property = property.replace( /\-(\w)/g, function (all, letter) {
                return letter.toUpperCase();
            });

            return element.currentStyle[property];
        } else { 
            return element.ownerDocument.defaultView.getComputedStyle(element,null).getPropertyValue(property);
        }
    }-*/;

    public static class Dimension {
        public int width;
        public int height;
    };

    /**
     * Returns null when no element has this id or the element has no parent.
     */
    public static Dimension getDimensionsOfParent(String id, boolean scroll) {
        final Element node = Document.get().getElementById(id);
        if ((node != null) && (node.getParentElement() != null)) {
            return getDimensions(node.getParentElement(), scroll);
        } else {
            return null;
        }
    }

    public static Dimension getDimensions(Element obj, boolean scroll) {
        final Dimension d = new Dimension();
        // Scroll sizes include overflowing content; offset sizes cover only the rendered box.
        if (scroll) {
            d.height = obj.getScrollHeight();
            d.width = obj.getScrollWidth();        	
        } else {
            d.height = obj.getOffsetHeight();
            d.width = obj.getOffsetWidth();        	
        }
        return d;
    }

    public static class Point {
        public Point() {
        }
        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
        public int x;
        public int y;
    };

    public static Point getElementPosition(Element element, boolean considerScroll) {
        Point point = new Point();
        int left = 0;
        int top = 0;
        Element e1 = element;
        Element e2 = element;
        
        int offsetLeft = 0;
        int offsetTop = 0;
        // Summing offsets along the offsetParent chain gives the position relative to the
        // document.
        while (e2 != null) {
        	offsetLeft += e2.getOffsetLeft();
        	offsetTop += e2.getOffsetTop();
        	e2 = e2.getOffsetParent();
        }
        left = offsetLeft;
        top = offsetTop;
        if (considerScroll) {
            // Scroll is subtracted for every DOM ancestor, not only for offset parents. Example:
            // offsets summing to 150 inside a container scrolled down by 30 give y = 120.
            while (e1 != null) {
                if (e1.getScrollTop() > 0) {
                    top -= e1.getScrollTop();
                }
                if (e1.getScrollLeft() > 0) {
                    left -= e1.getScrollLeft();
                }
                e1 = e1.getParentElement();
            }
        }
        point.x = left;
        point.y = top;
        return point;
    }

    public static void scrollIntoView(Element parent, Element target) {
        try{
            int scrollTop = parent.getScrollTop();
            int parentHeight = parent.getOffsetHeight();
            int scrollBottom = parent.getScrollTop() + parentHeight;
            int top = getOffsetTop(parent,target);
            int bottom = top + target.getOffsetHeight();
            // Scrolls only when the target is partly outside the visible band, and then aligns its
            // top with the container's top. Example: scrollTop 100 and height 200 show 100 to 300;
            // a target at 320 with height 20 ends at 340, so scrollTop becomes 320.
            if ((top < scrollTop) || (bottom > scrollBottom)) {
                parent.setScrollTop(top);
            }
        } catch (JavaScriptException e){
            Logger.debug("Error in scrollIntoView", e);
        }
    }

    public native static void scrollIntoViewNative(Element element, boolean top) /*-{
        element.scrollIntoView(top);
    }-*/;

    public static void scrollTo(Element parent, Element target) {
        scrollTo(parent,target, 0);
    }

    public static void scrollTo(Element parent, Element target, int offset) {
        try {
            int top = getOffsetTop(parent,target);
            // offset leaves that many pixels visible above the target.
            top = top - offset;
            parent.setScrollTop(top);
        } catch (JavaScriptException e) {
            Logger.error("Error in scrollTo", e);
        }
    }

    public static void scrollTo(Document parent, Element target) {
        try{
            // Places the target a quarter of the viewport below the top, for example 200 px for a
            // client height of 800.
            int offset = parent.getClientHeight()/4;

            //it is a solution for IE body
            if(isMSIE) {
                // On IE the scroll is applied to the body's parent element, the html element,
                // instead of the document.
                scrollTo(parent.getBody().getParentElement(), target, offset);
            }
            else{
                int top = getOffsetTop(parent,target);
                top = top - offset;
                parent.setScrollTop(top);
            }
        } catch (JavaScriptException e){
            Logger.error("Error in scrollTo", e);
        }
    }

    /**
     * A null or empty features string takes the two-argument open, because an empty string is
     * falsy in JavaScript.
     */
    private native static void openInWindowNative(String url, String target, String features) /*-{
        if (!features)
            $wnd.open(url, target);
        else
            $wnd.open(url, target, features);
    }-*/;

    public static void openInWindow(@NotNull final String url, @NotNull final String target, @Nullable final String features) {
        openInWindowNative(url, target, getFeatures(features));
    }

    public static void openInNewWindow(String url) {
        openInWindowNative(url, "_blank", getFeatures(null));
    }
    
    public static void openInNewWindow(String url, String features) {
        openInWindowNative(url, "_blank", getFeatures(features));
    }
    
    private static String getFeatures(final String features) {
        // On IE, null features become a list that turns on the toolbar, location, status, menu
        // bar, scroll bars and resizing. Elsewhere null passes through unchanged.
        if (features == null && isMSIE) {
            return "toolbar=yes,location=yes,status=yes,menubar=yes,scrollbars=yes,resizable=yes";
        }
        return features;
    }

    public static ArrayList<String> splitStringToList(String str, String splitStr){
        final ArrayList<String> result = new ArrayList<String>(); 
        if (str != null && str != "") {
            // splitStr is a regular expression under String.split, and trailing empty strings are
            // dropped, so "a,b,," split on "," gives [a, b]. A null str yields an empty list.
            final String[] splited = str.split(splitStr);
            for (String string : splited) {
                result.add(string);
            }
            return result;
        } 
        
        return result;
    }

    public static void focusInputElement(InputElement input) {
        if (input == null)
            return;
        try {
            // IE before 11 focuses and selects at once. Other browsers defer to a zero-delay
            // timeout that selects the whole value and then focuses. Script errors are swallowed.
            if (isMSIE && !isMSIE11)
                ieInputFocus(input);
            else 
                ffInputFocus(input);
        } catch (JavaScriptException e) {

        }
    }

    private native static void ieInputFocus(InputElement input) /*-{
        input.focus();
        input.select();
    }-*/;
    
    private native static void ffInputFocus(InputElement input) /*-{
        setTimeout(function() {
            input.setSelectionRange(0,input.value.length);
            input.focus();
        },0);
    }-*/;

    public static String joinListToString(List<String> list, String separatorStr) {
        String result = "";
        if (list != null) {
            boolean first = true;
            for (String str : list) {
                // The separator goes before every item but the first, so [a, b, c] with ", " gives
                // "a, b, c". A null or empty list gives "".
                if (first)
                    first = false;
                else
                    result += separatorStr;
                result += str;
            }
            return result;
        } else 
            return result;
    }
    
    public static int getOffsetTop(Node scrollContainer, Element node) {
    	// Walks DOM parents until the next parent is scrollContainer. An ancestor's offsetTop is
    	// added only when its offsetParent differs from the previous one's, so each offset-parent
    	// step counts once. If the container is not an ancestor, the walk runs to the root; on a
    	// script error the partial sum is returned.
    	int offsetTop = node.getOffsetTop();
        Element offsetP;

    	try{
    		offsetP = node.getOffsetParent();

    		while(node != null 
    				&& node.getParentElement() != null
    				&& node.getParentElement() != scrollContainer){

    			node = node.getParentElement();
    			if(node != null){
    				if (offsetP != node.getOffsetParent()){
    					offsetTop += node.getOffsetTop();
    				}
    				offsetP = node.getOffsetParent();
    			}
    		}
    	}
    	catch(JavaScriptException e){
    		
    	}
    	
    	return offsetTop;
    }

    public native static String fromCharCode(int charCode) /*-{
        return String.fromCharCode(charCode);
    }-*/;
    
    public static boolean is1024resolution()
    {
    	// Measures the body's rendered width rather than the screen, so a narrow window also
    	// counts.
    	if(Document.get().getBody().getOffsetWidth() <= 1024)
    		return true;
       
       return false;
    }
    
    /**
     * Cancels the default action and also stops bubbling. The else branch sets the IE properties
     * for browsers that lack preventDefault.
     */
    public static native void stopEventPropagation(Event richTextAreaEvent) /*-{
        if (richTextAreaEvent.preventDefault) {
            richTextAreaEvent.preventDefault();
            richTextAreaEvent.stopPropagation();
        }
        else {
            richTextAreaEvent.returnValue = false;
            richTextAreaEvent.cancelBubble = true;
        }
    }-*/;

    /**
     * True if the default was prevented, or if both IE flags were set the way stopEventPropagation
     * sets them.
     */
    public static native boolean hasEventStoppedPropagation(Event richTextAreaEvent) /*-{
        return richTextAreaEvent.defaultPrevented
            || (richTextAreaEvent.returnValue == false && richTextAreaEvent.cancelBubble == true);
    }-*/;
    
    public static native void insertIEHTML(Document doc, String html) /*-{
        doc.execCommand('insertHTML', false, html);
    }-*/;
    
    public static native void insertIEHTMLRange(Object range, String html) /*-{
        range.pasteHTML(html);
    }-*/;
    
    /**
     * Paired with moveToBM on the IE selection API: the bookmark saved here is passed back later
     * to restore the caret, collapsed to its start. Failures return null here and are ignored
     * there.
     */
    public static native Object getBookMark(Document doc) /*-{
        try {
            return doc.selection.createRange().getBookmark();
        } catch (e) {
            return null;
        }
    }-*/;
    
    public static native void moveToBM(Document doc, Object bookmark) /*-{
        try {
            var range = doc.body.createTextRange();
            if (range)
                range.moveToBookmark(bookmark);
            range.collapse(true);
            range.select();
        } catch (e) { 
        }
    }-*/;    
    
    public static String getInnerText(Element node) {
        return node.getInnerText();
    }
      
    public static void setInnerText(Element node, String text) {
        node.setInnerText(text);
    }    
    
    public static boolean isSomeParentThisNode(Node searchForNode, Node searchParentOfThis) {
        
        if (searchForNode == null)
            return false;
        
        BodyElement b = Document.get().getBody();       
        // The walk starts at searchParentOfThis itself, so a node counts as its own parent. The
        // body stops the walk and is never matched, so passing the body as searchForNode gives
        // false.
        while ((searchParentOfThis != null) && (searchParentOfThis != b)) {
            if (searchParentOfThis == searchForNode)
                return true;
            searchParentOfThis = searchParentOfThis.getParentElement();
        }
       
        return false;
    }
    
    public static native void setLocationHref(String href) /*-{
        $doc.location=href;
    }-*/;
    
    private static native int event_which(Event event)
    /*-{
        return event.which;
    }-*/;

    private static native int event_keyCode(Event event)
    /*-{
        return event.keyCode;
    }-*/;

    public static int getCharCode(Event event){
        // IE reports the character in keyCode, other browsers in which.
        return isMSIE ? event_keyCode(event) : event_which(event);
    }

    private static native String getPlatform()
    /*-{
        return navigator.platform;
    }-*/;

    public static boolean isPlatformCtrlOnly(Event event){
        if (isMacPlatform) {
            // On Mac only Cmd (meta) may be held; elsewhere only Ctrl may be held.
            return (!event.getAltKey() && !event.getCtrlKey() && event.getMetaKey() && !event.getShiftKey());
        } else {
            return (!event.getAltKey() && event.getCtrlKey() && !event.getMetaKey() && !event.getShiftKey());
        }
    }

    public static boolean isNoneMetaKey(Event event){
        return !event.getAltKey() && !event.getCtrlKey() && !event.getMetaKey() && !event.getShiftKey();
    }
    
    //NULL to do default action, TRUE to open url in a new window
    @Nullable
    public static Boolean shouldOpenNewWindow(@NotNull final Event event, final int button) {
        if (button == Event.BUTTON_MIDDLE) {
            return true;
        } else if (button == Event.BUTTON_LEFT) {
            // A left click yields true or false, never null, so without the platform shortcut key
            // the result is false. Buttons other than left and middle get null.
            return isPlatformCtrlOnly(event);
        }
        return null;
    }

    // Hidden container into which removed elements are moved and cleared in IE
    private static DivElement garbageBin;
}
