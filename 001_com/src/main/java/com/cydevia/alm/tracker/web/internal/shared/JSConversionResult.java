/*
 * Reports the outcome of converting a module into a document: either a collection of conversion
 * errors or the created page. Each constructor fills at most one of the two, so callers check
 * which getter returns a non-null value.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.Serializable;
import java.util.Collection;

/**
 * Used to pass result of conversion (errors or Document object).
 */
public class JSConversionResult implements Serializable {

    private Collection<Error> errors;
    private IPage              createdPage;

    /**
     * Each constant stores the message looked up through Localization when the enum class is first
     * initialized, and getLabel returns that stored text.
     */
    public enum Error {
        NESTED_WORKITEMS(Localization.getString("dialog.convertModule.errorNestedWorkItems")),
        NESTED_HEADINGS(Localization.getString("dialog.convertModule.errorNestedHeadings")),
        MULTIPLE_TOC(Localization.getString("dialog.convertModule.errorMultipleToc")),
        DERIVED(Localization.getString("dialog.convertModule.errorDerived")),
        DOCUMENT_EXISTS(Localization.getString("dialog.convertModule.documentExists")),
        ;
        private String localizationKey;

        Error(String localizationKey) {
            this.localizationKey = localizationKey;
        }

        public String getLabel() {
            return localizationKey;
        }
    }

    public JSConversionResult(IPage createdPage) {
        super();
        this.createdPage=createdPage;
    }

    /**
     * Leaves both the errors and the created page null.
     */
    public JSConversionResult() {
        super();
    }
    
    /**
     * The collection is stored as passed, and createdPage stays null.
     */
    public JSConversionResult(Collection<Error> errors) {
        super();
        this.errors = errors;
    }
    
    public Collection<Error> getErrors() {
        return errors;
    }
    
    public IPage getCreatedPage() {
        return createdPage;
    }

}
