package com.cydevia.alm.ws;

import com.cydevia.subterra.base.SubterraURI;

/**
 * If supplied with an URI that points to a object with unexpected type this exception should be
 * thrown.
 * 
 * 
 */
public class WrongURIException extends WebserviceException {

    /**
     * Standard constructor, only generates the exception message.
     * 
     * @param desiredType
     *            the type this method expects.
     * @param encounteredType
     *            the type accessed by <code>uri</code>
     * @param uri
     *            uri which points to encounteredType instead of desiredType.
     */
    public WrongURIException(Class desiredType, Class encounteredType, final SubterraURI uri) {
        // A single expected type is wrapped in a one-element array so both constructors build the
        // same message.
        this(new Class[] { desiredType }, encounteredType, uri);
    }

    public WrongURIException(Class[] desiredTypes, Class encounteredType, final SubterraURI uri) {
        super(createMessage(desiredTypes, encounteredType, uri));

    }

    private static String createMessage(Class[] desiredTypes, Class encounteredType, SubterraURI uri) {
        // desiredTypes must hold at least one entry; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        StringBuffer typesString = new StringBuffer(desiredTypes[0].toString());
        // Two types, for example A and B, give "class A or class B".
        for (int i = 1; i < desiredTypes.length; i++) {
            typesString.append(" or ");
            typesString.append(desiredTypes[i]);
        }
        return "Expected a URI pointing to a object of " + typesString + ". Object found for " + uri + " is a " + encounteredType + ".";
    }

}
