package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

public class HTMLPopupContainer extends HTMLJsContainerWidget {
    
    
    private static CssBundle CSSB;
    

    /**
     * Lazily creates the bundle and injects its stylesheet only once.
     */
    public static final CSS css(){ 
        if(CSSB==null){ 
            CSSB = (CssBundle)GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        } 
        return CSSB.css(); 
    }
    
    protected interface CssBundle extends ClientBundle { 
        @Source("HTMLPopupContainer.css") CSS css();
    }
    
    public interface CSS extends CssResource {
        String SafeguardCss(); 
        String WorkaroundFrameCss(); 
        String Css();
    }
    
    /*
     * ------------------------------------------------------------
     * Ivars
     * ------------------------------------------------------------
     */
    
    private String cssClass;
    private DivElement container;
    private IFrameElement workaroundFrame;
    /**
     * Negative position and non-positive size values mean unset; the browser's default then
     * applies.
     */
    private int zIndex = 3000;
    private int top = -1;
    private int left = -1;
    private int height = -1;
    private int width = -1;
    private int scrollTop = -1;
    private String htmlContent;
    private List<HandlerReference> handlerReferences;
    private List<HandlerReference> handlerReferencesToRemove;
    private Style.Cursor cursor;
    private boolean doNotUseWorkaroundFrame;
    private boolean showWhenRegistered;
    private Element offsetElement;
    private JSUtil.Point offsetPoint;
    

