/*
 * Builds Apache Velocity engines. Each engine reads templates from a folder that BundleHelper
 * resolves inside a bundle, or it reads macros from the scripts folder with an SVN resource loader
 * added. All public engine(...) overloads and engineWithSvnMacros end in the four-argument engine
 * method. That method first initializes the static Velocity runtime. It then puts the given log
 * system into the configuration and initializes a fresh LoggingVelocityEngine. Messages go to the
 * injected log4j logger through a delegate that drops one macro warning, or they go to a delegate
 * that discards everything when SVN macros are used.
 */
package com.cydevia.alm.ui.server;

import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.portal.velocity.LoggingVelocityEngine;
import com.cydevia.portal.velocity.VelocitySvnResourceLoader;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VelocityFactory {
    
    /**
     * Default bundle and path used by engine() with no arguments.
     */
    @NotNull
    private static final String DEFAULT_BUNDLE = "com.cydevia.alm.ui";

    @NotNull
    private static final String DEFAULT_PATH = "war/gwt/cydevia/";

    /**
     * Receives Velocity's messages through createVelocityLogDelegate and the error logged when an
     * engine fails to initialize.
     */
    @NotNull
    private final Logger logger;

    public VelocityFactory() {
        // Uses the logger named after this class; the other constructor lets a caller choose the
        // logger.
        this(Logger.getLogger(VelocityFactory.class));
    }
    
    public VelocityFactory(@NotNull final Logger logger) {
        this.logger = logger;
    }
    
    /**
     * Creates and initializes a velocity engine for resources from the bundle {@link #DEFAULT_BUNDLE} 
     * and the path {@link #DEFAULT_PATH}.
     */
    @NotNull
    public VelocityEngine engine() {
        // Same as engine("com.cydevia.alm.ui", "war/gwt/cydevia/").
        return engine(DEFAULT_BUNDLE, DEFAULT_PATH);
    }
    
    /**
     * Creates and initializes a velocity engine to resources of the bundle and path specified.
     */
    @NotNull
    public VelocityEngine engine(@NotNull String bundle, @NotNull String path) {
        // The only setting made here is the file loader path, resolved from the bundle and path to
        // a file system location.
        final ExtendedProperties configuration = new ExtendedProperties(); 
        configuration.addProperty("file.resource.loader.path", BundleHelper.getPath(bundle, path));
        return engine(configuration);
    }

    @NotNull
    public VelocityEngine engine(@NotNull ExtendedProperties configuration) {
        // Messages from engines made this way are forwarded to the logger, with levels mapped by
        // createVelocityLogDelegate.
        return engine(configuration, createVelocityLogDelegate());
    }

    /**
     * Creates and initializes a velocity engine.
     * 
     * This method is the internal one used by all other methods here.
     */
    @NotNull
    public VelocityEngine engine(@NotNull ExtendedProperties configuration, @NotNull LogSystem logSystem) {

        // Velocity.init sets up the static singleton runtime. Any exception it throws is rethrown
        // unchecked, so no engine is built.
        try {
            Velocity.init();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        final VelocityEngine result = new LoggingVelocityEngine();
        // The configuration object passed in is modified, so the caller sees the log system
        // property added to it.
        configuration.addProperty("runtime.log.logsystem", logSystem);
        result.setExtendedProperties(configuration);
        
        try {
            // If init fails, the error is only logged and the engine is still returned.
            result.init();
        } catch (Exception e) {
            logger.error("Error during initialization of the velocity engine.", e);
        }
        
        return result;
    }
    
    /**
     * Engines with SVN macros use the null delegate, so none of their Velocity messages reach the
     * logger.
     */
    @NotNull
    public VelocityEngine engineWithSvnMacros(@NotNull final ReadOnlyTransaction transaction, @Nullable String projectID, @Nullable String revision) {
        final ExtendedProperties configuration = createConfigurationWithSvnMacros(transaction, projectID, revision);
        return engine(configuration, createNullLogDelegate());
    }
    
    /**
     * Sets up the file loader on the bundle's "scripts" folder, loads cydevia_global.vm as the
     * macro library and reads input as UTF-8. SVN loader settings are added only when the
     * transaction is a ReadOnlyTransactionImpl; for any other transaction the file loader alone is
     * configured.
     */
    @NotNull
    public ExtendedProperties createConfigurationWithSvnMacros(@NotNull final ReadOnlyTransaction transaction, @Nullable String projectID, @Nullable String revision) {
        final ExtendedProperties configuration = new ExtendedProperties();
        configuration.addProperty(RuntimeConstants.RESOURCE_LOADER, "file");
        configuration.addProperty("file.resource.loader.path", BundleHelper.getPath(DEFAULT_BUNDLE, "scripts"));
        configuration.addProperty(RuntimeConstants.VM_LIBRARY, "cydevia_global.vm");
        configuration.addProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        if (transaction instanceof ReadOnlyTransactionImpl) {
            ReadOnlyTransactionImpl impl = (ReadOnlyTransactionImpl) transaction;
            // Class.toString prefixes "class ", so the key reads "cache for class " followed by
            // the loader's fully qualified name.
            String key = "cache for " + VelocitySvnResourceLoader.class;
            @SuppressWarnings("unchecked")
            Map<String, byte[]> cache = (Map<String, byte[]>) impl.sharedData.get(key);
            // The first call in a transaction creates the cache map and stores it in the
            // transaction's shared data. Later calls in the same transaction reuse it, so their
            // engines share the cached bytes.
            if (cache == null) {
                cache = new HashMap<String, byte[]>();
                impl.sharedData.put(key, cache);
            }
            VelocitySvnResourceLoader.putToConfiguration(configuration, projectID, revision, cache);
        }
        return configuration;
    }
    
    @NotNull
    private LogSystem createNullLogDelegate() {
        return new LogSystem() {
            @Override
            public void init(RuntimeServices rs) throws Exception {
                // Nothing to do
            }

            @Override
            public void logVelocityMessage(int level, String message) {
                // Nothing to do
            }

        };
    }

    @NotNull
    private LogSystem createVelocityLogDelegate() {
        return new LogSystem() {

            @Override
            public void logVelocityMessage(int level, String message) {
                // WARN goes to warn unless it is the ignored macro warning, and ERROR goes to
                // error. INFO, DEBUG and any other level all go to debug.
                switch (level) {
                case LogSystem.WARN_ID:
                    if (isWarningToIgnore(message)) {
                        // Ignore this warning!
                        return;
                    }
                    logger.warn(message);
                    break;

                case LogSystem.ERROR_ID:
                    logger.error(message);
                    break;

                case LogSystem.INFO_ID:
                    logger.debug(message);
                    break;

                case LogSystem.DEBUG_ID:
                    logger.debug(message);
                    break;

                default:
                    logger.debug(message);
                    break;
                }
            }

            @Override
            public void init(RuntimeServices rs) throws Exception {
                // Nothing to do here
            }

        };
    }
    
    /**
     * Both the prefix and the suffix must match. For example, "Velocimacro : VM addition rejected
     * : foo : inline not allowed to replace existing VM" returns true, while the same text with a
     * different ending returns false.
     */
    static boolean isWarningToIgnore(@NotNull final String message) {
        if (message.startsWith("Velocimacro : VM addition rejected : ")
                && message.endsWith(" : inline not allowed to replace existing VM")) {
            return true;
        }
        return false;
    }
}
