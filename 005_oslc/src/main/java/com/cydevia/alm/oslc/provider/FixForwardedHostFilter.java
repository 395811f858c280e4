package com.cydevia.alm.oslc.provider;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Behind a proxy, makes the request report the host, port and scheme the client used (from the
 * X-Forwarded-Host and X-Forwarded-Proto headers), so URLs rebuilt from it, e.g. for OAuth
 * signatures, match what the client sent.
 */
public class FixForwardedHostFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        ServletRequest requestWrapper = request;
        // Non-HTTP requests and requests without the header pass through unchanged.
        if (request instanceof HttpServletRequest && ((HttpServletRequest) request).getHeader("X-Forwarded-Host") != null) {
            final HttpServletRequest httpRequest = (HttpServletRequest) request;
            // A proxy chain lists several hosts separated by commas; the first is the client's.
            final String forwardedHost = httpRequest.getHeader("X-Forwarded-Host").split(",")[0].trim();
            final String forwardedProto = httpRequest.getHeader("X-Forwarded-Proto");
            // A list of protocols is cut to its first entry as well. Without the header, the
            // scheme stays that of the connection.
            final String scheme = forwardedProto != null ? forwardedProto.split(",")[0].trim() : httpRequest.getScheme();
            final int colon = forwardedHost.lastIndexOf(':');
            // A colon followed later by "]" lies inside an IPv6 literal. "[::1]" has no port,
            // while "[::1]:8443" gives name "[::1]" and port 8443. colon > 0 rejects a host that
            // starts with ":".
            final boolean hasPort = colon > 0 && forwardedHost.indexOf(']', colon) < 0;
            final String serverName = hasPort ? forwardedHost.substring(0, colon) : forwardedHost;
            // Without a port, 443 for https and 80 for anything else.
            final int serverPort = hasPort ? Integer.parseInt(forwardedHost.substring(colon + 1)) : ("https".equalsIgnoreCase(scheme) ? 443 : 80);
            requestWrapper = new HttpServletRequestWrapper(httpRequest) {
                @Override
                public String getScheme() {
                    return scheme;
                }

                @Override
                public String getServerName() {
                    return serverName;
                }

                @Override
                public int getServerPort() {
                    return serverPort;
                }

                @Override
                public boolean isSecure() {
                    return "https".equalsIgnoreCase(scheme);
                }

                @Override
                public StringBuffer getRequestURL() {
                    // The query string is not part of the URL, as getRequestURI has none.
                    StringBuffer url = new StringBuffer(scheme).append("://").append(forwardedHost);
                    return url.append(getRequestURI());
                }
            };
        }
        // Every request continues down the chain, wrapped or not.
        chain.doFilter(requestWrapper, response);
    }

    @Override
    public void destroy() {
    }

}
