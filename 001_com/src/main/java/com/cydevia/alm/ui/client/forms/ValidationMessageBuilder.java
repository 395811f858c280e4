/*
 * Joins validation messages with newlines and skips empty ones. toString returns null when nothing
 * was added, so callers can check for no errors with a null test.
 */
package com.cydevia.alm.ui.client.forms;

import com.cydevia.reina.web.shared.JSSharedUtil;

/**
 * Simple string builder for validation messages
 */
public class ValidationMessageBuilder
{
    private StringBuilder builder;

    public ValidationMessageBuilder()
    {
        this.builder = new StringBuilder();
    }

    public void appendMessageOnNewLine(final String message)
    {
        if (JSSharedUtil.isEmptyString(message))
        {
            return;
        }

        // For "a" then "b" this gives "a\nb", with no leading or trailing newline.
        addNewLineIfNotEmpty();
        builder.append(message);
    }

    private void addNewLineIfNotEmpty()
    {
        if (builder.length() > 0)
        {
            builder.append("\n");
        }
    }

    public boolean contains(final String message)
    {
        // Substring match over the joined text, so part of a longer message also counts.
        if (builder.indexOf(message) != -1)
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return builder.length() > 0 ? builder.toString() : null;
    }
}
