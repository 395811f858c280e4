/*
 * Looks up configuration files stored per role ("hat") under
 * .cydevia/hats/<hat><folder><filename>. Each file is registered as a repository configuration on
 * first use and read through the IDataHandler the caller supplies. Reads always go through
 * getConfig for the "_default" hat, and also for the role's hat when a role is given; the role's
 * data is returned only when its LocationConfig reports itself more specific than the default's.
 * Saving and removing write to the role's configuration through the same lazy registration, and
 * saving first parses and validates the XML. All methods share the static repository config
 * service and synchronize on it while defining configurations.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Resolves, saves and removes per-role (hat) configuration files,
 * falling back to the default hat when no more specific one is defined.
 */
public class PDIConfigResolver {
    private static final String TRACKER_FOLDER = "/tracker/";
    private static final String PORTAL_FOLDER = "/portal/";
	private static final Logger logger = Logger.getLogger(PDIConfigResolver.class);
	/**
	 * Looked up once when the class loads. It is also the lock for every check-and-define of a
	 * configuration id, so two threads cannot both define the same id.
	 */
	private static IRepositoryConfigService rs = (IRepositoryConfigService)PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);

	public static Object resolveComplexTrackerConfig(String uiRole, String filePrefix, IContextId contextId, String filename, IDataHandler dataHandler) {
	    return resolveComplexConfig(uiRole, filePrefix, contextId, TRACKER_FOLDER, filename, dataHandler);
	}

    public static Object resolveComplexPortalConfig(String uiRole, String filePrefix, IContextId contextId, String filename, IDataHandler dataHandler) {
        return resolveComplexConfig(uiRole, filePrefix, contextId, PORTAL_FOLDER, filename, dataHandler);
    }

    /**
     * The default hat is read even when a role is given, because the role's result is only used
     * when it beats the default. With uiRole null, only the default is consulted. getConfig never
     * returns null, so isMoreSpecificThan and getData need no checks, though the data returned may
     * itself be null.
     */
    public static Object resolveComplexConfig(String uiRole, String filePrefix, IContextId contextId, String folder, String filename, IDataHandler dataHandler) {
		LocationConfig defaultConfig = getConfig(filePrefix, contextId, "_default", folder, filename, dataHandler);
		if(uiRole != null) {
			LocationConfig roleConfig = getConfig(filePrefix, contextId, uiRole, folder, filename, dataHandler);
			if(roleConfig.isMoreSpecificThan(defaultConfig)) {
				logger.debug("Data for " + uiRole + " and " + filePrefix + " is defined in " + roleConfig.getConfigLocation());
				return roleConfig.getData();
			}
		}
		logger.debug("Data for " + uiRole + " and " + filePrefix + " is defined in " + defaultConfig.getConfigLocation());
		return defaultConfig.getData();
	}

    public static Object saveComplexConfig(String uiRole, String typeId, IContextId contextId, String folder, String filename, String xml, IDataHandler dataHandler) {
        // The id joins role and file name: role "admin" with "form-filter.xml" gives
        // "admin_form-filter.xml", stored at .cydevia/hats/admin/tracker/form-filter.xml when
        // folder is "/tracker/".
        String hatConfigId = uiRole + "_" + filename;
        synchronized (rs) {
            if(!rs.isConfigurationDefined(hatConfigId)) {
                // The handler is registered only when the id is not yet defined, so later calls
                // for the same id keep the handler registered first.
                rs.defineConfiguration(hatConfigId, true, false, ".cydevia/hats/" + uiRole + folder + filename, dataHandler);
            }
        }
        Document d = null;
        try {
            // A null xml skips parsing and passes a null document on to validation and saving.
            if(xml != null) {
                d = getDocument(xml);
            }
        } catch(IOException e) {
            logger.error("Error during parsing document", e);
            // Parse failures are returned to the caller as a localized message rather than thrown,
            // and nothing is saved.
            return Localization.getString("administration.message.errorDuringParsingDocument") + Localization.getString("definition.colon") + " " + ExceptionUtils.getCauseMessage(e);
        } catch(ParserConfigurationException e) {
            logger.error("Error during parsing document", e);
            return Localization.getString("administration.message.errorDuringParsingDocument") + Localization.getString("definition.colon") + " " + ExceptionUtils.getCauseMessage(e);
        } catch(SAXException e) {
            logger.error("Error during parsing document", e);
            return Localization.getString("administration.message.errorDuringParsingDocument") + Localization.getString("definition.colon") + " " + ExceptionUtils.getCauseMessage(e);
        }
        String validateConfiguration = rs.validateConfiguration(hatConfigId, typeId, contextId, d);
        // Null means the document passed validation and is saved. Otherwise the validator's
        // message is returned and nothing is written.
        if(validateConfiguration == null) {
            rs.saveConfiguration(hatConfigId, typeId, contextId, d);
        }
        return validateConfiguration;
    }

	public static Object removeComplexConfig(String uiRole, String typeId, IContextId contextId, String folder, String filename, IDataHandler dataHandler) {
        String hatConfigId = uiRole + "_" + filename;
        synchronized (rs) {
            if(!rs.isConfigurationDefined(hatConfigId)) {
                rs.defineConfiguration(hatConfigId, true, false, ".cydevia/hats/" + uiRole + folder + filename, dataHandler);
            }
        }
        // Writes a null document without validation, using the same save call saveComplexConfig
        // makes with a parsed one, and always returns null.
        rs.saveConfiguration(hatConfigId, typeId, contextId, null);
        return null;
	}

	public static Document getDocument(String enumXml) throws UnsupportedEncodingException, IOException, ParserConfigurationException, SAXException {
		// A declaration is prepended when missing so the parser is told UTF-8, which matches the
		// bytes produced on the next step.
		if(enumXml != null && !enumXml.startsWith("<?xml")) {
			enumXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + enumXml;
		}
		Document d = DOMHelper.parseDocument(new ByteArrayInputStream(enumXml.getBytes("UTF-8")), "UTF-8");
		return d;
	}

    private static LocationConfig getConfig(String prefix, IContextId contextId, String hatFolder, String folder, String filename, IDataHandler dataHandler) {
        // hatFolder is a hat name here, not a path. "_default" with "read-only-fields.xml" gives
        // the id "_default_read-only-fields.xml" and, for the tracker folder, the path
        // .cydevia/hats/_default/tracker/read-only-fields.xml.
        String hatConfigId = hatFolder + "_" + filename;
        synchronized (rs) {
            if(!rs.isConfigurationDefined(hatConfigId)) {
                rs.defineConfiguration(hatConfigId, true, false, ".cydevia/hats/" + hatFolder + folder + filename, dataHandler);
            }
        }
        // The prefix, a type id or null, is passed with the context to getReadConfiguration. The
        // cast expects the handler to produce a LocationConfig, as PDIDataHandler does.
        LocationConfig config = (LocationConfig)rs.getReadConfiguration(hatConfigId, prefix, contextId).getData();
        if(config == null) {
            // Missing data becomes an empty LocationConfig, so callers can compare and read it
            // without null checks.
            return new LocationConfig(null, null);
        }
        return config;
	}

	public static Object resolveComplexConfig(String uiRole, ITypeOpt type, IContextId contextId, String filename, IDataHandler dataHandler) {
        // A null type maps to a null prefix, and the tracker folder is used.
        return resolveComplexTrackerConfig(uiRole, (type == null ? null : type.getId()), contextId, filename, dataHandler);
	}

    public static FiltersConfig getFiltersConfig(String uiRole, IWorkflowObject instance) {
        // A new handler is created on every call, but getConfig registers it only when the id is
        // first defined.
        return (FiltersConfig)resolveComplexConfig(uiRole, instance.getType(), instance.getContextId(), "form-filter.xml", new FiltersDataHandler());
    }

    public static FiltersConfig getFiltersConfig(String uiRole, String typeId, IContextId contextId) {
        return (FiltersConfig)resolveComplexTrackerConfig(uiRole, typeId, contextId, "form-filter.xml", new FiltersDataHandler());
    }

    public static ReadOnlyFieldsConfig getReadOnlyConfig(String uiRole, ITypeOpt type, IContextId contextId) {
        return (ReadOnlyFieldsConfig)resolveComplexConfig(uiRole, type, contextId, "read-only-fields.xml", new ReadOnlyFieldsDataHandler());
    }

    public static ReadOnlyFieldsConfig getReadOnlyConfig(String uiRole, String typeId, IContextId contextId) {
        return (ReadOnlyFieldsConfig)resolveComplexTrackerConfig(uiRole, typeId, contextId, "read-only-fields.xml", new ReadOnlyFieldsDataHandler());
    }
}
