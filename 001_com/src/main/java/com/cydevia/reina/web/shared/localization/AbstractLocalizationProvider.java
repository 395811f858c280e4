/*
 * Resolves message keys against a key-to-text map that subclasses supply through getLocalizedData,
 * and fills numbered placeholders such as {1} from a parameter list. An unknown key yields a fixed
 * "Localization Key '<key>' not found" text instead of an exception. The parameterized getMessage
 * checks keyExists, fetches the raw text with getMessage(key) and hands it to MessageFormatter.
 * MessageFormatter does all its work in its constructor, in one left-to-right pass. It keeps the
 * digits seen after an opening brace in a Buffer until a closing brace decides whether they name a
 * parameter.
 */
package com.cydevia.reina.web.shared.localization;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic localization provider.
 *
 */
public abstract class AbstractLocalizationProvider implements ILocalizationProvider {
    /**
     * When true, each substituted parameter is wrapped in parentheses, so "Hi {1}" with ["Ann"]
     * becomes "Hi (Ann)".
     */
    private final boolean showExternalization;

    /**
     * Creates localization provider.
     *
     * @param showExternalization flag that shows, if externalization is on or off.
     *                            If it's on, substituted parameters are wrapped in parentheses.
     */
    public AbstractLocalizationProvider(boolean showExternalization) {
        this.showExternalization = showExternalization;
    }

    @Override
    public String getMessage(@NotNull String key) {
        Map<String, String> data = getLocalizedData();
        // A key mapped to a null value is treated the same as a missing key.
        String result = data.get(key);

        if (result == null) {
            result = getNotFoundMessage(key);
        }

        return result;
    }

    private String getNotFoundMessage(String key) {
        return "Localization Key '" + key + "' not found";
    }

    @Override
    public boolean keyExists(String key) {
        return getLocalizedData().containsKey(key);
    }

    /**
     * Gets localization by key and substitutes parameters.
     *
     * @param key    localization key
     * @param params contains parameter which should be substituted.
     *               Parameter element contains the text of parameter without additional characters.
     *               Placeholder {1} is replaced by the first parameter, {2} by the second and so on.
     * @return localized message with substituted parameters
     */
    public String getMessage(@NotNull String key, List params) {
        // An unknown key returns the not-found text without formatting, so getLocalizedData is
        // read here and again in getMessage(key).
        if (!keyExists(key)) {
            return getNotFoundMessage(key);
        }
        String message = getMessage(key);
        // Example: "Hello {1}, {2} left" with ["Ann", "3"] gives "Hello Ann, 3 left". params must
        // be non-null because the formatter iterates it to size its output.
        MessageFormatter resolver = new MessageFormatter(message, params);
        return resolver.getFormattedMessage();
    }

    public String getDate(Date date) {
        return null;
    }

    public Map<String, String> getLocalizationMapForLocale(Object locale) {
        return null;
    }

    public Object getThreadLocale() {
        return null;
    }

    public void setThreadLocale(Object locale) {

    }

    protected abstract Map<String, String> getLocalizedData();

    /**
     * Inner rather than static so that getParameter can read the provider's showExternalization
     * flag.
     */
    private class MessageFormatter {
        private final char OPENED_BRACE = '{';
        private final char CLOSED_BRACE = '}';

        @NotNull
        private final String message;

        @NotNull
        private final List<String> params;

        @NotNull
        private final StringBuilder sb;

        @NotNull
        private final Buffer buffer;

        public MessageFormatter(@NotNull String message, @NotNull List<String> params) {
            this.message = message;
            this.params = params;
            sb = new StringBuilder(getResultMessageLength());
            buffer = new Buffer();
            formatMessage();
        }


        private void formatMessage() {
            int length = message.length();

            for (int i = 0; i < length; i++) {
                char ch = message.charAt(i);

                // An opening brace while a placeholder is already open turns the earlier one into
                // literal text, so "{{1}" becomes "{" followed by the first parameter.
                if (ch == OPENED_BRACE) {
                    if (buffer.started) {
                        flushBuffer();
                    }
                    buffer.start();
                    continue;
                } else if (ch == CLOSED_BRACE) {
                    // A closing brace that resolves to no parameter falls through to the flush
                    // below and is copied literally with its brace and digits. So "{0}", "{}",
                    // "{5}" with only two parameters, or a number too large for an int all stay
                    // unchanged.
                    String parameter = getParameter();

                    if (parameter != null) {
                        sb.append(parameter);
                        buffer.stopAndClear();
                        continue;
                    }
                } else if (Character.isDigit(ch)) {
                    if (buffer.started) {
                        buffer.append(ch);
                        continue;
                    } else {
                        sb.append(ch);
                        continue;
                    }
                }

                // Any other character ends an open placeholder as literal text, so "{1a" is copied
                // as "{1a".
                flushBuffer()
                        .append(ch);
            }
        }

        /**
         * Sums only non-null parameters, matching getParameter's use of "" for null. The total
         * only sizes the StringBuilder, which still grows if parentheses push the text past it.
         */
        private int getResultMessageLength() {
            int paramSize = 0;
            for (String param : params) {
                if (param != null) {
                    paramSize += param.length();
                }
            }
            return message.length() + paramSize;
        }

        @NotNull
        private StringBuilder flushBuffer() {
            // The opening brace itself is never buffered, so it is re-added here before the digits
            // when a started placeholder is abandoned.
            if (buffer.started) {
                sb.append(OPENED_BRACE);
            }
            sb.append(buffer);
            buffer.stopAndClear();
            return sb;
        }

        @Nullable
        private String getParameter() {
            Integer paramIndex = buffer.getCurrentNumber();

            // Placeholders are 1-based: paramIndex 1 reads element 0, and size >= paramIndex keeps
            // the index in range. A null element becomes "".
            if (paramIndex != null && params.size() >= paramIndex) {
                String param = params.get(paramIndex - 1);
                if (param == null) {
                    param = "";
                }
                if (showExternalization) {
                    param = "(" + param + ")";
                }
                return param;
            }

            return null;
        }

        @NotNull
        public String getFormattedMessage() {
            return sb.toString();
        }
    }

    private static class Buffer {
        @NotNull
        private final StringBuilder buffer = new StringBuilder(4);
        private boolean started;

        public void stopAndClear() {
            buffer.setLength(0);
            started = false;
        }

        public void start() {
            started = true;
        }

        @NotNull
        public Buffer append(char ch) {
            buffer.append(ch);
            return this;
        }

        public boolean isEmpty() {
            if (buffer.length() <= 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns null for an unstarted or empty buffer, for zero, or for digits that overflow
         * int, so each such placeholder is left as written.
         */
        @Nullable
        public Integer getCurrentNumber() {
            if (started && !isEmpty()) {
                try {
                    Integer i = Integer.parseInt(toString());
                    if (i == 0) {
                        return null;
                    }
                    return i;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            return buffer.toString();
        }
    }

}
