/*
 * Renders one test run's status as a colored, clickable button. The constructor reads everything
 * it needs from the test run once: project and run ids, the status icon, label and color, the
 * finish time, a portal link to the status field, and any reason the button must be disabled.
 * render then only assembles HTML from those fields. When no test run is available, the fields
 * keep their defaults: empty ids and label, the default gray and no disabled reason. The status
 * color drives both the inline gradient style and the choice between the light and dark text
 * classes.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunFields;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.html.style.ColorProperty;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.HTMLColorParser;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunStatusButtonWidgetRenderer extends AbstractTestRunWidgetRenderer {
    /**
     * The same field id goes to the portal link and to the in-page properties call, so the status
     * field is preselected in both cases.
     */
    private static final String selectedFieldId = "status";
    private static final String contentClassName = "cydevia-TestRunStatusButtonWidget-content";
    private static final String contentPdfClassName = "cydevia-TestRunStatusButtonWidget-content-pdf";
    private static final String contentDarkClassName = "cydevia-TestRunStatusButtonWidget-content-dark";
    private static final String contentLightClassName = "cydevia-TestRunStatusButtonWidget-content-light";
    private static final String contentTallClassName = "cydevia-TestRunStatusButtonWidget-content-tall";
    private static final String contentDisabledClassName = "cydevia-TestRunStatusButtonWidget-content-disabled";
    private static final String iconClassName = "cydevia-TestRunStatusButtonWidget-icon";
    private static final String labelClassName = "cydevia-TestRunStatusButtonWidget-label";
    private static final String descriptionClassName = "cydevia-TestRunStatusButtonWidget-description";

    /**
     * Used when the run has no status option, or when the option's color does not parse.
     */
    private static final Color defaultBackgroundColor = Color.getColor(0xF5, 0xF5, 0xF5); // #F5F5F5

    /**
     * A color whose getL() is at least 128 counts as light and gets the dark content class;
     * anything lower gets the light class.
     */
    private static final int colorLightnessLowerLimit = 128;
    /**
     * The scale factors used here and on the next line are applied through Color.multiply, so the
     * border and the second gradient stop are both derived from the status color itself.
     */
    private static final double borderColorFactor = 0.75;
    private static final double bottomGradientColorFactor = 0.8;

    @NotNull
    private SharedContext uiContext;

    @Nullable
    private PortalLink link;
    @NotNull
    private String projectId = "";
    @NotNull
    private String testRunId = "";
    @NotNull
    private Color color = defaultBackgroundColor;
    @Nullable
    private HtmlLink icon;
    @NotNull
    private String label = "";
    @Nullable
    private Date finishedOn;
    @Nullable
    private String disabledReason;

    public TestRunStatusButtonWidgetRenderer(@NotNull RichPageWidgetCommonContext context) {
        super(context);

        uiContext = context.transaction().context();

        if (testRun != null) {
            TestRunFields testRunFields = testRun.fields();

            projectId = ObjectUtils.notNull(testRunFields.project().get()).fields().id().get();
            testRunId = testRunFields.id().get();

            EnumOptionField statusField = testRunFields.status();

            icon = statusField.iconLink();

            // A run without a status keeps the empty label, and getColor(null) gives it the
            // default gray.
            EnumOption status = statusField.get();
            if (status != null) {
                label = status.label();
            }

            finishedOn = testRunFields.finishedOn().get();

            color = getColor(status);

            // Opens the run's properties tab with the status field selected. It is used as the
            // href only when the page does not already show this same run.
            link = uiContext.createPortalLink().project(projectId).testRun(testRunId).tabProperties().selectedField(selectedFieldId);

            // This is called only inside the null check because disabledReason reads testRun
            // directly.
            disabledReason = disabledReason();
        }
    }

    @Override
    protected void render(@NotNull HtmlFragmentBuilder builder) {
        // The anchor gets at most one of these: an onclick, an href or a title. A disabled button
        // gets only the title, and an enabled button gets no handler when isActionEnabled is
        // false.
        HtmlTagBuilder buttonLink = builder.tag().a();

        HtmlTagBuilder buttonContent = buttonLink.append().tag().div();

        if (disabledReason == null) {
            if (isActionEnabled()) {
                if (useTestRunFromContext()) {
                    // When the page itself shows this run, the click calls
                    // top.showTestRunProperties with "projectId/testRunId" (for example "P/R1")
                    // and the status field id, instead of following a link.
                    buttonLink.attributes().onClickMethod().call("top.showTestRunProperties").string(projectId + "/" + testRunId).string(selectedFieldId);
                } else {
                    buttonLink.attributes().href(link);
                }
            }
        } else {
            buttonLink.attributes().title(disabledReason);
        }

        buttonContent.attributes().className(getButtonContentClassNames()).style(getButtonDynamicStyle());

        renderLabel(buttonContent);

        // Without a finish date the description line is left out, and getButtonContentClassNames
        // adds the tall class instead.
        if (finishedOn != null) {
            buttonContent.append().tag().br();

            renderDescription(buttonContent);
        }
    }

    /**
     * True only when the context has its own test run and both its project id and run id match
     * this button's. A button for any other run falls back to the plain href.
     */
    private boolean useTestRunFromContext() {
        TestRun contextTestRun = context.testRun();
        if (contextTestRun != null) {
            String contextProjectId = ObjectUtils.notNull(contextTestRun.fields().project().get()).fields().id().get();
            String contextTestRunId = contextTestRun.fields().id().get();

            if (contextProjectId.equals(projectId) && contextTestRunId.equals(testRunId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The checks run in order: a history version, then print or PDF output, then permission to
     * modify the run, then permission to modify its status field. The first match gives the
     * message, template runs get their own status message, and null means the button is active.
     */
    @Nullable
    private String disabledReason() {
        RichTextRenderTarget target = context.target();
        if (isHistory(testRun)) {
            return localization.getString("richpages.widget.testrun.statusButton.historyError");
        } else if (target.isPrint() || target.isPdf()) {
            return localization.getString("richpages.widget.testrun.statusButton.pdfError");
        } else if (!testRun.can().modify()) {
            return localization.getString("permission.denied.modifyTestRun", testRun.fields().id().get());
        } else if (!testRun.fields().status().can().modify()) {
            if (testRun.fields().isTemplate().getIfCan()) {
                return localization.getString("permission.denied.modifyTestRunStatus.template", testRun.fields().id().get());
            } else {
                return localization.getString("permission.denied.modifyTestRunStatus", testRun.fields().id().get());
            }
        } else {
            return null;
        }
    }

    @NotNull
    private String getButtonContentClassNames() {
        // Example: a light status color in normal view, on a run that is not finished and not
        // disabled, yields the content class, the dark class and the tall class.
        String buttonClassNames = context.target().isPdf() ? contentPdfClassName : contentClassName;
        buttonClassNames += " " + (isLightColor() ? contentDarkClassName : contentLightClassName);
        if (finishedOn == null) {
            buttonClassNames += " " + contentTallClassName;
        }
        if (disabledReason != null) {
            buttonClassNames += " " + contentDisabledClassName;
        }
        return buttonClassNames;
    }

    private boolean isLightColor() {
        if (color.getL() >= colorLightnessLowerLimit) {
            return true;
        }

        return false;
    }

    @NotNull
    private String getButtonDynamicStyle() {
        // The plain background comes first, so a renderer that ignores linear-gradient still shows
        // the color. Next comes a gradient between the color and its 0.8-scaled version, then a
        // border in its 0.75-scaled version.
        return String.format("background: %s; background: linear-gradient(0deg, %s, %s); border: 1px solid %s;", color.toHexString(), color.toHexString(), color.multiply(bottomGradientColorFactor).toHexString(), color.multiply(borderColorFactor).toHexString());
    }

    private void renderLabel(@NotNull HtmlTagBuilder parent) {
        HtmlTagBuilder labelElement = parent.append().tag().span();
        if (icon != null) {
            labelElement.append().tag().img().attributes().src(icon).className(iconClassName);
        }
        labelElement.attributes().className(labelClassName);
        // A leading space separates the label from the icon; without an icon the label is written
        // as it is.
        labelElement.append().text(icon == null ? label : " " + label);
    }

    private void renderDescription(@NotNull HtmlTagBuilder parent) {
        HtmlTagBuilder descriptionElement = parent.append().tag().span();
        descriptionElement.attributes().className(descriptionClassName);

        // finishedOn is non-null here because render calls this method only when a finish date is
        // set.
        descriptionElement.append().text(JSSharedUtil.formatDateAndTime(finishedOn));
    }

    @NotNull
    private Color getColor(@Nullable EnumOption option) {
        if (option == null) {
            return defaultBackgroundColor;
        }
        // The option's stored color is decoded and then parsed as an HTML color. A value that does
        // not parse gives null, which falls back to the default gray.
        Color color = HTMLColorParser.parse(ColorProperty.decodeColor(option.fields().color().get()));
        return color == null ? defaultBackgroundColor : color;
    }
}
