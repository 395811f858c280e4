/*
 * Serves the announcements page for a project or for the root group. It builds the back link and
 * query-string variables from the request and resolves the target context. It can then store a new
 * announcement, and finally renders one of two Velocity templates into the HTML response. A
 * request with a create parameter goes through doAnnounce first, and a false result sends the user
 * back to the add form with the message doAnnounce put into the shared Velocity context.
 */
package com.cydevia.alm.portal.web.announcements.internal.server.servlet;

import com.cydevia.alm.portal.web.announcements.internal.server.core.impl.Announcement;
import com.cydevia.alm.portal.web.announcements.internal.server.core.impl.AnnouncementsProvider;
import com.cydevia.alm.portal.web.announcements.internal.server.portlets.PermissionException;
import com.cydevia.alm.portal.web.announcements.server.core.AnnouncementsException;
import com.cydevia.alm.portal.web.announcements.server.core.IAnnouncement;
import com.cydevia.alm.portal.web.announcements.server.core.IAnnouncementsProvider;
import com.cydevia.alm.portal.web.announcements.server.security.IAnnouncementsPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;

public class AnnouncementsServlet extends HttpServlet {

    // parameters and variables
    private static final long serialVersionUID = -6763051117875062248L;
    private static final Logger log = Logger.getLogger(AnnouncementsServlet.class);
    /**
     * Names of variables the Velocity templates read. doShow puts a String message under
     * VAR_ERROR, but doAnnounce puts the exception object itself there.
     */
    private static final String VAR_TOTAL_ITEMS = "totalItems";
    private static final String VAR_ITEMS = "items";
    private static final String VAR_ERROR = "error";
    private static final String VAR_MESSAGE = "message";
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_TEXT = "text";
    public static final String DO_ANNOUNCE = "doAnnounce";
    public static final String SHOW_ADD_FORM = "showAddForm";
    /**
     * One provider per servlet instance, used by every request both to list and to add
     * announcements.
     */
    private IAnnouncementsProvider newsProvider = new AnnouncementsProvider();

    /**
     * Returns the named project's context, or the context of the root project group "/" when no
     * project parameter was sent; the group parameter never reaches this method.
     */
    private IContextId getContextId(String projectId) {
        IContextId contextId;
        if (projectId != null) {
            IProject project = ProjectUtils.getProject(projectId);
            contextId = project.getContextId();
        } else {
            // root context
            IProjectGroup group = ProjectUtils.getProjectGroup("/");
            contextId = group.getContextId();
        }
        return contextId;
    }

    /**
     * Optional parameters: <b><tt>project</tt></b> or <b><tt>group</tt></b> - the
     * context to show or add announcements in
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Context context = new VelocityContext();

        // pass request parameters
        String project = request.getParameter("project");
        // Worked example: project "My Proj/x" gives backUrl
        // "/cydevia/wiki/bin/view/project/My%20Proj/x/page/Home" and parameters
        // "?project=My+Proj%2Fx". With neither project nor group, the link is
        // "/cydevia/wiki/bin/view/page/Home" and parameters stays empty.
        String backUrl = "/cydevia/wiki/bin/view/";
        String parameters = "";
        if (project != null) {
            // action occurs in project context
            parameters = "?project=" + URLEncoder.encode(project, "UTF-8");
            backUrl += "project/" + encodePath(project) + "/";
        } else {
            // passes in request for back URL only
            String group = request.getParameter("group");
            if (group != null) {
                backUrl += "group/" + encodePath(group) + "/";
                parameters = "?group=" + URLEncoder.encode(group, "UTF-8");
            }
        }
        backUrl += "page/Home";

        // pass parameters to template
        context.put("backUrl", backUrl);
        context.put("parameters", parameters);

        // parsing path
        String path = request.getPathInfo();
        boolean addform = false;
        // Any path that begins with /addform selects the add form, including longer paths such as
        // /addformX.
        if (path != null && path.startsWith("/addform")) {
            addform = true;
        }

        IContextId contextId = getContextId(project);

        // doAnnounce
        if (request.getParameter("create") != null && !doAnnounce(request, context, contextId)) {
            // error occured, got back to form
            addform = true;
        }

        // A failed create shows the add form even on a list path. A successful create on a list
        // path renders the updated list. Missing permission makes doAnnounce throw instead of
        // returning false, so no page is rendered.
        String content;
        if (addform) {
            content = doAddForm(context, contextId);
        } else {
            content = doShow(context, contextId);
        }

        response.setContentType("text/css;charset=utf-8");
        OutputStream out = response.getOutputStream();
        try {
            // Encoding to bytes first makes Content-Length the byte count, which differs from the
            // character count for non-ASCII text.
            byte[] bout = content.getBytes("UTF-8");
            response.setIntHeader("Content-Length", bout.length);
            response.setContentType("text/html");
            out.write(bout);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Puts canAddAnnouncement, the item count and the items list into the context, then renders
     * the list template. An AnnouncementsException does not stop rendering: its localized message,
     * or the exception class name when there is none, goes into VAR_ERROR and no items are set. A
     * template that fails to evaluate becomes a ServletException.
     */
    private String doShow(Context context, IContextId contextId) throws ServletException, IOException {
        try {
            // check permissions
            IAnnouncementsPolicy policy = (IAnnouncementsPolicy) PlatformContext.getPlatform().lookupService(IAnnouncementsPolicy.class);
            context.put("canAddAnnouncement", policy.canAdd(contextId));

            // get data
            IAnnouncement[] items = newsProvider.getItems(contextId);
            Collection<IAnnouncement> itemsList = Arrays.asList(items);
            context.put(VAR_TOTAL_ITEMS, new Integer(itemsList.size()));
            context.put(VAR_ITEMS, itemsList);
        } catch (AnnouncementsException e) {
            log.error("Failed to read announcements", e);
            String msg = e.getLocalizedMessage();
            if (msg == null) {
                msg = e.getClass().getName();
            }
            context.put(VAR_ERROR, msg);
        }

        // get templates
        String template = getAnnouncementsTemplate();
        FileReader reader = new FileReader(template);
        StringWriter writer = new StringWriter();
        try {
            Velocity.evaluate(context, writer, template, reader);
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            reader.close();
        }
        return writer.toString();
    }

