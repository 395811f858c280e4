package com.cydevia.alm.ui.server.debug;

import com.google.gwt.logging.server.StackTraceDeobfuscator;
import com.cydevia.alm.ui.client.debug.DebugService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.reina.web.internal.server.ria.ServerLogger;

import java.io.File;
import java.util.ArrayList;

public class DebugServiceImpl extends RPCServlet implements DebugService {

    private static final long serialVersionUID = -9140650785182104934L;

    @Override
    public void debug(String[] messages) {
        ServerLogger.debug(messages);
    }

    @Override
    public ArrayList<StackTraceElement> deObfuscateStackTrace(String moduleName, String permutationStrongName, ArrayList<StackTraceElement> obfuscatedStackTrace) {

        // The module name becomes part of a file path, so only one plain path segment is accepted.
        // "app" passes; "../x", "a/b" and "." are rejected.
        if (!isSingleSegment(moduleName)) {
            throw new IllegalArgumentException("Invalid module name: " + moduleName);
        }
        String componentName = "com.cydevia.alm.ui";
        // Symbol maps are read from the module's deploy folder inside the com.cydevia.alm.ui
        // bundle.
        String symbolMapsDir = "war/WEB-INF/deploy/" + moduleName + "/symbolMaps";
        String symbolMapLocation = BundleHelper.getPath(componentName, symbolMapsDir);
        StackTraceDeobfuscator deobfuscator = new StackTraceDeobfuscator(symbolMapLocation);

        StackTraceElement[] deobfuscated = deobfuscator.deobfuscateStackTrace(obfuscatedStackTrace.toArray(new StackTraceElement[] {}), permutationStrongName);
        ArrayList<StackTraceElement> deobfuscatedTrace = new ArrayList<StackTraceElement>();

        // Filtering preserves frame order; it only removes frames.
        for (StackTraceElement element : deobfuscated) {
            String className = element.getClassName();
            if (!skippClassName(className)) {
                deobfuscatedTrace.add(element);
            }
        }

        return deobfuscatedTrace;
    }

    private static boolean isSingleSegment(String name) {
        // The name must be non-null and non-empty, not "." or "..", contain no '/' or '\\', and be
        // equal to its own File name.
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
    }

    /**
     * Matching is by prefix, so nested and similarly named classes are dropped too; a null class
     * name is kept.
     */
    protected boolean skippClassName(String className) {
        if (className != null && (className.startsWith("java.lang.Throwable")
                || className.startsWith("java.lang.Exception")
                || className.startsWith("java.lang.RuntimeException")
                || className.startsWith("com.google.gwt.core.client.JavaScriptException")
                || className.startsWith("com.google.gwt.core.client.impl.StackTraceCreator")
                || className.startsWith("com.google.gwt.lang.Exceptions")
                )) {
            return true;
        }
        return false;
    }

}
