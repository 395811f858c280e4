package com.cydevia.reina.web.js.dom;

import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Timer;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.reina.web.js.util.IJSCallback;

public abstract class JSContext
{
    /**
     * Returns epoch milliseconds followed by minutes and seconds, or an empty string if the Date
     * calls fail.
     */
    public native static String getDegugTimeStr()
    /*-{
        var sReturn = "";
        try
        {
            var d = new Date();
            
            sReturn = d.getTime() + " " + d.getMinutes() + ":" +  d.getSeconds();
        }catch(eIgnored){}
            
        return sReturn;
    }-*/;
    

    public static String getStackTrace()
    {
        return "";
    }

    /**
     * Walks two caller levels up to skip this method, then takes the function's source text up to
     * its first parenthesis and strips "function", "$entry", "__dispatch" and "__callback" to
     * leave the name. Any failure, including strict mode forbidding callee, yields an empty
     * string.
     */
    public static native String getCallerName()
    /*-{
        var sReturn = "";
        try
        {
            var me = arguments.callee;
            
            //try to get caller
            if(me)
            {
                me=me.arguments.callee.caller; //get just before getCallerName method
            }
            if(me)
            {
                me=me.arguments.callee.caller; //shift to real caller
            }
            
            if(me)
            {
                var s = "" + me; //a little bit hacky
                var pos = __a_s_trim(s).indexOf('(');
                var sToTrim = s.substring(0,pos);
                sToTrim = __a_s_replace(sToTrim,"function","");
                sReturn = __a_s_replace(sToTrim,"$entry","").trim();
                
                //cut callback and dispatch
                sReturn = __a_s_replace(sReturn,"__dispatch","").trim();
                sReturn = __a_s_replace(sReturn,"__callback","").trim();
            }
        }catch(eIgnored){}
        
        return sReturn;
    }-*/;

    /**
     * Same two-level walk as getCallerName, but returns the function object itself, or null on
     * failure.
     */
    public native static Object getCaller()
    /*-{
        var o = null;
        
        try
        {
            var me = arguments.callee;
            
            //try to get caller
            if(me)
            {
                me=me.arguments.callee.caller; //get just before getCaller method
            }
            if(me)
            {
                me=me.arguments.callee.caller; //shift to real caller
            }
            
            o=me;
        }catch(eIgnored){}
        
        return o;
    }-*/;

    public static String getJavaClassName(Object object)
    {
        if (object == null) return null;

        return object.getClass().getName();
    }
    
    public static Timer setJSTimeout(final IJSCallback callback, int delayInMilis)
    {
        // The callback's class name labels the timer.
        Timer timer = new CydeviaTimer(callback.getClass().getName())
        {
            public void run()
            {
                callback.callBack();
            }
        };
        
        // Zero or negative delays become 1 ms, so the callback always runs asynchronously, never
        // inline.
        timer.schedule(delayInMilis>0?delayInMilis:1);

        return timer;
    }
    
    public static native void eval(String code)
    /*-{
        eval(code);
    }-*/; 

    public static native void deleteObject(Object object)
    /*-{

    }-*/;
    
    
    ////////////////////////
    // W3C standard stuff //
    ////////////////////////    
    
    /**
     * @param encodedURI
     * @return Wrapper for decodeURI JS function
     */
    public static String decodeURI(String encodedURI)
    {
        return URL.decode(encodedURI);
    }

    /**
     * @param encodedURIComponent
     * @return Wrapper for decodeURIComponent JS function
     */
    public static String decodeURIComponent(String encodedURIComponent)
    {
        return URL.decodeComponent(encodedURIComponent);
    }
    
    /**
     * @param uri
     * @return Wrapper for encodeURI JS function
     */
    public static String encodeURI(String uri)
    {
        return URL.encode(uri);
    }

    /**
     * @param uriComponent
     * @return Wrapper for encodeURIComponent JS function
     */
    public static String encodeURIComponent(String uriComponent)
    {
        return URL.encodeComponent(uriComponent);
    }

    /**
     * @param unescapedString
     * @return Wrapper for escape JS function
     */
    @Deprecated
    public static native String escape(Object unescapedString)
    /*-{
        return escape(unescapedString);
    }-*/;

    /**
     * @param escapedString
     * @return Wrapper for unescape JS function
     */
    @Deprecated
    public static native String unescape(Object escapedString)
    /*-{
        return unescape(escapedString);
    }-*/;
}
