/*
 * Represents a user record whose fields are named values, with derived behaviour added on top.
 * Initials fall back to ones built from the name or id, and the disabled state comes from the
 * login policy. Avatar uploads are validated, shrunk to a square thumbnail and stored as a
 * repository file in a per-user folder, while the record keeps only the file name. The avatar URL
 * is picked from that file, the system user image, a gravatar link or a default image.
 */
package com.cydevia.alm.projects.internal.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.graphics.ImageResizer;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HtmlConstants.ImgContentType;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.security.ILoginPolicy;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class User extends PObject implements IUser {

    private static final long serialVersionUID = -5381388121085167260L;

    /**
     * Both services are looked up once, when the class loads, and shared by all instances:
     * loginPolicy backs isDisabled, and repoService reads, writes and deletes avatar files.
     */
    private static ILoginPolicy loginPolicy = (ILoginPolicy) PlatformContext.getPlatform().lookupService(ILoginPolicy.class);
    private static IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    private static final int AVATAR_MAX_FILE_SIZE_KB = 50;
    /**
     * 50 KB, that is 51200 bytes, the largest upload accepted.
     */
    private static final int AVATAR_MAX_FILE_SIZE = AVATAR_MAX_FILE_SIZE_KB * 1024;
    private static final int AVATAR_SIZE = 50;

    public User(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public User(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    public User(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    public Text getDescription() {
        return (Text) getValue("description");
    }

    public String getEmail() {
        return (String) getValue("email");
    }

    @NotNull
    public String getId() {
        if (isPersisted()) {
            return this.getLocalId().getObjectName();
        }
        return (String) this.getValue("id");
    }

    public String getLoginName() {
        return getId();
    }

    public String getName() {
        return (String) getValue("name");
    }

    @NotNull
    public String getLabel() {
        if (isUnresolvable() || ObjectUtils.emptyString(getName())) {
            return getId();
        } else {
            return getName();
        }
    }

    public void setDescription(Text description) {
        setValue("description", description);
    }

    public void setEmail(String email) {
        setValue("email", email);
    }

    public void setName(String name) {
        setValue("name", name);
    }
    
    public boolean isDisabled()  {
        // A user counts as disabled whenever the login policy refuses a login for this id.
        return !loginPolicy.canLogin(getId());
    }
    
    public String getInitials() {
        return (String) getValue("initials");
    }

    /**
     * Overridden so that the "initials" key yields derived initials when none are stored, whether
     * it is read directly or through getInitials. Every other key goes straight to the superclass.
     */
    public Object getValue(String key) {
        if ("initials".equals(key)) {
            String initials = (String) super.getValue(key);
            if (ObjectUtils.emptyString(initials)) {
                initials = deriveInitials();
            }
            return initials;
        }
        return super.getValue(key);
    }
    
    /**
     * Takes the first character of each space-separated word of the name, or of the id when the
     * name is empty. For example, "Ada  Lovelace" gives "AL", and the empty part between the two
     * spaces is skipped.
     */
    private String deriveInitials() {
        String name = getName();
        if (ObjectUtils.emptyString(name)) {
            name = getId();
        }
        StringBuilder builder = new StringBuilder();
        if (name != null) {
            for (String part : name.split(" ")) {
                if (!part.isEmpty()) {
                    builder.append(part.charAt(0));
                }
            }
        }
        return builder.toString();
    }

    public void setInitials(String initials) {
        setValue("initials", initials);
    }

    /**
     * Checks in this order: a stored avatar file, the system user, gravatar when that system
     * property is true, and then the default image. The file URL carries the id, the file name and
     * the last revision, for example /cydevia/icons/avatar/u1/avatar.png?revision=42.
     */
    public String getAvatarURL() {
        if (hasAvatarFile()) {
            return new StringBuilder()
                .append("/cydevia/icons/avatar/")
                .append(this.getId())
                .append("/")
                .append(getAvatarFileName())
                .append("?revision=")
                .append(this.getLastRevision())
                .toString();
        } else if (isSystemUser()) {
            return "/cydevia/ria/images/avatar_system.png";
        } else if (Boolean.getBoolean("com.cydevia.alm.ui.gravatar.enabled")) {
            String gravatarUrlFormat = System.getProperty("com.cydevia.alm.ui.gravatar.url");
            return gravatarUrlFormat.replace("$emailHash$", getGravatarEmailHash());
        } else {
            return "/cydevia/ria/images/avatar.png";
        }
    }

    private boolean isSystemUser() {
        if (!this.isPersisted()) {
            return false;
        }
        ISecurityService securityService = getDataSvc().getSecurityService();
        String id = this.getLocalId().getObjectName();
        Subject systemUserSubject = securityService.getSystemUserSubject();
        return id.equals(securityService.getSubjectUser(systemUserSubject));
    }

    private String getGravatarEmailHash() {
        // Starts empty, so an unpersisted or unresolvable user, or one with no email, still gets a
        // hash. Any hashing failure is logged and yields an empty string.
        String email = "";
        if (isPersisted() && !isUnresolvable() && getEmail() != null) {
            email = getEmail().trim().toLowerCase();
        }
        try {
            return md5Hex(email);
        } catch (Exception ex) {
            Logger.getLogger(this).error(ex);
        }
        return "";
    }

    private static String md5Hex(String message) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return hex(md.digest(message.getBytes("UTF-8")));
    }

    private static String hex(byte[] array) {
        StringBuffer sb = new StringBuffer();
        for (byte element : array) {
            // OR-ing with 0x100 forces three hex digits, so the last two keep a leading zero. For
            // example, 0x0a becomes "10a" and then "0a", and -1 becomes "1ff" and then "ff".
            sb.append(Integer.toHexString((element & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }

    public void setAvatarFileData(String sourceFileName, InputStream data) {
        // Validation runs first, so a file of the wrong type or size throws before the old avatar
        // or the record is touched.
        data = validateAndAdjustAvatar(sourceFileName, data);
        String newAvatarFileName = new StringBuilder()
            .append("avatar.")
            .append(FileHelper.getExtension(sourceFileName)).toString();
        // The old file is deleted only when the name changes, because a file with the same name is
        // overwritten by setContent below.
        if (hasAvatarFile() && !newAvatarFileName.equals(getAvatarFileName())) {
            removeAvatarFile();
        }
        setValue("avatarFileName", null);
        setValue("avatarFileName", newAvatarFileName);
        // The record is saved with the new name before the content is written, and the file
        // location is built after that from the name and the current revision.
        save();
        ILocation avatarFileLocation = getAvatarFileLocation();
        IRepositoryConnection connection = repoService.getConnection(avatarFileLocation);
        connection.setContent(avatarFileLocation, data);
    }

    private InputStream validateAndAdjustAvatar(String sourceFileName, InputStream data) {
        try {
            ImgContentType imgType = validateFileType(sourceFileName);
            byte[] bytes = validateFileSize(data);
            return new ImageResizer().createSquareThumbnail(bytes, AVATAR_SIZE, imgType.getFormatName(), true);
        } catch (IOException err) {
            throw new RuntimeException(err);
        }
    }

    private ImgContentType validateFileType(String sourceFileName) {
        ImgContentType contentType = ImgContentType.fromFileName(sourceFileName);
        // Only JPEG, GIF and PNG are accepted, judged from the file name alone. Anything else,
        // including an unknown extension, raises a localized error meant for the user.
        if (contentType == null || (contentType != ImgContentType.JPEG && contentType != ImgContentType.GIF && contentType != ImgContentType.PNG)) {
            String msg = Localization.getString("core.user.avatarFileHasUnsupportedType", new String[] { ".jpg, .jpeg, .gif, .png" });
            throw new UserFriendlyRuntimeException(msg);
        }
        return contentType;
    }

    private byte[] validateFileSize(InputStream data) throws IOException {
        // read one byte beyond the limit so that oversized files can be detected
        byte[] bytes = StreamUtils.suckStream(data, true, AVATAR_MAX_FILE_SIZE + 1);
        // Reading stops at 51201 bytes, so a file of exactly 51200 bytes passes and anything
        // larger is rejected without the rest being read.
        if (bytes.length > AVATAR_MAX_FILE_SIZE) {
            String msg = Localization.getString("core.user.avatarFileTooBig", new String[] { AVATAR_MAX_FILE_SIZE_KB + "KB" });
            throw new UserFriendlyRuntimeException(msg);
        }
        return bytes;
    }

    public boolean hasAvatarFile() {
        // Needs read permission on this user and a non-empty file name. getAvatarFileName returns
        // null for a name that escapes the folder, so such a name counts as no avatar.
        if (can().read() && !ObjectUtils.emptyString(getAvatarFileName())) {
            return true;
        }
        return false;
    }

    public void removeAvatarFile() {
        ILocation avatarFileLocation = getAvatarFileLocation();
        IRepositoryConnection connection = repoService.getConnection(avatarFileLocation);
        // Deletes the repository file only if it exists, then clears the name and saves, so a call
        // made without a file still clears the record.
        if (connection.exists(avatarFileLocation)) {
            connection.delete(avatarFileLocation);
        }
        setValue("avatarFileName", null);
        save();
    }

    @NotNull
    private String getAvatarBasePath() {
        return new StringBuilder()
            .append("/.cydevia/user-management/users/")
            .append(this.getId())
            .append("/").toString();
    }

    private ILocation getAvatarFileLocation() {
        return Location.getLocation("default", getAvatarBasePath() + getAvatarFileName(), this.getRevision());
    }

    public InputStream getAvatarFileData() {
        if (hasAvatarFile()) {
            ILocation avatarFileLocation = getAvatarFileLocation();
            IRepositoryConnection connection = repoService.getConnection(avatarFileLocation);
            return connection.getContent(avatarFileLocation);
        } else {
            return null;
        }
    }

    private String getAvatarFileName() {
        String value = (String) getValue("avatarFileName");
        if (value == null) {
            return null;
        }
        try {
            // Backslashes become slashes first, so names written with either separator are checked
            // the same way. For example, "../other/avatar.png" normalizes to a path outside the
            // folder and is rejected. "." resolves to the folder itself, so it needs its own test.
            value = value.replace('\\', '/');
            // reject names that would escape the user's avatar folder
            Path uploadFolder = Paths.get(getAvatarBasePath());
            Path normalizedPath = uploadFolder.resolve(value).normalize();
            if (!normalizedPath.startsWith(uploadFolder) || value.equals(".")) {
                return null;
            }
        } catch (InvalidPathException ex) {
            Logger.getLogger(this).error("Wrong avatar file name: " + ex.getMessage(), ex);
            return null;
        }
        return value;
    }

    public boolean hasDisabledNotifications() {
        Boolean value = (Boolean) getValue("disabledNotifications");
        return value != null ? value.booleanValue() : false;
    }

    public void setDisabledNotifications(boolean disabled) {
        this.setValue("disabledNotifications", disabled);
    }

    public @Nullable Text getHomePageContent() {
        return (Text)getValue("homePageContent");
    }

    public void setHomePageContent(@Nullable Text value) {
        setValue("homePageContent", value);
    }

}
