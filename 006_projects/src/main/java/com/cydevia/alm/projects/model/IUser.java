/*
 * Persistent user record with identity, contact details, description, initials, avatar file,
 * notification switch and home page content. The KEY_ constants name the stored properties that
 * the getters and setters read and write.
 */
package com.cydevia.alm.projects.model;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPObject;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IUser extends IPObject{

    public static final String PROTO = "User";
    
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_INITIALS = "initials";
    public static final String KEY_AVATAR_FILE_NAME = "avatarFileName";
    public static final String KEY_DISABLED_NOTIFICATIONS = "disabledNotifications";
    public static final String KEY_HOMEPAGECONTENT = "homePageContent";

    /**
     * Unmodifiable, raw-typed set holding exactly two keys, the avatar file name and home page
     * content, so add or remove calls throw UnsupportedOperationException.
     */
    public static final Set DIFF_IGNORED_FIELDS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
        KEY_AVATAR_FILE_NAME, 
        KEY_HOMEPAGECONTENT, 
    })));
    
    @NotNull
    public String getId();
    
    public String getLoginName();
    
    public String getName();
    
    /**
     * Non-null label, unlike getName, which carries no null guarantee.
     */
    @NotNull
    public String getLabel();
    
    public void setName(String name);
    
    public String getEmail();

    public void setEmail(String email);
    
    public Text getDescription();
    
    public void setDescription(Text text);

    public String getInitials();

    public void setInitials(String initials);
    
    public boolean isDisabled();
    
    public String getAvatarURL();

    /**
     * The avatar is supplied as a file name together with its content stream, and the interface
     * allows it to be read back, checked for or removed.
     */
    public void setAvatarFileData(String filename, InputStream inputStream);
    
    public boolean hasAvatarFile();
    
    public void removeAvatarFile();

    public InputStream getAvatarFileData();

    public boolean hasDisabledNotifications();
    
    public void setDisabledNotifications(boolean disabled);
    
    /**
     * Home page content may be null, and the setter accepts null as well.
     */
    @Nullable
    public Text getHomePageContent();
    
    public void setHomePageContent(@Nullable Text text);
    
    
}
