// Stand-in for the host portal's principal of a logged-in user that carries the user's subject.
package com.cydevia.portal.tomcat.realm;

import java.security.Principal;

import javax.security.auth.Subject;

public class PrincipalX implements Principal {

    private final String name;
    private final Subject subject;

    public PrincipalX(String name, Subject subject) {
        this.name = name;
        this.subject = subject;
    }

    @Override
    public String getName() {
        return name;
    }

    public Subject getSubject() {
        return subject;
    }
}
