/*
 * Reads an XML artifacts configuration into an ArtifactsConfig. The result holds an
 * auto-recognition flag from the root element, one recognized build artifact per child element,
 * and the repository revision of the file that was read. processData parses the stream and turns
 * each child's type, tag, optional location and two optional resource sections into a
 * RecognizedBuildArtifact. parseResources builds the deployment definitions for those sections.
 * The revision lookup goes through the repository service, so setRepositoryService must be called
 * before processData.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.internal.RecognizedBuildArtifact;
import com.cydevia.alm.builder.model.ILocalDeploymentDefinition;
import com.cydevia.alm.builder.spi.IBuildArtifactRecognizer;
import com.cydevia.alm.builder.spi.LocalDeploymentDefinition;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ArtifactsDataHandler extends AbstractDataHandler implements
        IDataHandler {
    /**
     * Injected through setRepositoryService. processData uses it to look up the revision of the
     * configuration file.
     */
    private IRepositoryService repoService;
    private static final String ELEM_TYPE = "type";
    private static final String ELEM_TAG = "tag";
    private static final String ELEM_LOCATION = "location";
    private static final String ATTR_AUTO_RECOGNITION = "auto-recognition";
    private static final String ELEM_RESOURCES = "resources";
    private static final String ELEM_AGGREGATION_RESOURCES = "aggregation-resources";
    private static final String ELEM_RESOURCE = "resource";
    private static final String ATTR_SOURCE = "source";
    private static final String ATTR_TARGET = "target";
    private static final String ATTR_RECURSE = "recurse";

    public ArtifactsDataHandler() {
        super();
    }

    protected Object mergeData(Object inContextData, Object singleConf)
            throws Exception {
        throw new RuntimeException("NOT IMPLEMENTED");
    }

    protected InputStream processConfig(Object data) throws Exception {
        throw new RuntimeException("NOT IMPLEMENTED");
    }

    public void setRepositoryService(IRepositoryService repoService) {
        this.repoService = repoService;
    }

    protected Object processData(InputStream content, ILocation fileLocation)
            throws Exception {
        final Document doc = DOMHelper.parseDocument(content, null);
        final Element topElem = doc.getDocumentElement();
        // The false passed to getPBoolean is the fallback used when the attribute yields no value.
        final boolean autoRecognition = ObjectHelper
                .getPBoolean(DOMHelper.getAttributeValue(topElem,
                        ATTR_AUTO_RECOGNITION), false);
        // Every element under the root is treated as an artifact. No tag name is used to filter
        // them.
        final Collection elems = DOMHelper.getContainedElements(topElem);
        final List recognizedArtifacts = new ArrayList(elems.size());
        for (Iterator iter = elems.iterator(); iter.hasNext();) {
            Element artifactElem = (Element) iter.next();
            // A missing type or tag element yields null rather than failing.
            String type = DOMHelper.getElementValue(artifactElem, ELEM_TYPE,
                    null);
            String repoTag = DOMHelper.getElementValue(artifactElem, ELEM_TAG,
                    null);
            ILocation baseLocation = null;
            String baseLocationStr = DOMHelper.getElementValue(artifactElem,
                    ELEM_LOCATION, null);
            // The location text is deserialized only when present, so an artifact without a
            // location element carries a null base location.
            if (baseLocationStr != null) {
                baseLocation = Location.deserializeLocation(baseLocationStr);
            }
            // A missing resources or aggregation-resources section gives an empty list through
            // parseResources.
            List resources = parseResources(DOMHelper.getContainedElement(
                    artifactElem, ELEM_RESOURCES));
            List aggResources = parseResources(DOMHelper.getContainedElement(
                    artifactElem, ELEM_AGGREGATION_RESOURCES));
            // The raw artifact element is handed over too, so the recognized artifact can still
            // see settings not parsed here.
            IBuildArtifactRecognizer.IRecognizedBuildArtifact recognized = new RecognizedBuildArtifact(
                    type, repoTag, baseLocation, resources, aggResources,
                    artifactElem);
            recognizedArtifacts.add(recognized);
        }
        // The revision is fetched only after every artifact has parsed, so a malformed resource
        // aborts the read before any repository call.
        String revision = repoService.getReadOnlyConnection(fileLocation)
                .getLastRevision(fileLocation);
        return new ArtifactsConfig(autoRecognition, recognizedArtifacts,
                revision);
    }

    private List parseResources(Element elem) {
        if (elem == null) {
            // Returns the shared immutable empty list, so callers must not add to the result.
            return Collections.EMPTY_LIST;
        }
        final List resources = DOMHelper.getContainedElements(elem,
                ELEM_RESOURCE);
        final List deplDefs = new ArrayList(resources.size());
        for (Iterator iter = resources.iterator(); iter.hasNext();) {
            Element resourceElem = (Element) iter.next();
            String locStr = DOMHelper.getAttributeValue(resourceElem,
                    ATTR_SOURCE, null);
            // Source and target are mandatory. A missing one aborts the whole file with
            // IllegalArgumentException rather than skipping that resource.
            if (locStr == null) {
                throw new IllegalArgumentException("source is missing");
            }
            ILocation sourceLoc = Location.deserializeLocation(locStr);
            String dirStr = DOMHelper.getAttributeValue(resourceElem,
                    ATTR_TARGET, null);
            if (dirStr == null) {
                throw new IllegalArgumentException("target is missing");
            }
            // The target is kept as a plain path. Nothing here checks that the directory exists.
            File targetDir = new File(dirStr);
            // Recursion defaults to true, so a resource with only source and target attributes
            // gives a recursive definition.
            boolean recursive = ObjectHelper.getPBoolean(DOMHelper
                    .getAttributeValue(resourceElem, ATTR_RECURSE, null), true);
            ILocalDeploymentDefinition deplDef = new LocalDeploymentDefinition(
                    sourceLoc, targetDir, recursive);
            deplDefs.add(deplDef);
        }
        return deplDefs;
    }

    /**
     * The result of processData: the auto-recognition flag, the recognized artifacts and the
     * revision the configuration was read at.
     */
    public static final class ArtifactsConfig {
        private final boolean autoRecognition;
        private final List recognizedArtifacts;
        private final String configRevision;

        public ArtifactsConfig(boolean autoRecognition,
                List recognizedArtifacts, String configRevision) {
            super();
            this.autoRecognition = autoRecognition;
            // Wraps the list without copying it. processData passes a fresh local list, so nothing
            // else holds a reference to it.
            this.recognizedArtifacts = Collections
                    .unmodifiableList(recognizedArtifacts);
            this.configRevision = configRevision;
        }

        public boolean isAutoRecognition() {
            return autoRecognition;
        }

        public List getRecognizedArtifacts() {
            return recognizedArtifacts;
        }

        public String getConfigRevision() {
            return configRevision;
        }
    }
}
