/*
 * Copies a file that was uploaded to the upload servlet's folder into the current user's
 * configuration location in the repository, and reports where that configuration lives. The
 * callback variant runs the copy inside a transaction and then passes a freshly built
 * JSSimpleConfigFileInfo to the callback. That info holds the accessible URL and existence flag
 * for both the user location and the location resolved without a user.
 */
package com.cydevia.portal.server;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.shared.JSSimpleConfigFileInfo;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class RepoConfigFileDataProvider {

    private final static Logger logger = Logger.getLogger(RepoConfigFileDataProvider.class);

    private static IRepositoryService repositoryService = (IRepositoryService) PlatformContext
            .getPlatform().lookupService(IRepositoryService.class);

    private static IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext
            .getPlatform().lookupService(IRepositoryConfigService.class);

    private static ISecurityService securityService = (ISecurityService) PlatformContext
            .getPlatform().lookupService(ISecurityService.class);

    /**
     * Only configId is set when user is false; the URL and existence fields are filled only for
     * locations the config service resolves to non-null.
     */
    public static JSSimpleConfigFileInfo getSimpleFileInfo(boolean user, IScope scope,
            String configId) {
        JSSimpleConfigFileInfo result = new JSSimpleConfigFileInfo();
        result.configId = configId;
        if (user) {

            result.user = true;
            ILocation location = configService.getUserConfigurationLocationForUpload(configId,
                    securityService.getCurrentUser());
            if (location != null) {
                result.fileUrl = repositoryService.getAccessibleURLForLocation(location)
                        .toString();
                result.fileExists = repositoryService.getReadOnlyConnection(location).exists(
                        location);
            }
            // Resolving the same configId with a null user gives the location reported in the
            // global fields, so the client can compare user and global files.
            location = configService.getUserConfigurationLocationForUpload(configId, null);
            if (location != null) {
                result.globalFileUrl = repositoryService.getAccessibleURLForLocation(location)
                        .toString();
                result.globalFileExists = repositoryService.getReadOnlyConnection(location).exists(
                        location);
            }
        }
        return result;
    }

    public static void uploadFile(final boolean user, final IScope scope,
            final String configId, final String serverPath, final IJSRPCCallback callback) {
        // The copy runs first, so the info sent to the callback reflects the new content; if the
        // copy throws, the exception propagates and the callback is never called.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            public void run() {
                uploadFile(user, scope, configId, serverPath);
            }
        });
        callback.callback(getSimpleFileInfo(user, scope, configId));
    }

    /**
     * Requires user to be true: otherwise no location is resolved and the method fails before
     * touching the repository or the uploaded file.
     */
    public static void uploadFile(boolean user, IScope scope, String configId, String serverPath) {
        ILocation location = null;
        if (user) {
            location = configService.getUserConfigurationLocationForUpload(configId,
                    securityService.getCurrentUser());
        }
        if (location == null) {
            throw new NullPointerException("File location not found.");
        }

        IRepositoryConnection connection = repositoryService.getConnection(location);
        ILocation parentLocation = location.getParentLocation();
        // Missing parent folders are created so setContent has a folder to write into.
        if (!connection.exists(parentLocation)) {
            connection.makeFolders(parentLocation);
        }

        File file;
        try {
            // Both paths are made canonical before comparing, so a serverPath such as
            // "../other/file" resolves outside the upload folder and is rejected as not found.
            File uploadFolder = new File(FileUploadServlet.getUploadFolder()).getCanonicalFile();
            file = new File(uploadFolder, serverPath).getCanonicalFile();
            if (!file.toPath().startsWith(uploadFolder.toPath())) {
                throw new FileNotFoundException(serverPath);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            connection.setContent(location, inputStream);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            // A failure to close is only logged, so it cannot hide an exception from setContent.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            // The uploaded file is deleted after every attempt that gets this far, whether or not
            // the copy succeeded.
            file.delete();
        }
    }
}
