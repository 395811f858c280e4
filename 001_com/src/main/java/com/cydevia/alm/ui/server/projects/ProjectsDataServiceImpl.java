/*
 * Serves the project RPC calls by delegating to JSProjectsService and PObjectDataProvider. Most
 * calls run inside a TransactionalExecuter, either as an anonymous subclass whose executeImpl
 * result execute() hands back, or through executeInTransaction with a Runnable. createProject,
 * duplicateProjectTemplate, getAllProjects and getProjectTemplates delegate without such a
 * wrapper. Uploaded template zips are named by a client path that resolveTemporaryFile confines to
 * the JVM temporary directory before the file is scanned for ID conflicts or deleted.
 */
package com.cydevia.alm.ui.server.projects;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.projects.web.server.JSProjectsService;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardAdvanedData;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardData;
import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.JSUserLicense;
import com.cydevia.alm.ui.shared.wiki.template.ProjectTemplatesDTO;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.internal.UserLicenseEnum;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUIObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Server side implementation of project creation service
 */
public class ProjectsDataServiceImpl extends RPCServlet implements ProjectsDataService {

    private static final long serialVersionUID = 4570207373932399251L;

    private static final Logger logger = Logger.getLogger(ProjectsDataServiceImpl.class);

    @Override
    public JSNewProjectWizardData getNewProjectWizardData(final JSProject currentProject, final boolean markMode) {
        // The lookup runs inside the executer, and execute() returns whatever executeImpl
        // produced.
        return new TransactionalExecuter<JSNewProjectWizardData>() {
            @Override
            public JSNewProjectWizardData executeImpl() {
                return JSProjectsService.getNewProjectWizardData(currentProject, markMode);
            }
        }.execute();
    }

    @Override
    public JSNewProjectWizardAdvanedData createProject(final JSNewProjectWizardData data) {
        // The callback cannot assign a local variable, so a one-element array carries the result
        // out. The value is returned only if the callback ran before createProject returned. If
        // onFailure is called before createProject returns, the error is logged and rethrown.
        final JSNewProjectWizardAdvanedData[] result = new JSNewProjectWizardAdvanedData[1];
        final Throwable[] failure = new Throwable[1];
        com.cydevia.alm.projects.web.server.JSProjectsService.createProject(data, new AsyncCallback<JSNewProjectWizardAdvanedData>() {
            @Override
            public void onFailure(Throwable caught) {
                failure[0] = caught;
            }

            @Override
            public void onSuccess(JSNewProjectWizardAdvanedData data) {
                result[0] = data;
            }
        });
        // A failure recorded by the callback wins over any result. It is wrapped so that callers
        // receive an unchecked RuntimeException whose cause is the original throwable.
        if (failure[0] != null) {
            logger.error("Unable to create project", failure[0]);
            throw new RuntimeException(failure[0]);
        }
        return result[0];
    }

