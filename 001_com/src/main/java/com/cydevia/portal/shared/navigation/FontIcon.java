/*
 * Maps each icon size to the CSS class name that styles a font icon at that size, returned by
 * getCssClass.
 */
package com.cydevia.portal.shared.navigation;

import org.jetbrains.annotations.NotNull;

public class FontIcon {
    public enum Size {
        Small("cydevia-font-icon-16"), PlainSmall("cydevia-plain-font-icon-16"), PaddedSmall(
                "cydevia-padded-font-icon-16"), Medium("cydevia-font-icon-24"), Large(
                "cydevia-font-icon-32"), Relative("cydevia-font-icon-relative"), ActivityStream(
                "cydevia-font-icon-relative-ActivityStream"), TopicTree("cydevia-font-icon-topicTree"), Combo(
                "cydevia-font-icon-combo");

        /**
         * Fixed per constant by the enum constructor and never null.
         */
        private final String css;

        private Size(@NotNull String css) {
            this.css = css;
        }

        @NotNull
        public String getCssClass() {
            return css;
        }
    }
}
