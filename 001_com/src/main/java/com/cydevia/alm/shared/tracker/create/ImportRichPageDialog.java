/*
 * Imports a rich page from an uploaded zip archive into a space. On the client, handleOk checks
 * the model and the chosen file name, disables the buttons, uploads the file and then sends an
 * ImportRequest through the universal persist service. Every failure path turns the buttons back
 * on. On the server, ImportRequest.persist checks the space, the page name and the archive, then
 * walks the archive and writes each folder and file into the "default" repository under the page's
 * folder, rewriting the title in page.xml when a new title was given. The request object carries
 * the outcome back to the client: either a validation message or the new page reference, which the
 * dialog then opens.
 */
package com.cydevia.alm.shared.tracker.create;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.project.ProjectReference;
import com.cydevia.alm.shared.api.model.project.internal.InternalProject;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpace;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.SharedFileUpload;
import com.cydevia.alm.tracker.web.js.internal.RpeWidget;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ImportRichPageDialog extends CreateRichPageDialogBase<ImportRichPageModel> {

    public ImportRichPageDialog(@NotNull UiContext context, @Nullable String projectId, @Nullable String spaceId, @NotNull String title) {
        super(context, projectId, spaceId, title);
    }

    @Override
    protected @NotNull ImportRichPageModel getPageModel() {
        // Builds a fresh model on each call from the dialog's projectId and spaceId.
        return new ImportRichPageModel(projectId, spaceId);
    }

    @Override
    protected void handleOk() {
        // Nothing happens without a model, a chosen space and a valid form. When the file name is
        // bad, isValid has already shown an alert.
        if (pageModel == null || pageModel.getSpace() == null || !isValid()) {
            return;
        }

        // Both buttons stay disabled while the upload and the persist call run, so the import
        // cannot be started twice. The upload failure callback and both persist callbacks turn
        // them back on.
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);

        upload();

    }

    /**
     * Runs the model's own validation first and then checks the chosen file. Each failed file
     * check shows one localized alert and returns false. The ".zip" test is case-sensitive, so
     * "page.zip" passes and "page.ZIP" is rejected.
     */
    public boolean isValid() {
        boolean valid = pageModel.isValid(context);
        if (!valid) {
            return false;
        }

        final SharedFileUpload fileUpload = pageModel.getFileUpload();

        String fileName = fileUpload.getFileName();
        if (fileName == null || StringUtils.isEmptyTrimmed(fileName)) {
            context.browserProxy().alert(context.localization().getString("dialog.importRichPage.validation.noFileSelected"));
            return false;
        }

        if (!fileName.endsWith(".zip")) {
            context.browserProxy().alert(context.localization().getString("dialog.importRichPage.validation.zipFileRequired"));
            return false;
        }

        return true;
    }

    private void upload() {
        final SharedFileUpload fileUpload = pageModel.getFileUpload();

        // The name is read before the upload starts so the callback can pass it to persistPage
        // along with the server path.
        String fileName = fileUpload.getFileName();
        fileUpload.upload(new SharedFileUpload.FileUploadCallback() {

            @Override
            public void fileUploaded(@Nullable String serverPath) {
                // persistPage needs both values, so if either is missing the callback throws and
                // no request is sent.
                if (serverPath == null || fileName == null) {
                    throw new RuntimeException("Upload started without selecting a file");
                }

                persistPage(fileName, serverPath);
            }

            @Override
            public boolean fileUploadFailed(@Nullable Throwable caught) {
                context.browserProxy().alert(context.localization().getString("dialog.importRichPage.importFailedMessage",
                        fileUpload.getValue()));
                // Returning false leaves the dialog open. okButton and cancelButton are turned back
                // on so the user can retry or cancel.
                okButton.setEnabled(true);
                cancelButton.setEnabled(true);
                return false;
            }
        });
    }

    /**
     * Sends the request to the server and handles the ImportRequest that the callback receives. If
     * isCreated finds no validation message, the dialog closes and the browser goes to the new
     * page. Otherwise isCreated has already alerted the message and the dialog stays open.
     */
    protected void persistPage(@NotNull String fileName, @NotNull String serverPath) {
        ImportRequest request = new ImportRequest(pageModel.getPageTitle(), pageModel.getPageName(),
                pageModel.getSpace().getReference(), fileName, serverPath);
        context.service()
                .universalService()
                .persist(
                        request,
                        new RPCExtendedCallback<ImportRequest>(null, rpcPanel, false) {

                    @Override
                    public void callback(ImportRequest result) {
                        if (result.isCreated(context)) {
                            dialog.close();

                            // The static field is set before navigateTo, so it already holds the
                            // new page reference when the link is followed.
                            RpeWidget.openInEditMode = result.pageReference;
                            context.browserProxy().navigateTo(
                                    result.pageReference.createLink(context), false);
                        }
                        // Runs on both outcomes. After a validation message this lets the user
                        // change the name or file and try again.
                        okButton.setEnabled(true);
                        cancelButton.setEnabled(true);
                    }

                    @Override
                    public boolean handleError(Throwable caught) {
                        // The buttons come back before the base handler reports the error, so the
                        // user can retry or cancel.
                        okButton.setEnabled(true);
                        cancelButton.setEnabled(true);
                        return super.handleError(caught);
                    }
                });
    }

    /**
     * The constructor fills the inputs on the client. On the server, persist fills either
     * validationMessage or pageReference and projectLocation. Back on the client, isCreated reads
     * the result.
     */
    public static class ImportRequest implements CanBePersistedOnServer {

        /**
         * May be null or blank, in which case page.xml is copied unchanged.
         */
        @Nullable
        String newPageTitle;
        private String newPageName;
        private SpaceReference spaceReference;
        private String fileName;
        private String serverPath;
        /**
         * Null unless persist rejected the request; isCreated treats any non-null value as
         * failure.
         */
        private String validationMessage;

        private RichPageReference pageReference;

        @Nullable
        private String projectLocation;

        private ImportRequest() {

        }

        public ImportRequest(@Nullable String newPageTitle, @NotNull String newPageName,
                @NotNull SpaceReference spaceReference, @NotNull String fileName, @NotNull String serverPath) {
            this.newPageTitle = newPageTitle;
            this.newPageName = newPageName;
            this.spaceReference = spaceReference;
            this.fileName = fileName;
            this.serverPath = serverPath;
        }

        @GwtIncompatible
        @Override
        public void persist(@NotNull InternalWriteTransaction transaction) {
            // The checks run in order, and the first failure sets validationMessage and returns.
            // In that case pageReference stays null and nothing is written to the repository.
            InternalSpace space = (InternalSpace) spaceReference.get(transaction);

            if (space.isUnresolvable()) {
                validationMessage = ((InternalReadOnlyTransaction) transaction).context().localization()
                        .getString("dialog.createNewRichPage.validation.spaceIsNotValid");
                return;
            }
            if (space.pageOrDocumentExists(newPageName)) {
                validationMessage = ((InternalReadOnlyTransaction) transaction).context()
                        .localization()
                        .getString("validation.documentOrPageExists", newPageName,
                                space.asSharedItem().getLabel());
                return;
            }
            if (!isZipFileValid()) {
                validationMessage = ((InternalReadOnlyTransaction) transaction).context().localization()
                        .getString("dialog.importRichPage.validation.invalidZipFile");
                return;
            }

            // Seems all is well and fine, now we may start the real work
            pageReference = new RichPageReference(space.getReference(), newPageName, null, null);
            // The project id comes from the space reference inside the new page reference.
            final String projectId = pageReference.projectId();
            // Without a project id, projectLocation stays null and getLocationForPath builds a
            // path starting with "/.cydevia".
            if (projectId != null) {
                // Looks up the project by id to get its location path, which getLocationForPath
                // puts in front of every repository path.
                final InternalProject project = ((InternalReadOnlyTransaction) transaction).projects().getBy()
                        .reference(new ProjectReference(projectId, null, null));
                projectLocation = project.locationPath();
            }
            copyPageToRepository();
        }

        /**
         * Opens the upload as a zip file system and accepts it only if a page.xml entry sits at
         * its root. An IOException, including a serverPath that leads outside the temp folder,
         * gives false.
         */
        @GwtIncompatible
        private boolean isZipFileValid() {
            /*
             * Check that Zip contains page.xml in the root
             */
            try (FileSystem fs = FileSystems.newFileSystem(getUploadedZipFile(), /* no classloader */(ClassLoader) null)) {

                return Files.exists(fs.getPath("/page.xml"));
            } catch (FileSystemNotFoundException | IOException e) {
                return false;
            }
        }

        @GwtIncompatible
        private @NotNull Path getUploadedZipFile() throws IOException {
            // Resolves serverPath against the JVM temp directory and rejects any result that
            // leaves it after normalization. For example, "a.zip" becomes "<tmp>/a.zip", while
            // "../a.zip" normalizes to the temp folder's parent and throws.
            Path baseDir = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();
            Path zipFile = Paths.get(System.getProperty("java.io.tmpdir"), serverPath).toAbsolutePath().normalize();
            if (!zipFile.startsWith(baseDir)) {
                throw new IOException("Uploaded file is outside of the upload folder: " + serverPath);
            }
            return zipFile;
        }

        @GwtIncompatible
        private void copyPageToRepository() {

            // Looks up the repository service from the platform and opens the "default" connection
            // through which every folder and file is written.
            IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
            final IRepositoryConnection connection = repoService.getConnection("default");

            try (FileSystem fs = FileSystems.newFileSystem(getUploadedZipFile(), /* no classloader */(ClassLoader) null)) {

                // Walks the archive from its root. preVisitDirectory fires before a folder's
                // entries, so each folder, the root included, is made in the repository before any
                // file is created in it.
                Files.walkFileTree(fs.getPath("/"), new SimpleFileVisitor<Path>() {

                    private void visit(final Path path, final BasicFileAttributes attrs) throws IOException {
                        if (attrs.isDirectory()) {
                            connection.makeFolders(getLocationForPath(path));
                        } else {
                            // Process page.xml to set new title
                            final Path fileName = path.getFileName();
                            // A file is copied byte for byte unless it is named page.xml and a
                            // non-blank title was given. The name test looks only at the last path
                            // element, so it matches page.xml at any depth.
                            if (fileName == null || !"page.xml".equals(fileName.toString()) || StringUtils.isEmptyTrimmed(newPageTitle)) {
                                connection.create(getLocationForPath(path), Files.newInputStream(path));
                            } else {
                                final InputStream content = processPageXml(path);
                                connection.create(getLocationForPath(path), content);
                            }
                        }
                    }

                    @Override
                    /* File */
                    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                        visit(file, attrs);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    /* Directory */
                    public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
                        visit(dir, attrs);
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {

                // An I/O error during the walk is rethrown unchecked, with the page path and file
                // name in the message.
                throw new RuntimeException("Cannot copy Rich Page: " + pageReference.toPath() + " from file " + fileName + " to repository.",
                        e);
            } finally {

                // Runs after a successful copy and after a failed one alike, so the upload is
                // removed once copying has been attempted.
                FileUploadServlet.remove(serverPath);
            }
        }

        @GwtIncompatible
        /* package */final InputStream processPageXml(@NotNull Path path) throws IOException {
            try {
                final Document document = DOMHelper.parseDocument(Files.newBufferedReader(path, StandardCharsets.UTF_8));
                Element title = null;
                NodeList fields = document.getElementsByTagName("field");
                // The loop stops at the first match, so only one title field is rewritten even if
                // several exist.
                for (int i = 0; i < fields.getLength() && title == null; i++) {
                    Element field = (Element) fields.item(i);
                    if ("title".equals(field.getAttribute("id"))) {
                        title = field;
                    }
                }
                if (title == null) {
                    title = document.createElement("field");
                    title.setAttribute("id", "title");
                    document.getFirstChild().appendChild(title);
                }
                title.setTextContent(newPageTitle);
                return DOMHelper.toInputStream(document);
            } catch (TransformerException | ParserConfigurationException | SAXException ex) {
                Logger.getLogger(getClass()).error("Could not process content of page.xml - the file will be copied untouched", ex);
            }
            return Files.newInputStream(path);
        }

        @GwtIncompatible
        final @NotNull ILocation getLocationForPath(@NotNull final Path path) {
            // The archive path starts with "/", so substring(1) drops it. For zip entry
            // "/page.xml", space path "s" and page "p" under projectLocation "L" this gives
            // "L/.cydevia/pages/spaces/s/p/page.xml"; for the root "/" the last part is empty.
            String locPath = String.format("%s/.cydevia/pages/spaces/%s/%s/%s",
                    projectLocation != null ? projectLocation : "",
                    pageReference.spaceReference().spacePath(), pageReference.name(),
                    (path + "").substring(1));
            // Uses the "default" repository, the same one whose connection copyPageToRepository
            // writes through.
            return Location.getLocationWithRepository("default", locPath);
        }

        /**
         * Runs on the client after the server call. It alerts the server's validation message and
         * returns false, or returns true when no message was set.
         */
        public boolean isCreated(@NotNull UiContext context) {
            if (validationMessage != null) {
                context.browserProxy().alert(validationMessage);
                return false;
            }

            return true;
        }
    }
}