    @Override
    public void updateAndvanced(final JSNewProjectWizardAdvanedData data) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                com.cydevia.alm.projects.web.server.JSProjectsService.updateAndvanced(data);
            }
        });
    }

    @Override
    public JSProject saveInstance(final JSUIObject jsObject, final ArrayList<String> fieldIds, final String uiRole) {
        // Two separate transactions are used: the first saves the object and captures its URI in
        // this one-element array, and the second loads the object back by that URI, limited to
        // fieldIds.
        final String[] uri = new String[1];
        TransactionalExecuter.executeInTransaction(new Runnable() {

            @Override
            public void run() {
                uri[0] = PObjectDataProvider.saveInstance(jsObject);

            }
        });
        return new TransactionalExecuter<JSProject>() {
            @Override
            public JSProject executeImpl() {
                // uri[0] was set by the first transaction, which has finished by this point
                // because executeInTransaction is called before this executer.
                final JSProject project = (JSProject) PObjectDataProvider.loadInstance(uri[0], fieldIds, null, null, false, true, null);
                return project;
            }
        }.execute();
    }

    @Override
    public String deleteProject(final String id) {
        // Always returns null, so the String result carries no information for the client.
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                com.cydevia.alm.projects.web.server.JSProjectsService.deleteProject(id);
                return null;
            }
        }.execute();
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.client.projects.ProjectsDataService#unmarkProject(java.lang.String)
     */
    @Override
    public Boolean unmarkProject(final String id) {
        return new TransactionalExecuter<Boolean>() {
            @Override
            public Boolean executeImpl() {
                return com.cydevia.alm.projects.web.server.JSProjectsService.unmarkProject(id);
            }
        }.execute();
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.client.projects.ProjectsDataService#getProject(java.lang.String)
     */
    @Override
    public JSProject getProject(final String projectId) {
        return new TransactionalExecuter<JSProject>() {
            @Override
            public JSProject executeImpl() {
                return (JSProject) JSProjectsService.getProject(projectId);
            }
        }.execute();
    }

    @Override
    public ProjectTemplatesDTO getProjectTemplates(final boolean defaultTemplates) {
        // A fresh wizard data object serves only as a container that getAvailableProjectTemplates
        // fills with templates.
        JSNewProjectWizardData data = new JSNewProjectWizardData();
        JSProjectsService.getAvailableProjectTemplates(true, data, false);
        List<JSProjectTemplate> templates = new LinkedList<JSProjectTemplate>();
        for (JSProjectTemplate template : data.templates) {
            // Keeps only templates whose defaultTemplate flag equals the argument, so a call with
            // true returns only default templates.
            if (template.defaultTemplate == defaultTemplates) {
                templates.add(template);
            }
        }
        Comparator<JSProjectTemplate> comparator = new Comparator<JSProjectTemplate>() {

            @Override
            public int compare(JSProjectTemplate o1, JSProjectTemplate o2) {
                // Sorting by name ignoring case puts "alpha" before "Beta", whereas plain
                // compareTo would put "Beta" first.
                return o1.name.compareToIgnoreCase(o2.name);
            }
        };
        Collections.sort(templates, comparator);
        ProjectTemplatesDTO dto = new ProjectTemplatesDTO();
        dto.templates = templates;
        dto.existingIDs = JSProjectsService.getAllProjectTemplateIDs();
        dto.userLicenses = getUserLicenses();
        return dto;
    }

    /**
     * Builds one JSUserLicense per enum constant and then reverses the list, so the result is in
     * the opposite of declaration order: constants A, B, C give C, B, A.
     */
    private static List<JSUserLicense> getUserLicenses() {
        List<JSUserLicense> jsLicenses = new ArrayList<JSUserLicense>();
        for (UserLicenseEnum license : UserLicenseEnum.values()) {
            jsLicenses.add(new JSUserLicense(license.getId(), license.getName()));
        }
        Collections.reverse(jsLicenses);
        return jsLicenses;
    }

    @Override
    public void saveProjectTemplate(final JSProjectTemplate jsTemplate, final String serverPath) {
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                JSProjectsService.saveProjectTemplate(jsTemplate, serverPath);
                return null;
            }
        }.execute();
    }

    @Override
    public void duplicateProjectTemplate(JSProjectTemplate jsTemplate, String newTemplateId, String serverPath) {
        // Unlike saveProjectTemplate, this call is not wrapped in a TransactionalExecuter.
        JSProjectsService.duplicateProjectTemplate(jsTemplate, newTemplateId, serverPath);
    }

    @Override
    public Set<String> validateUniqueUploadedTemplateID(String serverPath) {
        File tempZipFile = resolveTemporaryFile(serverPath);
        // A path that escapes the temporary directory yields an empty set, so the caller sees no
        // conflicts rather than an error. Otherwise the zip entry names are decoded as UTF-8
        // first.
        if (tempZipFile == null) {
            logger.error("Uploaded file path is outside of the temporary directory: " + serverPath);
            return new TreeSet<String>();
        }
        return validateUniqueUploadedTemplateID(tempZipFile, StandardCharsets.UTF_8);
    }

    private static File resolveTemporaryFile(String serverPath) {
        // Both paths are made absolute and normalized, so ".." segments collapse before the prefix
        // check. With tmpdir /tmp, "up/a.zip" gives /tmp/up/a.zip, while "../etc/x" gives /etc/x
        // and returns null. Path.startsWith compares whole name elements, so /tmpx does not count
        // as being under /tmp. A path that resolves to the temporary directory itself is also
        // rejected.
        Path tempDir = new File(System.getProperty("java.io.tmpdir")).toPath().toAbsolutePath().normalize();
        Path file = new File(tempDir.toFile(), serverPath).toPath().toAbsolutePath().normalize();
        if (!file.startsWith(tempDir) || file.equals(tempDir)) {
            return null;
        }
        return file.toFile();
    }

    private Set<String> validateUniqueUploadedTemplateID(File tempZipFile, Charset charset) {
        Set<String> conflictingIDs = new TreeSet<String>();
        ZipInputStream zis = null;
        try {
            // The known IDs are loaded once and then checked against every entry. The returned
            // TreeSet keeps the conflicting IDs sorted and free of duplicates.
            Set<String> allProjectTemplateIDs = JSProjectsService.getAllProjectTemplateIDs();
            zis = new ZipInputStream(new FileInputStream(tempZipFile), charset);
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                // The greedy ".+" makes the match run from the start of the name. For example,
                // "templates/scrum/template.properties" matches in full, and removing the
                // "/template.properties" suffix leaves "templates/scrum".
                Matcher matcher = Pattern.compile(".+[/\\\\]template.properties").matcher(entry.getName());
                if (matcher.find()) {
                    String id = matcher.group().replaceFirst("[/\\\\]template.properties", "");
                    if (id.contains("/") || id.contains("\\")) {
                        // The greedy ".*" removes everything up to the last separator, so
                        // "templates/scrum" becomes "scrum". The template ID is therefore the
                        // directory directly containing template.properties.
                        id = id.replaceFirst(".*[/\\\\]", "");
                    }
                    if (allProjectTemplateIDs.contains(id)) {
                        conflictingIDs.add(id);
                    }
                }
            }
            return conflictingIDs;
        } catch (IOException e) {
            // An IOException is logged without a retry, and the conflicts found before it are
            // returned.
            logger.error("Unable to validate uploaded file for conflict in unique IDs", e);
        } catch (Exception ex) {
            // retry with a different entry name encoding
            if (charset != StandardCharsets.ISO_8859_1) {
                // Any other exception, such as ZipInputStream rejecting an entry name it cannot
                // decode, triggers a single retry with ISO-8859-1. The retry opens its own stream,
                // and its result replaces whatever this pass had collected. The charset check ends
                // the recursion after one retry.
                return validateUniqueUploadedTemplateID(tempZipFile, StandardCharsets.ISO_8859_1);
            }
            logger.error("Unable to validate uploaded file for conflict in unique IDs", ex);
        } finally {
            // The stream is closed on every path, including after a retry has returned.
            StreamUtils.safeClose(zis);
        }
        // Reached only after a logged failure, returning the conflicts gathered up to that point.
        return conflictingIDs;
    }

    @Override
    public boolean deleteTemporaryFile(String serverPath) {
        File tempZipFile = resolveTemporaryFile(serverPath);
        if (tempZipFile == null) {
            logger.error("Temporary file path is outside of the temporary directory: " + serverPath);
            return false;
        }
        // Returns false both for a rejected path and when File.delete fails, for example because
        // the file is already gone.
        return tempZipFile.delete();
    }

    @Override
    public String moveProject(final String projectId, final String strLocation) {
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                return JSProjectsService.moveProject(projectId, strLocation);
            }
        }.execute();
    }

    @Override
    public ArrayList<JSProject> getAllProjects() {
        // Called directly without a TransactionalExecuter.
        return JSProjectsService.getAllProjects();
    }

    @Override
    public String getTrackerPrefixFromLocation(final String location) {
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                return JSProjectsService.getTrackerPrefixFromLocation(location);
            }
        }.execute();
    }

}
