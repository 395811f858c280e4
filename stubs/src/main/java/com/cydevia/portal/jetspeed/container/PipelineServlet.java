// Stand-in for the host portal's request pipelines (Jetspeed valves): each request is handed to one valve, chosen by a request parameter.
package com.cydevia.portal.jetspeed.container;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jetspeed.pipeline.PipelineException;
import org.apache.jetspeed.pipeline.valve.Valve;
import org.apache.jetspeed.pipeline.valve.ValveContext;
import org.apache.jetspeed.request.RequestContext;

/**
 * The valve registered for the first parameter that the request carries runs (else the first registered valve); it
 * sees the request and the response through its request context, and the pipeline ends after it.
 */
public class PipelineServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final Map<String, Valve> valves = new LinkedHashMap<String, Valve>();

    /** Registers the valve for requests that carry the parameter. */
    public void register(String parameter, Valve valve) throws PipelineException {
        valve.initialize();
        valves.put(parameter, valve);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Valve valve = valves.isEmpty() ? null : valves.values().iterator().next();
        for (Map.Entry<String, Valve> registered : valves.entrySet()) {
            if (req.getParameter(registered.getKey()) != null) {
                valve = registered.getValue();
                break;
            }
        }
        if (valve == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        RequestContext context = (RequestContext) Proxy.newProxyInstance(PipelineServlet.class.getClassLoader(),
                new Class<?>[] { RequestContext.class }, (p, method, args) -> {
                    // Only these methods of the request context answer; any other throws, whereas
                    // Jetspeed's request context supports them all.
                    switch (method.getName()) {
                    case "getRequest":
                        return req;
                    case "getResponse":
                        return resp;
                    case "getAttribute":
                        return req.getAttribute((String) args[0]);
                    case "setAttribute":
                        req.setAttribute((String) args[0], args[1]);
                        return null;
                    case "toString":
                        return "RequestContext " + req.getRequestURI();
                    default:
                        throw new UnsupportedOperationException("RequestContext." + method.getName() + " in the pipeline stand-in");
                    }
                });
        ValveContext end = next -> {
        };
        try {
            valve.invoke(context, end);
        } catch (PipelineException e) {
            throw new ServletException(e);
        }
    }
}
