package com.cydevia.alm.ui.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for GWT client code: browser detection, DOM traversal, and error reporting. The
 * string constants are the values getBrowserType can return.
 */
public class CydeviaGWTUtil {
    public static final String OPERA="opera";
    public static final String SAFARI="safari";
    public static final String IE11="ie11";
    public static final String IE10="ie10";
    public static final String IE9="ie9";
    public static final String IE8="ie8";
    public static final String IE7="ie7";
    public static final String IE6="ie6";
    public static final String GECKO1_8="gecko1_8";
    public static final String GECKO="gecko";
    public static final String UNKNOWN="unknown";    
    
    public static boolean isIE(){        
        // Covers every IE value from ie6 to ie11, since all of them begin with "ie".
        return getBrowserType().startsWith("ie");
    }
    
    public static boolean isIE8() {
        return IE8.equals(getBrowserType());
    }

    public static boolean isIE9() {
        return IE9.equals(getBrowserType());
    }    

    public static boolean isIE10() {
        return IE10.equals(getBrowserType());
    }

    public static boolean isIE11() {
        return IE11.equals(getBrowserType());
    }    
    
    private static String browserType;
    
    /**
     * Detection runs once and is cached for the lifetime of the page. The field is never reset, so
     * later changes to the user agent are not seen.
     */
    public static String getBrowserType(){
        if(browserType==null){
            browserType=getBrowserTypeImpl();
        }
        return browserType;
    }    
    
    /**
     * Order matters: window.opera is checked first. Then non-Windows agents are split into WebKit
     * before Gecko, because WebKit agents also contain "Gecko". On Windows an MSIE or Trident
     * agent without a listed MSIE version reports "ie6", and other Windows agents are split into
     * WebKit and Gecko the same way.
     */
    public static native String getBrowserTypeImpl()/*-{
        if($wnd.opera){
            return "opera";
        }
    
        if (!($wnd.navigator.userAgent.indexOf("Windows") != -1)) {
            if ($wnd.navigator.userAgent.indexOf("AppleWebKit/") != -1) {
                return "safari";
            } else if ($wnd.navigator.userAgent.indexOf("Gecko") != -1) {
                return "gecko";
            }
        } else {
            if ($wnd.navigator.userAgent.indexOf("MSIE 11.0") != -1) {
              return "ie11";
            } else if ($wnd.navigator.userAgent.indexOf("MSIE 10.0") != -1) {
                return "ie10";
            } else if ($wnd.navigator.userAgent.indexOf("MSIE 9.0") != -1) {
                return "ie9";
            } else if ($wnd.navigator.userAgent.indexOf("MSIE 8.0") != -1) {
                return "ie8";
            } else if ($wnd.navigator.userAgent.indexOf("MSIE 7.0") != -1) {
                return "ie7";
            }          
            if ($wnd.navigator.userAgent.indexOf("MSIE") != -1 || $wnd.navigator.userAgent.indexOf("Trident/") != -1) {
                return "ie6";
            }
            if ($wnd.navigator.userAgent.indexOf("AppleWebKit/") != -1) {
                return "safari";
            } else if ($wnd.navigator.userAgent.indexOf("Gecko") != -1) {
                return "gecko";
            }
        }
        return "unknown";
    }-*/;    
    
    /**
     * If the prototype default equals the requested value, it is flipped to the opposite first.
     * That way the element's own assignment differs from the inherited default.
     */
    public static native void setContentEditable(Element element, boolean editable)/*-{
        if(Element.prototype.contentEditable==editable){
            Element.prototype.contentEditable=!editable;
        }
        element.contentEditable=editable;
    }-*/; 
    
    /**
     * Returns true only when the prototype default is false and the node itself is also false. In
     * every other case it returns false.
     */
    public static native boolean isContentNotEditable(Node node)/*-{
        if(Element.prototype.contentEditable==false){
           return node.contentEditable==false;   
        }else{
            return false;
        }
    }-*/;     
    
    /**
     * Reading the location is what may throw when the frame cannot be accessed. The catch swallows
     * that error, so the frame is then left as it is.
     */
    private native static void killFrameImpl(Element iframeElement)/*-{
        try{
            var loc = iframeElement.contentWindow.location;
            if(loc != null){
                iframeElement.contentWindow.location="about:blank";
            }
        } catch (e)  {
            //in IE you can not read frame location. This is fix for IE.
        }
    }-*/;    
    
