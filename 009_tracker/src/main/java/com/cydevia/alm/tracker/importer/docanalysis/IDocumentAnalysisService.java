package com.cydevia.alm.tracker.importer.docanalysis;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ConfigurationException;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IConfiguration;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IRuleComponentFactory;
import com.cydevia.alm.tracker.model.IModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entry point of the document import: reads and writes rule configurations and creates the parser
 * and analyzer that work together on one document.
 */
public interface IDocumentAnalysisService {

    /**
     * Get a document RuleComponentFactory.
     * 
     * @return a RuleComponentFactory
     */
    IRuleComponentFactory getRuleComponentFactory();
    
    /**
     * Read the configuration from XML file.
     * 
     * @param stream InputStream corresponding to the configuration XML file.
     * @param project the project the configuration belongs to
     * @return a configuration reference if reading went well
     * @throws ConfigurationException if there is an error reading the configuration
     */
    IConfiguration readConfigurationFromXML(InputStream stream, IProject project) throws ConfigurationException;
    
    /**
     * Write a configuration to an output stream in XML format.
     * 
     * @param configuration the configuration to write
     * @param stream OutputStream to write configuration to
     * @throws IOException if writing to the stream fails
     */
    void writeConfiguration(IConfiguration configuration, OutputStream stream) throws IOException;
    
    /**
     * Create a document parser (eg. the Word one) based on its id 
     * 
     * @param id the parser to be used, eg. IModule.MODULE_TYPE_WORD
     * @return IDocumentParser, or null if the id is not recognized 
     */
    IDocumentParser createDocumentParser(String id);
    
    /**
     * Create a document analyzer
     * 
     * @param defaultModule the default module to store WIs/tasks in, if not overridden by a rule
     * @param configuration the configuration to be used
     * @return IDocumentAnalyzer 
     */
    IDocumentAnalyzer createDocumentAnalyzer(IModule defaultModule, IConfiguration configuration);
    
}
