package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.model.users.Rights.PageRight;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * A user of the web services. Only a hash of the password is kept.
 */
public class User {

    private static final int HASH_ITERATIONS = 10000;
    private static final int SALT_SIZE = 16;

    @MongoId
    @MongoObjectId
    private String id;
    private String login;
    /** "salt:hash" (PBKDF2), or empty: a user without a password can't log in. */
    private String password;
    /** Set on a DMS user whose login is also a local user's. */
    private boolean system;
    /** Names of the user's groups. */
    private List<String> groups = new ArrayList<>();
    /** The user's page rights, those of its groups added when it logs in. */
    private List<PageRight.PAGE_RIGHT> rights = new ArrayList<>();

    private User() {
    }

    public User(String pLogin, String pPassword) {
        this.login = pLogin;
        if (pPassword == null || pPassword.isEmpty()) {
            this.password = "";
        } else {
            byte[] salt = new byte[SALT_SIZE];
            new SecureRandom().nextBytes(salt);
            this.password = Base64.getEncoder().encodeToString(salt) + ":" + hash(pPassword, salt);
        }
    }

    public String getLogin() {
        return login;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean pSystem) {
        this.system = pSystem;
    }

    public List<String> getGroups() {
        return groups;
    }

    public List<PageRight.PAGE_RIGHT> getRights() {
        return rights;
    }

    public boolean canAccessPage(PageRight.PAGE_RIGHT pPage) {
        return rights.contains(pPage);
    }

    /**
     * @return true when pPassword is the user's password
     */
    public boolean checkPassword(String pPassword) {
        int sep = password == null ? -1 : password.indexOf(':');
        if (sep < 0 || pPassword == null || pPassword.isEmpty()) {
            return false;
        }
        String expected = hash(pPassword, Base64.getDecoder().decode(password.substring(0, sep)));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), password.substring(sep + 1).getBytes(StandardCharsets.US_ASCII));
    }

    private static String hash(String pPassword, byte[] pSalt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pPassword.toCharArray(), pSalt, HASH_ITERATIONS, 256);
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can not hash password", e);
        }
    }
}
