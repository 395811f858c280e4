package com.cydevia.alm.ws;

import org.apache.axis.transport.http.AxisServlet;

/**
 * AXIS servlet for the Cydevia web services.
 * 
 */
public class WsServlet extends AxisServlet {
}
