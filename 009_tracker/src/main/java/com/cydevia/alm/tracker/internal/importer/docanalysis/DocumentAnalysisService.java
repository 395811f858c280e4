/*
 * Creates the pieces of the document import analysis: a Word (WML) parser, an analyzer bound to a
 * module and an import configuration, and the reader and writer that turn such a configuration
 * into XML and back. The constructor fetches the persistence engine's primitive value serializer
 * from the platform and hands it to every reader and writer it creates. The rule component factory
 * and tracker service come in through setters and must be set before configurations are read,
 * since reading resolves the project and looks up rule components through them.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalysisService;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentParser;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ConfigurationException;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IConfiguration;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IRuleComponentFactory;
import com.cydevia.alm.tracker.internal.importer.docanalysis.configuration.ConfigurationReader;
import com.cydevia.alm.tracker.internal.importer.docanalysis.configuration.ConfigurationWriter;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.DocumentAnalyzer;
import com.cydevia.alm.tracker.internal.importers.word.WmlDocumentParser;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentAnalysisService implements IDocumentAnalysisService {

    private IRuleComponentFactory componentFactory;

    private ITrackerService trackerService;

    private IPrimitiveValueSerializer primitiveValueSerializer;

    public DocumentAnalysisService() {
        // Looked up once per service instance, so XML written by writeConfiguration and parsed by
        // readConfigurationFromXML use the same serializer for primitive field values.
        IPersistenceEngine pe = (IPersistenceEngine) PlatformContext.getPlatform().lookupService(IPersistenceEngine.class);
        primitiveValueSerializer = pe.getPrimitiveValueSerializer();
    }

    public void setRuleComponentFactory(IRuleComponentFactory componentFactory) {
        this.componentFactory = componentFactory;
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public IRuleComponentFactory getRuleComponentFactory() {
        return componentFactory;
    }

    @Override
    public IDocumentParser createDocumentParser(String contentType) {
        // The content type is not consulted: every call returns a new WML parser, whatever type is
        // passed.
        return new WmlDocumentParser();
    }

    @Override
    public IDocumentAnalyzer createDocumentAnalyzer(IModule module, IConfiguration config) {
        DocumentAnalyzer documentAnalyzer = new DocumentAnalyzer();
        // A new analyzer is created on each call and given the module, the configuration and this
        // service's component factory together.
        documentAnalyzer.setConfiguration(module, config, getRuleComponentFactory());
        return documentAnalyzer;
    }

    @Override
    public IConfiguration readConfigurationFromXML(InputStream xmlIn, IProject project) throws ConfigurationException {
        // The reader resolves work item types, field types, enumerations and time points against
        // the tracker project, so the generic project is converted first.
        ITrackerProject trackerProject = trackerService.getTrackerProject(project);
        ConfigurationReader reader = new ConfigurationReader(xmlIn, trackerProject);
        reader.setComponentFactory(componentFactory);
        reader.setPrimitiveValueSerializer(primitiveValueSerializer);
        return reader.read();
    }

    @Override
    public void writeConfiguration(IConfiguration configuration, OutputStream xmlOut) throws IOException {
        // The writer gets the same serializer as the reader so primitive values are written in the
        // form the reader can parse back.
        ConfigurationWriter writer = new ConfigurationWriter(xmlOut, configuration);
        writer.setPrimitiveValueSerializer(primitiveValueSerializer);
        writer.write();
    }

}
