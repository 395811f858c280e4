/*
 * Installs window.PublicJS, an object whose properties are the PublicJS methods, each wrapped in
 * $entry so page scripts can call into the compiled module; calling publish again replaces the
 * whole object.
 */
package com.cydevia.alm.ui.client;

/**
 * Each descriptor must match the Java signature exactly (L...; for an object type, Z for boolean),
 * or the JSNI reference fails to compile; $entry hands exceptions thrown by these calls to GWT's
 * uncaught-exception handler.
 */
public class PublicJSPublisher {
    /**
     * Exposes the PublicJS methods on the window object.
     */
    public static native void publish() /*-{
        $wnd.PublicJS = {
                navigateFromFrame: $entry(@com.cydevia.alm.ui.client.PublicJS::navigateFromFrame(Ljava/lang/String;)),
                createDocument: $entry(@com.cydevia.alm.ui.client.PublicJS::createDocument(Ljava/lang/String;Ljava/lang/String;)),
                importDocument: $entry(@com.cydevia.alm.ui.client.PublicJS::importDocument(Ljava/lang/String;Ljava/lang/String;)),
                duplicateDocument: $entry(@com.cydevia.alm.ui.client.PublicJS::duplicateDocument(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)),
                createChildPlan: $entry(@com.cydevia.alm.ui.client.PublicJS::createChildPlan(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)),
                createTestRun: $entry(@com.cydevia.alm.ui.client.PublicJS::createTestRun(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)),
                createTestRunWithTitle: $entry(@com.cydevia.alm.ui.client.PublicJS::createTestRunWithTitle(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)),
                executeWidgetAction: $entry(@com.cydevia.alm.ui.client.PublicJS::executeWidgetAction(Lcom/google/gwt/dom/client/Node;ZLjava/lang/String;))
          }        
    }-*/;

}
