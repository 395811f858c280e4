// Stand-in for the PDF renderer pd4ml (not served): renders the text of an HTML page to PDF by handing on to Apache FOP.
// Headings, paragraphs, list items, table rows and line breaks become blocks; styles, fonts and images are not applied.
package org.zefer.pd4ml;

import com.cydevia.core.util.xml.HTMLHelper;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.w3c.dom.Node;

public class PD4ML {

    private static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList(
            "p", "div", "li", "tr", "pre", "blockquote", "table", "ul", "ol", "h1", "h2", "h3", "h4", "h5", "h6"));

    private Dimension pageSize = PD4Constants.A4;
    private Insets insets = new Insets(36, 36, 36, 36);
    private int htmlWidth = 640;
    private boolean outlines;
    private final List<String> styles = new ArrayList<String>();
    private final Map<String, String> cookies = new HashMap<String, String>();
    private final Map<String, String> dynamicParams = new HashMap<String, String>();
    private final Map<String, String> lastRenderInfo = new HashMap<String, String>();
    private String sessionId;
    private String fontsDir;
    private String[] defaultFonts;
    private ServletContext servletContext;
    private HttpServletRequest request;

    public void setPageSize(Dimension pageSize) {
        this.pageSize = pageSize;
    }

    /** The page format turned by 90 degrees. */
    public Dimension changePageOrientation(Dimension format) {
        return new Dimension(format.height, format.width);
    }

    /** The page margins in points. */
    public void setPageInsets(Insets insets) {
        this.insets = insets;
    }

    /** The width in pixels the HTML is laid out for (scaled to the page width). */
    public void setHtmlWidth(int htmlWidth) {
        this.htmlWidth = htmlWidth;
    }

    /** Lays the HTML out for the width it needs: the text rendering has no width of its own, so the set width stays. */
    public void adjustHtmlWidth() {
    }

    public void generateOutlines(boolean outlines) {
        // Kept only; pd4ml builds PDF bookmarks from the headings when this is on.
        this.outlines = outlines;
    }

    /** Adds CSS for the pages (kept; the text rendering applies no styles). */
    public void addStyle(String css, boolean overrideDocumentStyles) {
        styles.add(css);
    }

    public void useServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public void useHttpRequest(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
    }

    public void setCookie(String name, String value) {
        // Stored only; pd4ml sends the cookies when it loads the resources a page refers to.
        cookies.put(name, value);
    }

    public void setSessionID(String sessionId) {
        this.sessionId = sessionId;
    }

    public void useTTF(String fontsDir, boolean embed) {
        // The embed flag is ignored and no font is loaded, while pd4ml embeds the TrueType fonts
        // in the PDF.
        this.fontsDir = fontsDir;
    }

    public void setDefaultTTFs(String serif, String sansSerif, String monospace) {
        this.defaultFonts = new String[] { serif, sansSerif, monospace };
    }

    public void setDynamicParams(Map<String, String> params) {
        dynamicParams.putAll(params);
    }

    /** Forgets the styles and the data of the last rendering. */
    public void clearCache() {
        styles.clear();
        lastRenderInfo.clear();
    }

    /** What the last rendering found, e.g. "pd4ml.right.edge.px": the width in pixels the HTML was laid out for. */
    public String getLastRenderInfo(String key) {
        return lastRenderInfo.get(key);
    }

    public void render(Reader html, OutputStream out, URL base, String encoding) throws IOException {
        // The base URL and encoding are ignored here; pd4ml resolves relative links and images
        // against the base.
        render(html, out);
    }

    public void render(Reader html, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[8192];
        int n;
        while ((n = html.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        List<String[]> blocks = new ArrayList<String[]>();
        StringBuilder current = new StringBuilder();
        collect(HTMLHelper.getBody(HTMLHelper.parseHTMLAsDOM(sb.toString())), blocks, current, "p");
        flush(blocks, current, "p");
        try {
            Fop fop = FopFactory.newInstance().newFop(MimeConstants.MIME_PDF, out);
            TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader(toFo(blocks))),
                    new SAXResult(fop.getDefaultHandler()));
        } catch (Exception e) {
            throw new IOException("Cannot render the PDF: " + e.getMessage(), e);
        }
        lastRenderInfo.put("pd4ml.right.edge.px", Integer.toString(htmlWidth));
    }

    private static void collect(Node node, List<String[]> blocks, StringBuilder current, String kind) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.TEXT_NODE) {
                current.append(c.getNodeValue());
            } else if (c.getNodeType() == Node.ELEMENT_NODE) {
                String name = c.getNodeName().toLowerCase();
                if ("script".equals(name) || "style".equals(name) || "head".equals(name)) {
                    continue;
                }
                if ("br".equals(name)) {
                    flush(blocks, current, kind);
                } else if (BLOCKS.contains(name)) {
                    flush(blocks, current, kind);
                    collect(c, blocks, current, name.matches("h[1-6]") ? name : "p");
                    flush(blocks, current, name.matches("h[1-6]") ? name : "p");
                } else {
                    collect(c, blocks, current, kind);
                }
            }
        }
    }

    private static void flush(List<String[]> blocks, StringBuilder current, String kind) {
        String text = current.toString().replaceAll("\\s+", " ").trim();
        if (!text.isEmpty()) {
            blocks.add(new String[] { kind, text });
        }
        current.setLength(0);
    }

    private String toFo(List<String[]> blocks) {
        StringBuilder fo = new StringBuilder();
        fo.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        fo.append("<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set>");
        fo.append("<fo:simple-page-master master-name=\"page\" page-width=\"").append(pageSize.width).append("pt\" page-height=\"")
                .append(pageSize.height).append("pt\" margin-top=\"").append(insets.top).append("pt\" margin-bottom=\"")
                .append(insets.bottom).append("pt\" margin-left=\"").append(insets.left).append("pt\" margin-right=\"")
                .append(insets.right).append("pt\"><fo:region-body/></fo:simple-page-master></fo:layout-master-set>");
        fo.append("<fo:page-sequence master-reference=\"page\"><fo:flow flow-name=\"xsl-region-body\">");
        if (blocks.isEmpty()) {
            fo.append("<fo:block/>");
        }
        for (String[] block : blocks) {
            boolean heading = block[0].startsWith("h");
            fo.append("<fo:block space-after=\"4pt\"");
            if (heading) {
                fo.append(" font-weight=\"bold\" font-size=\"").append(20 - 2 * (block[0].charAt(1) - '0')).append("pt\"");
            } else {
                fo.append(" font-size=\"10pt\"");
            }
            fo.append(">").append(block[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</fo:block>");
        }
        fo.append("</fo:flow></fo:page-sequence></fo:root>");
        return fo.toString();
    }
}
