package com.cydevia.alm.shared.api.model.rp.widget;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public abstract class RichPageWidget {
    /**
     * The parameter name that hides widget behind the link in the document.
     */
    public static final String PARAMETER_ADVANCED = "advanced";
    /**
     * The attribute name for the ID of the action to be executed.
     */
    public static final String ATTRIBUTE_ACTION_ID = "data-action-id";
    /**
     * The attribute name for the title of the confirm dialog.
     */
    public static final String ATTRIBUTE_CONFIRM_TITLE = "data-confirm-title";
    /**
     * The attribute name for the text of the confirm dialog.
     */
    public static final String ATTRIBUTE_CONFIRM_TEXT = "data-confirm-text";
    /**
     * The attribute name for the confirm button text of the confirm dialog.
     */
    public static final String ATTRIBUTE_CONFIRM_BUTTON = "data-confirm-button";
    /**
     * The attribute name for the complete key to confirm any time action.
     */
    public static final String ATTRIBUTE_CONFIRM_KEY = "data-confirm-key";

    /**
     * Defaults to block rendering. Subclasses override this to return true for inline widgets;
     * RichPageWidgetRenderingContext.setInlineBlockStyle switches it per render.
     */
    public boolean isInline() {
        return false;
    }

    /**
     * Get the icon for the widget instance.
     *
     * @param widgetContext the context
     * @return Relative path to png file containing the image or a URI for the external resource, e.g. (https://example.com/example.png). If the attribute starts with "/", a resource is referenced from the Shared Extensions project, e.g. /documents/MyIcon.png
     */
    public abstract @NotNull String getIcon(final @NotNull RichPageWidgetContext widgetContext);
    /**
     * Get the label for the widget type. The widget label will be used for widget identification in the UI.
     *
     * @param sharedContext the shared context
     * @return the title/label
     */
    public abstract @NotNull String getLabel(@NotNull final SharedContext sharedContext);
    /**
     * Get the human readable description of the widget instance.
     *
     * @param widgetContext the context
     * @return the description in HTML form
     */
    public abstract @NotNull String getDetailsHtml(final @NotNull RichPageWidgetContext widgetContext);
    /**
     * Get the human readable description.
     *
     * @param widgetContext the context
     * @return the optional description in HTML form
     */
    public @NotNull String getDescriptionHtml(final @NotNull RichPageWidgetContext widgetContext) {
        // The empty default means the description is optional; callers get an empty string, never
        // null.
        return ""; //$NON-NLS-1$
    }
    /**
     * Retrieves the tags that can be used for searching.
     *
     * @param sharedContext the shared context
     * @return the optional list of tags
     */
    public @NotNull Iterable<String> getTags(final @NotNull SharedContext sharedContext) {
        // The shared empty list means no tags by default and never null.
        return ImmutableStrictList.EMPTY;
    }

    /**
     * Retrieves and describes parameters of the widget.
     *
     * @param factory the parameter factory
     * @return the map of definitions keyed by parameter key
     */
    public abstract @NotNull ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(final @NotNull ParameterFactory factory);
    /**
     * Renders a HTML fragment for the widget instance.
     *
     * @param context the context to operate in
     * @return the HTML fragment
     */
    public abstract @NotNull String renderHtml(final @NotNull RichPageWidgetRenderingContext context);
    /**
     * Allows access to the resources provided by the widget. The widget may use any resources in its project if resource stating with "/" prefix and if a plugin resource without: /&lt;resourcetype&gt;/&lt;method&gt;"
     *
     * @param resourceName the resource to be used, can be "path/to/image.png" or "/project/resourceid"
     * @return the resource stream, must be closed by the caller
     * @throws IOException an exception if the resource is not provided or errors during the access
     */
    @GwtIncompatible
    public @NotNull InputStream getResourceStream(final @NotNull String resourceName) throws IOException {
        // By default every resource request fails with IOException, so callers must handle the
        // exception. Widgets serving images or scripts through resourceUrl must override this
        // method.
        throw new IOException("Resources are not supported for this widget"); //$NON-NLS-1$
    }
    /**
     * Provide information about parameter dependencies.
     *
     * @param context the context to operate in
     */
    public void processParameterDependencies(final @NotNull RichPageWidgetDependenciesContext context) {
        // No-op default: a widget that declares no parameter dependencies needs no override.
        return;
    }
    /**
     * Executes the action associated to the widget.
     *
     * @param context the context to operate in
     */
    public void executeAction(final @NotNull RichPageWidgetActionContext context) {
        // No-op default: an action sent to a widget that does not override this method produces no
        // response.
        return;
    }
}
