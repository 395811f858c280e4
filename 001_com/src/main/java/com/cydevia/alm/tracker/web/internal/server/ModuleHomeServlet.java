/*
 * Serves GET requests that turn a tracker module's home page content into HTML for normal view,
 * print, preview or side-by-side diff, hand it to PDF export, or stream the module's Word
 * round-trip template. doGet runs all work inside a transaction, as the current security subject,
 * and inside a baseline when one is requested. It then reads flag parameters and dispatches to
 * exactly one doGet* handler. HTML handlers wrap content in the page frame built by
 * getDefaultHtml, while PDF handlers pass the rendered HTML and ExportProperties to
 * HomeServletUtil.doPDFExport. Diffs come from HistoryRenderer.getDiff over two modules rendered
 * by renderModule, and the class keeps no per-request fields.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.server.api.model.document.ProxyDocument;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.document.DocumentRenderer;
import com.cydevia.alm.shared.dle.document.DocumentRendererParameters;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.exporter.ExportDataFactory;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;
import com.cydevia.alm.tracker.internal.exporter.IExportData;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.alm.tracker.web.internal.server.pdfexport.PdfExporter;
import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.portal.tomcat.SupportedBrowsers;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.PrivilegedAction;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleHomeServlet extends HttpServlet {

    /**
     * Shared by the handlers below and by package code that calls writePrintOutput; every handler
     * logs failures through it.
     */
    static final Logger logger = Logger.getLogger(ModuleHomeServlet.class);
    /**
     * Required because HttpServlet is Serializable.
     */
    private static final long serialVersionUID = 7849519997079792703L;

    /**
     * Maps an empty query to null so renderers treat it as "no filter" rather than as a filter
     * string; a non-empty value passes through unchanged.
     */
    private static String getDocumentFilter(String documentFilter) {
        return ( ! ObjectUtils.emptyString(documentFilter)) ? documentFilter : null;
    }

    /**
     * Returns "" for null and the input otherwise, so callers can concatenate or compare without
     * null checks.
     */
    public static String handleNull(String input) {
        if (input == null) {
            return "";
        }
        return input;
    }

    /**
     * Escapes the five HTML-special characters for safe use as the page title; null stays null.
     * Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtmlText(String text) {
        if (text == null) {
            return null;
        }
        // Sized to the input length because most characters are copied as-is; escaped ones only
        // grow the buffer.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Ampersand must map to &amp; so that the other entities produced here are not read
            // back as raw text; all other characters fall through to default unchanged.
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the complete XHTML page around already-rendered body markup: inline styles chosen by
     * the view flags, optional linked stylesheets, diff scripts for compare views, and optional
     * PDF header and footer markup. Only the title is escaped; inputHtml, pdfHeaderHTML and
     * pdfFooterHTML are inserted as given, so callers must pass valid markup.
     */
    public static String getDefaultHtml(String inputHtml, String title, boolean addCss, boolean isCompare, boolean isCompareModule, boolean isPRINT, boolean isPreview,
            String pdfHeaderHTML,
            String pdfFooterHTML) {

        // Default screen look: a fixed 754px page centred on a grey background with a border,
        // imitating a sheet of paper.
        String hb = "html {margin: 0px;padding: 0px;background:#F3F3F3;font-size: 10pt;line-height: 1.5;cursor: text;}" +
                "body {margin: 0 auto;width:754px;margin-top: 25px;margin-bottom: 25px;padding: 20px;padding-left: 40px;padding-right: 40px;border: 1px solid #CCCCCC;border-right: 2px solid #CCCCCC;border-bottom: 2px solid #CCCCCC;font-size: 10pt;line-height: 1.5;cursor: text;}";
        // Preview keeps the paper look but pins the page 25px from the left instead of centring
        // it.
        if (isPreview) {
            hb = "html {margin: 0px;padding: 0px;background:#F3F3F3;font-size: 10pt;line-height: 1.5;cursor: text;}" +
                    "body {margin-left: 25px;width:754px;margin-top: 25px;margin-bottom: 25px;padding: 20px;padding-left: 40px;padding-right: 40px;border: 1px solid #CCCCCC;border-right: 2px solid #CCCCCC;border-bottom: 2px solid #CCCCCC;font-size: 10pt;line-height: 1.5;cursor: text;}";
        }
        // Checked after preview, so print wins when both flags are set: white background and no
        // page box, leaving layout to the printer.
        if (isPRINT) {
            hb = "html {margin: 0px;padding: 0px;background:white;" +
                    "font-size: 10pt;line-height: 1.5;cursor: text;}" +
                    "body {font-size: 10pt;line-height: 1.5;cursor: text;}";
        }
        // Appends link, heading, link-action and approval-icon rules to whichever base style was
        // picked; these apply in every mode.
        String htmlbodystyle = hb +
                "A:link { text-decoration:none !important; color:black !important; cursor:pointer !important;}" +
                "A:visited { text-decoration:none !important; color:black !important; cursor:pointer !important;}" +
                "A:hover { text-decoration:underline !important; color:black !important; cursor:pointer !important;}" +
                "H1, H2, H3, H4, H5, H6 {" +
                "	color:#003366;" +
                "	font-weight:bold;" +
                "	line-height:1.5;" +
                "	font-family:Arial, Helvetica, sans-serif;" +
                "}" +
                "H1{" +
                "border-bottom : 1px solid lightgrey ; font-size : 26pt ; line-height: 1.2 ; padding-bottom : 5px ;" +
                "margin: 0.83em 0 0.41em;" +
                "}" +
                "H2{" +
                "font-size : 22pt ;" +
                "line-height: 1.2 ;" +
                "margin: 0.83em 0 0.41em;" +
                "}" +
                "H3 { " +
                "font-size : 18pt ;" +
                "line-height: 1.2 ;" +
                "margin: 0.83em 0 0.41em;" +
                " }" +
                "H4{	" +
                "font-size : 14pt ;" +
                "line-height: 1.2 ;" +
                "margin: 0.83em 0 0.41em;" +
                "}" +
                "H5{" +
                "font-size : 12pt ;" +
                "margin: 0.83em 0 0.41em;" +
                "}" +
                "H6{" +
                "font-size : 10pt ;" +
                "margin: 0.83em 0 0.41em;" +
                "}" +
                ".cydevia-LinkAction {" +
                "opacity: 0.5;" +
                "filter: alpha(opacity=50); /* For IE8 and earlier */" +
                "}" +
                ".cydevia-LinkAction:hover {" +
                "opacity: 1;" +
                "filter: alpha(opacity=100); /* For IE8 and earlier */" +
                "}" +
                ".cydevia-LinkAction-linked {" +
                "opacity: 1;" +
                "filter: alpha(opacity=100); /* For IE8 and earlier */" +
                "}" +
                ".cydevia-Approvals-actionOn {" +
                "opacity: 1;" +
                "filter: alpha(opacity=100); /* For IE8 and earlier */" +
                "margin-left: 2px;" +
                "}" +
                ".cydevia-Approvals-actionOff {" +
                "opacity: 0.6;" +
                "filter: alpha(opacity=30); /* For IE8 and earlier */" +
                "margin-left: 2px;" +

                // The below uses SVG:
                "filter: url(\"data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg'><filter id='grayscale'><feColorMatrix type='matrix' values='0.3333 0.3333 0.3333 0 0 0.3333 0.3333 0.3333 0 0 0.3333 0.3333 0.3333 0 0 0 0 0 1 0'/></filter></svg>#grayscalerayscale\");" +
                "filter: gray;" +
                "-webkit-filter: grayscale(100%);" + // Chrome
                "}" +
                ".cydevia-Approvals-actionOff:hover {" +
                "opacity: 1;" +
                "filter: alpha(opacity=100); /* For IE8 and earlier */" +
                "margin-left: 2px;" +
                "}" +
                ".cydevia-Approvals-actionOffDisabled {" +
                "opacity: 0.6;" +
                "filter: alpha(opacity=30); /* For IE8 and earlier */" +
                "margin-left: 2px;" +

                // The below uses SVG:
                "filter: url(\"data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg'><filter id='grayscale'><feColorMatrix type='matrix' values='0.3333 0.3333 0.3333 0 0 0.3333 0.3333 0.3333 0 0 0.3333 0.3333 0.3333 0 0 0 0 0 1 0'/></filter></svg>#grayscalerayscale\");" +
                "filter: gray;" +
                "-webkit-filter: grayscale(100%);" + // Chrome
                "}";

        // Reads an optional JVM system property, defaulting to 10 when it is absent or not an
        // integer.
        Integer headingLimit = Integer.getInteger("com.cydevia.tracker.defaultNumberOfHeadings", 10);
        // Forces at least 30, so the default 10 becomes 30 while a property of 50 stays 50.
        headingLimit = Math.max(headingLimit, 30); //Styles for headings level 1-6 will not be generated

        // Collects selectors for heading levels above 6, which have no H tag of their own and are
        // styled through .heading-N classes.
        String unlimitedHeadingStyle = "";
        // With the limit at 30 this runs i = 7 through 31, producing .heading-7 up to .heading-31;
        // the +1 adds one extra level past the limit.
        for (int i = 7; i <= headingLimit + 1; i++) {
            unlimitedHeadingStyle += ".heading-" + i + ",";
        }
        // Removes the trailing comma; safe because the limit is never below 30, so the loop always
        // adds at least one selector.
        unlimitedHeadingStyle = unlimitedHeadingStyle.substring(0, unlimitedHeadingStyle.length() - 1);
        // One shared rule gives every deep heading the same 10pt bold look as H6 plus heading
        // colour and margins.
        unlimitedHeadingStyle += "{margin: 0.83em 0 0.41em;font-size: 10pt;line-height:1.5;color:#003366;font-weight:bold;font-family:Lucida Grande,helvetica,lucida,verdana,sans-serif;}";
        htmlbodystyle += unlimitedHeadingStyle;

        // Assembles the frame: XML prolog and Strict doctype, escaped title, UTF-8 meta,
        // compatibility meta, optional CSS links, inline styles, wiki and selection scripts,
        // optional diff scripts, header and footer markup, then the body content.
        String frameHtml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                +
                "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
                +
                "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
                +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">"
                + "<head>\n"
                +
                "<TITLE>" + escapeHtmlText(title) + "</TITLE>"
                +
                "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n"
                +
        // to prevent IE from going into quirks mode
                "<meta http-equiv=\"X-UA-Compatible\" content=\"" + SupportedBrowsers.getXUACompatibleValue() + "\">\n" +
                (addCss ?
                 "<link href=\"/cydevia/wiki/skins/sidecar/elements.css?buildId=" + BootPlugin.getCydeviaBuildNumber()
                         +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/ria/css/diff" + (isCompareModule ? "Module" : "")
                         +
                         ".css" +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/wiki/skins/sidecar/classes.css?buildId=" + BootPlugin.getCydeviaBuildNumber() +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/wiki/skins/sidecar/chwSkin.css?buildId=" + BootPlugin.getCydeviaBuildNumber()
                         +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/wiki/skins/sidecar/xwiki.css?buildId=" + BootPlugin.getCydeviaBuildNumber() +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/wiki/skins/sidecar/wiki.css?buildId=" + BootPlugin.getCydeviaBuildNumber() +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/wiki/skins/sidecar/page.css?buildId=" + BootPlugin.getCydeviaBuildNumber() +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/wiki/skins/sidecar/rss.css?buildId=" + BootPlugin.getCydeviaBuildNumber() +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/wiki/skins/sidecar/screenlayout.css?buildId=" + BootPlugin.getCydeviaBuildNumber()
                         +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/wiki/skins/sidecar/presentation.css?buildId=" + BootPlugin.getCydeviaBuildNumber()
                         +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/wiki/skins/sidecar/colorsblue.css?buildId=" + BootPlugin.getCydeviaBuildNumber()
                         +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/wiki/skins/sidecar/ie.css?buildId=" + BootPlugin.getCydeviaBuildNumber() +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/wiki/skins/sidecar/processaudit.css?buildId=" + BootPlugin.getCydeviaBuildNumber()
                         +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         +
                         "<link href=\"/cydevia/gwt/gwt/cydevia/dle_compatibility.css?buildId=" + BootPlugin.getCydeviaBuildNumber()
                         +
                         "\" rel=\"stylesheet\" type=\"text/css\" />"
                         : "")
                +
                "<style>"
                +
                "p{"
                +
                "line-height:1.5;"
                +
                "margin-top:8px;"
                +
                "margin-bottom:8px;"
                +
                "}" +
                "table p {" +
                "margin-top: 0px;" +
                "margin-bottom: 0px;" +
                "}" + htmlbodystyle + "</style>" +
                // XWiki javascript import
                "<script type=\"text/javascript\" src=\"/cydevia/wiki/skins/sidecar/lite_xwiki.js\"></script>"
                +
                "<script type=\"text/javascript\" src=\"/cydevia/wiki/skins/sidecar/xwiki.js\"></script>"
                +
                "<script type=\"text/javascript\" src=\"/cydevia/ria/javascript/pa/selection.js\"></script>"
                +
                ((isCompare || isCompareModule) ?
                 "<script src=\"/cydevia/ria/javascript/diff/dojo/dojo.js\" type=\"text/javascript\"></script>"
                         +
                         "<script src=\"/cydevia/ria/javascript/diff/diff.js\" type=\"text/javascript\"></script>"
                         +
                         "<script>\r\n        try{htmlDiffInit();}catch(e){}\r\n      </script>\r\n"
                         : "")
                +
                "</head>"
                +
                (pdfHeaderHTML != null ? pdfHeaderHTML : "")
                +
                (pdfFooterHTML != null ? pdfFooterHTML : "")
                +
                "<body onload=\"if (top.frameLoaded2){top.frameLoaded2();}\" > "
                +
                inputHtml
                +
                "</body>"
                +
                "</html>";
        return frameHtml;
    }

    /**
     * Every branch, including the early return when projectId is missing, writes nothing on
     * failure: exceptions from the handlers are logged and not rethrown, so the client may get an
     * empty response.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Wraps the whole request in one transaction so module lookup and rendering read
        // consistent data.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                // Runs the work under the subject already bound to the request, so permission
                // checks during rendering apply to that user.
                final ISecurityService securityService = HomeServletUtil.getSecurityService();
                securityService.doAsUser(securityService.getCurrentSubject(), new PrivilegedAction() {
                    @Override
                    public Object run() {
                        // The actual handling is packaged as a RunnableWEx so it can run either
                        // directly or inside a baseline context chosen further down.
                        RunnableWEx<Void> r = new RunnableWEx<Void>() {
                            @Override
                            public Void runWEx() throws Exception {
                                // projectId is the only required parameter; without it the handler
                                // returns and the response body stays empty.
                                String projectId = request.getParameter("projectId");
                                if (projectId == null) {
                                    return null;
                                }

                                // moduleLocation, revision and baseline locate the module; query
                                // is a document filter and language a rendering language.
                                String moduleLocation = request.getParameter("moduleLocation");
                                String moduleRevision = request.getParameter("revision");
                                String baseline = request.getParameter("baseline");
                                String query = request.getParameter("query");
                                String language = request.getParameter("language");
                                // Each mode flag is true when its parameter is present at all,
                                // whatever its value, so pdf= with an empty value still counts.
                                boolean isPDF = request.getParameter("pdf") != null;
                                boolean isRoundtripTemplate = request.getParameter("roundtripTemplate") != null;
                                boolean isCOMPARE = request.getParameter("compare") != null;
                                boolean isCOMPAREMODULE = request.getParameter("compareModule") != null;
                                boolean isPRINT = request.getParameter("print") != null;
                                boolean isPreview = request.getParameter("preview") != null;

                                // getTrackerProject result is used without a null check; the
                                // project name is read from it below.
                                ITrackerService trackerService = HomeServletUtil.getTrackerService();
                                ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
                                // Stays null in preview mode, because preview renders an empty
                                // frame and never looks a module up.
                                IModule module = null;
                                // The three-argument location includes the baseline, unlike
                                // getModule below, which only uses location and revision.
                                if (!isPreview) {
                                    ILocation loc = HomeServletUtil.getLocation(moduleLocation, moduleRevision, baseline);
                                    module = trackerService.getModuleManager().getModule(trackerProject, loc);
                                }
                                String projectName = trackerProject.getName();

                                try {
                                    // Order matters: PDF combinations first, then plain PDF,
                                    // compare without print, compareModule, round-trip template,
                                    // print with compare, print, preview, and finally the normal
                                    // view. Example: compare plus print skips the compare branch
                                    // and reaches doGetComparePrint, while compareModule plus
                                    // print goes to doGetCompareModule.
                                    if (isPDF && isCOMPARE) {
                                        IExportData exportData = ExportDataFactory.getData(module);
                                        doGetComparePDF(request, response, getServletContext(), new ExportProperties(exportData), projectId, moduleLocation, projectName);
                                    } else if (isPDF && isCOMPAREMODULE) {
                                        // Export data for the first module feeds two
                                        // ExportProperties below: one unlabelled and one tagged
                                        // "1"; the second module's data is tagged "2".
                                        IExportData exportData = ExportDataFactory.getData(module);
                                        // Passes false so the second module is loaded at revision2
                                        // rather than its latest revision.
                                        IModule secondModule = getSecondModule(request, false);
                                        IExportData secondExportData = ExportDataFactory.getData(secondModule);
                                        doGetCompareModulePDF(request, response, getServletContext(), projectId, moduleLocation, new ExportProperties(exportData),
                                                new ExportProperties(exportData, "1"), new ExportProperties(secondExportData, "2"));
                                    } else if (isPDF) {
                                        // Plain PDF export of one module, using the request's
                                        // query as a filter and the language parameter.
                                        doGetPDF(request, response, moduleLocation, moduleRevision, projectName, module, language);
                                    } else if (isCOMPARE && !isPRINT) {
                                        // Revision diff of the same module, shown as an HTML page.
                                        doGetCompare(request, response, projectId, moduleLocation);
                                    } else if (isCOMPAREMODULE) {
                                        // Diff of two modules, possibly from different projects,
                                        // shown as an HTML page.
                                        doGetCompareModule(request, response, projectId, moduleLocation);
                                    } else if (isRoundtripTemplate) {
                                        // Streams the Word template as an attachment instead of
                                        // HTML.
                                        doGetRoundtripTemplate(response, module);
                                    } else if (isPRINT && isCOMPARE) {
                                        // Revision diff in print layout, titled with the compare
                                        // PDF file name.
                                        doGetComparePrint(request, response, projectId, moduleLocation, projectName);
                                    } else if (isPRINT) {
                                        // Single module in print layout.
                                        doGetPrint(request, response, module, query, language);
                                    } else if (isPreview) {
                                        // Empty framed page; module is null here and is not used.
                                        doGetPreview(response);
                                    } else {
                                        // Default: module home page with full styling and the
                                        // optional query and language.
                                        doGetNormal(request, response, module, query, language);
                                    }
                                } catch (Exception e) {
                                    // Logs and swallows every exception, so doGet completes
                                    // normally and the container sees no error.
                                    logger.error("", e);
                                }
                                return null;
                            }

                        };
                        // Read again here because the baseline must be known before choosing how
                        // to run r.
                        String baseline = request.getParameter("baseline");
                        // Inside a baseline, modules are resolved through the baseline-aware data
                        // service; otherwise r runs in the current context.
                        if (baseline != null) {
                            // in context of baseline, we must use baseline-aware data service
                            // to access Module by its location                           
                            HomeServletUtil.getTrackerService().getDataService().doInBaseline(baseline, r);
                        } else {
                            r.run();
                        }
                        return null;
                    }
                });
            }
        });
    }

    /**
     * Renders the module home page with the query filter and language and writes it in the screen
     * frame with all stylesheets. Failures that ExceptionUtils treats as user-friendly yield an
     * empty frame; any other failure is logged and rethrown.
     */
    private static void doGetNormal(HttpServletRequest request, HttpServletResponse response, IModule module, String query,
            String language) throws UnsupportedEncodingException, IOException {
        // Set before the writer is opened so the response header declares the same encoding the
        // writer uses.
        response.setCharacterEncoding("UTF-8");

        OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        try {
            // Passes "html" as the render format and null for the second argument; query acts as
            // the document filter.
            Text renderHomePageContent = module.renderHomePageContent("html", null, query, language);
            writer.write(getDefaultHtml(renderHomePageContent.getContent(), module.getModuleName(), true, false, false, false, false, null, null));
        } catch (Throwable e) {
            // A null result means the exception is not user-friendly, so it propagates wrapped in
            // RuntimeException; otherwise the page still opens with an empty body.
            if (ExceptionUtils.handleUserFriendlyExceptions(e) == null) {
                logger.error("Excpetion while rendering in normal mode: " + e.getMessage(), e);
                throw new RuntimeException(e);
            } else {
                writer.write(getDefaultHtml("", module.getModuleName(), true, false, false, false, false, null, null));
            }
        }
        // Closing the writer flushes the encoded bytes and closes the response stream.
        writer.close();
    }

    /**
     * Same rendering as the normal view, but output goes through writePrintOutput, which uses the
     * print styles.
     */
    private static void doGetPrint(HttpServletRequest request, HttpServletResponse response, IModule module, String query,
            String language) throws UnsupportedEncodingException, IOException {
        response.setCharacterEncoding("UTF-8");

        Text renderHomePageContent = module.renderHomePageContent("html", null, query, language);
        writePrintOutput(response, renderHomePageContent.getContent(), module.getModuleName());
    }

    /**
     * Package-visible so other servlets can write print-layout pages; it uses the same
     * user-friendly exception handling as doGetNormal.
     */
    static void writePrintOutput(HttpServletResponse response, String content, String title) throws UnsupportedEncodingException, IOException {
        OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        try {
            writer.write(getDefaultHtml(content, title, true, false, false, true, false, null, null));
        } catch (Throwable e) {
            // Non-user-friendly failures are logged and rethrown; user-friendly ones produce an
            // empty print page titled as requested.
            if (ExceptionUtils.handleUserFriendlyExceptions(e) == null) {
                logger.error("Excpetion while rendering in normal mode: " + e.getMessage(), e);
                throw new RuntimeException(e);
            } else {
                writer.write(getDefaultHtml("", title, true, false, false, true, false, null, null));
            }
        }
        writer.close();
    }

    /**
     * Writes only the empty frame with full CSS and an empty title; content is expected to be
     * filled in client-side.
     */
    private static void doGetPreview(HttpServletResponse response) throws UnsupportedEncodingException, IOException {
        response.setCharacterEncoding("UTF-8");
        OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        writer.write(getDefaultHtml("", "", true, false, false, false, false, null, null));
        writer.close();
    }

    /**
     * Diffs two revisions of one module and shows the result with diff.css and the diff scripts
     * loaded.
     */
    private static void doGetCompare(HttpServletRequest request, HttpServletResponse response, String projectId, String moduleLocation)
            throws UnsupportedEncodingException, IOException {
        response.setCharacterEncoding("UTF-8");

        // COMPARE is the screen target; the PDF compare path uses COMPARE_PDF_EXPORT instead.
        String diff = getCompareContent(request, projectId, moduleLocation, RichTextRenderTarget.COMPARE);

        OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        // isCompare true and isCompareModule false select diff.css rather than diffModule.css.
        writer.write(getDefaultHtml(diff, Localization.getString("form.modules.designer.moduleCompare"), true, true, false, false, false, null, null));
        writer.close();
    }

    /**
     * Like doGetCompare, but diffs two possibly unrelated modules and loads diffModule.css.
     */
    private static void doGetCompareModule(HttpServletRequest request, HttpServletResponse response, String projectId, String moduleLocation)
            throws UnsupportedEncodingException, IOException {

        // Rendering happens before any output is opened, so a failure here leaves the response
        // untouched.
        String diff = getCompareModuleContent(request, projectId, moduleLocation, RichTextRenderTarget.COMPARE);

        response.setCharacterEncoding("UTF-8");
        OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        writer.write(getDefaultHtml(diff, Localization.getString("form.modules.designer.moduleCompare"), true, false, true, false, false, null, null));
        writer.close();
    }

    /**
     * Renders both modules with their own queries (query1, query2) and the request's PDF export
     * id, then diffs them. An unresolvable module object is logged and yields an empty diff.
     */
    static String getCompareModuleContent(HttpServletRequest request, String projectId, String moduleLocation,
            RichTextRenderTarget target) {
        String pdfExportId = HomeServletUtil.getPdfExportId(request);
        String query1 = request.getParameter("query1");
        String query2 = request.getParameter("query2");
        // Both modules are resolved at their requested revisions, because onlyLastRevision is
        // false here.
        IModule module1 = getFirstModule(request, projectId, moduleLocation, false);
        IModule module2 = getSecondModule(request, false);
        String diff = "";
        try {
            // Language is null for both sides, so the compare views ignore the language parameter.
            String html1 = renderModule(module1, target, true, query1, null, pdfExportId);
            String html2 = renderModule(module2, target, true, query2, null, pdfExportId);
            // The second module's HTML goes first and the first module's second, the reverse of
            // getCompareContent. The one-element array is an extra argument whose contents are not
            // read afterwards.
            diff = HistoryRenderer.getDiff(html2, html1, new int[1], false);
        } catch (UnresolvableObjectException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return diff;
    }

    /**
     * Renders a module's home page to HTML for the given target. With isForNewDle the document
     * renderer works over a proxy document in a fresh read-only transaction; otherwise the
     * module's own renderHomePageContent is used. Every call in this class passes true.
     */
    static String renderModule(@NotNull IModule module, @NotNull RichTextRenderTarget target, boolean isForNewDle,
            @Nullable String documentFilter, @Nullable String language, @Nullable String pdfExportId) {
        if (isForNewDle) {
            // A new read-only transaction per call, shared by the proxy document and the renderer
            // so both see the same state.
            InternalReadOnlyTransaction transaction = new ReadOnlyTransactionImpl();
            InternalDocument document = new ProxyDocument(module, transaction);

            // documentFilter and language may be null, meaning unfiltered and default language.
            DocumentRendererParameters parameters = new DocumentRendererParameters(documentFilter, language);
            // Passed to the renderer so export-specific output can be tied to this export run.
            parameters.exportId = pdfExportId;

            DocumentRenderer documentRenderer = new DocumentRenderer(transaction, document, target, parameters);
            // The raw stored home page HTML; null is replaced by "" so rendering an empty document
            // still succeeds.
            String content = document.getHomePageContentHtml();
            String result = documentRenderer.render(content != null ? content : "");

            // Called after rendering, so the export id is stored only once the content is
            // produced.
            HomeServletUtil.persistExportId(pdfExportId);

            return result;
        } else {
            // Older path: the target is converted to its old string form and the second argument
            // is null.
            return module.renderHomePageContent(target.oldTargetValue(), null, documentFilter, language).getContent();
        }
    }

    /**
     * Renders the module for PDF export with the query filter and language, names the file from
     * location, revision and project, and hands both to the shared PDF export.
     */
    private void doGetPDF(HttpServletRequest request, HttpServletResponse response, String moduleLocation, String moduleRevision, String projectName, IModule module,
            String language) throws Exception {
        String query = request.getParameter("query");
        // The query is re-read from the request here; an empty query becomes null, meaning no
        // filter.
        String documentFilter = getDocumentFilter(query);

        // PDF_EXPORT target tells the renderer to produce export-ready markup rather than the
        // screen view.
        String homePageContent = renderModule(module, RichTextRenderTarget.PDF_EXPORT, true, documentFilter, language, HomeServletUtil.getPdfExportId(request));
        // The file name depends only on location, revision and project name, not on the query or
        // language.
        String moduleFileName = PdfExporter.createPDFFileName(moduleLocation, moduleRevision, projectName);
        HomeServletUtil.doPDFExport(request, response, getServletContext(), homePageContent, moduleFileName, PdfExporter.ExportType.PDF,
                new ExportProperties(ExportDataFactory.getData(module)));
    }

    /**
     * Sends the module's Word round-trip template as a download. With no template, nothing is
     * written and the response stays empty.
     */
    static void doGetRoundtripTemplate(HttpServletResponse response, IModule module) throws IOException {
        IWordRoundTripService roundtripService = HomeServletUtil.getTrackerService().getWordRoundTripService();
        IWordRoundTripService.IRoundTripTemplate template = roundtripService.getRoundTripTemplate(module);
        // Returning before any header is set leaves the response with its defaults.
        if (template == null) {
            return;
        }
        String fileName = template.getFileName();

        // Headers must be set before getOutputStream is written to; the no-cache and past-expiry
        // headers make browsers fetch a fresh template each time.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/ms-word");
        response.setHeader("Content-disposition", "attachment; filename=" + fileName);
        response.setHeader("Cache-Control", "no-cache, must-revalidate");
        response.setHeader("Expires", "Sat, 26 Jul 1997 05:00:00 GMT");

        ServletOutputStream outputStream = response.getOutputStream();
        // Reads the whole template into memory and closes its stream before writing, so the output
        // length equals the template size.
        byte[] data = StreamUtils.suckStreamThenClose(template.getContent());
        outputStream.write(data);
        outputStream.close();
    }

    /**
     * Resolves a module from project id, location and revision; this two-argument location form
     * ignores any baseline parameter.
     */
    static IModule getModule(String projectId, String moduleLocation, String moduleRevision) {
        // A null revision is passed on as-is, which is how getFirstModule and getSecondModule ask
        // for the latest revision.
        ILocation module1Location = HomeServletUtil.getLocation(moduleLocation, moduleRevision);

        ITrackerService trackerService = HomeServletUtil.getTrackerService();
        return trackerService.getModuleManager().getModule(trackerService.getTrackerProject(projectId), module1Location);
    }

    /**
     * The second module of a module compare may come from another project, so its project,
     * location and revision all come from their own parameters.
     */
    static IModule getSecondModule(HttpServletRequest request, boolean onlyLastRevision) {
        String revision2 = request.getParameter("revision2");
        String projectId2 = request.getParameter("projectId2");
        String otherModuleLocation = request.getParameter("otherModuleLocation");
        // onlyLastRevision true drops revision2 and passes null; every call in this class passes
        // false.
        return getModule(projectId2, otherModuleLocation, onlyLastRevision ? null : revision2);
    }

    /**
     * The first module always uses the main projectId and moduleLocation, with revision1 unless
     * onlyLastRevision is set.
     */
    static IModule getFirstModule(HttpServletRequest request, String projectId, String moduleLocation, boolean onlyLastRevision) {
        String revision1 = request.getParameter("revision1");
        return getModule(projectId, moduleLocation, onlyLastRevision ? null : revision1);
    }

    /**
     * exportProperties is forwarded to the PDF export unchanged; from doGet it holds three
     * entries, one unlabelled and two tagged "1" and "2".
     */
    private static void doGetCompareModulePDF(HttpServletRequest request,
            HttpServletResponse response, ServletContext context,
            String projectId, String moduleLocation, ExportProperties... exportProperties) throws Exception {
        // Same diff as the screen view, but rendered for the COMPARE_PDF_EXPORT target.
        String diffHTML = getCompareModuleContent(request, projectId, moduleLocation, RichTextRenderTarget.COMPARE_PDF_EXPORT);

        String revision1 = request.getParameter("revision1");
        String revision2 = request.getParameter("revision2");
        String projectId2 = request.getParameter("projectId2");
        String moduleLocation2 = request.getParameter("otherModuleLocation");
        // The file name combines both modules' locations, revisions and projects, so each pair
        // gets its own name.
        String moduleFileName = PdfExporter.createCompareModulePDFFileName(moduleLocation, revision1, projectId, moduleLocation2,
                revision2, projectId2);
        // PDF_COMPARE_DOCUMENTS selects the two-module layout, unlike PDF_COMPARE used for
        // revision diffs.
        HomeServletUtil.doPDFExport(request, response, context, diffHTML, moduleFileName, PdfExporter.ExportType.PDF_COMPARE_DOCUMENTS,
                exportProperties);
    }

    /**
     * Diffs two revisions of the same module, taken from firstRevision and secondRevision, both
     * rendered unfiltered and with the default language. An unresolvable object is logged and
     * gives "".
     */
    private static String getCompareContent(HttpServletRequest request, String projectId, String moduleLocation,
            RichTextRenderTarget target) {
        // These parameter names differ from revision1 and revision2 used by the module compare.
        String revision1 = request.getParameter("firstRevision");
        String revision2 = request.getParameter("secondRevision");
        // A missing revision parameter yields null, which getModule passes through unchanged.
        IModule module1 = getModule(projectId, moduleLocation, revision1);
        IModule module2 = getModule(projectId, moduleLocation, revision2);
        String diff = "";
        // The export id is read inside the try, so a failure in either render still leaves diff
        // empty and is logged.
        try {
            String exportId = HomeServletUtil.getPdfExportId(request);
            String html1 = renderModule(module1, target, true, null, null, exportId);
            String html2 = renderModule(module2, target, true, null, null, exportId);
            // First revision first, second revision second; the array argument is not read
            // afterwards.
            diff = HistoryRenderer.getDiff(html1, html2, new int[1], false);
        } catch (UnresolvableObjectException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return diff;
    }

    /**
     * Exports a revision diff of one module as PDF with the PDF_COMPARE type and the single
     * ExportProperties built in doGet.
     */
    private static void doGetComparePDF(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, ExportProperties exportProperties,
            String projectId, String moduleLocation, String projectName) throws Exception {
        String diffHTML = getCompareContent(request, projectId, moduleLocation, RichTextRenderTarget.COMPARE_PDF_EXPORT);

        // The name is built from both revision parameters so each revision pair gets a distinct
        // file name.
        String moduleFileName = createComparePDFFileName(request, moduleLocation, projectName);
        HomeServletUtil.doPDFExport(request, response, servletContext, diffHTML, moduleFileName, PdfExporter.ExportType.PDF_COMPARE, exportProperties);
    }

    /**
     * Prints a revision diff using the screen COMPARE target and the print layout.
     */
    private static void doGetComparePrint(HttpServletRequest request, HttpServletResponse response, String projectId, String moduleLocation, String projectName)
            throws UnsupportedEncodingException, IOException {
        String diffHTML = getCompareContent(request, projectId, moduleLocation, RichTextRenderTarget.COMPARE);

        // The compare PDF file name doubles as the page title, so print and PDF output are
        // labelled alike.
        String title = createComparePDFFileName(request, moduleLocation, projectName);
        writePrintOutput(response, diffHTML, title);
    }

    /**
     * Shared by PDF and print compare: reads firstRevision and secondRevision and passes them to
     * PdfExporter with location and project name.
     */
    private static String createComparePDFFileName(HttpServletRequest request, String moduleLocation, String projectName) {
        String revision1 = request.getParameter("firstRevision");
        String revision2 = request.getParameter("secondRevision");
        return PdfExporter.createComparePDFFileName(moduleLocation, revision1, revision2, projectName);
    }
}
