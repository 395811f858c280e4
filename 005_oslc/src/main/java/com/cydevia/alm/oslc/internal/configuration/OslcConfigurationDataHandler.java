/*
 * Adds secret handling and vault storage to the basic OSLC XML handler. An XStream converter
 * encrypts the OAuth secret when writing and decrypts it when reading. When a vault folder is
 * configured, reads and writes bypass the repository location and use a fixed file name inside
 * that folder; otherwise they go through the parent handler.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.internal.security.PasswordEncryptor;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.subterra.base.location.ILocation;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class OslcConfigurationDataHandler extends BasicOslcConfigurationDataHandler {

    /**
     * Fixed file name used inside the vault folder, whatever location the framework supplies.
     */
    public static final @NotNull String OSLC_CONFIGURATION_FILE_NAME = "configuration.xml";

    public static class OAuthSecretConverter extends AbstractSingleValueConverter {
        /**
         * One encryptor per converter instance, built from a fixed key string; values encrypted
         * with one key can only be decrypted with the same key.
         */
        private PasswordEncryptor encryptor = PasswordEncryptor.getInstance("<ENCRYPTION_KEY>");

        @Override
        public boolean canConvert(Class type) {
            return type.equals(String.class);
        }

        @Override
        public Object fromString(String value) {
            // Turns the text stored in the XML back into the plain secret.
            return encryptor.decrypt(value);
        }

        @Override
        public String toString(Object obj) {
            return encryptor.encrypt((String) obj);
        }
    }

    @Override
    public Object readLocation(ILocation location, IDataHandlerContext context) {
        if (secureVaultPath == null) {
            return super.readLocation(location, context);
        } else {
            // With a vault configured, the framework's location is ignored and the fixed vault
            // file is read; a missing file or a parse error becomes an unchecked exception.
            try (InputStream inputStream = new FileInputStream(new File(secureVaultPath, OSLC_CONFIGURATION_FILE_NAME))) {
                return processData(inputStream, null);
            } catch (Exception e) {
                throw new RuntimeException("Unable to read OSLC configuration from secure vault", e);
            }
        }
    }

    @Override
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
        if (secureVaultPath == null) {
            super.writeLocation(location, data, context);
        } else {
            try {
                // Serializes with the inherited XML writer and replaces the vault file; any
                // failure in serializing or copying is rethrown unchecked.
                FileHelper.copyStreamToFile(processConfig(data), new File(secureVaultPath, OSLC_CONFIGURATION_FILE_NAME));
            } catch (Exception e) {
                throw new RuntimeException("Unable to write OSLC configuration to secure vault", e);
            }
        }
    }
}
