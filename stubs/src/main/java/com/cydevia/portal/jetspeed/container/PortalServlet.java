// Stand-in for the host portal (Jetspeed) that runs portlets: each registered portlet is shown alone at <servlet path>/<name>.
package com.cydevia.portal.jetspeed.container;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

/**
 * A GET renders the portlet (mode from the parameter "mode", view by default); a POST (or a request with the parameter
 * "_action") runs its action first and renders it then with the render parameters the action set. The parameters
 * "project" and "projectGroup" become request attributes, the page's context. A portlet's pages (its init parameters
 * ViewPage, EditPage …) are Velocity templates below the portlet application's folder, rendered with the Velocity
 * bridge's context; the portlet session is the HTTP session; preferences are kept in memory, one set a portlet.
 */
public class PortalServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The request attribute of the Velocity portlet bridge's context. */
    private static final String VELOCITY_CONTEXT = "portals.bridges.velocity.context";

    private final File application;
    private final Map<String, Registered> portlets = new ConcurrentHashMap<String, Registered>();
    private transient VelocityEngine velocity;

    public PortalServlet(File application) {
        this.application = application;
    }

    /** Registers the portlet under the name, with its init parameters (its pages) and its preferences. */
    public void register(String name, Portlet portlet, Map<String, String> initParameters, Map<String, String[]> preferences) {
        Registered registered = new Registered(name, portlet, initParameters);
        registered.preferences.putAll(preferences);
        portlets.put(name, registered);
    }

    private static final class Registered {
        final String name;
        final Portlet portlet;
        final Map<String, String> initParameters;
        final Map<String, String[]> preferences = new ConcurrentHashMap<String, String[]>();
        boolean initialized;

        Registered(String name, Portlet portlet, Map<String, String> initParameters) {
            this.name = name;
            this.portlet = portlet;
            this.initParameters = initParameters;
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Registered registered = req.getPathInfo() == null ? null : portlets.get(req.getPathInfo().substring(1));
        if (registered == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        for (String name : new String[] { "project", "projectGroup" }) {
            if (req.getParameter(name) != null) {
                req.setAttribute(name, req.getParameter(name));
            }
        }
        try {
            synchronized (registered) {
                if (!registered.initialized) {
                    registered.portlet.init(proxy(PortletConfig.class, new Config(registered)));
                    registered.initialized = true;
                }
            }
            Map<String, String[]> parameters = new LinkedHashMap<String, String[]>(req.getParameterMap());
            if ("POST".equals(req.getMethod()) || req.getParameter("_action") != null) {
                Map<String, String[]> renderParameters = new LinkedHashMap<String, String[]>();
                String[] redirect = new String[1];
                registered.portlet.processAction(proxy(ActionRequest.class, new Request(registered, req, parameters)),
                        proxy(ActionResponse.class, new Response(registered, req, resp, renderParameters, redirect)));
                if (redirect[0] != null) {
                    resp.sendRedirect(redirect[0]);
                    return;
                }
                parameters = renderParameters;
            }
            resp.setContentType("text/html;charset=UTF-8");
            registered.portlet.render(proxy(RenderRequest.class, new Request(registered, req, parameters)),
                    proxy(RenderResponse.class, new Response(registered, req, resp, null, null)));
        } catch (PortletException e) {
            throw new ServletException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object handler) {
        return (T) Proxy.newProxyInstance(PortalServlet.class.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "equals".equals(method.getName()) ? Boolean.valueOf(p == args[0])
                        : "hashCode".equals(method.getName()) ? Integer.valueOf(System.identityHashCode(p)) : type.getSimpleName();
            }
            return call(handler, method, args);
        });
    }

    /** Calls the handler's method of the same name and parameters, else that of its delegate (e.g. the HTTP request). */
    private static Object call(Object handler, Method method, Object[] args) throws Throwable {
        Object[] arguments = args == null ? new Object[0] : args;
        for (Object target : new Object[] { handler, handler instanceof Delegating ? ((Delegating) handler).delegate() : null }) {
            if (target == null) {
                continue;
            }
            try {
                Method own = target.getClass().getMethod(method.getName(), method.getParameterTypes());
                own.setAccessible(true);
                return own.invoke(target, arguments);
            } catch (NoSuchMethodException e) {
                // try the delegate
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new UnsupportedOperationException(method.getDeclaringClass().getSimpleName() + "." + method.getName() + " in the portal stand-in");
    }

    private interface Delegating {
        Object delegate();
    }

    public final class Config {
        private final Registered registered;

        Config(Registered registered) {
            this.registered = registered;
        }

        public String getPortletName() {
            return registered.name;
        }

        public PortletContext getPortletContext() {
            return proxy(PortletContext.class, new PortalContext());
        }

        /**
         * A fixed bundle whose title is the portlet's name, whereas a container reads the
         * portlet's own resource bundle.
         */
        public java.util.ResourceBundle getResourceBundle(java.util.Locale locale) {
            return new ListResourceBundle() {
                @Override
                protected Object[][] getContents() {
                    return new Object[][] { { "javax.portlet.title", registered.name } };
                }
            };
        }

        public String getInitParameter(String name) {
            return registered.initParameters.get(name);
        }

        public java.util.Enumeration<String> getInitParameterNames() {
            return Collections.enumeration(registered.initParameters.keySet());
        }

        public java.util.Enumeration<String> getPublicRenderParameterNames() {
            return Collections.emptyEnumeration();
        }

        public Map<String, String[]> getContainerRuntimeOptions() {
            return Collections.emptyMap();
        }
    }

    public final class PortalContext implements Delegating {
        @Override
        public Object delegate() {
            return getServletContext();
        }

        public PortletRequestDispatcher getRequestDispatcher(String path) {
            File page = new File(application, path);
            if (!page.isFile()) {
                return null;
            }
            return proxy(PortletRequestDispatcher.class, new Dispatcher(path));
        }

        public String getRealPath(String path) {
            return new File(application, path).getPath();
        }

        public String getPortletContextName() {
            return "portal";
        }

        public int getMajorVersion() {
            return 2;
        }

        public int getMinorVersion() {
            return 0;
        }
    }

    /** Renders a Velocity page with the bridge's context of the request. */
    public final class Dispatcher {
        private final String path;

        Dispatcher(String path) {
            this.path = path;
        }

        public void include(javax.portlet.PortletRequest request, javax.portlet.PortletResponse response) throws IOException, PortletException {
            include((RenderRequest) request, (RenderResponse) response);
        }

        /**
         * Renders the path as a Velocity template, whereas a container's dispatcher includes a
         * servlet or JSP there.
         */
        public void include(RenderRequest request, RenderResponse response) throws IOException, PortletException {
            Context context = (Context) request.getAttribute(VELOCITY_CONTEXT);
            if (context == null) {
                // a page of a portlet that is no Velocity portlet sees its request (and its attributes) and response
                context = new VelocityContext();
                context.put("renderRequest", request);
                context.put("renderResponse", response);
            }
            Writer out = response.getWriter();
            try {
                engine().mergeTemplate(path, "UTF-8", context, out);
            } catch (Exception e) {
                throw new PortletException("Cannot render " + path, e);
            }
            out.flush();
        }
    }

    private synchronized VelocityEngine engine() throws Exception {
        if (velocity == null) {
            VelocityEngine engine = new VelocityEngine();
            engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
            engine.setProperty("runtime.log.logsystem.log4j.logger", "org.apache.velocity");
            engine.setProperty("file.resource.loader.path", application.getPath());
            engine.init();
            velocity = engine;
        }
        return velocity;
    }

    public final class Request implements Delegating {
        private final Registered registered;
        private final HttpServletRequest req;
        private final Map<String, String[]> parameters;

        Request(Registered registered, HttpServletRequest req, Map<String, String[]> parameters) {
            this.registered = registered;
            this.req = req;
            this.parameters = parameters;
        }

        @Override
        public Object delegate() {
            return req;
        }

        public String getParameter(String name) {
            String[] values = parameters.get(name);
            return values == null || values.length == 0 ? null : values[0];
        }

        public String[] getParameterValues(String name) {
            return parameters.get(name);
        }

        public Map<String, String[]> getParameterMap() {
            return Collections.unmodifiableMap(parameters);
        }

        public java.util.Enumeration<String> getParameterNames() {
            return Collections.enumeration(parameters.keySet());
        }

        public Map<String, String[]> getPrivateParameterMap() {
            return getParameterMap();
        }

        public Map<String, String[]> getPublicParameterMap() {
            return Collections.emptyMap();
        }

        public PortletMode getPortletMode() {
            return req.getParameter("mode") == null ? PortletMode.VIEW : new PortletMode(req.getParameter("mode"));
        }

        public WindowState getWindowState() {
            return WindowState.NORMAL;
        }

        public boolean isPortletModeAllowed(PortletMode mode) {
            return true;
        }

        public boolean isWindowStateAllowed(WindowState state) {
            return true;
        }

        public PortletPreferences getPreferences() {
            return proxy(PortletPreferences.class, new Preferences(registered.preferences));
        }

        public PortletSession getPortletSession() {
            return getPortletSession(true);
        }

        public PortletSession getPortletSession(boolean create) {
            HttpSession session = req.getSession(create);
            return session == null ? null : proxy(PortletSession.class, new Session(session));
        }

        public String getProperty(String name) {
            return req.getHeader(name);
        }

        public String getWindowID() {
            return registered.name;
        }

        public String getResponseContentType() {
            return "text/html";
        }
    }

    public final class Response implements Delegating {
        private final Registered registered;
        private final HttpServletRequest req;
        private final HttpServletResponse resp;
        private final Map<String, String[]> renderParameters;
        private final String[] redirect;

        Response(Registered registered, HttpServletRequest req, HttpServletResponse resp, Map<String, String[]> renderParameters, String[] redirect) {
            this.registered = registered;
            this.req = req;
            this.resp = resp;
            this.renderParameters = renderParameters;
            this.redirect = redirect;
        }

        @Override
        public Object delegate() {
            return resp;
        }

        /**
         * A null name or value is stored here, whereas the Portlet API throws
         * IllegalArgumentException.
         */
        public void setRenderParameter(String name, String value) {
            renderParameters.put(name, new String[] { value });
        }

        public void setRenderParameter(String name, String[] values) {
            renderParameters.put(name, values);
        }

        public void setRenderParameters(Map<String, String[]> parameters) {
            renderParameters.clear();
            renderParameters.putAll(parameters);
        }

        /**
         * Render parameters set before do not make this throw IllegalStateException, as they do in
         * the Portlet API.
         */
        public void sendRedirect(String location) {
            redirect[0] = location;
        }

        /**
         * The mode is dropped here, whereas in a portlet container it becomes the mode of the
         * following render.
         */
        public void setPortletMode(PortletMode mode) {
        }

        public void setWindowState(WindowState state) {
        }

        /**
         * The title is dropped, whereas a portlet container shows it as the portlet's title.
         */
        public void setTitle(String title) {
        }

        public void setNextPossiblePortletModes(java.util.Collection<PortletMode> modes) {
        }

        public String getNamespace() {
            return registered.name + "_";
        }

        public void setProperty(String name, String value) {
            resp.setHeader(name, value);
        }

        public void addProperty(String name, String value) {
            resp.addHeader(name, value);
        }

        public javax.portlet.PortletURL createRenderURL() {
            return proxy(PortletURL.class, new Url(req.getContextPath() + req.getServletPath() + "/" + registered.name, false));
        }

        public javax.portlet.PortletURL createActionURL() {
            return proxy(PortletURL.class, new Url(req.getContextPath() + req.getServletPath() + "/" + registered.name, true));
        }

        public java.io.OutputStream getPortletOutputStream() throws IOException {
            return resp.getOutputStream();
        }
    }

    public static final class Url {
        private final String path;
        private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

        Url(String path, boolean action) {
            this.path = path;
            if (action) {
                parameters.put("_action", new String[] { "1" });
            }
        }

        public void setParameter(String name, String value) {
            parameters.put(name, new String[] { value });
        }

        public void setParameter(String name, String[] values) {
            parameters.put(name, values);
        }

        /**
         * The map is added to the parameters already set, whereas in the Portlet API it replaces
         * them all.
         */
        public void setParameters(Map<String, String[]> values) {
            parameters.putAll(values);
        }

        public Map<String, String[]> getParameterMap() {
            return parameters;
        }

        public void setPortletMode(PortletMode mode) {
            setParameter("mode", mode.toString());
        }

        public void setWindowState(WindowState state) {
        }

        /**
         * Ignored, whereas a portlet container makes the URL secure or throws
         * PortletSecurityException.
         */
        public void setSecure(boolean secure) {
        }

        public void write(Writer out) throws IOException {
            out.write(toString());
        }

        /**
         * escapeXml is ignored, so "&" is never written as "&amp;", unlike the Portlet API when it
         * is true.
         */
        public void write(Writer out, boolean escapeXml) throws IOException {
            out.write(toString());
        }

        @Override
        public String toString() {
            StringBuilder url = new StringBuilder(path);
            char separator = '?';
            for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
                for (String value : parameter.getValue()) {
                    url.append(separator).append(encode(parameter.getKey())).append('=').append(encode(value));
                    separator = '&';
                }
            }
            return url.toString();
        }

        private static String encode(String text) {
            try {
                return URLEncoder.encode(text, StandardCharsets.UTF_8.name());
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Preferences {
        private final Map<String, String[]> values;

        Preferences(Map<String, String[]> values) {
            this.values = values;
        }

        public String getValue(String key, String def) {
            String[] found = values.get(key);
            return found == null || found.length == 0 ? def : found[0];
        }

        public String[] getValues(String key, String[] def) {
            String[] found = values.get(key);
            return found == null ? def : found;
        }

        public void setValue(String key, String value) {
            values.put(key, new String[] { value });
        }

        public void setValues(String key, String[] value) {
            values.put(key, value);
        }

        public java.util.Enumeration<String> getNames() {
            return Collections.enumeration(values.keySet());
        }

        public Map<String, String[]> getMap() {
            return new HashMap<String, String[]>(values);
        }

        public boolean isReadOnly(String key) {
            return false;
        }

        /**
         * Removes the value, the one given at registration too, whereas the Portlet API restores
         * the default.
         */
        public void reset(String key) {
            values.remove(key);
        }

        /**
         * Does nothing: each set is kept at once and never validated, whereas in the Portlet API
         * store commits and validates.
         */
        public void store() {
        }
    }

    /** The portlet session: the HTTP session; both scopes share its attributes. */
    public static final class Session implements Delegating {
        private final HttpSession session;

        Session(HttpSession session) {
            this.session = session;
        }

        @Override
        public Object delegate() {
            return session;
        }

        public Object getAttribute(String name, int scope) {
            return session.getAttribute(name);
        }

        public void setAttribute(String name, Object value, int scope) {
            session.setAttribute(name, value);
        }

        public void removeAttribute(String name, int scope) {
            session.removeAttribute(name);
        }

        public java.util.Enumeration<String> getAttributeNames(int scope) {
            return session.getAttributeNames();
        }
    }
}
