// Stand-in for the host's marker of exceptions whose message is meant for users.
package com.cydevia.core.util.exceptions;

public interface IUserFriendlyException {
}