    /*  ---------------------------------------------------
     *  Setups  
     * ------------------------------------------------------
     */


    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
        if (container != null) {
            // Without an explicit class the default popup class is used.
            container.setClassName((cssClass != null?cssClass:css().Css()).toString());
            updateWorkaroundFrame();
        }
    }
    
    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
        if (container != null) {
            container.getStyle().setZIndex(zIndex);
            updateWorkaroundFrame();
        }
    }

    public void setTop(int top) {
        this.top = top;
        if (container != null) {
            if (top >= 0) {
                container.getStyle().setTop(top, Style.Unit.PX);
            } else {
                container.getStyle().clearTop();
            }
            updateWorkaroundFrame();
        }
    }

    public void setLeft(int left) {
        this.left = left;
        if (container != null) {
            if (left >= 0) {
                container.getStyle().setLeft(left, Style.Unit.PX);
            } else {
                container.getStyle().clearLeft();
            }
            updateWorkaroundFrame();
        }
    }

    public void setHeight(int height) {
        this.height = height;
        if (container != null) {
            if (height > 0) {
                container.getStyle().setHeight(height, Style.Unit.PX);
            } else {
                container.getStyle().clearHeight();
            }
            updateWorkaroundFrame();
        }
    }

    public int getHeight() {
        // While shown, size is measured from the live element; otherwise the last requested value
        // is returned.
        return container != null?container.getOffsetHeight():height;
    }

    public void setWidth(int width) {
        this.width = width;
        if (container != null) {
            Style style = container.getStyle();
            if (style != null) {
                if (width > 0) {
                    style.setWidth(width, Style.Unit.PX);
                } else {
                    style.clearWidth();
                }
            }
            updateWorkaroundFrame();
        }
    }

    public int getWidth() {
        return container != null?container.getOffsetWidth():width;
    }

    public void setScrollTop(int scrollTop) {
        this.scrollTop = scrollTop;
        if (container != null) {
            // Negative scroll offsets are clamped to 0.
            container.setScrollTop(scrollTop > 0?scrollTop:0);
            updateWorkaroundFrame();
        }
    }

    public JSUtil.Point getPosition() {
        if (container != null) {
            return JSUtil.getElementPosition(container, true);
        }
        return new JSUtil.Point(left, top);
    }

    public void setHTMLContent(String content) {
        htmlContent = content;
        if (container != null) {
            container.setInnerHTML(htmlContent);
            updateWorkaroundFrame();
        }
    }

    public void setCursor(Style.Cursor cursor) {
        this.cursor = cursor;
        if (container != null) {
            container.getStyle().setCursor(cursor);
        }
    }

    /**
     * Shown means the container div exists in the document, not that it is visible on screen.
     */
    public boolean isShown() {
        if (container != null) {
            return true;
        }
        return false;
    }

    public void setDoNotUseWorkaroundFrame(boolean doNotUseWorkaroundFrame) {
        this.doNotUseWorkaroundFrame = doNotUseWorkaroundFrame;
    }

    public void show(Element allignObject, PositionOffset positionOffset) {
        // Before registration the request is remembered and repeated by registered() with no
        // alignment object.
        if (isRegisteredWithParents()) {
            if (container == null && Document.get().getBody() != null) {
                // The container is only created once; a second show on a shown popup only
                // refreshes the workaround frame.
                container = Document.get().createDivElement();
                Document.get().getBody().appendChild(container);
                // Stored settings are replayed through the setters so that the style and
                // workaround frame match them.
                setCssClass(cssClass);
                if (height > 0) {
                    setHeight(height);
                }
                if (width > 0) {
                    setWidth(width);
                }
                if (htmlContent != null) {
                    container.setInnerHTML(htmlContent);
                }
                // An alignment object takes priority over stored top and left values.
                if (allignObject != null) {
                    allignToObject(allignObject, positionOffset);
                } else {
                    if (top >= 0) {
                        setTop(top);
                    }
                    if (left >= 0) {
                        setLeft(left);
                    }
                }
                if (scrollTop > 0) {
                    setScrollTop(scrollTop);
                }
                if (zIndex > 0) {
                    setZIndex(zIndex);
                }
                if (cursor != null) {
                    setCursor(cursor);
                }
                if (handlerReferences != null) {
                    for (HandlerReference reference : handlerReferences) {
                        // Stored handlers are attached to the new container and copied so that
                        // hide() can detach them again.
                        setHandler(container, reference.__hr_eventType, reference, reference.__hr_delayed);
                    }
                    handlerReferencesToRemove = new ArrayList<HandlerReference>();
                    handlerReferencesToRemove.addAll(handlerReferences);
                }
            }
            if (!doNotUseWorkaroundFrame) {
                showWorkaroundFrame();
            }
        } else {
            showWhenRegistered = true;
        }
    }

    public void show(Element allignObject) {
        show(allignObject, new PositionOffset(false, true, 0, 0));
    }

    public void registered() {
        if (showWhenRegistered) {
            showWhenRegistered = false;
            // A deferred show has no alignment object, so stored top and left decide the position.
            show(null);
        }
        super.registered();
    }

    private void showWorkaroundFrame() {
        if (Document.get().getBody() != null) {
            if (workaroundFrame == null) {
                workaroundFrame = Document.get().createIFrameElement();
                // The iframe sits under the popup and is only created once; later calls only
                // resize and move it.
                workaroundFrame.setClassName(css().WorkaroundFrameCss());
                Document.get().getBody().appendChild(workaroundFrame);
                if (JSUtil.isMSIE) {
                    // in IE the frame is updated again after a short delay
                    new CydeviaTimer() {
                        @Override
                        public void run() {
                            updateWorkaroundFrame();
                        }
                    }.schedule(50);
                }
            }
            updateWorkaroundFrame();
        }
    }

    private native String getZIndex(DivElement container)/*-{
        return container.style.zIndex;
    }-*/;

    private void updateWorkaroundFrame() {
        if (workaroundFrame != null) {
            // The frame goes one z-index below the popup, so with the default 3000 it gets 2999;
            // if the z-index cannot be parsed, the frame's z-index stays unchanged.
            String zIndex = getZIndex(container);
            try {
                workaroundFrame.getStyle().setZIndex((Integer.parseInt(zIndex) - 1));
            } catch (Exception e) {
            }
            // The frame copies the popup's offset position and size so that it covers the same
            // area.
            workaroundFrame.getStyle().setTop(container.getOffsetTop(), Style.Unit.PX);
            workaroundFrame.getStyle().setLeft(container.getOffsetLeft(), Style.Unit.PX);
            workaroundFrame.getStyle().setHeight(container.getOffsetHeight(), Style.Unit.PX);
            workaroundFrame.getStyle().setWidth(container.getOffsetWidth(), Style.Unit.PX);
        }
    }
    
    
    
    /*  ---------------------------------------------------
     *  Logic
     * ------------------------------------------------------
     */
    
    public void setOffsetElement(Element offsetElement) {
        this.offsetElement = offsetElement;
    }
    
    public void setOffsetPoint(JSUtil.Point offsetPoint) {
        this.offsetPoint = offsetPoint;
    }
    
    public void allignToObject(Element allignObject, PositionOffset positionOffset) {
        if (container != null && allignObject != null) {
            JSUtil.Point flowElementPosition = getFlowElementPosition(container, allignObject, positionOffset);
            // in IE the position is shifted by one more pixel
            int IEfix = 0;
            if (JSUtil.isMSIE) {
                IEfix = 1;
            }
            int xOffset = 0; 
            int yOffset = 0; 
            // The offset element's document position and the offset point are added to the
            // computed position.
            if (offsetElement != null) {
                JSUtil.Point offsetPosition = JSUtil.getElementPosition(offsetElement, true);
                xOffset = offsetPosition.x;
                yOffset = offsetPosition.y;
            }
            if (offsetPoint != null) {
                xOffset += offsetPoint.x;
                yOffset += offsetPoint.y;
            }
            setTop(flowElementPosition.y +IEfix + yOffset);
            setLeft(flowElementPosition.x +IEfix + xOffset);
        }
    }

    public void hide() {
        if (container != null) {
            try {
                // If the container cannot be removed it gets the safeguard class instead, and all
                // references are dropped anyway.
                JSUtil.removeChild(container);
            } catch (Exception e) {
                container.setClassName(css().SafeguardCss());
            }
            if (handlerReferencesToRemove != null) {
                for (HandlerReference reference : handlerReferencesToRemove) {
                    // Handlers attached in show are detached by setting a null handler for each
                    // event type.
                    setHandler(container, reference.__hr_eventType, null, reference.__hr_delayed);
                }
                handlerReferencesToRemove = null;
            }
            container = null;
            if (workaroundFrame != null) {
                try {
                    JSUtil.removeChild(workaroundFrame);
                } catch (Exception e) {
                    workaroundFrame.setClassName(css().SafeguardCss());
                }
                workaroundFrame = null;
            }
        }
    }
    
    /**
     * The popup has no markup of its own; it builds its div directly in the document body in
     * show().
     */
    public void render(IHTMLJsBuilder builder) {
    }

    /**
     * Unregistering hides the popup, so no detached popup stays in the body.
     */
    public void unregistered() {
        hide();
        container = null;
        super.unregistered();
    }
    
    
    /*  ---------------------------------------------------
     *  Event handling
     * ------------------------------------------------------
     */
    
    public HandlerReference setHandler(String evType, IJSEventHandler handler, boolean delayed) {
        // The handler is always stored, so a later show attaches it even if the popup is hidden
        // now.
        HandlerReference reference = registerEventHandler(evType, handler, delayed);
        if (container != null) {
            setHandler(container, evType, reference, delayed);
        }
        if (handlerReferences == null) {
            handlerReferences = new ArrayList<HandlerReference>();
        }
        handlerReferences.add(reference);
        return reference;
    }
    
    /**
     * Computes the document position at which the flow element is placed next to
     * its parent element. If the flow element would overflow the document body,
     * the position is moved so that it stays inside the body; negative coordinates
     * are clamped to 0.
     * 
     * @param flowElement 		HTML Element
     * @param parent			parent HTML Element 
     * @param positionOffset	{@link PositionOffset} instance which defines 
     * whether parent sizes and extra offsets are added to the position
     * @return {@link JSUtil.Point} position of the flow element in the document
     */
    private static JSUtil.Point getFlowElementPosition(Element flowElement, Element parent, PositionOffset positionOffset) {
        // get parent element position in document 
    	JSUtil.Point elementPosition = JSUtil.getElementPosition(parent, true);
        // add parent size to its position 
        if (positionOffset.considerParentWidth) {
            // With both flags set, a parent at (100,50) sized 80x20 gives a base position of
            // (180,70).
            elementPosition.x += parent.getOffsetWidth();
        }
        if (positionOffset.considerParentHeight) {
            elementPosition.y += parent.getOffsetHeight();
        }
        JSUtil.Point result = new JSUtil.Point();
        
        // get size of element whose position is currently set 
        int flowWidth = flowElement.getOffsetWidth();
        int flowHeight = flowElement.getOffsetHeight();
        
        // get size of document body 
        int bodyWidth = Document.get().getBody().getOffsetWidth();
        int bodyHeight = Document.get().getBody().getOffsetHeight();
        
        // The overflow checks are skipped when the body reports zero size, so the default position
        // is used.
        if ((elementPosition.y + flowHeight) > bodyHeight && bodyHeight > 0) {	
        	// flow element would overflow the bottom of the body
            if (positionOffset.alignVerticallyToScreenEdge) {
            	// align the bottom of the flow element to the bottom of the body
                result.y = bodyHeight - flowHeight;
            } else {	// place the flow element above the computed position
                // Places the popup above: the bottom of the popup meets the top of the parent,
                // plus one pixel of overlap.
                result.y = elementPosition.y - flowHeight + 1 - parent.getOffsetHeight();
            }
        } else {
        	// default vertical position with the extra vertical offset
            result.y = elementPosition.y - 1 + positionOffset.parentHeightOffset;
        }
        if ((elementPosition.x + flowWidth) > bodyWidth && bodyWidth > 0) {	
        	// flow element would overflow the right edge of the body,
        	// so align it to that edge
            result.x = bodyWidth - flowWidth;
        } else {
        	// default horizontal position with the extra horizontal offset
            result.x = elementPosition.x + positionOffset.parentWidthOffset;
        }
        // Negative coordinates are clamped to 0, which keeps a popup larger than the body at its
        // top-left corner.
        if (result.y < 0) {
            result.y = 0;
        }
        if (result.x < 0) {
            result.x = 0;
        }
        return result;
    }

