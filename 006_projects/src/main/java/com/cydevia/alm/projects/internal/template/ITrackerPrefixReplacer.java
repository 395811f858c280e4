/*
 * Contract for the rewriters that TemplatePrefixProcessor applies to template files: canProcess
 * selects a file by its name, and process returns the rewritten content as a new stream.
 */
package com.cydevia.alm.projects.internal.template;

import com.cydevia.alm.projects.internal.template.TemplatePrefixProcessor.TrackerPrefix;

import java.io.InputStream;

public interface ITrackerPrefixReplacer {

    boolean canProcess(String targetFile);

    InputStream process(InputStream in, TrackerPrefix trackerPrefix) throws Exception;

}
