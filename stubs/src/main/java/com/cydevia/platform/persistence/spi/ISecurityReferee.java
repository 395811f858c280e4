// Stand-in for the host's check of changes to one field of a persistent object: throws to refuse.
package com.cydevia.platform.persistence.spi;

public interface ISecurityReferee {

    void checkAdd(Object owner, Object value);

    void checkRemove(Object owner, Object value);

    void checkModify(Object owner, Object oldValue, Object newValue);
}
