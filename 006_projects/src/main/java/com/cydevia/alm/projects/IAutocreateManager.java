package com.cydevia.alm.projects;

import javax.security.auth.Subject;

/**
 * Support for automatic creation of User records during login to Cydevia.
 *
 */
public interface IAutocreateManager {
    
    /**
     * Tell whether automated User creation is enabled.
     * @return true if this instance's loginWithAutocreate may 
     *         result in creating a new User instance (if one not present)
     */
    boolean isAutocreateEnabled();
    
    
    /**
     * Login to Cydevia, creating a suitable User as necessary.
     * <p>
     * @param userId id of the user to be logged in
     * @param password password of the user
     * @param userSource optional user source name
     * @return a logged in subject
     * @throws Exception if the login fails
     */
    Subject loginWithAutocreate(String userId, String password, String userSource) throws Exception;
}
