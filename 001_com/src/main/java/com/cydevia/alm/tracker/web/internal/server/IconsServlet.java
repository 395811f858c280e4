/*
 * Serves icon bytes for GET requests from one of four sources, chosen by the first path segment.
 * "default" reads bundled image files, "group" reads repository files, "avatar" reads a user's
 * avatar, and any other key reads a project's repository icons. doGet runs getIcon inside a
 * transaction as the system user and copies the stream into the response; IconUrlResolver also
 * calls getIcon directly. Services are looked up once when the class loads, and the bundle image
 * folder is resolved lazily and cached in a static field.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedAction;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves default icons, group and project icons from the repository, and user avatars.
 */
public class IconsServlet extends HttpServlet {
    
    private static final String PARAMETER_REVISION = "revision";

    protected static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    protected static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(
            IProjectService.class);
    protected static IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(
            IRepositoryService.class);

    protected static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);

    /**
     * Cached result of getFilesLocation; it stays null until the first "default" icon is
     * requested.
     */
    private static String location;
    
    private static final Logger logger = Logger.getLogger(IconsServlet.class);
    
    private static final long serialVersionUID = 7849519997079792703L;

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse response) throws ServletException, IOException {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            
            @Override
            public void run() {
                securityService.doAsSystemUser(new PrivilegedAction() {
                    
                    @Override
                    public Object run() {
                            String path = req.getPathInfo();
                            String revision = req.getParameter(PARAMETER_REVISION);
                        try {
                            InputStream content = getIcon(path, revision);
                            // When no icon is found, nothing is written, so the response carries
                            // no body from this code.
                            if (content == null) {
                                return null;
                            }
                            ServletOutputStream out = response.getOutputStream();
                            FileHelper.copyStreams(content, out);
                        } catch (Exception e) {
                            // Any failure, such as an unknown user or project, is only logged, and
                            // the response keeps whatever was already written.
                            logger.error("", e);
                        }
                        return null;
                    }
                });
            }
        });
    }

    private static String getFilesLocation() {
        if (location == null) {
            location = BundleHelper.getPath("com.cydevia.alm.ui", "webapp/ria/images");
        }
        return location;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The file
     * counts as inside when it is the folder itself or lies below it; the added separator keeps
     * /images from matching /images2.
     */
    private static boolean isInFolder(final File folder, final File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(folderPath) || filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rebuilds a path from the elements startIndex through endIndex inclusive, each prefixed by
     * "/", where -1 means to the end. For example, ["", "group", "a", "b", "x.png"] with 2 and 3
     * gives "/a/b".
     */
    private static String join(final int startIndex, final int endIndex, final String[] split) {
        String result = "";
        for (int i = 0; i < split.length; i++) {
            if (i >= startIndex && (endIndex == -1 || i <= endIndex)) {
                result += "/" + split[i];
            }
        }
        return result;
    }

    public static InputStream getIcon(String path, final String revision) {
        int idx = -1;
        // Drops any query string, which can arrive with URLs passed in by IconUrlResolver.
        if ((idx = path.indexOf("?")) != -1) {
            path = path.substring(0, idx);
        }
        // The leading slash makes split[0] empty, so split[1] is the key, compared
        // case-insensitively.
        String[] split = path.split("/");
        String key = split[1].toLowerCase();
        InputStream content = null;
        if ("default".equals(key)) {
            // /default/enums/x.png reads <bundle folder>/enums/x.png, and only when that file
            // resolves inside the bundle folder and exists.
            String imagePath = join(2, -1, split);
            File file = new File(getFilesLocation() + imagePath);
            if (isInFolder(new File(getFilesLocation()), file) && file.exists()) {
                try {
                    content = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    logger.error("INTERNAL ERROR", e);
                }
            }
        } else if ("group".equals(key)) {
            ILocation location = null;
            // Three elements (/group/<image>) mean the repository root. Longer paths use every
            // segment between the key and the image name as the folder, so /group/a/b/x.png reads
            // /a/b/.cydevia/icons/x.png.
            if (split.length == 3) {
                location = Location.getLocationWithRepository("default", "/");
            } else {
                String groupPath = join(2, split.length - 2, split);
                location = Location.getLocationWithRepository("default", groupPath);
            }
            IRepositoryConnection connection = repositoryService.getConnection(location);
            String image = split[split.length - 1];
            location = location.append(".cydevia/icons/" + image);
            if (connection.exists(location)) {
                content = connection.getContent(location);
            }
        } else if ("avatar".equals(key)) {
            String userId = split[2];
            IUser user = projectService.getUser(userId);
            // With a revision, the avatar comes from that stored version of the user object rather
            // than the current one.
            if (revision != null) {
                user = (IUser) projectService.getDataService().getVersionedInstance(user.getObjectId(), revision);
            }
            content = user.getAvatarFileData();
        } else {
            // Expects /<key>/<projectId>/<image>; only the fourth element is taken as the image
            // name, looked up under the project's location in .cydevia/icons.
            String projectId = split[2];
            ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
            ILocation location = trackerProject.getLocation();
            IRepositoryConnection connection = repositoryService.getConnection(location);
            String image = split[3];
            location = location.append(".cydevia/icons/" + image);
            if (connection.exists(location)) {
                content = connection.getContent(location);
            }
        }
        return content;

    }

}
