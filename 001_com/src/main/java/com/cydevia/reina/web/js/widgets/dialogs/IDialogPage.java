package com.cydevia.reina.web.js.widgets.dialogs;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import org.jetbrains.annotations.NotNull;

/**
 * Page shown in a dialog: its title, description and messages, and the widget holding its
 * content.
 */
public interface IDialogPage {

    /**
     * The widget with the page's content.
     */
    IHTMLJsWidget getControl();

    /**
     * Renders the page's content.
     */
    void renderControl(@NotNull IHTMLJsBuilder builder);

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    /**
     * The current error message, or null when there is none.
     */
    String getErrorMessage();

    /**
     * The page's current message other than the error, read beside getErrorMessage.
     */
    String getMessage();

    /**
     * Shows the help for the page.
     */
    void performHelp();

    /**
     * Shows or hides the page itself, as the dialog switches between pages.
     */
    void setVisible(boolean visible);
}
