/*
 * Builds and serves widget resource URLs shaped as
 * /cydevia/widget-resource/[revision/<rev>/](global/|project/<id>/)<widgetId>/<path>. Builder
 * produces such URLs, and doGet parses the request path info back into revision, project, widget
 * id and resource path with ParametersParser. If parsing succeeds, serve looks the widget up in a
 * read-only transaction under the system user and streams the resource. A failed parse, an unknown
 * widget or a failed copy each end in a 404.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.server.api.model.rp.widget.script.SvnScriptWidget;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedAction;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WidgetResourcesServlet extends HttpServlet {

    /**
     * The three prefixes are shared by Builder and ParametersParser, so the URL format has to
     * change in both places together.
     */
    private static final String revisionPrefix = "revision/";
    private static final String globalPrefix = "global/";
    private static final String projectPrefix = "project/";
    
    @NotNull
    private static final Logger logger = Logger.getLogger(WidgetResourcesServlet.class);
    
    /**
     * Each value is checked as soon as it is set, because it becomes a single path segment that
     * the parser later splits at '/'.
     */
    @SuppressWarnings("null")
    public static final class Builder {
        @NotNull
        private final String widgetId;
        
        @Nullable
        private String projectId;
        
        @Nullable
        private String revision;
        
        private Builder(@NotNull String widgetId) {
            this.widgetId = widgetId;
            // The field is assigned before the check, but the exception still stops the builder
            // from ever being returned.
            if (widgetId.contains("/") || widgetId.trim().isEmpty()) {
                throw new IllegalArgumentException("widgetId must not contain / or be empty");
            }
        }

        @NotNull
        public Builder projectId(@Nullable String projectId) {
            // Null means "no project", and path then emits global/ instead of a project/ segment.
            if (projectId != null && (projectId.contains("/") || projectId.trim().isEmpty())) {
                throw new IllegalArgumentException("projectId must not contain / or be empty");
            }
            this.projectId = projectId;
            return this;
        }

        @NotNull
        public Builder revision(@Nullable String revision) {
            // Null means no revision segment at all, which the parser treats as an unpinned
            // widget.
            if (revision != null && (revision.contains("/") || revision.trim().isEmpty())) {
                throw new IllegalArgumentException("revision must not contain / or be empty");
            }
            this.revision = revision;
            return this;
        }
        
        @NotNull
        public String path(@NotNull String path) {
            if (path.trim().isEmpty()) {
                throw new IllegalArgumentException("path must not be empty");
            }
            String result = "/cydevia/widget-resource/";
            if (this.revision != null) {
                result += revisionPrefix + this.revision + "/";
            }
            if (this.projectId != null) {
                result += projectPrefix + this.projectId + "/";
            } else {
                result += globalPrefix;
            }
            // A leading slash is added only when missing, so "a.png" and "/a.png" give the same
            // URL.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return result + this.widgetId + path;
        }        
    }
    
    @NotNull
    public static Builder createResourceUrl(@NotNull String widgetId) {
        return new Builder(widgetId);
    }
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String url = request.getPathInfo();
        ParametersParser parameters = new ParametersParser(url);
        // Short-circuit order matters: serve runs only after a successful parse, because it reads
        // the parser's fields.
        if (!parameters.parse() || !serve(parameters, response)) {
            response.sendError(404);
        }
    }
    
    /**
     * Parsing consumes url from the front, segment by segment. After a successful parse, url holds
     * only the resource path, without a leading slash.
     */
    public static class ParametersParser {
        
        public String url;
        
        @Nullable
        public String revision;
        
        @Nullable
        public String projectId;
        
        public String widgetId;
        
        public ParametersParser(@Nullable String url) {
            this.url = url;
        }
        
        /**
         * Example: "/revision/12/project/p/w1/img/a.png" yields revision "12", projectId "p",
         * widgetId "w1" and url "img/a.png". The steps must run in this order because each one
         * expects the previous one to have removed its segment.
         */
        public boolean parse() {
            if (this.url == null || StringUtils.isEmptyTrimmed(this.url)) {
                return false;
            }
            // Drops the leading '/' of the path info so that the prefixes match at index 0.
            this.url = this.url.substring(1);
            if (!parseRevision()) {
                return false;
            }
            if (!parseGlobalOrProject()) {
                return false;
            }
            if (!parseWidgetIdAndPath()) {
                return false;
            }
            return true;
        }
        
        /**
         * The revision segment is optional. Its absence is not an error, but a present prefix with
         * an empty value or no following slash is.
         */
        private boolean parseRevision() {
            if (this.url.startsWith(revisionPrefix)) {
                this.revision = handleParameter(revisionPrefix);
                if (this.revision == null) {
                    return false;
                }
            }
            return true;
        }
        
        private boolean parseGlobalOrProject() {
            if (this.url.startsWith(globalPrefix)) {
                this.url = this.url.substring(globalPrefix.length());
                return true;
            } else if (this.url.startsWith(projectPrefix)) {
                this.projectId = handleParameter(projectPrefix);
                if (this.projectId == null) {
                    return false;
                }
                return true;
            }
            // One of global/ or project/ is mandatory. Anything else, such as a bare widget id,
            // fails the parse.
            return false;
        }
        
        private boolean parseWidgetIdAndPath() {
            this.widgetId = this.handleParameter("");
            // A widget id with nothing after its slash (e.g. "w1/") is rejected, so a resource
            // path is always present.
            if (this.widgetId == null || this.url.isEmpty()) {
                return false;
            }
            return true;
        }
        
        /**
         * Strips prefix, then cuts the text up to the next '/'. It returns null when there is no
         * slash (index -1) or the segment is empty (index 0). On success, url moves past the
         * slash.
         */
        @Nullable
        private String handleParameter(@NotNull String prefix) {
            this.url = this.url.substring(prefix.length());
            int index = this.url.indexOf('/');
            if (index <= 0) {
                return null;
            }
            String result = this.url.substring(0, index);
            this.url = this.url.substring(index + 1);
            return result;
        }
        
    }
    
    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        this.doGet(request, response);
    }
    
    private boolean serve(@NotNull final ParametersParser parameters, @NotNull final HttpServletResponse response) {
        ISecurityService service = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        // The lookup and stream read run with system user rights instead of the caller's. The
        // Boolean from serveImpl is passed back through doAsSystemUser and cast.
        return (Boolean) service.doAsSystemUser(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                return serveImpl(parameters, response);
            }
        });
    }
    
    private boolean serveImpl(@NotNull ParametersParser parameters, @NotNull HttpServletResponse response) {
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        
        // Null projectId and revision are passed through, selecting the global widget and no
        // pinned revision respectively.
        RichPageWidget widget = transaction.richPages().widgetRegistry().getWidget().projectId(parameters.projectId).revision(parameters.revision).id(parameters.widgetId);
            
        if (widget == null) {
            return false;
        }
                
        response.setHeader("Pragma", "public");
        
        if (!(widget instanceof SvnScriptWidget) || parameters.revision != null) {
            response.setHeader("Cache-Control", "max-age=" + 86400 + ", must-revalidate");
        }
        
        // Both streams are closed by try-with-resources. Any exception from opening or copying is
        // logged and reported as false, which doGet turns into a 404.
        try (InputStream inputStream = widget.getResourceStream(parameters.url);
        ServletOutputStream outputStream = response.getOutputStream()) {
            StreamUtils.copy(inputStream, outputStream);
        } catch (Exception e) {
            logger.error(e);
            return false;
        }

        return true;
    }
    
}
