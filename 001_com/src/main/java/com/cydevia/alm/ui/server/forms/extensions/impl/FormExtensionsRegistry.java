/*
 * Maps extension ids to form extension instances and fills a form's extension section with either
 * client-side data or server-rendered HTML. The single instance is built lazily on the first
 * getInstance call. Its constructor receives the injected contributions and creates one extension
 * per contribution through the global injector. process looks up the section's extension id. It
 * sends client-rendered extensions to createData, and every other case, including an unknown id,
 * to processHtmlExtension.
 */
package com.cydevia.alm.ui.server.forms.extensions.impl;

import com.cydevia.alm.portal.web.shared.layouts.sections.ExtensionSection;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionEnum;
import com.cydevia.alm.ui.client.forms.extensions.HtmlExtensionData;
import com.cydevia.alm.ui.server.forms.extensions.FormExtensionContribution;
import com.cydevia.alm.ui.server.forms.extensions.IFormExtension;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public final class FormExtensionsRegistry {
    private static final Logger log = Logger.getLogger(FormExtensionsRegistry.class);

    /**
     * Holder idiom: the JVM initializes Holder, and so runs the constructor, only on the first
     * getInstance call, and class initialization runs it once.
     */
    private static class Holder {
        public static final FormExtensionsRegistry instance = new FormExtensionsRegistry();
    }

    public static FormExtensionsRegistry getInstance() {
        return Holder.instance;
    }

    /**
     * Keyed by contribution id in contribution order; a duplicate id replaces the earlier
     * instance.
     */
    private final Map<String, IFormExtension> extensions = new LinkedHashMap<>();

    @Inject
    private Set<FormExtensionContribution> contributions;

    private FormExtensionsRegistry() {
        // Must run before the loop, because contributions is filled only by this injection.
        GuicePlatform.getGlobalInjector().injectMembers(this);

        for (FormExtensionContribution contribution : this.contributions) {
            String id = contribution.getId();
            Class<? extends IFormExtension> extensionClass = null;
            try {
                extensionClass = contribution.getExtensionClass();
                extensions.put(id, GuicePlatform.getGlobalInjector().getInstance(extensionClass));
            } catch (Throwable e) {
                String className = (extensionClass == null) ? "<unknown>" : extensionClass.getName();
                log.error("Extension was not loaded: id = " + id
                        + ", extensionClass = " + className, e);
            }
        }
    }

    public IFormExtension getExtension(String id) {
        return extensions.get(id);
    }

    public void process(ExtensionSection section, IPObject object) {
        IFormExtension extension = getExtension(section.getExtenstionId());
        // A null extension from an unknown id fails this check and reaches the HTML path, which
        // writes a not-found message.
        if (extension instanceof IFormGWTExtension) {
            IFormGWTExtension gwtExtension = (IFormGWTExtension) extension;
            section.extensionEnum = gwtExtension.getEnum();
            final String name = TxLogger.contributionName(gwtExtension, IFormGWTExtension.class);
            // The finally block closes the timing entry even when createData throws.
            try {
                TxLogger.began(name, "createData");
                section.data = gwtExtension.createData(object, section.attributes);
            } finally {
                TxLogger.ended(name, "createData");
            }
        } else {
            processHtmlExtension(section, object, extension);
        }
    }

    public void processHtmlExtension(ExtensionSection section, IPObject object,
                                     IFormExtension extension) {
        section.extensionEnum = FormExtensionEnum.Html;
        HtmlExtensionData data = new HtmlExtensionData();
        if (extension != null) {
            final String name = TxLogger.contributionName(extension, IFormExtension.class);
            try {
                TxLogger.began("form extension", name);
                data.html = extension.render(object, section.attributes);
            } finally {
                TxLogger.ended("form extension", name);
            }

            // A null render result becomes an empty string, so the section never holds null HTML.
            if (data.html == null) {
                data.html = "";
            }
        } else {
            data.html = Localization.getString("form.extension.notFound", section.getExtenstionId());
        }
        section.data = data;
    }
}
