/*
 * Servlet filter that passes every request down the chain and wraps HTTP requests so that If-Match
 * values are rewritten before any later component reads them. getHeader is routed through
 * getHeaders, so both access paths see the same rewritten values, while other headers pass through
 * unchanged. init and destroy do nothing because the filter keeps no state.
 */
package com.cydevia.alm.oslc.provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class FixHeaderFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
         // fix for IfMatch header
        ServletRequest requestWrapper = request;
        if (request instanceof HttpServletRequest) {
            final HttpServletRequest httpRequest = (HttpServletRequest)request;
            requestWrapper = new HttpServletRequestWrapper(httpRequest) {
                @Override
                public String getHeader(String name) {
                    // Returns the first rewritten value, or null when the header is absent, which
                    // keeps the contract of the plain request.
                    Enumeration<String> headers = this.getHeaders(name);
                    return headers.hasMoreElements() ? headers.nextElement() : null;
                }

                @Override
                public Enumeration<String> getHeaders(String name) {
                    // The name is matched case-sensitively here, so a caller asking for if-match
                    // in another case gets the raw values.
                    if ("If-Match".equals(name)) {
                        Collection<String> fixedHeaders = new ArrayList<String>();
                        Enumeration<String> headers = httpRequest.getHeaders(name);
                        while (headers.hasMoreElements()) {
                            // Each value is rewritten on its own. For example, abc-gzip becomes
                            // "abc", and W/"abc" stays W/"abc" because the optional groups absorb
                            // the existing prefix and quotes.
                            String header = headers.nextElement();
                            // strip the -gzip suffix from the ETag
                            header = header.replaceFirst("(-gzip)", "");
                            // wrap the ETag value in double quotes, keeping an optional weak prefix
                            fixedHeaders.add(header.replaceFirst("^(W/)?(\")?(.*?)(\")?$", "$1\"$3\""));
                        }
                        // A fresh enumeration is built on every call, so repeated reads return the
                        // same rewritten values.
                        return Collections.enumeration(fixedHeaders);
                    } else {
                        return super.getHeaders(name);
                    }
                }
            };
        }
        // Only the request is wrapped; the response and non-HTTP requests go on unchanged.
        chain.doFilter(requestWrapper, response);
    }

    @Override
    public void destroy() {
    }

}
