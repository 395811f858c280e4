/*
 * Collects configuration files whose names match a regular expression from one repository folder.
 * Files come from the project's folder and from the global folder, and they are keyed by file
 * name. getEnumConfigs fills one shared map through two readConfigs calls. Each file is read fully
 * into text and wrapped in an EnumConfig, which records which level it came from.
 */
package com.cydevia.alm.ui.server.wiki.macro.configuration;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumConfigurationProvider {
    private EnumConfigurationProvider() {
    }

    @NotNull
    private static IRepositoryService getRepositoryService() {
        return (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    }

    @NotNull
    public static Map<String, EnumConfig> getEnumConfigs(@Nullable IProject project, @NotNull String confFolder, @NotNull String confMatch) {
        Map<String, EnumConfig> configs = new HashMap<>();
        // project-level files are read first, so they win over global files with the same name
        readConfigs(project, configs, confFolder, confMatch);
        // With no project, the first call has already read the global folder, so a second read
        // would only repeat it.
        if (project != null) {
            readConfigs(null, configs, confFolder, confMatch);
        }
        return configs;
    }

    /**
     * Adds an entry for each matching file name not yet in configs. A later call therefore never
     * replaces an entry put in by an earlier one.
     */
    private static void readConfigs(@Nullable IProject project, @NotNull Map<String, EnumConfig> configs, @NotNull String confFolder, @NotNull String confMatch) {
        ILocation fileFolder = null;
        if (project != null) {
            fileFolder = project.getLocation().append(confFolder);
        } else {
            // The global folder is confFolder taken from the root of the "default" location.
            fileFolder = Location.getLocation("default", "/" + confFolder, null);
        }

        IRepositoryReadOnlyConnection connection = getRepositoryService().getReadOnlyConnection(fileFolder);
        // A missing folder adds nothing and is not an error.
        if (connection.exists(fileFolder)) {
            Iterator children = connection.getSubLocations(fileFolder, false).iterator();

            while (children.hasNext()) {
                ILocation child = (ILocation) children.next();
                String fileName = child.getLastComponent();
                // String.matches needs the whole name to match confMatch, not just part of it.
                if (fileName.matches(confMatch) && !configs.containsKey(fileName)) {
                    InputStream content = null;

                    try {
                        content = connection.getContent(child);
                        // Stays null when the repository returns no stream, and the EnumConfig
                        // then holds null text.
                        StringBuffer buffer = null;
                        if (content != null) {
                            // InputStreamReader without a charset decodes with the platform
                            // default charset.
                            BufferedReader in = new BufferedReader(new InputStreamReader(content));
                            buffer = new StringBuffer();

                            try {
                                String line;
                                // readLine strips line terminators and "\n" is added after each
                                // line. "a\r\nb" therefore becomes "a\nb\n", with a final newline
                                // even if the file had none.
                                while ((line = in.readLine()) != null) {
                                    buffer.append(line);
                                    buffer.append("\n");
                                }
                            } catch (IOException e) {
                                // Wrapped as unchecked, and the finally block below still closes
                                // the stream.
                                throw new RuntimeException(e);
                            }
                        }

                        // Project-level is decided by which folder is being read, not by the file
                        // itself.
                        configs.put(fileName, new EnumConfig(fileName, child.getLocationPath(), buffer != null ? buffer.toString() : null, project != null));
                    } finally {
                        if (content != null) {
                            try {
                                content.close();
                            } catch (IOException e) {
                                // A failed close is ignored, because the content has already been
                                // read.
                                ;
                            }
                        }

                    }
                }
            }
        }

    }
}