    /**
     * The handler is installed only in compiled script mode. In development mode uncaught
     * exceptions keep their default handling.
     */
    public static void setupErrorhandler() {
        if(GWT.isScript()){
            GWT.setUncaughtExceptionHandler(new GWT.UncaughtExceptionHandler() {
    
                public void onUncaughtException(Throwable e) {
                    alertException("Exception: ", e);
                }
            });
        }
    }
    
    public static void alertException(String header, Throwable e){
        String stack = getStacktrace(e);
        
        String message = header + e.getClass().getName() + "\n"
                        + "Message: " + e.getMessage() + "\n"
                        + "stack trace: \n"
                        + stack;
        
        JSSharedUtil.alert(message);
    }    
    
    /**
     * Output is capped at 50 frames, one "method (file:line)" per line. A throwable with no frames
     * gives an empty string.
     */
    public static String getStacktrace(Throwable throwable) {
        StackTraceElement[] callStack = throwable.getStackTrace();
        String line;
        StringBuilder builder = new StringBuilder();
        
        int deep = Math.min(callStack.length, 50);
        
        for(int i=0; i < deep; i++){
            
            StackTraceElement callStackElement = callStack[i];
            line = callStackElement.getMethodName() 
                + " (" + callStackElement.getFileName() + ":" + callStackElement.getLineNumber() + ")";
            builder.append(line).append("\n");
        }
        
        return builder.toString();
    }
    
    /**
     * Null throwables, null frames and null class names are tolerated. The size check runs after
     * the add, so up to 51 elements are returned.
     */
    public static ArrayList<StackTraceElement> getStacktrace2(Throwable exception){
        ArrayList<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
        if(exception != null && exception.getStackTrace() != null){
            StackTraceElement[] callStack = exception.getStackTrace();
            for(StackTraceElement callStackElement : callStack){
                if(callStackElement != null){
                    String className = callStackElement.getClassName(); // can be null
                    if(className == null){
                        className = "";
                    }
                    stackTrace.add(new StackTraceElement(className,
                        callStackElement.getMethodName(), 
                        callStackElement.getFileName(),
                        callStackElement.getLineNumber()));
                    if(stackTrace.size() > 50){
                        return stackTrace;
                    }                    
                }
            }
        }
        return stackTrace;
    }    
    
    /**
     * Visitor of DOM elements. 
     * @see CydeviaGWTUtil.visitDOMElements
     */
    public static interface IDOMSimpleVisitor {
        /**
         * This method is called for each visited element.
         * @param node Currently visited element.
         * @return <code>true</code> to visit the element's children, <code>false</code> otherwise.
         */
        public boolean visit(Node node);
    }    
    
    /**
     * Visitor of DOM elements.
     * To be used with visitChildren() utility method.
     * @see CydeviaGWTUtil.visitChildren
     */
    public static interface IDOMVisitor extends IDOMSimpleVisitor {
        /**
         * This method is called after the children of an element has been visited.
         * Do nothing here, unless you want to track the element depth.
         * @param node Currently visited element.
         */
        public void childrenVisited(Node node);
    }
    
    /**
     * Visitor of DOM elements with default empty implementation of <code>childrenVisited</code> method. 
     * To be used with visitChildren() utility method.
     * @see CydeviaGWTUtil.visitChildren
     */
    public static abstract class DefaultDOMVisitor implements IDOMVisitor {
        public void childrenVisited(Node node) {
        }
    }
    
    /**
     * Visits the direct children of the node, regardless of the visitor's return value.
     * Unlike visitDOMElements, allows to track DOM depth.
     * @see CydeviaGWTUtil.visitDOMElements
     */
    public static void visitChildren(Node node, IDOMVisitor visitor) {
        if (node == null || visitor == null) {
            return;
        }        
        // Children are copied first, so the visitor may add or remove children without disturbing
        // this iteration.
        List<Node> list = copyChildren(node);        
        
        for (Node child : list) {                
            visitor.visit(child);
        }
        
        // Called even when the node has no children.
        visitor.childrenVisited(node);        
        
    }
    
