// Stand-in for the host's mark of a field of an external repository's configuration that holds credentials.
package com.cydevia.platform.repository.external;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExternalRepositoryCredentials {

    enum FieldType {
        USER, PASSWORD
    }

    FieldType fieldType();
}
