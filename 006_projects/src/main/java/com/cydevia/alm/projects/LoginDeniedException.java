package com.cydevia.alm.projects;

/**
 * Thrown by IProjectService.login when the credentials are valid but login is still refused.
 */
public class LoginDeniedException extends Exception {

  /**
   * 
   * @param message error message, may be localized
   * @see com.cydevia.alm.projects.IProjectService
   */
  public LoginDeniedException(String message) {
    // The message may already be localized, so it can be shown as given.
    super (message);
  }
}
