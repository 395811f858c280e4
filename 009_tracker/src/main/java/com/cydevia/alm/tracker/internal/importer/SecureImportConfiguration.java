package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.tracker.importer.IImportTemplate;
import com.cydevia.alm.tracker.importer.ImportConfiguration;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;

/**
 * Security config for calling import tool.
 */
public class SecureImportConfiguration extends ImportConfiguration {

    /**
     * Constructor.
     *
     * @param input
     *            InputStream with data for import.
     * @param contextId
     *            context personal id.
     * @param template
     *            for import.
     */
    public SecureImportConfiguration(InputStream input, IContextId contextId, IImportTemplate template) {
        // Adds nothing to ImportConfiguration; the distinct type is what sets it apart.
        super(input, contextId, template);
    }
}
