package com.cydevia.alm.ui.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Container for keeping login id and password, shared between the client and server.
 */
public class UserCredentials implements Serializable, IsSerializable {

    /** Generated serial version UID. */
    private static final long serialVersionUID = 0L;

    /** Login. */
    private String login;

    /** Password, kept as an array rather than a single String. */
    private String[] password;

    /**
     * Constructor for GWT serialization.
     */
    public UserCredentials() {
    }

    /**
     * Create instance of UserCredentials with given login id and password.
     * 
     * @param loginId
     *            login id, non-null.
     * @param password
     *            password.
     * @throws NullPointerException
     *             if loginId is null.
     */
    public UserCredentials(String loginId, String[] password) {
        if (loginId == null) {
            throw new NullPointerException("Null login is not allowed.");
        }
        this.login = loginId;
        this.password = password;
    }

    /**
     * Get login id.
     * 
     * @return login id.
     */
    public String getLoginId() {
        return login;
    }

    /**
     * Get password.
     * 
     * @return array representing password, may be null.
     */
    public String[] getPassword() {
        return password;
    }

    /**
     * Both hash and equality use login and password contents; login is never null when built
     * through the two-argument constructor, but the no-argument constructor leaves it null, so
     * these throw on such an instance.
     */
    @Override
    public int hashCode() {
        // Arrays.hashCode compares element values and returns 0 for a null array, so two instances
        // holding equal password arrays hash alike.
        return this.login.hashCode() * 11 + Arrays.hashCode(this.password);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof UserCredentials) {
            UserCredentials that = (UserCredentials) obj;
            // Arrays.equals treats two null password arrays as equal and compares elements in
            // order.
            if (this.login.equals(that.login) && Arrays.equals(this.password, that.password)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
