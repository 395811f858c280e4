/*
 * Converts tracker or wiki HTML into a PDF through the PD4ML library and builds the PDF file names
 * for exports and comparisons. Callers set the page format and inject the repository,
 * repository-configuration and tracker services before rendering, because margins and
 * header/footer definitions are read from a repository XML configuration on every lookup. render()
 * fixes fonts and styles, preprocesses the HTML and wraps it into an XHTML frame with page
 * header/footer markup. It then rewrites headings and images for the wiki or non-wiki path and
 * hands the result to PD4ML. Placeholder constants from the export properties and an optional
 * Velocity context fill the header and footer templates.
 */
package com.cydevia.alm.tracker.web.internal.server.pdfexport;

import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;
import com.cydevia.alm.tracker.web.internal.server.CustomFileResourceProvider;
import com.cydevia.alm.ui.server.GWTServlet;
import com.cydevia.alm.ui.server.VelocityFactory;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zefer.pd4ml.PD4Constants;
import org.zefer.pd4ml.PD4ML;

/**
 * Exporter where the main PD4ML API is used directly.
 *
 */
public class PdfExporter {
    private static final org.apache.log4j.Logger logger = Logger.getLogger(PdfExporter.class);
    /**
     * Read once when the class loads, so a log level changed later does not switch the debug dump
     * in render() on or off.
     */
    private static final boolean debug = logger.isDebugEnabled();
    /**
     * Default page margin
     */
    private static final int DEFAULT_MARGIN = 20;

    /**
     * System property naming the TrueType font directory; render() falls back to "java:fonts" when
     * it is unset.
     */
    private static final String PROP_PDF_EXPORT_FONTS_DIR = "pdf.export.fonts.dir";
    /**
     * Configuration id passed to the repository configuration service when no specific
     * configuration location exists or holds a file.
     */
    public static final String PDFEXPORT_CONFIG_ID = "pdfexport.config";

    private final PD4ML pdf;
    private ITrackerService trackerService;
    private IRepositoryService repositoryService;
    private IRepositoryConfigService repositoryConfigurationService;
    @NotNull
    private final ExportProperties properties;
    /**
     * Maps placeholder names to values written as $[name] in header/footer templates; a later put
     * for the same name replaces the earlier value.
     */
    private final HashMap<String, String> constants = new HashMap<String, String>();
    private final boolean isWiki;
    private final ExportType pdfExportType;
    private boolean adjustWidth;
    /**
     * Per-instance Velocity context for header/footer templates; when null, processVelocity falls
     * back to threadLocalVelocityContext.
     */
    private VelocityContext velocityContext;
    /**
     * Wiki TOC range read by processToc; headings whose level falls outside tocInit..tocMax are
     * turned into div elements.
     */
    private int tocInit;
    private int tocMax;
    /**
     * Shared per-thread fallback context, consulted only when no instance context was set.
     */
    public static ThreadLocal<VelocityContext> threadLocalVelocityContext = new ThreadLocal<VelocityContext>();
    public static final String PAPER_SIZE_A4 = "A4";
    private static final String PAPER_SIZE_A3 = "A3";
    private static final String PAPER_SIZE_LETTER = "Letter";
    private static final String PAPER_SIZE_LEGAL = "Legal";
    private static final String PAPER_SIZE_TABLOID = "Tabloid";

    public PdfExporter(@NotNull ExportProperties properties, boolean isWiki) {
        // Uses the plain PDF export type with a single property set.
        this(isWiki, ExportType.PDF, properties);
    }

    /**
     * At least one property set is needed, since index 0 is read directly; only that first set
     * supplies the configuration location and context id. Every set, in order, contributes
     * header/footer constants, so a later set overrides an earlier one for the same key.
     */
    public PdfExporter(boolean isWiki, @NotNull ExportType pdfExportType, @NotNull ExportProperties... exportProperties) {
        this.properties = exportProperties[0];
        this.isWiki = isWiki;

        pdf = new PD4ML();
        this.pdfExportType = pdfExportType;
        for (ExportProperties exportProperty : exportProperties) {
            processExportProperties(exportProperty);
        }
    }

    @NotNull
    private static VelocityEngine createVelocityEngine() {
        // Each call builds a new engine, so no engine state is shared between evaluations.
        return new VelocityFactory(logger).engine();
    }

