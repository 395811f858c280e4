// Stand-in for the host OOXML library's Word content controls of a work item field: the property keys of a date picker.
package com.cydevia.ooxml.html.wml;

public class WmlComponent {

    public enum WmlComponentType {
        DTP;

        /** Key of the picked date (xsd:dateTime text) in a date picker's properties. */
        public String getFullDate() {
            return "fullDate";
        }

        /** Key of the date picker's display pattern in its properties. */
        public String getDateFormat() {
            return "dateFormat";
        }
    }
}
