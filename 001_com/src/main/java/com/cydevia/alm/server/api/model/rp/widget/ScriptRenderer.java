/*
 * Evaluates one Velocity script against a rich-page rendering context and turns the outcome into
 * output text or a localized error. The constructor gets an engine tied to a private string log
 * and a fresh Velocity context from the rendering context. Callers can fill that context through
 * velocityContext() before calling render() or renderHtml(). renderHtml() wraps either the output
 * or a warning into an HTML fragment, and log() returns the engine messages collected so far.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageRenderingContextImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.ScriptRenderResult;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ScriptRenderResultImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.server.StringLogSystem;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.jetbrains.annotations.NotNull;

public class ScriptRenderer {

    @NotNull
    private static final Logger logger = Logger.getLogger(ScriptRenderer.class);

    @NotNull
    public static final String page = "page"; //$NON-NLS-1$

    @NotNull
    public static final String pageParameters = "pageParameters"; //$NON-NLS-1$

    @NotNull
    public static final String urlParameters = "urlParameters"; //$NON-NLS-1$

    @NotNull
    private final RichPageRenderingContextImpl context;

    @NotNull
    private final String script;

    @NotNull
    private final String logTag;

    @NotNull
    private final VelocityEngine engine;

    @NotNull
    private final VelocityContext velocityContext;

    /**
     * Collects the engine's messages as text for log(); the engine built in the constructor writes
     * into it.
     */
    @NotNull
    private final StringLogSystem logSystem = new StringLogSystem(2);

    public ScriptRenderer(@NotNull RichPageRenderingContextImpl context, @NotNull String script, @NotNull String logTag) {
        this.context = context;
        this.script = script;
        this.logTag = logTag;
        engine = context.createVelocityEngine(logSystem);
        velocityContext = context.createVelocityContext();
    }

    @NotNull
    public String renderHtml() {
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilder();
        ScriptRenderResult result = render();
        if (result.isSuccessful()){
            builder.html(result.content());
        }
        else{
            // Both error branches of render set a message, so results from this class always reach
            // here with one.
            builder.html(context.renderWarning(ObjectUtils.notNull(result.errorMessage())));
        }
        return builder.toString();
    }

    @NotNull
    public ScriptRenderResult render() {
        // StringWriter.close declares IOException, which is why IOException is caught below even
        // though writing to a string does not fail that way.
        try (StringWriter writer = new StringWriter(10000)) {
            // logTag is passed as the template name, so engine messages and errors about this
            // script are labelled with it.
            engine.evaluate(velocityContext, writer, logTag, script);
            return ScriptRenderResultImpl.success(writer.toString());
        }
        catch(ParseErrorException |MethodInvocationException| ResourceNotFoundException | IOException | UserFriendlyRuntimeException e){
            // A non-null message means the exception was recognized as user-facing, so it is
            // logged only to the string log and returned as is.
            String message = ExceptionUtils.handleUserFriendlyExceptions(e);
            if (message != null){
                logSystem.logVelocityMessage(2, message);
                return ScriptRenderResultImpl.error(message, e);
            }
            else{
                // Other exceptions go to the server log with the full script text, and the user
                // gets a localized message built from the exception's own message.
                logger.error("Exception while evaluating the script:\n" + script + "\n", e);
                logSystem.logVelocityMessage(3, e.getMessage());
                message = context.sharedContext().localization().getString("richpages.widget.scriptWidget.exception", new String[]{e.getMessage()});
                return ScriptRenderResultImpl.error(message, e);
            }
        }
    }

    @NotNull
    public VelocityContext velocityContext() {
        return velocityContext;
    }

    @NotNull
    public String log() {
        return logSystem.toString();
    }

}
