/*
 * Bundle activator that, on start, assigns server-side implementations to static hooks used by
 * shared code: a URL part encoder, localization, duration settings, fonts, a module renderer,
 * login UI data and an index text extractor. Hooks that need the platform are set only when
 * PlatformContext reports it is initialized. The encoder, the outline-number flag and the
 * extractor factory are set in every case. Start ends by reflectively calling an optional SCSS
 * wrapper.
 */
package com.cydevia.server;

import com.cydevia.alm.shared.FontsRelay;
import com.cydevia.alm.shared.rt.actions.links.parser.TextExtractorForIndex;
import com.cydevia.alm.shared.tracker.renderer.TrackerModuleRenderer;
import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.server.impl.URLPartEncoderServer;
import com.cydevia.alm.ui.shared.impl.EasyURLPartImpl;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.Font;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.core.util.xml.TextExtractorFactory;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.I18nService;
import com.cydevia.portal.internal.server.rpc.ServerLocalizationProvider;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;
import com.cydevia.portal.login.MismatchedLoginServlet;
import com.cydevia.portal.shared.Duration;
import com.cydevia.reina.web.shared.localization.Localization;

import java.lang.reflect.Method;

import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.TextExtractor;

import org.eclipse.core.runtime.Plugin;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

public class ServerPlugin extends Plugin
{
    public static final String ID = "com.cydevia.alm.ui";

    public void start(BundleContext context) throws Exception
    {
        super.start(context);

        EasyURLPartImpl.encoder = new URLPartEncoderServer();

        if (PlatformContext.isInitialized()) {
            Localization.provider = new ServerLocalizationProvider(I18nService.getAllLocalizations(), com.cydevia.platform.i18n.Localization.isShowExternalized());

            // Boolean.getBoolean returns true only when the named system property exists and
            // equals true, ignoring case; a missing or other value gives false.
            Duration.useDecimalHoursDurationFormat = Boolean.getBoolean("useDecimalHoursDurationFormat");
            Duration.dontUseSmartDecimalHoursDurationFormatParsing = Boolean.getBoolean("dontUseSmartDecimalHoursDurationFormatParsing");
            // Converts the platform's milliseconds per day into whole hours by dividing by
            // 3,600,000. For example, 28,800,000 gives 8, and any fractional hour is dropped.
            Duration.hoursPerDay = (int) (DurationTime.getMillisPerDay() / (60 * 60 * 1000));

            Font.setFontRelay(new FontsRelay());

            Module.setDocumentRenderer(new TrackerModuleRenderer());

            MismatchedLoginServlet.setUIDataAccessor(new UICustomizationDataProvider.DefaultUIDataAccessor());
        }
        JSWorkItem.showOutlineNumberBeforeTitle = Boolean.getBoolean("com.cydevia.showOutlineNumberBeforeTitle");

        HTMLHelper.textExtractorFactoryForIndex = new TextExtractorFactory()
        {
            @Override
            public @NotNull TextExtractor createTextExtractor(@NotNull Segment segment)
            {
                return new TextExtractorForIndex(segment);
            }
        };

        startScssCompilerProcess();
    }

    private void startScssCompilerProcess() throws Exception
    {
        // Putting the literal first means a missing property returns false instead of throwing,
        // and any other application id skips the SCSS step.
        if ("com.cydevia.core.boot.app".equals(System.getProperty("eclipse.application"))) //only for application instance.
        {
            try
            {
                Class<?> clazz = Class.forName("com.cydevia.alm.server.util.scss.CydeviaScssWrapperExecutor");

                Method method = clazz.getMethod("getInstance");
                // The null receiver works because getInstance is static, and its return value is
                // discarded. Errors other than a missing class propagate out of start, such as a
                // missing getInstance method or one that throws.
                method.invoke(null);
            }
            catch (ClassNotFoundException ex)
            {
                //ok. The SCSS wrapper class is not available, nothing to start.
            }
        }
    }
}