/*  ---------------------------------------------------
 *  Util classes and interfaces
 * ------------------------------------------------------
 */
    /**
     * 
     * Provides flow element offset to document
     * will be used by {@link HTMLPopupContainer} 
     * 
     *
     */
    public static class PositionOffset{
    	/**
    	 * defines whether parent element width should be added
    	 * to the horizontal document offset when {@link HTMLPopupContainer} 
    	 * will be positioned to screen
    	 */
    	protected boolean considerParentWidth;
    	/**
    	 * defines whether parent element height should be added
    	 * to the vertical document offset when {@link HTMLPopupContainer} 
    	 * will be positioned to screen
    	 */
        protected boolean considerParentHeight;
        /**
         * defines whether an element overflowing the bottom of the body
         * is aligned to the bottom edge of the body instead of
         * being placed above its position
         */
        protected boolean alignVerticallyToScreenEdge;
        /**
         * defines horizontal offset which will be added to 
         * element offset when {@link HTMLPopupContainer}
         * will be positioned to screen
         */
        protected int parentWidthOffset;
        /**
         * defines vertical offset which will be added to 
         * element offset when {@link HTMLPopupContainer}
         * will be positioned to screen
         */
        protected int parentHeightOffset;
        
        /**
         * Full constructor; the shorter ones pass false for alignment to the bottom edge of the
         * body.
         */
        public PositionOffset(boolean alignVerticallyToScreenEdge, boolean considerParentWidth, boolean considerParentHeight, int parentWidthOffset, int parentHeightOffset){
            this.alignVerticallyToScreenEdge = alignVerticallyToScreenEdge;
            this.considerParentWidth = considerParentWidth;
            this.considerParentHeight = considerParentHeight;
            this.parentWidthOffset = parentWidthOffset;
            this.parentHeightOffset = parentHeightOffset;
        }

        /**
         * Constructor without alignment to the bottom edge of the body.
         *  
         * @param considerParentWidth - defines whether parent width should be added to <br/>
         * the horizontal document offset when {@link HTMLPopupContainer} will be positioned to screen 
         * @param considerParentHeight - defines whether parent height should be added to <br/>
         * the vertical document offset when {@link HTMLPopupContainer} will be positioned to screen
         * @param parentWidthOffset - defines horizontal offset which will be added to <br/>
         * element offset when {@link HTMLPopupContainer} will be positioned to screen
         * @param parentHeightOffset - defines vertical offset which will be added to element offset <br/>
         * when {@link HTMLPopupContainer} will be positioned to screen 
         */
        public PositionOffset(boolean considerParentWidth, boolean considerParentHeight, int parentWidthOffset, int parentHeightOffset){
            this(false, considerParentWidth, considerParentHeight, parentWidthOffset, parentHeightOffset);
        }

        /**
         * Constructor without alignment to the bottom edge of the body
         * and with no extra offsets.
         *  
         * @param considerParentWidth - defines whether parent width should be added to <br/>
         * the horizontal document offset when {@link HTMLPopupContainer} will be positioned to screen 
         * @param considerParentHeight - defines whether parent height should be added to <br/>
         * the vertical document offset when {@link HTMLPopupContainer} will be positioned to screen
         */
        public PositionOffset(boolean considerParentWidth, boolean considerParentHeight){
            this(false, considerParentWidth, considerParentHeight, 0, 0);
        }
    }
    
}