    /**
     * Renders the add template from what the context already holds, such as backUrl, parameters
     * and any message or error from doAnnounce; contextId is not read.
     */
    private String doAddForm(Context context, IContextId contextId) throws ServletException, IOException {
        // get templates
        String template = getAddAnnouncementTemplate();
        FileReader reader = new FileReader(template);
        StringWriter writer = new StringWriter();
        try {
            Velocity.evaluate(context, writer, template, reader);
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            reader.close();
        }
        return writer.toString();
    }

    /**
     * URLEncoder turns spaces into "+", which are rewritten to "%20", and encoded slashes are
     * restored, so "a b/c" becomes "a%20b/c". A literal "+" is already "%2B" after encoding, so
     * the rewrite only touches spaces.
     */
    private static String encodePath(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("%2F", "/");
    }

    private static String getAnnouncementsTemplate() {
        return BundleHelper.getPath("com.cydevia.alm.ui", "webapp/announcements/announcements.vm");
    }

    private static String getAddAnnouncementTemplate() {
        return BundleHelper.getPath("com.cydevia.alm.ui", "webapp/announcements/announcements-add.vm");
    }

    /**
     * Turns the value back into bytes with the request encoding, ISO-8859-1 when none is declared,
     * then reads those bytes as UTF-8. For example, UTF-8 "é" decoded as ISO-8859-1 arrives as
     * "Ã©" and comes back as "é". Values that ObjectUtils.emptyString reports empty are returned
     * untouched.
     */
    private String getParameterUTF8(String name, HttpServletRequest request) throws UnsupportedEncodingException {
        String value = request.getParameter(name);
        if (ObjectUtils.emptyString(value)) {
            return value;
        }
        String encoding = request.getCharacterEncoding();
        if (encoding == null) {
            encoding = "ISO-8859-1";
        }
        if (!"UTF-8".equals(encoding)) {
            value = new String(value.getBytes(encoding), "UTF-8");
        }
        return value;
    }

    /**
     * Stores a new announcement dated now under the request's principal name, so a user principal
     * must be present. Returns false with a localized VAR_MESSAGE when both title and text are
     * blank, or when anything in the store step throws; one filled field is enough.
     */
    private boolean doAnnounce(HttpServletRequest request, Context context, IContextId contextId) throws ServletException, IOException {
        // ensure permissions
        IAnnouncementsPolicy policy = (IAnnouncementsPolicy) PlatformContext.getPlatform().lookupService(IAnnouncementsPolicy.class);
        if (!policy.canAdd(contextId)) {
            throw new ServletException(new PermissionException(Localization.getString("administration.announcement.message.noRightsToAddAnnouncement"))); //$NON-NLS-1$
        }

        // get parameters
        String userId = request.getUserPrincipal().getName();
        String title = getParameterUTF8(PARAM_TITLE, request);
        String text = getParameterUTF8(PARAM_TEXT, request);

        if (isEmpty(title) && isEmpty(text)) {
            context.put(VAR_MESSAGE, Localization.getString("administration.announcement.message.pleaseFillTitle"));
            return false;
        }
        try {
            ITransactionService transactionService = (ITransactionService) PlatformContext.getPlatform().lookupService(ITransactionService.class);
            // addNews runs inside a transaction that endTx closes in finally. Any exception from
            // the lookup, the transaction or the provider is caught below and reported as a failed
            // add.
            transactionService.beginTx();
            try {
                text = preprocessAnnouncement(text);
                IAnnouncement newsItem = new Announcement(title, text, userId, new Date());
                newsProvider.addNews(contextId, newsItem);
            } finally {
                transactionService.endTx(false);
            }
        } catch (Exception e) {
            log.error("Failed to add announcement", e);
            context.put(VAR_MESSAGE, Localization.getString("administration.announcement.message.failedToAddAnnouncement"));
            context.put(VAR_ERROR, e);
            return false;
        }

        return true;
    }

    /**
     * Null, empty and whitespace-only strings all count as empty; for example "  \n" is empty.
     */
    private static boolean isEmpty(String s) {
        if (s == null || s.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Matches only a sequence of text runs in which each run holds exactly one <...> tag and there
     * is no stray < or >. "a <b>x</b>" matches, while "a < b" and plain "hello" do not, and the
     * empty string matches through zero repetitions.
     */
    public static boolean isHtml(String s) {
        return s.matches("([^<>]*(<[^<>]+>)[^<>]*)*");
    }

    /**
     * Non-HTML text gets HTML line breaks, so "one\ntwo" becomes "one<br>two". Text that counts as
     * HTML and null are returned unchanged.
     */
    public static String preprocessAnnouncement(String text) {
        if (text != null && !isHtml(text)) {
            return text.replace("\n", "<br>");
        }
        return text;
    }


}