    /**
     * Visits the direct children of the node, regardless of the visitor's return value.
     * Unlike visitDOMElements, allows to track DOM depth.
     * @see CydeviaGWTUtil.visitDOMElements
     */
    public static void visitChildrenFast(Node node, IDOMVisitor visitor) {
        // Iterates the live sibling chain. Removing the current child inside visit can cut
        // iteration short. A node without children returns before childrenVisited is called,
        // unlike visitChildren.
        if (node == null || visitor == null || node.getFirstChild() == null) {
            return;
        }        
                
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {                
            visitor.visit(child);
        }
        
        visitor.childrenVisited(node);        
        
    }    
    
    public static interface IDOMSelector{
        /**
         * This methods selects children based on it's own criteria
         * @param node Currently visited element.
         * @return <code>true</code> to select element, <code>false</code> otherwise.
         */
        public boolean matches(Node node);
    }
    
    /**
     * Depth-first pre-order search. A child is tested before its own descendants, and the first
     * match wins. Returns null when nothing matches or the node has no children.
     */
    public static Node findChildDeep(Node node, IDOMSelector visitor) {
        if (node == null || visitor == null || node.getFirstChild() == null) {
            return null;
        }        
                
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {                
            if(visitor.matches(child)){
                return child;
            }
            Node resultFromRecurient = findChildDeep(child, visitor);
            if(resultFromRecurient != null){
                return resultFromRecurient;
            }
            
        }
        
        return null;  
        
    }        
    
    /**
     * Recursive pre-order walk. If visit returns false, that element's subtree is skipped and
     * childrenVisited is not called for it.
     */
    public static void visitDOMElements(Node element, IDOMVisitor visitor){
        if(element == null || visitor == null){
            return;
        }
        
        if (visitor.visit(element)) {
            List<Node> list = copyChildren(element);
            
            for(Node child : list){
                visitDOMElements(child, visitor);
            }  
            
            visitor.childrenVisited(element);
        }
    }    
    
    /**
     * Visitor of DOM elements. Visits the element and all its parents up to the document level
     */
    public static void visitNodeAndParents(Node element, IDOMSimpleVisitor visitor){
        if (element == null || visitor == null) {
            return;
        }
        
        // Stops at the first ancestor for which visit returns false, or after the top node whose
        // parent is null.
        while((element != null) && visitor.visit(element)) {
            element = element.getParentNode();
        }        
    }
    
    private static List<Node> copyChildren(Node element) {
        NodeList<Node> nodeList = element.getChildNodes();
        List<Node> list = new ArrayList<Node>();
        for(int i=0; i< nodeList.getLength(); i++){
            Node el = nodeList.getItem(i);
            if(el != null){
                list.add(el);
            }
        }
        return list;
    }    
    
    public static void log(Node n, String stringToLog){
        if(n == null){
            GWT.log(stringToLog + " node is null");
        }else if(Element.is(n)){
            Element e = (Element)n;
            GWT.log(stringToLog + " tagName: " + e.getTagName() + " id: " + e.getId() + " innerHTML: " + e.getInnerHTML());
        }else{
            GWT.log(stringToLog + " nodName: " + n.getNodeName() + " nodeValue: " + n.getNodeValue());
        }
    }

    /**
     * Compares by identity. Returns -1 for null input, a node without a parent, or a node not
     * found among its parent's children.
     */
    public static int getIndexInParent(Node source) {
        if(source == null || source.getParentNode() == null){
            return -1;
        }
        Node parentNode = source.getParentNode();
        final int childCount = parentNode.getChildCount();
        for(int i = 0; i < childCount; i++){
           Node n = parentNode.getChild(i);
           if(n == source){
               return i;
           }
        }
        return -1;
    }    
    
    /**
     * Releases the frame of the given element before the element is removed from DOM.
     * Only done in IE.
     */
    public static void killFrame(Element element){
        // Does nothing outside IE or for null. JavaScript errors from the frame are swallowed, so
        // removal of the element can proceed.
        try {
            if(JSUtil.isMSIE && element != null){
                killFrameImpl(element);
            }
        }catch(JavaScriptException e){
             // ignored
        }
    }      
}