    /**
     * Each string property becomes a constant keyed by its name. The value goes through an
     * HtmlFragmentBuilder chosen by the export type's render target as text, so it is inserted
     * into header/footer HTML as rendered text rather than raw markup.
     */
    private void processExportProperties(ExportProperties exportProperties) {
        final Map<String, String> properties = exportProperties.getStringProperties();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            final HtmlFragmentBuilder builder = pdfExportType.getRenderTarget().selectBuilderTarget(ServerUiContext.getInstance().createHtmlFragmentBuilderFor());
            builder.text(entry.getValue());
            setHeaderFooterConstant(entry.getKey(), builder.toString());
        }
    }

    /**
     * set page size
     *
     * @param paperSize paper size name (A4, A3, Letter, Legal or Tabloid)
     */
    public void setPageFormat(String paperSize, boolean isLandscape) {
        // Unknown or null names fall back to A4, see getFormat.
        Dimension pageFormat = getFormat(paperSize);

        pdf.setPageSize(isLandscape ? pdf.changePageOrientation(pageFormat) : pageFormat);
        // Each getMargin call re-reads the configuration from the repository, so the services must
        // already be injected.
        pdf.setPageInsets(new Insets(getMargin(Margin.TOP), getMargin(Margin.LEFT), getMargin(Margin.BOTTOM), getMargin(Margin.RIGHT)));
        // In landscape the page's height becomes the usable width, matching the swapped
        // orientation passed to PD4ML.
        int pageWidth = getPageWidth(isLandscape ? pageFormat.height : pageFormat.width);

        pdf.setHtmlWidth(pageWidth);
    }

    /**
     * Subtracts the configured left and right margins and scales by 1.3, truncating the result.
     * For an original of 595 with default margins of 20 each: (595 - 20 - 20) * 1.3 = 721.5,
     * giving 721.
     */
    public int getPageWidth(int original) {
        double marginLeft = getMargin(Margin.LEFT);
        double marginRight = getMargin(Margin.RIGHT);
        int intValue = Double.valueOf(( original - marginLeft - marginRight ) * 1.3).intValue();
        return intValue;
    }

    /**
     * Matching ignores case; null and any unrecognised name give A4.
     */
    private static Dimension getFormat(String paperSize) {
        if (paperSize == null) {
            return PD4Constants.A4;
        }
        if (PAPER_SIZE_TABLOID.equalsIgnoreCase(paperSize)) {
            return PD4Constants.TABLOID;
        }
        if (PAPER_SIZE_A3.equalsIgnoreCase(paperSize)) {
            return PD4Constants.A3;
        }
        if (PAPER_SIZE_LETTER.equalsIgnoreCase(paperSize)) {
            return PD4Constants.LETTER;
        }
        if (PAPER_SIZE_LEGAL.equalsIgnoreCase(paperSize)) {
            return PD4Constants.LEGAL;
        }
        return PD4Constants.A4;
    }



    /**
     * A specific configuration file at the properties' location wins when it exists and parses to
     * a document. Otherwise the shared "pdfexport.config" is read for the properties' context id,
     * or for the default repository's root project group when that id is null. Returns null when
     * that configuration has no document. Any failure, including a missing service, is rethrown
     * wrapped in a RuntimeException.
     */
    protected Element getConfigurationElement() {
        try {
            ILocation specificConfigurationLocation = properties.getConfigurationLocation();
            if (specificConfigurationLocation != null) {
                IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(specificConfigurationLocation);
                boolean hasSpecificConfiguration = connection.exists(specificConfigurationLocation);
                if (hasSpecificConfiguration) {
                    InputStream configuration = connection.getContent(specificConfigurationLocation);
                    Document doc = DOMHelper.parseDocument(configuration,"UTF-8");
                    if (doc != null) {
                        return doc.getDocumentElement();
                    }
                }
            }
            IContextId contextId = properties.getContextId();
            Document cfgDoc =  (Document)repositoryConfigurationService.getReadConfiguration(PDFEXPORT_CONFIG_ID,contextId == null ? getRepoContextId() : contextId).getData();                       
            if (cfgDoc == null) {
                return null;
            }
            Element rootElm = cfgDoc.getDocumentElement();
            return rootElm;
            
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private IContextId getRepoContextId()  {
        // Resolves the project group at the root of the repository named "default" and uses its
        // context id.
        ILocation rootLocation = repositoryService.getRepository("default").getRootLocation();
        IProjectGroup group = trackerService.getProjectsService().getProjectGroupAtLocation(rootLocation);
		return group.getContextId();
    }
    
	/**
	 * Reads the margin from the first configuration element for this export type, with compare
	 * types falling back to the plain PDF element. Returns 20 when there is no configuration, no
	 * such element or no such attribute. A non-numeric attribute value makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public int getMargin(Margin margin) {
        Element configurationElement = getConfigurationElement();
        if (configurationElement != null) {
            NodeList elementsByTagName = getElementsFromConfiguration(configurationElement);
            if (elementsByTagName.getLength() > 0) {
                Element pdfElement = (Element) elementsByTagName.item(0);
                String attribute = null;
                switch (margin) {
                case LEFT:
                    attribute = "marginLeft";
                    break;
                case RIGHT:
                    attribute = "marginRight";
                    break;
                case TOP:
                    attribute = "marginTop";
                    break;
                case BOTTOM:
                    attribute = "marginBottom";
                    break;
                default:
                    break;
                }
                if (pdfElement.hasAttribute(attribute)) {
                    return Integer.parseInt(pdfElement.getAttribute(attribute));
                }
            }
        }
        return DEFAULT_MARGIN;
    }

    /**
     * Besides telling PD4ML to adjust, the flag makes render() run a measuring pass first and use
     * the measured right edge as HTML width.
     */
    public void adjustWidth() {
        this.adjustWidth = true;
        pdf.adjustHtmlWidth();
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    public void setRepositoryConfigurationService(IRepositoryConfigService repositoryConfigurationService) {
        this.repositoryConfigurationService = repositoryConfigurationService;
    }

    public void setRepositoryService(IRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Wraps the provided HTML into a full XHTML document with heading styles
     * and the optional PDF header/footer markup.
     */
    public String getDefaultHtml(String inputHtml, String name, String pdfHeaderFooterHTML) {
        String styles = "";
        // The system property is read as an integer with default 10, but the next line raises any
        // value below 30 to 30.
        Integer headingLimit = Integer.getInteger("com.cydevia.tracker.defaultNumberOfHeadings", 10);
        // at least 30 heading levels get a style
        headingLimit = Math.max(headingLimit.intValue(), 30); 

        // With a limit of 30 this yields selectors .heading-7 through .heading-31, 25 in all, each
        // followed by a comma.
        for (int i = 7; i <= headingLimit + 1; i++) {
            styles += ".heading-" + i + ",";
        }
        // Drops the trailing comma so the selector list can take the rule block that follows.
        styles = styles.substring(0, styles.length() - 1);
        styles += "{margin: 0.83em 0 0.41em;font-size: 12px !important;line-height:1.4em;color:black !important;font-weight:bold;font-family:Arial !important;}";
        // The header/footer markup sits between head and body, where PD4ML picks up its
        // page.header and page.footer tags; a null value inserts nothing.
        String frameHtml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
                + "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">"
                + "<head>"
                + "<TITLE>" + name + "</TITLE>"
                + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\"/>"
                + "<style>" + styles + "</style>"
                + "</head>"
                + (pdfHeaderFooterHTML != null ? pdfHeaderFooterHTML : "")
                + "<body><div></div>" + inputHtml + "</body>"
                + "</html>";
        return frameHtml;
    }

    public void generateOutlines(boolean generateOutlines) {
        // Only a true value is forwarded, so false leaves PD4ML's own outline setting unchanged.
        if (generateOutlines) {
            pdf.generateOutlines(generateOutlines);
        }
    }

    /**
     * The wiki stylesheet goes through Velocity; the two UI stylesheets come from GWTServlet; the
     * last style comes from the UI list-style configuration. All four are added through PD4ML's
     * addStyle with true.
     */
    private void addStyles() {
        pdf.addStyle(getStyleContent("com.cydevia.alm.wiki", "src/main/webapp/skins/sidecar/pdf.css"), true);
        pdf.addStyle(getStyleContent("com.cydevia.alm.ui", "war/gwt/cydevia/dle_pdf_export.css"), true);
        pdf.addStyle(getStyleContent("com.cydevia.alm.ui", "war/gwt/cydevia/ui_wiki_pdf_common.css"), true);
        pdf.addStyle(Configuration.getInstance().ui().listStyle().getStyle(), true);
    }

    private String getStyleContent(String pluginName, String fileName) {
        String result;
        // Files of the UI plugin are served by GWTServlet; any other plugin's file is evaluated as
        // a Velocity template.
        if ("com.cydevia.alm.ui".equals(pluginName)) {
            result = GWTServlet.getCssFileContent(fileName);
        } else {
            result = processCssByVelocity(pluginName, fileName);
        }
        // strip the alpha opacity filter
        if (result != null && result.contains("filter:alpha(opacity=30);")) {
            // The parentheses are escaped because replaceAll treats its first argument as a
            // regular expression.
            result = result.replaceAll("filter:alpha\\(opacity=30\\);", "");
        }
        return result;
    }

    // Evaluates the plugin CSS file as a Velocity template.
    private String processCssByVelocity(String pluginName, String fileName) {
        File template = new File(BundleHelper.getPath(pluginName, fileName));
        // A missing file or a directory yields an empty stylesheet rather than an error.
        if (!template.exists() || !template.isFile()) {
            return "";
        }

        BufferedReader reader = null;
        StringWriter writer = new StringWriter();

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(template)));

            // When the reader reports no data ready, nothing is evaluated and the empty writer
            // text is returned.
            if (reader.ready()) {
                createVelocityEngine().evaluate(getVelocityContext(), writer, null, reader);
            }
        } catch (Exception ex) {
            // Failures are logged, not thrown, so the caller gets whatever was written before the
            // failure.
            logger.error(ex.getMessage(), ex);
        } finally {
            StreamUtils.safeClose(writer);
            StreamUtils.safeClose(reader);
        }

        return writer.toString();
    }

    /**
     * The CSS context carries only the isWiki flag and is separate from the header/footer
     * velocityContext field.
     */
    private VelocityContext getVelocityContext() {
        VelocityContext vContext = new VelocityContext();
        vContext.put("isWiki", isWiki);

        return vContext;
    }

    public void useServletContext(ServletContext sc) {
        pdf.useServletContext(sc);
    }

    public void useHttpRequest(HttpServletRequest req, HttpServletResponse res) {
        pdf.useHttpRequest(req, res);
    }

    public void setCookie(String name, String value) {
        pdf.setCookie(name, value);
    }

    public void setSessionID(String id) {
        pdf.setSessionID(id);
    }

    public void render(OutputStream out, String html, String name, boolean includeHeaderFooter) throws Exception {
        // Fonts, default families and the extra resource loader are set on every call, before the
        // cache is cleared and the styles are added again.
        pdf.useTTF(System.getProperty(PROP_PDF_EXPORT_FONTS_DIR, "java:fonts"), true);
        pdf.setDefaultTTFs("Times New Roman", "Arial", "Courier New");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("pd4ml.extra.resource.loaders", CustomFileResourceProvider.class.getName());
        pdf.setDynamicParams(map);
        pdf.clearCache();
        addStyles();
        // The preprocessed body is wrapped before the wiki or non-wiki rewrites run, so those
        // rewrites also see the frame and the header/footer markup.
        html = new PdfHtmlPreprocessor(isWiki, pdfExportType).execute(html);
        String result = getDefaultHtml(html, name, getHeaderFooterHTML(includeHeaderFooter));
        if (isWiki) {
            result = processHtmlForPDFWiki(result);
        } else {
            result = processHtmlForPDF(result);
        }
        // Turns the numeric character reference for the hyphen-minus back into a literal hyphen.
        result = result.replaceAll("&#45;", "-");
        // remove zero-width spaces
        result = result.replaceAll("\u200B", "");
        if (debug) {
            final StringBuilder builder = new StringBuilder();
            logger.debug(builder.append("PDF EXPORTER INPUT: ").append(result).toString());
        }
        StringReader reader = new StringReader(result);
        TxLogger.began("pdf", "render");

        // first pass only measures the right edge width
        if (adjustWidth) {
            // The measuring render writes to a NullOutputStream, which discards the bytes. The
            // StringReader is consumed by it, so a fresh reader is created for the real render.
            pdf.render(reader, new NullOutputStream(), new URL(NotificationHTMLBuilder.BASE_URL), "UTF-8");
            reader = new StringReader(result);
            // A missing or unparsable "pd4ml.right.edge.px" value becomes -1, which keeps the
            // width set earlier.
            final int computedWidth = ObjectHelper.getInt(pdf.getLastRenderInfo("pd4ml.right.edge.px"), -1);
            if (computedWidth > 0) {
                pdf.setHtmlWidth(computedWidth);
            }
        }

        // without a base URL the document is rendered without one
        boolean testing = StringUtils.getNullIfEmptyTrimmed(NotificationHTMLBuilder.BASE_URL) == null;
        if (!testing) {
            pdf.render(reader, out, new URL(NotificationHTMLBuilder.BASE_URL), "UTF-8");

        } else {
            pdf.render(reader, out);
        }

        // Reached only when rendering succeeds; an exception skips the matching end entry.
        TxLogger.ended("pdf", "render");
    }

    /**
     * Only wiki documents are scanned. When an attribute occurs several times the last occurrence
     * wins, since each match overwrites the value. Defaults are 2 and 6, and a non-numeric value
     * throws NumberFormatException. Must run before repairHeading and transformHeading, which read
     * the resulting range.
     */
    private void processToc(String renderDocument) {

        if (!isWiki) {
            return;
        }
        String patternInit = "tocInit=\"([^\"]*)\"";
        Pattern pInit = Pattern.compile(patternInit);
        int init = 2;
        Matcher cContent = pInit.matcher(renderDocument);
        while (cContent.find()) {
            init = Integer.parseInt(cContent.group(1));
        }

        String patternMax = "tocMax=\"([^\"]*)\"";
        Pattern pMax = Pattern.compile(patternMax);
        int max = 6;
        Matcher maxContent = pMax.matcher(renderDocument);
        while (maxContent.find()) {
            max = Integer.parseInt(maxContent.group(1));
        }

        this.tocInit = init;
        this.tocMax = max;

    }

    /**
     * Sections without content are skipped, and height and scope attributes are written only when
     * non-empty. Velocity runs before constant substitution, so inserted constant values are not
     * themselves evaluated as templates.
     */
    private @NotNull String getHeaderFooterHTML(boolean includeHeaderFooter) throws Exception {
        if (!includeHeaderFooter) {
            return "";
        }
        final StringBuilder result = new StringBuilder();
        final List<HeaderFooterSection> sections = getHeaderOrFooterSections();
        for (HeaderFooterSection section : sections) {
            if (section.hasContent()) {
                final String tag = section.isHeader() ? "pd4ml:page.header" : "pd4ml:page.footer";
                result.append("<");
                result.append(tag);
                if (section.hasHeight()) {
                    result.append(" height=\"");
                    result.append(section.getHeight());
                    result.append("\"");
                }
                if (section.hasScope()) {
                    result.append(" scope=\"");
                    result.append(section.getScope());
                    result.append("\"");
                }
                result.append(">");
                result.append(processConstants(processVelocity(section.getContent())));
                result.append("</");
                result.append(tag);
                result.append(">");
            }
        }
        return result.toString();
    }

    /**
     * The instance context takes precedence over the thread-local one; with neither set the
     * template is returned unevaluated.
     */
    private String processVelocity(String input) throws Exception {
        VelocityContext vContext = velocityContext;
        if (vContext == null) {
            vContext = threadLocalVelocityContext.get();
        }
        if (vContext == null) {
            return input;
        }
        final StringWriter writer = new StringWriter();
        createVelocityEngine().evaluate(vContext, writer, null, input);
        return writer.toString();
    }

    private NodeList getElementsFromConfiguration(Element configurationElement) {
        // Compare export types use the plain PDF element when their own tag is absent; plain PDF
        // has no fallback.
        NodeList elementsByTagName = configurationElement.getElementsByTagName(pdfExportType.tag);
        if (elementsByTagName.getLength() == 0 && (pdfExportType.equals(ExportType.PDF_COMPARE) || pdfExportType.equals(ExportType.PDF_COMPARE_DOCUMENTS))) { // fall back to default PDF settings
            elementsByTagName = configurationElement.getElementsByTagName(ExportType.PDF.tag);
        }
        return elementsByTagName;
    }

    /**
     * Looks only at direct child elements of the first matching export element. Header and footer
     * names match regardless of case, and only the first CDATA child of each becomes its content;
     * elements without CDATA produce no section. DOM getAttribute returns an empty string for a
     * missing height or scope, which hasHeight and hasScope treat as absent.
     */
    private @NotNull List<HeaderFooterSection> getHeaderOrFooterSections() {
        final List<HeaderFooterSection> sections = new ArrayList<HeaderFooterSection>();
        final Element configurationElement = getConfigurationElement();
        if (configurationElement != null) {
            NodeList elementsByTagName = getElementsFromConfiguration(configurationElement);
            if (elementsByTagName.getLength() > 0) {
                Node pdfElement = elementsByTagName.item(0);
                NodeList childNodes = pdfElement.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node node = childNodes.item(i);
                    if (node instanceof Element) {
                        String elName = node.getNodeName();
                        Element el = (Element) node;

                        boolean isHeader = "header".equalsIgnoreCase(elName);
                        if (isHeader || "footer".equalsIgnoreCase(elName)) {
                            String h = el.getAttribute("height");
                            String scope = el.getAttribute("scope");
                            CDATASection cData = getCData(node);
                            if (cData != null) {
                                String content = cData.getData();
                                // This branch is taken when the matched element is not the export
                                // type's own tag, for example when a compare export fell back to
                                // the plain PDF element.
                                if (pdfExportType.tag != pdfElement.getNodeName()) {
                                    switch (pdfExportType) {
                                    case PDF_COMPARE :
                                        // $[revision] becomes a revision range in compare exports
                                        content = content.replaceAll("\\$\\[revision\\]", "\\$\\[revision1\\]\\-\\$\\[revision2\\]");
                                        break;
                                    default:
                                        break;
                                    }
                                }
                                HeaderFooterSection section = new HeaderFooterSection(isHeader);
                                section.setHeight(h);
                                section.setScope(scope);
                                // Emptiness is judged after constant substitution, but the
                                // unsubstituted template is stored so that Velocity and the
                                // constants can be applied later in getHeaderFooterHTML.
                                section.setContent(processConstants(content).isEmpty() ? "" : content);

                                sections.add(section);
                            }

                        }

                    }
                }
                return sections;
            }
        }
        return sections;
    }

    /**
     * Each key is matched as $[key]; quoteReplacement makes dollar signs and backslashes in values
     * literal, and a null value removes the placeholder.
     */
    private String processConstants(String content) {
        Set<String> constantNames = constants.keySet();
        for (String key : constantNames) {
            String replacement = constants.get(key);
            if (replacement == null) {
                replacement = "";
            }
            content = content.replaceAll("\\$\\[" + key + "\\]", Matcher.quoteReplacement(replacement));
        }
        return content;
    }

    /**
     * Returns the first CDATA child only, ignoring plain text and any later CDATA sections; null
     * when there is none.
     */
    private static CDATASection getCData(Node node) {
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            if (childNode instanceof CDATASection) {
                return (CDATASection) childNode;
            }
        }
        return null;
    }

    public void setHeaderFooterConstant(String name, String valueStr) {
        constants.put(name, valueStr);
    }

    /**
     * The image alignment step runs before "margin: auto" is rewritten, so CSSStyle still sees the
     * original margin rule when choosing the alignment.
     */
    public String processHtmlForPDF(String html) {
        html = html.replaceAll("/ria/images/enums/", "/icons/default/enums/");
        // Collapses an empty paragraph holding only a line break into a single break.
        html = html.replaceAll("<p><br></p>", "<br/>");
        html = html.replaceAll("vertical-align:middle;", "page-break-inside:avoid;");

        html = adjustHeadingsForPDF(html);
        html = adjustImageAlignmentForPDF(html);
        html = html.replaceAll("margin:[ ]*auto;", "align:center;");

        return html;

    }

    /**
     * Headings move up one level in ascending order (h2 to h1 first, then h3 to h2, and so on), so
     * each heading is shifted exactly once. Running h3 to h2 first would let the h2 to h1 step
     * shift the former h3 headings a second time. After that, h5 elements carrying the deep
     * heading classes become h6 or div.
     */
    private String processHtmlForPDFWiki(String renderDocument) {
        processToc(renderDocument);
        renderDocument = repairHeading(renderDocument, 2, 1);
        renderDocument = repairHeading(renderDocument, 3, 2);
        renderDocument = repairHeading(renderDocument, 4, 3);
        renderDocument = repairHeading(renderDocument, 5, 4);
        renderDocument = repairHeading(renderDocument, 6, 5);
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1", "h5", "h6");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1", "h5", "div");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1-1", "h5", "div");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1-1-1", "h5", "div");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1-1-1-1", "h5", "div");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1-1-1-1-1", "h5", "div");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1-1-1-1-1-1", "h5", "div");
        renderDocument = renderDocument.replaceAll("vertical-align:middle;", "page-break-inside:avoid;");
        renderDocument = adjustImageAlignmentForPDF(renderDocument);
        renderDocument = renderDocument.replaceAll("margin:[ ]*auto;", "align:center;");
        return renderDocument;
    }

    /**
     * Plain text replacement: "<hN" covers opening tags and "hN>" covers closing tags. With the
     * default TOC range 2..6, moving h2 to level 1 hides it, so h2 becomes div.
     */
    private String repairHeading(String renderDocument, int from, int to) {
        boolean hide = isHeadingHiddenByToc(to);
        renderDocument = renderDocument.replaceAll("<h" + from, hide ? "<div" : "<h" + to);
        renderDocument = renderDocument.replaceAll("h" + from + ">", hide ? "div>" : "h" + to + ">");
        return renderDocument;
    }

    private boolean isHeadingHiddenByToc(int level) {
        // Example: with tocInit 2 and tocMax 6, levels 1 and 7 are hidden while 2 through 6 stay
        // headings.
        boolean hide = level < this.tocInit || level > this.tocMax;
        return hide;
    }

    private String transformHeading(String renderDocument, String className, String from, String to) {
        // The class must match exactly up to its closing quote, so "heading-1-1-1-1-1-1" does not
        // match the longer class names. The optional tail takes either a self-closing tag or the
        // lazy shortest content up to the closing tag, and DOTALL lets that content span lines.
        Pattern pInit = Pattern.compile("<" + from + "[^>]+?class=\"" + className + "\"([^>]*/>|[^>]*>.*?</" + from + ">)?", Pattern.DOTALL);
        Matcher cContent = pInit.matcher(renderDocument);
        StringBuffer sb1 = new StringBuffer();
        while (cContent.find()) {
            String group = cContent.group();
            boolean hide = false;
            // Only heading targets are checked against the TOC range; a div target is used as
            // given.
            if (to.startsWith("h")) {
                int level = Integer.parseInt(to.substring(1));
                hide = isHeadingHiddenByToc(level);
            }
            String finalElementName = hide ? "div" : to;
            group = group.replaceAll("<" + from, "<" + finalElementName);
            group = group.replaceAll(from + ">", finalElementName + ">");

            // quoteReplacement keeps dollar signs and backslashes in the copied markup literal.
            cContent.appendReplacement(sb1, Matcher.quoteReplacement(group));
        }
        cContent.appendTail(sb1);
        renderDocument = sb1.toString();
        return renderDocument;
    }

    /**
     * Wraps images displayed as block into a div that aligns them right
     * (for margin "auto 0px auto auto") or centers them.
     */
    public String adjustImageAlignmentForPDF(String html) {
        // Group 1 captures the style attribute text, which CSSStyle parses into rules.
        final String startImgPattern = "<img [^>]*style=\"([^>]*)\".*?>";
        final Pattern pattern = Pattern.compile(startImgPattern);
        final Matcher matcher = pattern.matcher(html);
        final StringBuffer sb = new StringBuffer();
        while (matcher.find()) {

            String group = matcher.group(); // full img 
            String style = matcher.group(1); // img style attribute
            CSSStyle css = CSSStyle.parse(style);
            CSSStyle.Rule displayRule = css.getRule("display");
            // Matches that are not block images are not replaced here. The next appendReplacement,
            // or appendTail, copies them unchanged along with the surrounding text.
            if (displayRule != null && "block".equals(displayRule.getValue())) {
                String align = null;
                CSSStyle.Rule marginRule = css.getRule("margin");
                if (marginRule != null &&  "auto 0px auto auto".equals(marginRule.getValue())) {
                    align = "right";
                } else {
                    align = "center";
                }
                group = "<div style=\"text-align: "+align+"\">"+group+"</div>";
                matcher.appendReplacement(sb, Matcher.quoteReplacement(group));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Lifts headings one level: h1 becomes a title div, h2 to h6 become h1 to h5.
     */
    public String adjustHeadingsForPDF(String html) {

        {
            // Opening tags are rewritten in a first pass and closing tags in a second. Example:
            // "<h3 id=x>A</h3>" becomes "<h2 id=x>A</h2>", and "<h1>T</h1>" becomes a div with
            // class "title".
            Pattern startPattern = Pattern.compile("<(h[1-6])");
            Matcher startMatcher = startPattern.matcher(html);
            StringBuffer startBuff = new StringBuffer();
            while (startMatcher.find()) {
                String tag = startMatcher.group(1);
                String replacement = null;
                if (tag.equals("h1")) {
                    replacement = "<div class=\"title\"";
                } else {
                    replacement = "<" + liftHeadingTag(tag);
                }
                startMatcher.appendReplacement(startBuff, replacement);
            }
            startMatcher.appendTail(startBuff);
            html = startBuff.toString();
        }

        {
            Pattern endPattern = Pattern.compile("</(h[1-6])>");
            Matcher endMatcher = endPattern.matcher(html);
            StringBuffer endBuff = new StringBuffer();
            while (endMatcher.find()) {
                String tag = endMatcher.group(1);
                String replacement = null;
                if (tag.equals("h1")) {
                    replacement = "</div>";
                } else {
                    replacement = "</" + liftHeadingTag(tag) + ">";
                }
                endMatcher.appendReplacement(endBuff, replacement);
            }
            endMatcher.appendTail(endBuff);
            html = endBuff.toString();
        }

        return html;
    }

    /**
     * h1 is handled by the callers before this is reached; any other tag gives null.
     */
    private static String liftHeadingTag(String tag) {
        if (tag.equals("h2")) {
            return "h1";
        } else if (tag.equals("h3")) {
            return "h2";
        } else if (tag.equals("h4")) {
            return "h3";
        } else if (tag.equals("h5")) {
            return "h4";
        } else if (tag.equals("h6")) {
            return "h5";
        } else {
            return null;
        }
    }

    public void setVelocityContext(VelocityContext velocityContext) {
        this.velocityContext = velocityContext;
    }

    /**
     * Example: location "_default/Specs/My Doc", revision "12" and project "Proj" give
     * "Proj_Specs_My_Doc_r12.pdf". A null revision omits the "_r" part, and the location must not
     * be null.
     */
    public static String createPDFFileName(String moduleLocation, String moduleRevision, String projectName) {
        moduleLocation = stripDefaultSpace(moduleLocation);

        String moduleFileName = "";
        if (projectName != null && !projectName.isEmpty()) {
            moduleFileName = projectName + "_";
        }
        moduleFileName += moduleLocation + (moduleRevision == null ? "" : "_r" + moduleRevision) + ".pdf";
        moduleFileName = cleanFileName(moduleFileName);

        return moduleFileName;
    }

    /**
     * The second revision is written before the first. Example: "Spec", first "5", second "9" and
     * no project give "Spec_compare_r9_r5.pdf".
     */
    public static String createComparePDFFileName(String moduleLocation, String firstRevision, String secondRevision, String projectName) {
        moduleLocation = stripDefaultSpace(moduleLocation);
        String fileName = "";
        if (projectName != null && !projectName.isEmpty()) {
            fileName = projectName + "_";
        }
        fileName += moduleLocation + "_compare_r" + secondRevision + "_r" + firstRevision + ".pdf";
        fileName = cleanFileName(fileName);
        return fileName;
    }

    /**
     * Example: "A" at "1" in project "P" compared with "B" at "2" without a project gives
     * "P_A_r1_compare_B_r2.pdf".
     */
    public static String createCompareModulePDFFileName(String moduleLocation1, String revision1, String projectName1, String moduleLocation2, String revision2, String projectName2) {
        moduleLocation1 = stripDefaultSpace(moduleLocation1);
        String fileName = "";
        if (projectName1 != null && !projectName1.isEmpty()) {
            fileName = projectName1 + "_";
        }
        fileName += moduleLocation1 + "_r" + revision1 + "_" + "compare_";

        moduleLocation2 = stripDefaultSpace(moduleLocation2);
        if (projectName2 != null && !projectName2.isEmpty()) {
            fileName += projectName2 + "_";
        }
        fileName += moduleLocation2 + "_r" + revision2 + ".pdf";

        fileName = cleanFileName(fileName);
        return fileName;
    }

    /**
     * Only spaces and slashes are replaced by underscores; other characters pass through.
     */
    private static String cleanFileName(String fileName) {
        fileName = fileName.replaceAll(" ", "_");
        fileName = fileName.replaceAll("/", "_");
        return fileName;
    }

    /**
     * After removing the "_default" prefix, one leading space, slash or underscore is also
     * dropped. Any other location loses only a single leading underscore.
     */
    private static String stripDefaultSpace(String moduleLocation) {
        final String defaultSpace = "_default";
        if (moduleLocation.startsWith(defaultSpace)) {
            moduleLocation = moduleLocation.substring(defaultSpace.length());
            if (moduleLocation.startsWith(" ") || moduleLocation.startsWith("/") || moduleLocation.startsWith("_")) {
                moduleLocation = moduleLocation.substring(1);
            }
        } else {
            moduleLocation = stripUnderscore(moduleLocation);
        }
        return moduleLocation;
    }

    /**
     * replaceFirst removes only one underscore, so "__x" becomes "_x".
     */
    private static String stripUnderscore(String moduleLocation) {
        if (moduleLocation.startsWith("_")) {
            moduleLocation = moduleLocation.replaceFirst("_", "");
        }
        return moduleLocation;
    }

    /**
     * The tag is the configuration element name searched for settings. Both compare types render
     * rich text with the compare target, and only PDF_COMPARE rewrites $[revision] when it falls
     * back to the PDF element.
     */
    public enum ExportType {
        PDF("pdf") {
            @Override
            public @NotNull RichTextRenderTarget getRenderTarget() {
                return RichTextRenderTarget.PDF_EXPORT;
            }
        }, PDF_COMPARE("pdf-compare") {
            @Override
            public @NotNull RichTextRenderTarget getRenderTarget() {
                return RichTextRenderTarget.COMPARE_PDF_EXPORT;
            }
        }, PDF_COMPARE_DOCUMENTS("pdf-compare-documents") {
            @Override
            public @NotNull RichTextRenderTarget getRenderTarget() {
                return RichTextRenderTarget.COMPARE_PDF_EXPORT;
            }
        }  ;

        /**
         * Public and non-final, so a change here alters which configuration element every later
         * lookup of that type searches.
         */
        public String tag;

        private ExportType(String tag) {
            this.tag = tag;
        }

        public abstract @NotNull RichTextRenderTarget getRenderTarget();
    }

    public enum Margin {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /**
     * Holds one header or footer definition. Height and scope are copied verbatim into the PD4ML
     * tag attributes, and content stays an unevaluated template until getHeaderFooterHTML
     * processes it.
     */
    private static class HeaderFooterSection {
        private boolean header;
        private String scope;
        private String content;
        private String height;

        public HeaderFooterSection(boolean isHeader) {
            this.header = isHeader;
        }

        public String getScope() {
            return scope;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public String getContent() {
            return content;
        }

        /**
         * Null and empty content both count as absent, and such sections are left out of the
         * output.
         */
        public boolean hasContent() {
            if (content == null || content.isEmpty()) {
                return false;
            }
            return true;
        }
        public boolean hasHeight() {
            if (height == null || height.isEmpty()) {
                return false;
            }
            return true;
        }
        public boolean hasScope() {
            if (scope == null || scope.isEmpty()) {
                return false;
            }
            return true;
        }
        public void setContent(String content) {
            this.content = content;
        }

        public boolean isHeader() {
            return header;
        }

        public String getHeight() {
            return height;
        }

        public void setHeight(String height) {
            this.height = height;
        }


    }
}
