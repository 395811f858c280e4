// Stand-in for the host's launcher of a Java main class in a new JVM (the java of java.home).
package com.cydevia.core.util.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaRunner {

    private final List<File> classPath = new ArrayList<>();
    private final List<String> jvmOptions = new ArrayList<>();
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final List<String> arguments = new ArrayList<>();
    private String className;
    private File workingDirectory;
    private ProcessExecutor.IProcessWatcher watcher;
    private boolean consoleNeeded;

    public void addClassPathEntry(File entry) {
        classPath.add(entry);
    }

    /** Adds "-" + option, followed by its values as further JVM arguments. */
    public void addJVMOption(String option, String[] values) {
        jvmOptions.add("-" + option);
        for (String value : values) {
            jvmOptions.add(value);
        }
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void addArgument(String argument) {
        arguments.add(argument);
    }

    public void setWorkingDirectory(File dir) {
        this.workingDirectory = dir;
    }

    public void setWatcher(ProcessExecutor.IProcessWatcher watcher) {
        this.watcher = watcher;
    }

    /** A console is not given to the process here: its input is closed either way. */
    public void setConsoleNeeded(boolean consoleNeeded) {
        this.consoleNeeded = consoleNeeded;
    }

    /** Runs the class and returns the exit code. */
    public int run() throws IOException {
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        List<String> args = new ArrayList<>(jvmOptions);
        StringBuilder cp = new StringBuilder();
        for (File entry : classPath) {
            if (cp.length() > 0) {
                cp.append(File.pathSeparatorChar);
            }
            cp.append(entry.getAbsolutePath());
        }
        if (cp.length() > 0) {
            args.add("-classpath");
            args.add(cp.toString());
        }
        for (Map.Entry<String, String> property : properties.entrySet()) {
            args.add("-D" + property.getKey() + "=" + property.getValue());
        }
        args.add(className);
        args.addAll(arguments);
        return ProcessExecutor.execute(java, args.toArray(new String[0]), null, workingDirectory, watcher);
    }
}
