/*
 * Creates, marks, unmarks and deletes projects in the repository, and lists, reads, edits,
 * duplicates, imports and exports the project templates used to fill them. A template is a folder
 * of files plus a template.properties file and an optional access template, and it lives either
 * under TEMPLATES_ROOT_REPO in the repository or under TEMPLATES_ROOT_BUNDLE in this bundle. When
 * both hold the same id, the repository copy is preferred. Project creation goes through
 * createProjectInternal: a permission check, then applyTemplate, which copies files through a
 * TemplatePrefixProcessor and merges the processed access template into the authentication source.
 * After that come project marking, the required DOT_CYDEVIA_PATH folders, a default project
 * descriptor and rich home pages. Template metadata is held in ProjectTemplate as a Properties
 * object, and a runtime "templateLocation" key records where each template was read from.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.IProjectLifecycleManager;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.IProjectTemplate;
import com.cydevia.alm.projects.ProjectCreationException;
import com.cydevia.alm.projects.UserProjectCreationException;
import com.cydevia.alm.projects.internal.template.EmptyHomePageCreator;
import com.cydevia.alm.projects.internal.template.TemplatePrefixProcessor;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.UserLicenseEnum;
import com.cydevia.platform.security.AdministrationPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.internal.location.LocationCacheContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ProjectLifecycleManager implements IProjectLifecycleManager {
  /**
   * Entry in a template's semicolon-separated "distributions" property that makes the template
   * available to every license; getDistributions represents it as a null element.
   */
  private static final String DISTRIBUTION_ALL = "ALL"; //$NON-NLS-1$
  /**
   * Custom template icons are looked for in the order jpg, gif, png, and the first one found is
   * used.
   */
  private static final String ICON_JPG = "icon.jpg"; //$NON-NLS-1$
  private static final String ICON_PNG = "icon.png"; //$NON-NLS-1$
  private static final String ICON_GIF = "icon.gif"; //$NON-NLS-1$
  private static final Logger log = Logger.getLogger(ProjectLifecycleManager.class);
  public final static String BUNDLE_ID = "com.cydevia.alm.projects";
  /**
   * Repository templates are the direct subfolders of this location in the "default" repository,
   * and each folder name is a template id.
   */
  public final static ILocation TEMPLATES_ROOT_REPO = Location.getLocationWithRepository("default",
    "/.cydevia/projects/templates/");
  @SuppressWarnings("javadoc")
  public final static String TEMPLATES_ROOT_BUNDLE = "templates/";
  /**
   * Per-template metadata file; getSkipLocations always adds it, so it is never copied into a
   * project.
   */
  public final static String PROP_FILE = "template.properties";
  /**
   * Optional access template inside a template folder; when it is absent, the class-path resource
   * ACCESS_TEMPLATE_DEFAULT is used instead.
   */
  public static final String ACCESS_TEMPLATE_FILE = "access.template";
  public static final String ACCESS_TEMPLATE_DEFAULT = "access.template.default";
  /**
   * Delimiters of access-template placeholders, so "{$project_id}" is replaced by the value stored
   * under "project_id".
   */
  public static final String BEG = "{$";
  public static final String END = "}";
  /**
   * Property keys holding semicolon-separated, template-relative paths: files to leave out of the
   * copy and files whose content the TemplatePrefixProcessor should process.
   */
  public static final String PROP_SKIPFILES = "skip";
  public static final String PROP_PROCESSFILES = "process";
  /**
   * Values stored under the runtime "templateLocation" property; ProjectTemplate.isDefault is true
   * only for LOCATION_BUNDLE.
   */
  public final static String LOCATION_REPO = "repo";
  public final static String LOCATION_BUNDLE = "bundle";
  public static final String PARAM_PROJECT_ID = "project-id";
  public static final String PARAM_PROJECT_NAME = "project-name";
  public static final String PARAM_TRACKER_PREFIX = "tracker-prefix";
  /**
   * When the caller's parameters lack this key, the copy methods add it with the template's
   * "trackerPrefixToReplace" property before copying.
   */
  public static final String PARAM_TEMPLATE_TRACKER_PREFIX_REPLACE = "trackerPrefixToReplace";
  /**
   * Tokens in DEFAULT_PROJECT_XML that ensureCydeviaProjectXML replaces with the project id and
   * tracker prefix.
   */
  private static String PROJECT_ID = "PROJECT_ID";
  private static String TRACKER_PREFIX = "TRACKER_PREFIX";

  /**
   * Project descriptor path relative to the project root; it is written only when no file exists
   * there yet.
   */
  static final String PROJECT_XML_LOC = ".cydevia/cydevia-project.xml";

  /**
   * The "name" field receives the project id, not a separate project name.
   */
  private static String DEFAULT_PROJECT_XML =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<project>\n"
      + "    <field id=\"active\">true</field>\n"
      + "    <field id=\"trackerPrefix\">" + TRACKER_PREFIX + "</field>\n"
      + "    <field id=\"name\">" + PROJECT_ID + "</field>\n"
      + "</project>";

  public static final String DOT_CYDEVIA_PATH = ".cydevia";

  private static final String DOCUMENTS_PATH = "documents";

  private static final String PROJECT_HOME_PAGE_PATH_TEMPLATE = "configuration/ProjectHome/page.xml";

  /**
   * Home page path relative to a space folder, used both to detect wiki home pages and to create
   * rich page home pages.
   */
  private static final String HOME_PAGE_PATH = "Home/page.xml";

  private static final String WIKI_PATH = "_wiki";

  /**
   * Each call opens a new stream that the caller must close; Class.getResourceAsStream returns
   * null when the resource is missing.
   */
  private static InputStream getDefaultAccessTemplate() {
    return ProjectLifecycleManager.class.getResourceAsStream(ACCESS_TEMPLATE_DEFAULT);
  }

  /**
   * Source of the current user's license, compared against template distributions in
   * isAvailableToCurrentUser.
   */
  private LicenseSecurityManager licenseManager = LicenseSecurityManager.getLicenseManager();
  private final IRepositoryService repositoryService;
  private final IProjectRecognizer projectRecognizer;
  private final IProjectService projectService;
  private final ISecurityService securityService;
  /**
   * Lazily filled, unmodifiable cache kept by getRequiredLocationsInCydeviaFolder; it stays null
   * until that method first runs.
   */
  private Set<ILocation> requiredLocations;

  /**
   * Creates a new instance of this service.
   * @param repositoryService repo service
   * @param projectRecognizer proj kind recognizer
   * @param projectService project service
   */
  public ProjectLifecycleManager(IRepositoryService repositoryService, IProjectRecognizer projectRecognizer, IProjectService projectService) {
    this.repositoryService = repositoryService;
    this.projectRecognizer = projectRecognizer;
    this.projectService = projectService;
    // The security service is looked up once here, so the platform must already provide it when
    // this object is built; it supplies the current user for access templates and home pages.
    this.securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void createProject(ILocation target, String projectId, String templateId, Map paramValues) throws ProjectCreationException {
    // existingFolder is false, so applyTemplate rejects a target location that already exists.
    createProjectInternal(target, projectId, templateId, paramValues, false);
  }

  /**
   * Checks the target against the creation mode, creates it, and then either applies only the
   * default access template (no templateId) or copies the template's files from the repository or
   * the bundle. The parameter map is copied with the project id added, so the caller's map is left
   * unchanged.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private void applyTemplate(ILocation target, String projectId, String templateId, Map paramValues, boolean existingFolder)
      throws ProjectCreationException {

    IRepositoryConnection conn;
    // Check for existing
    conn = repositoryService.getConnection(target);
    // For a new project, any existing target is an error. For an existing folder, only a
    // template-based run is refused, and only when the folder already has a DOT_CYDEVIA_PATH
    // subfolder.
    boolean targetExists = conn.exists(target);
    if (existingFolder) {
      if (templateId != null) {
        if (conn.exists(target.append(DOT_CYDEVIA_PATH))) {
          throw new UserProjectCreationException(Localization.getString("core.projects.message.targetLocationContainsFolder")); //$NON-NLS-1$
        }
      }
    } else {
      if (targetExists) {
        throw new UserProjectCreationException(Localization.getString("core.projects.message.targetLocationAlreadyExists")); //$NON-NLS-1$
      }
    }
    conn.makeFolders(target);

    // A caller can pass a map under "__rolesChanged" to receive the role changes that
    // authSource.patch reports; otherwise those results go into
    // CollectionsUtil.WRITABLE_EMPTY_MAP.
    @SuppressWarnings("unchecked")
    Map<String, Set<String>> rolesChanged =
      ((paramValues != null) && paramValues.containsKey("__rolesChanged")) ? (Map<String, Set<String>>)paramValues.get("__rolesChanged")
        : CollectionsUtil.WRITABLE_EMPTY_MAP;

    if (templateId == null) {
      if (log.isDebugEnabled()) {
        log.debug("No template to process for location " + target);
      }
      InputStream is = null;
      try {
        // Old groups and ACLs are deleted only when creating a new project (!existingFolder);
        // marking an existing folder keeps them.
        handleAccessTemplate(projectId, target.getLocationPath(), is = getDefaultAccessTemplate(), !existingFolder, rolesChanged);

        // create home page for the "_default" rich page space
        createIfRequiredRichHomePageForSpace(
          conn, target.append(CydeviaProperties.RICHPAGE_DIR_NAME).append("_default"));
      } catch (IOException ioe) {
        throw new ProjectCreationException(ioe);
      } finally {
        StreamUtils.safeClose(is);
      }
      return;
    }
    // The copy receives PARAM_PROJECT_ID and, in the copy methods, the tracker-prefix default, so
    // neither leaks into the caller's map; a null paramValues is only tolerated in the no-template
    // branch above.
    Map paramValuesWithId = new HashMap(paramValues);

    paramValuesWithId.put(PARAM_PROJECT_ID, projectId);
    // Uses the license-checked lookup, which prefers the repository copy of the template.
    ProjectTemplate template = getProjectTemplate(templateId);

    // The template's location property picks the copy source; when it is neither value, no files
    // are copied.
    if (LOCATION_REPO.equals(template.getTemplateLocation())) {
      // The repository copy runs inside a LocationCacheContext that try-with-resources closes when
      // the copy ends, including on failure.
      try (LocationCacheContext locationCacheContext = new LocationCacheContext(null, false)){
        copyTemplateFromRepo(
          conn,
          target, projectId, templateId, paramValuesWithId, existingFolder, rolesChanged);
      }
    } else if (LOCATION_BUNDLE.equals(template.getTemplateLocation())) {
      copyTemplateFromBundle(
        conn,
        target, projectId, templateId, paramValuesWithId, existingFolder, rolesChanged);
    }

  }

  /**
   * Copies a bundled template from the file system into the target through the repository
   * connection, then applies the template's access template or the default one. The steps are:
   * check required parameters, build the skip and include sets, list the files in
   * parent-before-child order, then create folders and files.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private void copyTemplateFromBundle(IRepositoryConnection conn, ILocation target, String projectId, String templateId, Map paramValues,
      boolean existingFolder, Map<String, Set<String>> rolesChanged) {
    //Skip documents folder if it already exists in the target
    boolean ignoreDocuments = conn.exists(target.append(DOCUMENTS_PATH));
    File templateRoot = new File(BundleHelper.getPath(BUNDLE_ID, TEMPLATES_ROOT_BUNDLE));
    File templateLoc = new File(templateRoot, templateId);

    MeasureTime mt = null;
    if (log.isDebugEnabled()) {
      mt = new MeasureTime();
      log.debug("Started ProjectLifecycleManager.applyTemplate");
    }
    try {
      ProjectTemplate template = getProjectTemplate(templateId);

      IProjectTemplate.Parameter[] params = template.getParameters();
      // Each declared parameter id must be present as a key in paramValues, even with a null
      // value; the first missing one raises a user-facing error naming its id and display name.
      for (int i = 0; i < params.length; i++) {
        if (!paramValues.keySet().contains(params[i].getId())) {
          throw new UserProjectCreationException(Localization.getString("core.projects.message.requiredInputParameter", //$NON-NLS-1$
            new String[] {params[i].getId(), params[i].getName()}));
        }
      }

      if (!paramValues.containsKey(PARAM_TEMPLATE_TRACKER_PREFIX_REPLACE)) {
        paramValues.put(PARAM_TEMPLATE_TRACKER_PREFIX_REPLACE, template.getTrackerPrefixToReplace());
      }
      // getSkipLocations builds a new set on each call, so adding DOCUMENTS_PATH below does not
      // change the template.
      Set<ILocation> skipLocations = template.getSkipLocations();
      Set<ILocation> includeLocations = null;

      // When marking an existing folder, a non-null include set limits the copy to
      // DOT_CYDEVIA_PATH, plus DOCUMENTS_PATH only when the target has no documents folder yet.
      if (existingFolder) {
        includeLocations = new HashSet<ILocation>();
        includeLocations.add(Location.getLocation(DOT_CYDEVIA_PATH));

        if (ignoreDocuments) {
          skipLocations.add(Location.getLocation(DOCUMENTS_PATH));
        } else {
          includeLocations.add(Location.getLocation(DOCUMENTS_PATH));
        }
      }

      // Directories come before their contents in this list, so makeFolders has run for a folder
      // before files are created in it.
      List<ILocation> relLocs = listDirectory(templateLoc, skipLocations, includeLocations);
      Set<ILocation> processLocs = template.getProcessLocations();

      TemplatePrefixProcessor processor = new TemplatePrefixProcessor(paramValues);
      for (Object element : relLocs) {
        ILocation file = (ILocation) element;
        File sourceFile = new File(templateLoc, file.getLocationPath());
        String fileName = file.getLastComponent();
        // The target path also goes through the processor, so template file and folder names can
        // be rewritten from the parameter values.
        ILocation targetFile = processor.processLocation(target.append(file));
        if (sourceFile.isDirectory()) {
          conn.makeFolders(targetFile);
        } else {
          InputStream in = new FileInputStream(sourceFile);
          // The flag is true only when the template-relative location appears in the template's
          // "process" list; conn.create consumes the processed stream.
          conn.create(targetFile, processor.process(in, fileName, processLocs.contains(file)));
        }
      }

      // The access template is in the skip set, so it is never copied; it is consumed here
      // instead.
      File accessTemplate = new File(templateLoc, ACCESS_TEMPLATE_FILE);
      InputStream is = null;
      try {
        handleAccessTemplate(projectId, target.getLocationPath(), is = (accessTemplate.exists()) ? new FileInputStream(accessTemplate) : getDefaultAccessTemplate(), !existingFolder, rolesChanged);
      } finally {
        StreamUtils.safeClose(is);
      }

    } catch (Exception e) {
      if (e instanceof ProjectCreationException) {
        throw (ProjectCreationException)e;
      }
      throw new ProjectCreationException("Unknown error while applying project template, templateID=" + templateId, e);
    } finally {
      if (log.isDebugEnabled()) {
        log.debug("Finished ProjectLifecycleManager.applyTemplate in " + mt);
      }
    }
  }

  /**
   * Repository counterpart of copyTemplateFromBundle, with the same parameter checks and skip and
   * include rules. The file walk is done by copyRecursive over the repository folder of the
   * template, and the access template is read from that folder when it exists.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private void copyTemplateFromRepo(IRepositoryConnection conn, ILocation target, String projectId, String templateId, Map paramValues,
      boolean existingFolder, Map<String, Set<String>> rolesChanged) {

    //Skip documents folder if it already exists in the target
    boolean ignoreDocuments = conn.exists(target.append(DOCUMENTS_PATH));
    ILocation source = TEMPLATES_ROOT_REPO.append(templateId);

    MeasureTime mt = null;
    if (log.isDebugEnabled()) {
      mt = new MeasureTime();
      log.debug("Started ProjectLifecycleManager.applyTemplate");
    }
    try {
      ProjectTemplate template = getProjectTemplate(templateId);

      IProjectTemplate.Parameter[] params = template.getParameters();
      for (int i = 0; i < params.length; i++) {
        if (!paramValues.keySet().contains(params[i].getId())) {
          throw new UserProjectCreationException(Localization.getString("core.projects.message.requiredInputParameter", //$NON-NLS-1$
            new String[] {params[i].getId(), params[i].getName()}));
        }
      }

      if (!paramValues.containsKey(PARAM_TEMPLATE_TRACKER_PREFIX_REPLACE)) {
        paramValues.put(PARAM_TEMPLATE_TRACKER_PREFIX_REPLACE, template.getTrackerPrefixToReplace());
      }
      Set skipLocations = template.getSkipLocations();
      Set includeLocations = null;

      if (existingFolder) {
        includeLocations = new HashSet();
        includeLocations.add(Location.getLocation(DOT_CYDEVIA_PATH));

        if (ignoreDocuments) {
          skipLocations.add(Location.getLocation(DOCUMENTS_PATH));
        } else {
          includeLocations.add(Location.getLocation(DOCUMENTS_PATH));
        }
      }

      Set processLocs = template.getProcessLocations();

      // The walk starts with the current source and target equal to their roots, so paths relative
      // to the template root can be rebuilt at every depth.
      copyRecursive(
        conn,
        source,
        source,
        skipLocations,
        includeLocations,
        processLocs,
        paramValues,
        target,
        target);
      InputStream is = null;

      ILocation accessTemplate = source.append(ACCESS_TEMPLATE_FILE);
      try {
        handleAccessTemplate(
          projectId,
          target.getLocationPath(),
          is = conn.exists(accessTemplate) ? conn.getContent(accessTemplate) : getDefaultAccessTemplate(),
          !existingFolder,
          rolesChanged);
      } finally {
        StreamUtils.safeClose(is);
      }
    } catch (Exception e) {
      if (e instanceof ProjectCreationException) {
        throw (ProjectCreationException)e;
      }
      throw new ProjectCreationException("Unknown error while applying project template, templateID=" + templateId, e);
    } finally {
      if (log.isDebugEnabled()) {
        log.debug("Finished ProjectLifecycleManager.applyTemplate in " + mt);
      }
    }
  }

  /**
   * Gives every wiki space whose Home/page.xml is missing, and every rich page space not named
   * like a wiki space, a rich page Home/page.xml when none exists. Wiki spaces that already have a
   * wiki home page are recorded in includePath too, so the second loop also leaves their rich page
   * space alone.
   */
  public void fillRichHomePages(@NotNull IRepositoryConnection conn, @NotNull ILocation projectLocation) {
    ILocation rpLocation = projectLocation.append(CydeviaProperties.RICHPAGE_DIR_NAME);
    List<ILocation> subs = conn.getSubLocations(projectLocation.append(WIKI_PATH), false);
    Iterator<ILocation> iterator = subs.iterator();
    List<String> includePath = new ArrayList<String>();
    while (iterator.hasNext()) {
      ILocation spaceLocation = iterator.next();
      String spaceName = spaceLocation.getLastComponent();
      // A missing wiki home page leads to a rich page home page under the rich page folder with
      // the same space name, for example _wiki/Design gives
      // RICHPAGE_DIR_NAME/Design/Home/page.xml.
      if (!conn.exists(spaceLocation.append(HOME_PAGE_PATH))) {
        createIfRequiredRichHomePageForSpace(conn, rpLocation.append(spaceName));
      }
      includePath.add(spaceName);
    }

    // The second pass covers rich page spaces that have no wiki counterpart.
    subs = conn.getSubLocations(rpLocation, false);
    iterator = subs.iterator();
    while (iterator.hasNext()) {
      ILocation spaceLocation = iterator.next();
      if (includePath.contains(spaceLocation.getLastComponent())) {
        continue;
      }
      createIfRequiredRichHomePageForSpace(conn, spaceLocation);
    }

  }

  /**
   * Creates Home/page.xml authored for the current user only when none exists, so repeated calls
   * leave an existing page unchanged; any failure is reported as ProjectCreationException.
   */
  private void createIfRequiredRichHomePageForSpace(@NotNull IRepositoryConnection conn, @NotNull ILocation spaceLocation) {
    ILocation homePageLocation = spaceLocation.append(HOME_PAGE_PATH);
    if (conn.exists(homePageLocation)) {
      return;
    }
    try {
      conn.create(homePageLocation, EmptyHomePageCreator.create(securityService.getCurrentUser()));
    } catch (Exception e) {
      throw new ProjectCreationException("Home Rich Pages creation failed.", e);
    }
  }

  /**
   * Walks a repository folder tree depth first and mirrors it into the target. Folders are created
   * before recursing into them, and files are written through a TemplatePrefixProcessor built from
   * paramValues. The skip and include sets are relative to origSource; processLocs holds paths
   * relative to origSource.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private void copyRecursive(
    IRepositoryConnection conn,
    ILocation origSource,
    ILocation currentSource,
    Set skipLocs,
    Set includeLocs,
    Set processLocs,
    Map paramValues,
    ILocation origTarget,
    ILocation currentTarget) throws Exception {
    ILocation targetRelative = currentTarget.getRelativeLocation(origTarget);

    TemplatePrefixProcessor processor = new TemplatePrefixProcessor(paramValues);

    // Gives the children of currentSource relative to it, already filtered by the skip and include
    // rules.
    List relLocs = listLocation(origSource, currentSource, skipLocs, includeLocs);
    for (Iterator iter = relLocs.iterator(); iter.hasNext();) {
      ILocation file = (ILocation)iter.next();
      ILocation sourceFile = currentSource.append(file);
      String fileName = file.getLastComponent();
      ILocation targetFile = processor.processLocation(currentTarget.append(file));
      if (conn.isFolder(sourceFile)) {
        conn.makeFolders(targetFile);
        copyRecursive(conn, origSource, sourceFile, skipLocs, includeLocs, processLocs, paramValues, origTarget, targetFile);
      } else {
        InputStream in = conn.getContent(sourceFile);
        // The process test uses the path from the template root, so a "process" entry "a/b.txt"
        // matches origSource/a/b.txt at any depth.
        conn.create(targetFile, processor.process(in, fileName, processLocs.contains(currentSource.append(file).getRelativeLocation(origSource))));
      }
    }
  }

  /**
   * Recursively lists every path under parentDir relative to root, with each directory placed
   * before its contents. The relative path strips root's absolute path plus one separator, so
   * /t/x/a/b under root /t/x becomes "a/b".
   */
  private List<String> collectFiles(File root, File parentDir) {
    final File[] children = parentDir.listFiles();
    List<String> result = new LinkedList<String>();
    for (final File element : children) {
      final String relativePath = element.getPath().substring(root.getAbsolutePath().length() + 1);
      if (element.isDirectory()) {
        result.add(relativePath);
        result.addAll(collectFiles(root, element));
      } else {
        result.add(relativePath);
      }
    }
    return result;
  }

  /**
   * Flattens a bundled template folder into template-relative locations and drops those under a
   * skip location. When includeLocs is non-null, it alone decides, and only entries under an
   * include location are kept. Matching compares absolute path prefixes.
   */
  private List<ILocation> listDirectory(File root, Set<ILocation> ignoreLocs, Set<ILocation> includeLocs) {
    if (!root.exists() || !root.isDirectory()) {
      log.warn("Template location '" + root.getPath() + "' is not directory.");
    }

    Collection<String> subFiles = collectFiles(root, root);

    List<ILocation> result = new ArrayList<ILocation>(subFiles.size());

    for (String subPath : subFiles) {

      File absFile = new File(root, subPath);
      // Runs of backslashes become "/", so a Windows path such as "a\\b" turns into the location
      // "a/b".
      subPath = subPath.replaceAll("\\\\+","/"); //$NON-NLS-1$ //$NON-NLS-2$
      ILocation relativeLoc = Location.getLocation(subPath);
      boolean ignoreFlag = false;
      for (ILocation ignoreLoc : ignoreLocs) {
        File absIgnoreFile = new File(root, ignoreLoc.getLocationPath());
        if (absFile.getAbsolutePath().startsWith(absIgnoreFile.getAbsolutePath())) {
          ignoreFlag = true;
          break;
        }
      }
      // Resetting ignoreFlag means an entry under an include location is kept even when it is also
      // under a skip location.
      if (includeLocs != null) {
        ignoreFlag = true;
        for (ILocation includeLoc : includeLocs) {
          File absIncludeFile = new File(root, includeLoc.getLocationPath());
          if (absFile.getAbsolutePath().startsWith(absIncludeFile.getAbsolutePath())) {
            ignoreFlag = false;
            break;
          }
        }
      }
      if (!ignoreFlag) {
        result.add(relativeLoc);
      }

    }
    return result;
  }

  /**
   * Repository counterpart of listDirectory for one folder level. It returns the children of
   * currentRoot relative to it, with the skip and include locations resolved against origRoot so
   * they can be compared at any depth.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private List listLocation(ILocation origRoot, ILocation currentRoot, Set ignoreLocs, Set includeLocs) {
    // Children are read through a read-only connection to the templates root, independent of the
    // connection the caller writes with.
    IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(TEMPLATES_ROOT_REPO);
    List subs = conn.getSubLocations(currentRoot, false);
    List absIgnoreLocs = new ArrayList(ignoreLocs.size());
    for (Iterator iter = ignoreLocs.iterator(); iter.hasNext();) {
      ILocation ignoredLoc = (ILocation)iter.next();
      absIgnoreLocs.add(origRoot.append(ignoredLoc));
    }
    List absIncludeLocs = null;
    if (includeLocs != null) {
      absIncludeLocs = new ArrayList(includeLocs.size());
      for (Iterator iter = includeLocs.iterator(); iter.hasNext();) {
        ILocation includedLoc = (ILocation)iter.next();
        absIncludeLocs.add(origRoot.append(includedLoc));
      }
    }
    List result = new ArrayList(subs.size());
    for (Iterator iter = subs.iterator(); iter.hasNext();) {
      ILocation subLocation = (ILocation)iter.next();
      ILocation relativeSub = subLocation.getRelativeLocation(currentRoot);
      boolean ignoreFlag = false;
      for (Iterator iterator = absIgnoreLocs.iterator(); iterator.hasNext();) {
        ILocation ignoredLoc = (ILocation)iterator.next();
        // A child is ignored when hasRootLocation reports one of the absolute skip locations as
        // its root; a skipped folder is never descended into by copyRecursive.
        if (subLocation.hasRootLocation(ignoredLoc)) {
          ignoreFlag = true;
          break;
        }
      }
      // As in listDirectory, a non-null include set overrides the skip result.
      if (includeLocs != null) {
        ignoreFlag = true;
        for (Iterator iterator = absIncludeLocs.iterator(); iterator.hasNext();) {
          ILocation includedLoc = (ILocation)iterator.next();
          if (subLocation.hasRootLocation(includedLoc)) {
            ignoreFlag = false;
            break;
          }
        }
      }

      if (!ignoreFlag) {
        result.add(relativeSub);
      }
    }
    return result;
  }

  /**
   * Fills the access template's placeholders, optionally removes the project's old groups and
   * ACLs, and then applies the result to the authentication source. The role changes that the
   * patch reports are merged into rolesChanged.
   */
  private void handleAccessTemplate(
    String projectId,
    String projectLocation,
    InputStream accessTemplate,
    boolean deleteOldGroupsAndACLs,
    Map<String, Set<String>> rolesChanged)
      throws IOException {
    // These three names are the only placeholders with values; getProcessedAccessTemplate turns
    // any other "{$name}" into the bare name.
    Map<String, String> props = new HashMap<String, String>();
    props.put("project_id", projectId);
    props.put("project_location", projectLocation);
    props.put("current_user", securityService.getCurrentUser());

    String at = getProcessedAccessTemplate(accessTemplate, props);
    IAuthenticationSource authSource =
      (IAuthenticationSource)PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);
    if (deleteOldGroupsAndACLs) {
      // Groups are matched by the prefix projectId plus '-', so for project "abc" these are the
      // groups starting with "abc-", together with the ACL for projectLocation.
      authSource.delGroupsAndACL(projectId + '-', projectLocation);
    }
    rolesChanged.putAll(authSource.patch(at));
  }

  @NotNull
  private String getProcessedAccessTemplate(@NotNull InputStream accessTemplate, @NotNull Map<String, String> props) throws IOException {
    String at = new String(StreamUtils.suckStreamThenClose(accessTemplate));
    int startIx = at.indexOf(BEG);
    int endIx = at.indexOf(END, startIx);

    while ((startIx >= 0) && (endIx >= 0) && (startIx < at.length()) && (endIx <= at.length())) {
      String propName = at.substring(startIx + BEG.length(), endIx);
      // An unknown name is replaced by itself, so "{$other}" becomes "other".
      String propValue = props.containsKey(propName)
        ? (props.get(propName))
        : propName;

      int before = at.length();
      at = at.substring(0, startIx) + propValue + at.substring(endIx + 1);
      // After replacement, endIx moves to the last character of the inserted value, so the next
      // search starts after it. Example: "a{$x}b" with x to "XY" has startIx 1, endIx 4 and length
      // 6 before, giving "aXYb" and endIx 4 + (4 − 6) = 2, the 'Y'.
      endIx += at.length() - before;

      startIx = at.indexOf(BEG, endIx);
      endIx = at.indexOf(END, startIx);
    }
    return at;
  }

  @Override
  public void deleteProject(String projectId) {
    IProject project = projectService.getProject(projectId);
    projectService.getDataService().getPersistencePolicy().checkCanDeleteInstance(project);
    ILocation loc = project.getLocation();
    repositoryService.getConnection(loc).delete(loc);
    projectRecognizer.unmarkProject(projectId);
  }

  @Override
  public IProjectTemplate[] getAvailableProjectTemplates() {
    return getAvailableProjectTemplates(true);
  }

  @Override
  public IProjectTemplate[] getAvailableProjectTemplates(boolean checkForLicense) {
    Collection<IProjectTemplate> templates = new LinkedList<IProjectTemplate>();
    try {
      IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(TEMPLATES_ROOT_REPO);
      List<ILocation> subLocs = conn.getSubLocations(TEMPLATES_ROOT_REPO, false);
      for (ILocation subLoc : subLocs) {
        // The lookup prefers the repository copy and returns null for a license mismatch, which
        // skips the template.
        IProjectTemplate template = getProjectTemplate(subLoc.getLastComponent(), checkForLicense);
        if (template != null) {
          templates.add(template);
        }
      }
    } catch (Exception e) {
      log.error("Error while getting project templates", e);
    }

    try {
      File templateRoot = new File(BundleHelper.getPath(BUNDLE_ID, TEMPLATES_ROOT_BUNDLE));
      if (templateRoot.exists() && templateRoot.isDirectory()) {
        String[] subLocs = templateRoot.list(new DirFilter());
        for (String subLoc : subLocs) {
          // ProjectTemplate.equals compares only ids, so a repository template hides a bundled one
          // with the same id.
          boolean disabled = templates.contains(new ProjectTemplate(subLoc, null));
          if (!disabled) {
            IProjectTemplate template = getProjectTemplate(subLoc, checkForLicense);
            if (template != null) {
              templates.add(template);
            }
          }
        }
      }
    } catch (Exception ex) {
      log.error("Error while getting project templates", ex);
    }
    return templates.toArray(new IProjectTemplate[0]);
  }

  /**
   * Keeps every entry of the listed folder except one named ".svn"; the isDirectory test is made
   * on dir, the folder being listed.
   */
  private static class DirFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
      if (dir.isDirectory() && !".svn".equals(name)) {
        return true;
      }
      return false;
    }
  }

  /**
   * License-checked lookup that prefers the repository; applyTemplate and the copy methods use it.
   */
  private ProjectTemplate getProjectTemplate(String templateId) {
    return getProjectTemplate(templateId, true, true);
  }

  private ProjectTemplate getProjectTemplate(String templateId, boolean checkForLicense) {
    return getProjectTemplate(templateId, true, checkForLicense);
  }

  /**
   * Builds a template from template.properties in the repository or the bundle, or from a bare
   * template folder. The repository is used when preferRepo is set, unless only the bundle has the
   * file or folder. A template with a "distributions" property is returned only when
   * checkForLicense is off or the current license matches; otherwise the result is null. When
   * neither source has the id, the template has empty properties and an empty location.
   */
  private ProjectTemplate getProjectTemplate(String templateId, boolean preferRepo, boolean checkForLicense) {
    if (templateId == null)
      return null;
    Properties props = new Properties();
    IRepositoryReadOnlyConnection connRepo = repositoryService.getReadOnlyConnection(TEMPLATES_ROOT_REPO);
    File rootBundle = new File(BundleHelper.getPath(BUNDLE_ID, TEMPLATES_ROOT_BUNDLE));

    ILocation templateRootRepo = TEMPLATES_ROOT_REPO.append(templateId);
    File templateRootBundle = new File(rootBundle, templateId);

    ILocation propLocRepo = templateRootRepo.append(PROP_FILE);
    File propLocBundle = new File(templateRootBundle, PROP_FILE);

    if (propLocBundle.exists() || connRepo.exists(propLocRepo)) {
      if (propLocBundle.exists() && !connRepo.exists(propLocRepo)) {
        // from bundle only
        preferRepo = false;
      }
      InputStream propIn = null;
      try {
        propIn = preferRepo ? connRepo.getContent(propLocRepo) : new FileInputStream(propLocBundle);
        props.load(propIn);
        // Records which source was read, so later calls can choose the copy method and isDefault
        // can tell bundle from repository.
        props.put("templateLocation", preferRepo ? LOCATION_REPO : LOCATION_BUNDLE);

        addIcoPropertyIfNotNull(preferRepo, props, connRepo, templateRootRepo, templateRootBundle);
      } catch (Exception e) {
        // A failed read is logged, and the template keeps whatever properties were loaded before
        // the failure.
        log.warn("Unable to read template properties", e);
      } finally {
        if (propIn != null) {
          try {
            propIn.close();
          } catch (IOException e) {
            // ignore
          }
        }
      }
    } else if (templateRootBundle.exists() || connRepo.exists(templateRootRepo)) {
      if (!(templateRootBundle.exists() && !connRepo.exists(templateRootRepo))) {
        // Prefer repo
      } else {
        // Bundle only
        preferRepo = false;
      }

      // A folder without a properties file gets its id as its name and no parameters, skips or
      // distributions.
      props.put("name", templateId);
      props.put("templateLocation", preferRepo ? LOCATION_REPO : LOCATION_BUNDLE);
    }

    String distributions = props.getProperty("distributions");
    if (distributions == null || !checkForLicense) {
      return new ProjectTemplate(templateId, props);
    }

    if (isAvailableToCurrentUser(distributions)) {
      return new ProjectTemplate(templateId, props);
    } else {
      return null;
    }

  }

  /**
   * Adds the file name of the first icon found in the chosen source under "customTemplateIco";
   * getProjectTemplateCustomIco later resolves that name inside the template folder.
   */
  private void addIcoPropertyIfNotNull(boolean preferRepo, Properties props, IRepositoryReadOnlyConnection connRepo,
      ILocation templateRootRepo, File templateRootBundle) {
    String ico = preferRepo ? checkForCustomIco(connRepo, templateRootRepo) : checkForCustomIco(templateRootBundle);
    if (ico != null) {
      props.put("customTemplateIco", ico);
    }
  }

  @Override
  public void markAsProject(ILocation location, String projectId) throws UserProjectCreationException, ProjectCreationException {
    // No template and no parameters, so unless the authentication source already has sections for
    // the location, only the default access template is applied.
    markAsProject(location, projectId, null, null);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public void markAsProject(ILocation projectLocation, String projectId, String templateId, Map paramValues) {
    createProjectInternal(projectLocation, projectId, templateId, paramValues, true);
  }

  /**
   * Shared path for creating and marking projects. The order is: permission check, id check,
   * optional template application, marking, required folders, project descriptor and rich home
   * pages. The id returned by checkProposedProjectIdAndLocation replaces the proposed one for
   * every later step.
   */
  private void createProjectInternal(ILocation projectLocation, String projectId, String templateId, Map paramValues, boolean existingFolder) {
    projectService.getDataService().getSecurityService().checkPermission(AdministrationPermission.forAction("project.create"), null);
    projectId = projectRecognizer.checkProposedProjectIdAndLocation(projectId, projectLocation);
    // An existing folder that already has access-file sections for its location is marked without
    // applying any template or access template.
    if (!(existingFolder && hasAccessFileEntries(projectLocation))) {
      applyTemplate(projectLocation, projectId, templateId, paramValues, existingFolder);
    }
    projectRecognizer.markLocationAsProject(projectLocation, projectId);
    ensureRequiredLocationsInCydeviaFolder(projectLocation);
    // The tracker prefix parameter defaults to "WI"; it is only used when the descriptor does not
    // exist yet, so a descriptor from the template takes precedence.
    ensureCydeviaProjectXML(projectLocation, projectId, paramValues != null && paramValues.get(PARAM_TRACKER_PREFIX) != null
      ? (String)paramValues.get(PARAM_TRACKER_PREFIX) : "WI");
    fillRichHomePages(repositoryService.getConnection(projectLocation), projectLocation);
  }

  /**
   * True when any authentication-source section path contains the project location's component
   * sequence, meaning the location already has access rules; null section paths are ignored.
   */
  private boolean hasAccessFileEntries(@NotNull ILocation projectLocation) {
    IAuthenticationSource authSource =
      (IAuthenticationSource)PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);

    for (String path : authSource.getAllSections()) {
      if (path != null && Location.getLocation(path).containsComponentSequence(projectLocation.getComponents())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates each required DOT_CYDEVIA_PATH subfolder under the project that is missing, through a
   * connection to the "default" repository.
   */
  private void ensureRequiredLocationsInCydeviaFolder(@NotNull ILocation projectLocation) {
    final IRepositoryConnection conn = repositoryService.getConnection("default");
    for (ILocation loc : getRequiredLocationsInCydeviaFolder()) {
      final ILocation  requiredLocation = projectLocation.append(loc);
      if (!conn.exists(requiredLocation)) {
        conn.makeFolders(requiredLocation);
      }
    }
  }

  @NotNull
  private Set<ILocation> getRequiredLocationsInCydeviaFolder() {
    if (requiredLocations == null) {
      Set<ILocation> result = new HashSet<ILocation>();
      try {
        final String accessTemplate = new String(StreamUtils.suckStreamThenClose(ProjectLifecycleManager.getDefaultAccessTemplate()));
        // Matches a bracketed header and captures from DOT_CYDEVIA_PATH onward, so a header such
        // as "[x/.cydevia/a/b]" yields the location ".cydevia/a/b"; the escaped dot only matches a
        // literal dot.
        Pattern pattern = Pattern.compile("\\[.*/(\\" + DOT_CYDEVIA_PATH + "/.+)\\]");
        Matcher matcher = pattern.matcher(accessTemplate);
        while (matcher.find()) {
          result.add(Location.getLocation(matcher.group(1)));
        }
      } catch (IOException ex) {
        log.warn("Could not get required locations for " + DOT_CYDEVIA_PATH + " folder", ex);
      }
      requiredLocations = Collections.unmodifiableSet(result);
    }
    return requiredLocations;
  }

  /**
   * Writes DEFAULT_PROJECT_XML with the project id and tracker prefix filled in, creating parent
   * folders first, but only when the descriptor is missing.
   */
  private void ensureCydeviaProjectXML(ILocation projectLocation, String projectId, String trackerPrefix) {
    ILocation projectXmlLoc = projectLocation.append(PROJECT_XML_LOC);
    IRepositoryConnection connection = repositoryService.getConnection(projectXmlLoc);

    if (!connection.exists(projectXmlLoc)) {
      connection.makeFolders(projectXmlLoc.getParentLocation());

      // replaceFirst treats the tokens as regular expressions and the values as replacement
      // strings; each token occurs once in the default text.
      String fileContent = DEFAULT_PROJECT_XML.replaceFirst(PROJECT_ID, projectId).replaceFirst(TRACKER_PREFIX, trackerPrefix);

      connection.setContent(projectXmlLoc, new ByteArrayInputStream(fileContent.getBytes()));
    }
  }

  @Override
  public void unmarkProject(String projectId) {
    // Only removes the project marking after the same persistence check as deleteProject; the
    // project's repository content is kept.
    IProject project = projectService.getProject(projectId);
    projectService.getDataService().getPersistencePolicy().checkCanDeleteInstance(project);
    projectRecognizer.unmarkProject(projectId);
  }

  @Override
  public void saveProjectTemplate(String id, Properties props, String serverPath) {
    if (id == null && props == null && serverPath != null) {
      saveUploadedProjectTemplates(serverPath);
    } else if (id != null && props != null && serverPath == null) {
      IRepositoryConnection connection = repositoryService.getConnection(TEMPLATES_ROOT_REPO);
      // The license check is off, so the update works whatever the current user's license is.
      ProjectTemplate projectTemplate = getProjectTemplate(id, false);
      if (projectTemplate != null && !projectTemplate.isDefault()) {
        ILocation propLocRepo = TEMPLATES_ROOT_REPO.append(id).append(PROP_FILE);
        overwriteProperties(new ProjectTemplate(id, props), projectTemplate, connection, propLocRepo, true);
      }
    }
  }

  /**
   * Imports every template found in an uploaded zip, which is located by file name in
   * java.io.tmpdir. Entry names are read as UTF-8 first and, on IllegalArgumentException, as
   * ISO-8859-1. The temporary file is deleted in every case.
   */
  private void saveUploadedProjectTemplates(String serverPath) {
    Set<String> foundIDpaths = null;
    File tempZipFile = new File(System.getProperty("java.io.tmpdir"), serverPath);
    try {
      foundIDpaths = findIdPaths(tempZipFile, StandardCharsets.UTF_8);
      if (!foundIDpaths.isEmpty()) {
        saveZipProjectTemplates(tempZipFile, foundIDpaths, StandardCharsets.UTF_8);
      }
    } catch (IllegalArgumentException e) {
      try {
        foundIDpaths = findIdPaths(tempZipFile, StandardCharsets.ISO_8859_1);
        if (!foundIDpaths.isEmpty()) {
          saveZipProjectTemplates(tempZipFile, foundIDpaths, StandardCharsets.ISO_8859_1);
        }
      } catch (Exception e1) {
        log.error("Unable to get template from zip file", e1);
      }
    } catch (Exception e) {
      log.error("Unable to get template from zip file", e);
    } finally {
      tempZipFile.delete();
    }
  }

  /**
   * Returns the folder path of every entry whose name ends in a separator plus
   * template.properties. For example, "pack/myTpl/template.properties" yields "pack/myTpl"; a
   * template.properties at the zip root needs at least one character before the separator and so
   * is not found.
   */
  private Set<String> findIdPaths(File tempZipFile, Charset charset) throws Exception {
    ZipInputStream zis = null;
    Set<String> foundIDpaths = new HashSet<String>();
    try {
      zis = new ZipInputStream(new FileInputStream(tempZipFile), charset);
      ZipEntry entry = null;
      while ((entry = zis.getNextEntry()) != null) {
        // The dot in PROP_FILE is not escaped in the pattern, so it matches any character.
        Matcher matcher = Pattern.compile(".+[/\\\\]" + PROP_FILE).matcher(entry.getName());
        if (matcher.find()) {
          String newIDPath = matcher.group().replaceFirst("[/\\\\]" + PROP_FILE, "");
          foundIDpaths.add(newIDPath);
        }
      }
    } finally {
      StreamUtils.safeClose(zis);
    }
    return foundIDpaths;
  }

  /**
   * @param tempZipFile
   * @param foundTemplateIDs uploaded template ID paths
   */
  private void saveZipProjectTemplates(File tempZipFile, Set<String> foundTemplateIDs, Charset charset) {
    ZipInputStream zis = null;

    try {
      zis = new ZipInputStream(new FileInputStream(tempZipFile), charset);

      ZipEntry entry = null;
      IRepositoryConnection connection = repositoryService.getConnection(TEMPLATES_ROOT_REPO);
      // Deletion happens before any entry is written, so an imported template fully replaces an
      // existing one with the same last component.
      deleteExistingLocationsBeforeUpload(connection, foundTemplateIDs);

      while ((entry = zis.getNextEntry()) != null) {
        // A null result means the entry is outside every found template and is skipped.
        String filePath = getRelativePathWithTemplateID(entry.getName(), foundTemplateIDs);
        if (filePath != null) {
          ILocation fileLocation = TEMPLATES_ROOT_REPO.append(filePath);
          if (startsWithAnyOf(entry.getName(), foundTemplateIDs)) {
            if (!entry.isDirectory()) {
              // Reads only the bytes of the current zip entry.
              byte[] suckStream = StreamUtils.suckStream(zis, false);
              connection.create(fileLocation, new ByteArrayInputStream(suckStream));
            }
            if (entry.isDirectory()) {
              connection.makeFolders(fileLocation);
            }
          }
        }
      }
    } catch (IOException e) {
      log.error("Unable to upload file", e);
    } finally {
      StreamUtils.safeClose(zis);
      tempZipFile.delete();
    }
  }

  /**
   * Deletes TEMPLATES_ROOT_REPO/<last path component> for each found path, for example
   * "pack/myTpl" removes the template myTpl, matching where saveZipProjectTemplates stores it.
   */
  private void deleteExistingLocationsBeforeUpload(IRepositoryConnection connection, Set<String> foundTemplateIDs) {
    for (String templateIDPath : foundTemplateIDs) {
      ILocation loc = null;
      if (templateIDPath.contains("/")) {
        loc = TEMPLATES_ROOT_REPO.append(templateIDPath.substring(templateIDPath.lastIndexOf("/") + 1));
      } else {
        loc = TEMPLATES_ROOT_REPO.append(templateIDPath);
      }
      if (connection.exists(loc)) {
        connection.delete(loc);
      }
    }
  }

  /**
   * Replaces templateRootRepo with the contents of the uploaded zip, whose entry names are taken
   * relative to that folder and decoded as UTF-8, the ZipInputStream default. A null serverPath
   * leaves the existing folder untouched.
   */
  private void saveZipProjectTemplate(String serverPath, IRepositoryConnection connection, ILocation templateRootRepo) {

    if (serverPath != null) {
      connection.delete(templateRootRepo);

      ZipInputStream zis = null;
      File tempZipFile = null;
      try {

        tempZipFile = new File(System.getProperty("java.io.tmpdir"), serverPath);
        zis = new ZipInputStream(new FileInputStream(tempZipFile));

        ZipEntry entry = null;
        while ((entry = zis.getNextEntry()) != null) {
          ILocation fileLocation = templateRootRepo.append(entry.getName());
          if (entry.isDirectory()) {
            connection.makeFolders(fileLocation);
            continue;
          }
          byte[] suckStream = StreamUtils.suckStream(zis, false);
          connection.create(fileLocation, new ByteArrayInputStream(suckStream));
        }
      } catch (IOException e) {
        log.error("Unable to upload file", e);
      } finally {
        StreamUtils.safeClose(zis);
        tempZipFile.delete();
      }
    }
  }

  /**
   * Plain string-prefix test of the entry name against each found template path.
   */
  private boolean startsWithAnyOf(String name, Set<String> foundTemplatePaths) {
    for (String foundIDPath : foundTemplatePaths) {
      if (name.startsWith(foundIDPath)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rebases an entry name so it starts at the template's last path component. With "pack/myTpl",
   * the regex removes "/myTpl" to give "pack", and "pack/myTpl/a.txt" becomes "/myTpl/a.txt" and
   * then "myTpl/a.txt". With "myTpl", the regex removes everything, and the name is returned
   * unchanged.
   */
  private String getRelativePathWithTemplateID(String name, Set<String> foundTemplatePaths) {
    for (String foundIDPath : foundTemplatePaths) {
      if (name.startsWith(foundIDPath)) {
        String replaceAll = foundIDPath.replaceAll(".[^/]+$", "");
        String relativeName = name.replaceFirst(replaceAll, "");
        return (relativeName.startsWith("/")) ? relativeName.substring(1) : relativeName;
      }
    }
    return null;
  }

  /**
   * Copies the name, optionally the description, and the distributions of sourceTemplate into
   * targetTemplate's properties, then writes them to propLocRepo. The runtime "templateLocation"
   * key is removed first, so it is never persisted.
   */
  private void overwriteProperties(
    IProjectTemplate sourceTemplate,
    ProjectTemplate targetTemplate,
    IRepositoryConnection connection,
    ILocation propLocRepo,
    boolean overwriteDescription) {
    targetTemplate.props.put("name", sourceTemplate.getName());
    if (overwriteDescription) {
      targetTemplate.props.put("description", sourceTemplate.getDescription());
    }

    // An empty distribution set removes the property, which getProjectTemplate treats as available
    // without any license check.
    String distributionsString = getDistributionsString(sourceTemplate.getDistributions());
    if (distributionsString != null && !distributionsString.isEmpty()) {
      targetTemplate.props.put("distributions", distributionsString);
    } else {
      targetTemplate.props.remove("distributions");
    }
    targetTemplate.props.remove("templateLocation");
    savePropertiesFile(targetTemplate, connection, propLocRepo);
  }

  /**
   * Joins the ids with ';'. A TreeSet from getDistributions gives sorted output, for example {"X",
   * "ALL"} becomes "ALL;X".
   */
  private String getDistributionsString(Set<String> distributions) {
    StringBuilder sb = new StringBuilder();
    for (String dist : distributions) {
      if (sb.length() > 0) {
        sb.append(';');
      }
      sb.append(dist);
    }
    return sb.toString();
  }

  /**
   * Serializes the properties into memory and replaces the file's content; any failure, including
   * a failing write, is only logged.
   */
  private void savePropertiesFile(ProjectTemplate projectTemplate, IRepositoryConnection connection, ILocation propLocRepo) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        projectTemplate.props.store(baos, null);
      } catch (Exception e) {
        throw new RuntimeException("[Unexpected problem]", e);
      }

      connection.setContent(propLocRepo, new ByteArrayInputStream(baos.toByteArray()));
    } catch (Exception e) {
      log.warn("Unable to save template properties", e); //$NON-NLS-1$
    }
  }

  @Override
  public void duplicateProjectTemplate(String id, Properties props, String newTemplateId, String serverPath) {
    ITransactionService transactionService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
    transactionService.beginTx();
    try {

      // Only the given properties describe the source here; isDefault reads their
      // "templateLocation" to decide whether the lookup should prefer the repository.
      ProjectTemplate template = new ProjectTemplate(id, props);

      IRepositoryConnection connection = repositoryService.getConnection(TEMPLATES_ROOT_REPO);
      ProjectTemplate projectTemplate = getProjectTemplate(template.getId(), !template.isDefault(), false);
      if (projectTemplate == null || projectTemplate.id == null || "".equals(projectTemplate.id.trim())) {
        template.id = newTemplateId;
        // The zip is unpacked into newTemplateId; after this, projectTemplate is loaded from the
        // new folder when the source lookup had found nothing.
        saveZipProjectTemplate(serverPath, connection, TEMPLATES_ROOT_REPO.append(template.getId()));
        if (projectTemplate == null) {
          projectTemplate = getProjectTemplate(newTemplateId, true, false);
        }
      } else {
        // Any existing target folder with the new id is removed before copying.
        deleteExistingLocationsBeforeUpload(connection, new HashSet<String>(Arrays.asList(newTemplateId)));

        File rootBundle = new File(BundleHelper.getPath(BUNDLE_ID, TEMPLATES_ROOT_BUNDLE));
        ILocation templateRootRepo = TEMPLATES_ROOT_REPO.append(template.getId());
        File templateRootBundle = new File(rootBundle, template.getId());
        if (projectTemplate.isDefault()) {
          // Bundled files are copied recursively; any path that contains ".svn" is skipped.
          Collection<File> files = FileUtils.listFiles(templateRootBundle, null, true);
          InputStream is = null;
          for (File file : files) {
            if (!file.getAbsolutePath().contains(".svn")) {
              try {
                is = new FileInputStream(file);
              } catch (FileNotFoundException e) {
                e.printStackTrace();
              }
              // Strips the bundle root, then "/id/", from the absolute path. For example, root
              // /b/templates, id t1 and file /b/templates/t1/sub/a.txt give "/t1/sub/a.txt" and
              // then "sub/a.txt".
              String replaceAll =  file.getAbsolutePath().substring(
                file.getAbsolutePath().indexOf(rootBundle.getAbsolutePath()) + rootBundle.getAbsolutePath().length(),
                file.getAbsolutePath().length());
              // On Windows the separator is escaped for the regular expression, and backslashes
              // are then turned into "/".
              String separator = File.separator.equals("\\") ? "\\\\" : "/";
              String fileLocation = replaceAll.replaceFirst(separator + template.getId() + separator, "")
                .replaceAll("\\\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
              ILocation targetLocation = TEMPLATES_ROOT_REPO.append(newTemplateId).append(fileLocation);
              connection.create(targetLocation, is);
            }
          }
        } else {
          //either an existing template from repo or it is a non-default bundled template
          ILocation targetTemplateRoot = TEMPLATES_ROOT_REPO.append(newTemplateId);
          // Duplicating onto the same repository folder copies nothing and ends the transaction
          // with endTx(false), the same call used for a normal finish.
          if (targetTemplateRoot.getLocationPath().equals(templateRootRepo.getLocationPath())) {
            //Target is the same template, nothing to copy
            transactionService.endTx(false);
            return;
          } else {
            // An existing target is deleted in a transaction of its own, then a new transaction
            // and connection are started for the copy.
            if (connection.exists(targetTemplateRoot)) {
              connection.delete(targetTemplateRoot);
              transactionService.endTx(false);
              transactionService.beginTx();
              connection = repositoryService.getConnection(TEMPLATES_ROOT_REPO);
            }
          }
          // Empty skip and process sets, a null include set and no parameter values: every entry
          // is listed and copied, with no file marked for processing.
          Set<?> emptySet = Collections.emptySet();
          copyRecursive(
            connection,
            templateRootRepo,
            templateRootRepo,
            emptySet,
            null,
            emptySet,
            Collections.EMPTY_MAP,
            targetTemplateRoot,
            targetTemplateRoot);


        }
      }

      ILocation propertiesLocation = TEMPLATES_ROOT_REPO.append(newTemplateId).append("template.properties");
      // The description is kept from the source template (overwriteDescription is false); name and
      // distributions come from the caller's props.
      overwriteProperties(template, projectTemplate, connection, propertiesLocation, false);
      transactionService.endTx(false);
    } catch (Exception e) {
      log.error("Unable to commit transaction", e);
    } finally {
      // roll back a transaction that is still active
      if (transactionService.txExists()) {
        try {
          transactionService.endTx(true);
        } catch (Exception e) {
          log.error("Unable to rollback transaction", e);
        }
      }
    }
  }

  @Override
  public void writeProjectTemplateTo(ZipOutputStream zos, String id, boolean defaultTemplate) {
    File rootBundle = new File(BundleHelper.getPath(BUNDLE_ID, TEMPLATES_ROOT_BUNDLE));
    ILocation templateRootRepo = TEMPLATES_ROOT_REPO.append(id);
    File templateRootBundle = new File(rootBundle, id);
    List<File> outputFiles = new ArrayList<>();
    if (defaultTemplate) { //cydevia template
      browseLocation(templateRootBundle, outputFiles);
      createZipFromCydeviaTemplate(outputFiles, rootBundle, zos);
    } else { //custom
      createZipFromCustomTemplate(templateRootRepo, zos);
    }
  }

  /**
   * Recursively collects files and folders, skipping any path that contains ".svn". Each folder is
   * added after its contents, so folder entries follow their files in the zip.
   */
  private void browseLocation(File rootFile, List<File> outputFiles) {
    File[] files = rootFile.listFiles();
    for (File file : files) {
      if (!file.getAbsolutePath().contains(".svn")) {
        if (file.isDirectory()) {
          browseLocation(file, outputFiles);
          outputFiles.add(file);
        } else if (file.isFile()) {
          outputFiles.add(file);
        }
      }
    }
  }

  private void createZipFromCydeviaTemplate(List<File> outputFiles, File rootBundle, ZipOutputStream zos) {
    String fileLocation = null;
    try {
      for (File file : outputFiles) {
        fileLocation = file.getAbsolutePath().substring(
          file.getAbsolutePath().indexOf(rootBundle.getAbsolutePath()) + rootBundle.getAbsolutePath().length(),
          file.getAbsolutePath().length());
        // The name is made relative to the bundle templates root and the leading "/" is dropped,
        // for example /b/templates/t1/a.txt becomes "t1/a.txt".
        fileLocation = fileLocation.replaceAll("\\\\", "/").substring(1);
        if (file.isFile()) {
          ZipEntry entry = new ZipEntry(fileLocation);
          addEntryToZip(zos, new FileInputStream(file), entry);
        }
        if (file.isDirectory()) {
          // Folder entries get a trailing "/", which marks a directory entry in the zip format.
          ZipEntry entry = new ZipEntry(fileLocation + "/");
          entry.setMethod(ZipEntry.DEFLATED);
          zos.putNextEntry(entry);
        }
      }
    } catch (IOException e) {
      log.error("Unable to get content of " + fileLocation, e);
    } finally {
      // Closes the caller's zip stream, so nothing more can be written to it after one template.
      StreamUtils.safeClose(zos);
    }

  }

  /**
   * Writes every location under the template folder, found by a recursive listing, as a zip entry
   * named relative to TEMPLATES_ROOT_REPO; folder entries get a trailing "/". An IOException stops
   * the export and is logged with the last location's name.
   */
  private void createZipFromCustomTemplate(ILocation templateRootRepo, ZipOutputStream zos) {
    IRepositoryConnection connection = repositoryService.getConnection(TEMPLATES_ROOT_REPO);
    ILocation location = null;
    try {
      for (Object object: connection.getSubLocations(templateRootRepo, true)) { //recursively
        location = (ILocation) object;
        InputStream is = connection.getContent(location);
        ZipEntry entry = null;
        if (connection.isFolder(location)) {
          entry = new ZipEntry(location.getRelativeLocation(TEMPLATES_ROOT_REPO).getLocationPath() + "/");
        }
        if (connection.isFile(location)) {
          entry = new ZipEntry(location.getRelativeLocation(TEMPLATES_ROOT_REPO).getLocationPath());
        }
        addEntryToZip(zos, is, entry);
      }
    } catch (IOException e) {
      log.error("Unable to get content of " + location.getLastComponent(), e);
    } finally {
      StreamUtils.safeClose(zos);
    }
  }

  /**
   * putNextEntry closes the previous entry, then all remaining bytes of is are copied into the new
   * one.
   */
  private void addEntryToZip(ZipOutputStream zos, InputStream is, ZipEntry entry) throws IOException {
    entry.setMethod(ZipEntry.DEFLATED);
    zos.putNextEntry(entry);
    StreamUtils.copy(is, zos);
  }

  /**
   * Class implements {@link IProjectTemplate}.
   */
  public static class ProjectTemplate implements IProjectTemplate {
    /**
     * Template id; equals compares only this field.
     */
    private String id;
    /**
     * Template metadata from template.properties, plus the runtime keys "templateLocation",
     * "customTemplateIco" and "availableForCurrentUser"; the enclosing class edits it directly
     * when saving.
     */
    private Properties props;

    @SuppressWarnings("javadoc")
    public ProjectTemplate(String id, Properties props) {
      this.id = id;
      this.props = props;
    }

    /**
     * Read with get rather than getProperty, so a value that is not a String under this key would
     * fail the cast.
     */
    public String getTrackerPrefixToReplace() {
      return (String)props.get("trackerPrefixToReplace");
    }

    @Override
    public String getName() {
      // Falls back to the id when the properties have no "name".
      return props.getProperty("name", id);
    }

    @Override
    public String getDescription() {
      return props.getProperty("description", "[No Description]");
    }

    @Override
    public String getId() {
      return id;
    }

    @SuppressWarnings("javadoc")
    public String getTemplateLocation() {
      // Empty when the template was found in neither source, which makes applyTemplate copy
      // nothing.
      return props.getProperty("templateLocation", "");
    }

    /**
     * Returns a new modifiable set on each call: the "skip" entries plus template.properties and
     * the access template, which are always excluded from the copy.
     */
    @SuppressWarnings("javadoc")
    public Set<ILocation> getSkipLocations() {
      String skipsLine = props.getProperty(PROP_SKIPFILES, "");
      Set<ILocation> result = new HashSet<ILocation>();
      result = string2locations(skipsLine);
      // Add the prop file and the access template
      result.add(Location.getLocation(PROP_FILE));
      result.add(Location.getLocation(ACCESS_TEMPLATE_FILE));
      return result;
    }

    @SuppressWarnings("javadoc")
    public Set<ILocation> getProcessLocations() {
      String processLine = props.getProperty(PROP_PROCESSFILES, "");
      return string2locations(processLine);
    }

    /**
     * Splits on ';' and trims each entry, so "a; b/c" gives the locations "a" and "b/c"; an empty
     * line gives an empty set.
     */
    private Set<ILocation> string2locations(String line) {
      Set<ILocation> result = new HashSet<ILocation>();
      if (line.length() > 0) {
        String[] skips = line.split(";");
        for (String skip : skips) {
          result.add(Location.getLocation(skip.trim()));
        }
        return result;

      }
      return result;
    }

    @Override
    public Parameter[] getParameters() {
      // The parameters property "a;b" with "param.a.name=Alpha" gives the parameters (a, Alpha)
      // and (b, b); the display name defaults to the id.
      String params = props.getProperty("parameters", "");
      if (params.length() == 0) {
        return new Parameter[0];
      }
      String[] paramIds = params.split(";");
      Parameter[] result = new Parameter[paramIds.length];
      for (int i = 0; i < paramIds.length; i++) {
        String name = props.getProperty("param." + paramIds[i] + ".name", paramIds[i]);
        result[i] = new Parameter(paramIds[i], name);
      }
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      return ((IProjectTemplate)obj).getId().equals(this.getId());
    }

    @Override
    public int hashCode() {
      return super.hashCode() ^ getId().hashCode() ^ getName().hashCode();
    }

    @Override
    public String toString() {
      return "ProjectTemplate[\n id=" + getId() + "\n name= " + getName() + "\n description=" + getDescription() + "\n params="
        + Arrays.asList(getParameters()) + "\n process=" + getProcessLocations() + "\n]";
    }

    @Override
    public boolean isDefault() {
      Object object = props.get("templateLocation");
      if (object != null && LOCATION_BUNDLE.equals(object)) {
        return true;
      }
      return false;
    }

    @Override
    public String getParametersIDs() {
      Object object = props.get("parameters");
      return object == null ? null : (String)object;
    }

    @Override
    public Set<String> getDistributions() {
      Set<String> result = new TreeSet<String>();

      String distributionsProperty = (String)props.get("distributions");
      for (UserLicenseEnum license : ProjectLifecycleManager.getDistributions(distributionsProperty)) {
        if (license != null) {
          result.add(license.getId());
        } else {
          result.add(DISTRIBUTION_ALL);
        }
      }
      return result;
    }


    @Override
    public boolean isAvailableForCurrentUser() {
      Object object = props.get("availableForCurrentUser");
      if (object != null && ((Boolean)object).booleanValue()) {
        return true;
      }
      return false;
    }


    @Override
    public String getCustomIco() {
      return props.getProperty("customTemplateIco");
    }

  }

  @Override
  public Set<String> getAllProjectTemplateIDs() {
    Set<String> ids = new HashSet<String>();

    IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(TEMPLATES_ROOT_REPO);
    List<ILocation> subLocs = conn.getSubLocations(TEMPLATES_ROOT_REPO, false);
    for (ILocation loc : subLocs) {
      ids.add(loc.getLastComponent());
    }

    File templateRoot = new File(BundleHelper.getPath(BUNDLE_ID, TEMPLATES_ROOT_BUNDLE));
    if (templateRoot.exists() && templateRoot.isDirectory()) {
      String[] fileNames = templateRoot.list(new DirFilter());
      ids.addAll(Arrays.asList(fileNames));
    }

    return ids;
  }

  @Override
  public List<IProjectTemplate> getAllProjectTemplates(boolean moduleTemplates) {
    List<IProjectTemplate> templates = new LinkedList<IProjectTemplate>();
    if (moduleTemplates) {
      try {
        File templateRoot = new File(BundleHelper.getPath(BUNDLE_ID, TEMPLATES_ROOT_BUNDLE));
        if (templateRoot.exists() && templateRoot.isDirectory()) {
          String[] subLocs = templateRoot.list(new DirFilter());
          for (String subLoc : subLocs) {
            IProjectTemplate template = getProjectTemplateFromFilesystem(subLoc);
            if (template != null) {
              templates.add(template);
            }
          }
        }
        return templates;
      } catch (Exception ex) {
        log.error("Error while getting project templates", ex);
      }
    } else {
      try {
        IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(TEMPLATES_ROOT_REPO);
        List<ILocation> subLocs = conn.getSubLocations(TEMPLATES_ROOT_REPO, false);
        for (ILocation subLoc : subLocs) {
          IProjectTemplate template = getProjectTemplateFromRepo(subLoc.getLastComponent());
          if (template != null) {
            templates.add(template);
          }
        }
        return templates;
      } catch (Exception e) {
        log.error("Error while getting project templates", e);
      }
    }
    return templates;
  }

  /**
   * Loads a repository template's properties, marks it as repository-located, adds its icon and
   * records whether the current license may use it. A read failure is logged and leaves the
   * properties incomplete.
   */
  private IProjectTemplate getProjectTemplateFromRepo(String templateId) {
    Properties props = new Properties();
    IRepositoryReadOnlyConnection connRepo = repositoryService.getReadOnlyConnection(TEMPLATES_ROOT_REPO);

    ILocation templateRootRepo = TEMPLATES_ROOT_REPO.append(templateId);
    ILocation propLocRepo = templateRootRepo.append(PROP_FILE);
    try {
      InputStream propIn = connRepo.getContent(propLocRepo);
      props.load(propIn);
      props.put("templateLocation", LOCATION_REPO);
      String icoName = checkForCustomIco(connRepo, templateRootRepo);
      if (icoName != null) {
        props.put("customTemplateIco", icoName);
      }
    } catch (Exception e) {
      log.warn("Unable to read template properties", e);
    }

    String distributions = props.getProperty("distributions");
    boolean available = isAvailableToCurrentUser(distributions);
    // Stored as a Boolean object for ProjectTemplate.isAvailableForCurrentUser to read.
    props.put("availableForCurrentUser", available);

    return new ProjectTemplate(templateId, props);
  }

  private String checkForCustomIco(IRepositoryReadOnlyConnection connRepo, ILocation templateRootRepo) {
    if(connRepo.exists(templateRootRepo.append(ICON_JPG))){
      return ICON_JPG;
    }else if(connRepo.exists(templateRootRepo.append(ICON_GIF))){
      return ICON_GIF;
    }else if(connRepo.exists(templateRootRepo.append(ICON_PNG))){
      return ICON_PNG;
    }
    return null;
  }

  /**
   * True when the list contains the ALL marker or exactly the current user's license; a null or
   * empty property gives an empty list and so false.
   */
  private boolean isAvailableToCurrentUser(String distributionsProperty) {
    UserLicenseEnum userLicense = licenseManager.getCurrentUserLicense();

    for (UserLicenseEnum license: getDistributions(distributionsProperty)) {
      if (license == null || license == userLicense) {
        return true;
      }
    }
    return false;
  }

  /**
   * Parses the semicolon list into licenses, using null for "ALL" and dropping ids that
   * fromStringOrNull cannot map. For example, "ALL;X" with X unknown gives [null].
   */
  private static List<UserLicenseEnum> getDistributions(String distributionsProperty) {
    List<UserLicenseEnum> licenses = new ArrayList<>();
    if (distributionsProperty != null) {
      String[] distributionsIds = distributionsProperty.split(";");
      for (String distribution : distributionsIds) {
        if (isAllDistribution(distribution)) {
          licenses.add(null);
        } else {
          UserLicenseEnum license = getDistributionLicense(distribution);
          if (license != null) {
            licenses.add(license);
          }
        }
      }
    }
    return licenses;
  }

  private static boolean isAllDistribution(String distribution) {
    return DISTRIBUTION_ALL.equals(distribution);
  }

  private static UserLicenseEnum getDistributionLicense(String distribution) {
    return UserLicenseEnum.fromStringOrNull(distribution);
  }

  /**
   * File-system counterpart of getProjectTemplateFromRepo; a missing template.properties leaves
   * the properties without a location or icon.
   */
  private IProjectTemplate getProjectTemplateFromFilesystem(String templateId) {
    if (templateId == null)
      return null;
    Properties props = new Properties();
    File rootBundle = new File(BundleHelper.getPath(BUNDLE_ID, TEMPLATES_ROOT_BUNDLE));

    File templateRootBundle = new File(rootBundle, templateId);

    File propLocBundle = new File(templateRootBundle, PROP_FILE);
    if (propLocBundle.exists()) {
      InputStream propIn = null;
      try {
        propIn = new FileInputStream(propLocBundle);
        props.load(propIn);
        props.put("templateLocation", LOCATION_BUNDLE);

        String icoName = checkForCustomIco(templateRootBundle);
        if (icoName != null) {
          props.put("customTemplateIco", icoName);
        }
      } catch (Exception e) {
        log.warn("Unable to read template properties", e);
      } finally {
        if (propIn != null) {
          try {
            propIn.close();
          } catch (IOException e) {
            // ignore
          }
        }
      }
    }

    String distributions = props.getProperty("distributions");
    boolean available = isAvailableToCurrentUser(distributions);
    props.put("availableForCurrentUser", available);

    return new ProjectTemplate(templateId, props);
  }

  private String checkForCustomIco(File templateRootBundle) {
    if(new File(templateRootBundle, ICON_JPG).exists()){
      return ICON_JPG;
    }else if(new File(templateRootBundle, ICON_GIF).exists()){
      return ICON_GIF;
    }else if(new File(templateRootBundle, ICON_PNG).exists()){
      return ICON_PNG;
    }
    return null;
  }

  /**
   * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator keeps
   * a sibling such as /a/templates2 from counting as inside /a/templates.
   */
  private static boolean isInsideFolder(File folder, File file) {
    try {
      String folderPath = folder.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
      return filePath.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public void getProjectTemplateCustomIco(BufferedOutputStream outputStream, String id, String ico, boolean systemTemplate) {
    if (systemTemplate) {
      File templatesRoot = new File(BundleHelper.getPath(BUNDLE_ID, TEMPLATES_ROOT_BUNDLE));
      File templateBundle = new File(templatesRoot, id);
      File icoBundle = new File(templateBundle, ico);
      if (isInsideFolder(templatesRoot, icoBundle) && icoBundle.exists()) {
        FileInputStream fis = null;
        try {
          fis = new FileInputStream(icoBundle);
          StreamUtils.copy(fis, outputStream);
        } catch (FileNotFoundException e) {
          log.error(e);
        } catch (IOException e) {
          log.error(e);
        } finally {
          StreamUtils.safeClose(fis);
        }
      }
    } else {
      ILocation iconLoc = TEMPLATES_ROOT_REPO.append(id).append(ico);
      IRepositoryReadOnlyConnection con = repositoryService.getReadOnlyConnection(iconLoc);
      try {
        StreamUtils.copy(con.getContent(iconLoc), outputStream);
      } catch (RepositoryException e) {
        log.error(e);
      } catch (IOException e) {
        log.error(e);
      }
    }
  }
}
