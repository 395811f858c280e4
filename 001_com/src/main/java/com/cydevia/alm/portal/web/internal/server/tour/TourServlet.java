/*
 * Renders the guided tour page named by the request path. At init it chooses between the
 * requirements tour set and a one-page fallback set. Each request may store the user's closed
 * flag, then normalizes the path to a known tour key and records that key as the last page. It
 * then evaluates a header, the tour's own template and a footer with one shared Velocity context.
 * Any failure is rethrown as a ServletException.
 */
package com.cydevia.alm.portal.web.internal.server.tour;

import com.cydevia.alm.ui.shared.customization.CustomizationValueString;
import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class TourServlet extends HttpServlet {
    private static final long serialVersionUID = -6763051117875062248L;
    private static final String TOUR_HOME = "tour_home";
    /**
     * Insertion order defines the tour sequence, because each Tour holds its own map and reads its
     * neighbours from the key order.
     */
    public static LinkedHashMap<String, Tour> unsupportedproducttours = new LinkedHashMap<String, Tour>();
    static {
        addTour(unsupportedproducttours, TourServlet.TOUR_HOME, "Quick Tour");
    }

    public static LinkedHashMap<String, Tour> requirementstours = new LinkedHashMap<String, Tour>();
    static {
        addTour(requirementstours, TourServlet.TOUR_HOME, "Cydevia Requirements Quick Tour");
        addTour(requirementstours, "projects", "Work and Teams break down into Projects");
        addTour(requirementstours, "modules", "Modules");
        addTour(requirementstours, "gather", "Gathering Requirements");
        addTour(requirementstours, "tracebility", "Maintainable Traceability");
        addTour(requirementstours, "report", "Reporting");
    }

    /**
     * The tour is given the same map it is stored in. A repeated id replaces the earlier tour but
     * keeps that key's original position.
     */
    public static void addTour(LinkedHashMap<String, Tour> products, String id, String title) {
        products.put(id, new Tour(id, title, products));
    }

    private LinkedHashMap<String, Tour> tours;
    private String tourfolder;

    /**
     * Sets the tour map and the template folder together. service reads both, so this must run, as
     * init does, before requests arrive.
     */
    private synchronized void initProducts() {
        if (BootPlugin.isRequirements()) {
            tours = requirementstours;
            tourfolder = "requirements/";
        } else {
            tours = unsupportedproducttours;
            tourfolder = "unsupported/";
        }
    }

    @Override
    public void init() throws ServletException {
        super.init();
        initProducts();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        try {
            String closedPar = req.getParameter("closed");
            if (closedPar != null) {
                setClosed(closedPar);
            }
            boolean closed = getClosed();

            // Null or "/" gives tour_home and "/modules" gives "modules". Anything that is not a
            // key, including "/modules/" with its trailing slash, falls back to tour_home.
            String tourId = req.getPathInfo();
            // trim leading slash
            if (tourId == null || tourId.equals("/")) {
                tourId = TourServlet.TOUR_HOME;
            } else {
                tourId = tourId.substring(1);
            }
            // invalid topic
            if (!tours.containsKey(tourId)) {
                tourId = TourServlet.TOUR_HOME;
            }

            setLastPage(tourId);

            Tour tour = tours.get(tourId);

            String template = getTourTemplate(tourfolder + tourId + ".vm");

            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("tour", tour);
            velocityContext.put("tours", tours);
            if (System.getProperty("google.analytics.number") != null) {
                velocityContext.put("googleNumber", System.getProperty("google.analytics.number"));
            }
            velocityContext.put("product", BootPlugin.getCydeviaProductName());

            // When the page is closed, main stays empty and the response holds only the header and
            // footer, which see the "closed" variable.
            String main = "";
            if (closed) {
                velocityContext.put("closed", "closed");
            } else {
                main = processTemplate(template, velocityContext);
            }

            String header = processTemplate(getTourTemplate("tour_header.vm"), velocityContext);
            String footer = processTemplate(getTourTemplate("tour_footer.vm"), velocityContext);

            response.setContentType("text/css;charset=utf-8");
            OutputStream out = response.getOutputStream();
            try {
                String content = header + main + footer;
                byte[] bout = content.getBytes("UTF-8");
                response.setIntHeader("Content-Length", bout.length);
                response.setContentType("text/html");
                response.setCharacterEncoding("UTF-8");
                out.write(bout);
                out.flush();
            } finally {
                out.close();
            }

        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /** Generates HTML using velocity template */
    private String processTemplate(String template, VelocityContext context) throws MethodInvocationException,
            IOException, ParseErrorException, ResourceNotFoundException {
        // Read the velocity template from file system
        FileReader reader = new FileReader(template);
        try {
            // Writer to hold the resulting render
            StringWriter writer = new StringWriter();

            // Render the template to output stream
            Velocity.evaluate(context, writer, template, reader);

            return writer.toString();
        } finally {
            reader.close();
        }
    }

    private static String getTourTemplate(String tour) {
        return BundleHelper.getPath("com.cydevia.alm.ui", "webapp/tour/" + tour);
    }

    private void setLastPage(String page) {
        UICustomizationDataProvider.setUserDataValue("guided.tour.lastpage", new CustomizationValueString(page));
    }

    private static void setClosed(String closed) {
        UICustomizationDataProvider.setUserDataValue("guided.tour.closed", new CustomizationValueString(closed));
    }

    /**
     * Only a stored value equal to the String "true" counts as closed; null or any other object
     * gives false.
     */
    private static boolean getClosed() {
        Object closedStr = UICustomizationDataProvider.getUserDataValue("guided.tour.closed");
        return "true".equals(closedStr);
    }

}
