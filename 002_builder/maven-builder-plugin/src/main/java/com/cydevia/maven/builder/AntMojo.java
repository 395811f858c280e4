package com.cydevia.maven.builder;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Runs the Ant build of a project of packaging "ant", in-process. The tasks (property, taskdef and ant elements) are
 * those that the POM gives as the "tasks" configuration of maven-antrun-plugin; they run in the POM's folder, and
 * Ant's messages go to the Maven log.
 *
 * @goal ant
 * @requiresProject true
 */
public class AntMojo extends AbstractMojo {

    /** Key of the plugin whose configuration holds the tasks. */
    private static final String TASKS_PLUGIN_KEY = "org.apache.maven.plugins:maven-antrun-plugin";

    /** Name of the target that holds the tasks. */
    private static final String TARGET = "maven-builder";

    /**
     * @parameter expression="${project}"
     * @required
     * @readonly
     */
    private MavenProject project;

    public void execute() throws MojoExecutionException, MojoFailureException {
        // The map is keyed by groupId:artifactId, so the POM's plugin entry must resolve to
        // exactly this key.
        Plugin plugin = (Plugin) project.getBuild().getPluginsAsMap().get(TASKS_PLUGIN_KEY);
        // The configuration is an Xpp3Dom of Maven's core; its text is the configuration element.
        Object configuration = plugin != null ? plugin.getConfiguration() : null;
        // No antrun plugin, or one without configuration, is an execution error raised before any
        // file is written.
        if (configuration == null) {
            throw new MojoExecutionException("No Ant tasks: the POM configures no " + TASKS_PLUGIN_KEY);
        }
        File buildFile;
        try {
            // The configuration's text is the XML of the configuration element, parsed again by
            // writeBuildFile.
            buildFile = writeBuildFile(configuration.toString());
        } catch (Exception e) {
            throw new MojoExecutionException("Unable to write the Ant build file: " + e.getMessage(), e);
        }
        Project antProject = new Project();
        // Added before init so messages logged during init and configuration already reach the
        // Maven log.
        antProject.addBuildListener(new LogListener());
        try {
            antProject.init();
            // set after init, which copies the system properties (a "basedir" among them, under Maven) into the project
            antProject.setBaseDir(project.getBasedir());
            antProject.fireBuildStarted();
            // Ant keeps a basedir property already set; without the setBaseDir above, relative
            // paths would resolve against the temp folder of the build file.
            ProjectHelper.configureProject(antProject, buildFile);
            // Runs the generated target by name; other targets are reached only if the tasks call
            // them.
            antProject.executeTarget(TARGET);
            antProject.fireBuildFinished(null);
        } catch (BuildException e) {
            antProject.fireBuildFinished(e);
            // Only the message reaches Maven; the Ant exception is not kept as cause.
            throw new MojoFailureException("Ant build failed: " + e.getMessage());
        } finally {
            // The temp file goes whether the build succeeds or fails.
            buildFile.delete();
        }
    }

    /** Writes an Ant file whose single target holds the tasks of the configuration. */
    private File writeBuildFile(String configuration) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Element config = builder.parse(new InputSource(new StringReader(configuration))).getDocumentElement();
        Document doc = builder.newDocument();
        Element antProject = doc.createElement("project");
        doc.appendChild(antProject);
        // The artifactId only names the Ant project in Ant's own messages.
        antProject.setAttribute("name", project.getArtifactId());
        antProject.setAttribute("default", TARGET);
        Element target = doc.createElement("target");
        antProject.appendChild(target);
        target.setAttribute("name", TARGET);
        // Only the children of "tasks" elements are copied; several such elements are joined in
        // document order, other configuration children are ignored.
        for (Node n = config.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals("tasks")) {
                for (Node task = n.getFirstChild(); task != null; task = task.getNextSibling()) {
                    // Nodes belong to one document, so each is deep-copied into the new one; text
                    // and comments come along harmlessly.
                    target.appendChild(doc.importNode(task, true));
                }
            }
        }
        // Written to the system temp folder, not the POM folder; the base directory is set
        // separately for that reason.
        File file = File.createTempFile("maven-builder-", ".xml");
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
        return file;
    }

    /** Hands Ant's messages to the Maven log, each prefixed with its task's name, and names each target of the build. */
    private class LogListener implements BuildListener {

        public void messageLogged(BuildEvent event) {
            // A task's message gets its name as prefix, e.g. "[jar] Building jar: ...".
            String message = event.getTask() != null ? "[" + event.getTask().getTaskName() + "] " + event.getMessage() : event.getMessage();
            switch (event.getPriority()) {
            case Project.MSG_ERR:
                getLog().error(message);
                break;
            case Project.MSG_WARN:
                getLog().warn(message);
                break;
            case Project.MSG_INFO:
                getLog().info(message);
                break;
            // Verbose and debug messages go to Maven's debug log.
            default:
                getLog().debug(message);
            }
        }

        public void targetStarted(BuildEvent event) {
            // The generated target is not announced; any other target prints as "name:", as Ant's
            // console does.
            if (!TARGET.equals(event.getTarget().getName())) {
                getLog().info(event.getTarget().getName() + ":");
            }
        }

        /**
         * The remaining events are not reported.
         */
        public void buildStarted(BuildEvent event) {
        }

        public void buildFinished(BuildEvent event) {
        }

        public void targetFinished(BuildEvent event) {
        }

        public void taskStarted(BuildEvent event) {
        }

        public void taskFinished(BuildEvent event) {
        }
    }
}
