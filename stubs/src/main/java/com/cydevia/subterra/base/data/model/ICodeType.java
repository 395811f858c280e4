// Stand-in for the host's type of fields holding a code (a value from a code list).
package com.cydevia.subterra.base.data.model;

public interface ICodeType extends IType {

    /** The properties of the code editor of such fields (e.g. the language), a new modifiable map; none are configured in the stand-in. */
    default java.util.Map<String, String> getEditorProperties() {
        return new java.util.HashMap<String, String>();
    }
}
