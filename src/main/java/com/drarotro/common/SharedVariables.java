package com.drarotro.common;

import com.drarotro.common.utils.Configuration;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAOUtil;
import com.drarotro.easycapture.core.dao.licence.mongoImpl.LicencesInfoDAOmongoImpl;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.process.ProcessingFileInError;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.licence.LicenceService;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import play.Logger;

/**
 * Process-wide state shared by the web services, the actors and the schedulers: files in processing
 * or in error, server checks, machine id and the web-service clients counted by the licence.
 * Observers are told of changes through notifyObserversByUs.
 */
public class SharedVariables extends Observable {

    /** A client that has not called for this long is dropped and frees its licence slot. */
    private static final long CLIENT_TIMEOUT = TimeUnit.MINUTES.toMillis(30);
    private static final String CLIENT_ID_MAC = "HmacSHA256";

    private static final SharedVariables INSTANCE = new SharedVariables();

    private final Set<String> processingFiles = ConcurrentHashMap.newKeySet();
    private final Map<String, ProcessingFileInError> processingFilesInError = new ConcurrentHashMap<>();
    /** Registered clients by clientID; guarded by itself. */
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Object notifyLock = new Object();
    /** Signs the clientIDs made by getGeneratedID; new at each start. */
    private final byte[] clientIDKey = new byte[32];

    private volatile boolean jvm64;
    private volatile MongoDBStatus mongodbStatus = MongoDBStatus.DISCONNECTED;
    private volatile String uidcomputer;
    private volatile int nbDecimal;

    private SharedVariables() {
        new SecureRandom().nextBytes(clientIDKey);
    }

    public static SharedVariables getInstance() {
        return INSTANCE;
    }

    /**
     * A web-service client as the licence counts it.
     */
    public static final class Client {
        private final String clientID;
        private final String consoleID;
        private final User user;
        private volatile long lastAccess = System.currentTimeMillis();

        private Client(String pClientID, String pConsoleID, User pUser) {
            this.clientID = pClientID;
            this.consoleID = pConsoleID;
            this.user = pUser;
        }

        public String getClientID() {
            return clientID;
        }

        public String getConsoleID() {
            return consoleID;
        }

        public User getUser() {
            return user;
        }

        public long getLastAccess() {
            return lastAccess;
        }
    }

    /**
     * Drops the clients that have not called for CLIENT_TIMEOUT.
     */
    public static void cleanClientRegistered() {
        long limit = System.currentTimeMillis() - CLIENT_TIMEOUT;
        synchronized (INSTANCE.clients) {
            INSTANCE.clients.values().removeIf(client -> client.lastAccess < limit);
        }
    }

    /**
     * @return a clientID for that user and context: the same one at each call until the server restarts
     */
    public String getGeneratedID(User user, OBContext ctx) {
        String payload = ctx.name() + ":" + (user == null || user.getLogin() == null ? "" : user.getLogin());
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + encoder.encodeToString(sign(payload));
    }

    /**
     * @return true when clientID was made by getGeneratedID for this user
     */
    public boolean decryptAndVerifyClientID(String clientID, User user) {
        int dot = clientID.indexOf('.');
        if (dot < 0) {
            return false;
        }
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            String payload = new String(decoder.decode(clientID.substring(0, dot)), StandardCharsets.UTF_8);
            return MessageDigest.isEqual(sign(payload), decoder.decode(clientID.substring(dot + 1)))
                    && payload.substring(payload.indexOf(':') + 1).equals(user.getLogin());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private byte[] sign(String pPayload) {
        try {
            Mac mac = Mac.getInstance(CLIENT_ID_MAC);
            mac.init(new SecretKeySpec(clientIDKey, CLIENT_ID_MAC));
            return mac.doFinal(pPayload.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can not sign clientID", e);
        }
    }

    /**
     * The licence gate of the web services: checks the stored licence, then counts the client.
     */
    public LicenceResult increaseNbClient(String clientID, String consoleID, User user) {
        LicencesInfo licencesInfo;
        try {
            licencesInfo = new LicencesInfoDAOmongoImpl(MongoUtil.getAppMongoDatabase()).getLicencesInfo();
        } catch (UnknownHostException e) {
            Logger.error("Can not read licence", e);
            return LicenceResult.INVALID_LICENCE;
        }
        if (licencesInfo == null) {
            return LicenceResult.NO_LICENCE;
        }
        LicenceService.Terms terms = LicencesInfoDAOUtil.verify(licencesInfo);
        if (terms == null) {
            return LicenceResult.INVALID_LICENCE;
        }
        return registerClient(clientID, consoleID, user, terms.getMaxClients());
    }

    /**
     * A known client is refreshed, not counted again; a new one is counted while the licence allows.
     */
    LicenceResult registerClient(String clientID, String consoleID, User user, int maxClients) {
        synchronized (clients) {
            Client client = clients.get(clientID);
            if (client != null) {
                client.lastAccess = System.currentTimeMillis();
                return LicenceResult.OK;
            }
            if (clients.size() >= maxClients) {
                return LicenceResult.TOO_MANY_CONNECTION;
            }
            clients.put(clientID, new Client(clientID, consoleID, user));
            return LicenceResult.OK;
        }
    }

    public List<Client> getClients() {
        synchronized (clients) {
            return new ArrayList<>(clients.values());
        }
    }

    /**
     * @return false when no client had that clientID
     */
    public boolean unRegisterClient(String clientID) {
        synchronized (clients) {
            return clients.remove(clientID) != null;
        }
    }

    /**
     * Tells every observer of the change named by pKey.
     */
    public void notifyObserversByUs(String pKey) {
        synchronized (notifyLock) {
            setChanged();
            notifyObservers(pKey);
        }
    }

    public void initNbDecimal(Configuration conf) {
        nbDecimal = conf.getInt("app.nbDecimal", 2);
    }

    public int getNbDecimal() {
        return nbDecimal;
    }

    public boolean isJvm64() {
        return jvm64;
    }

    public void setJvm64(boolean pJvm64) {
        this.jvm64 = pJvm64;
    }

    public MongoDBStatus getMongodbStatus() {
        return mongodbStatus;
    }

    public void setMongodbStatus(MongoDBStatus pMongodbStatus) {
        this.mongodbStatus = pMongodbStatus;
    }

    public String getUidcomputer() {
        return uidcomputer;
    }

    public void setUidcomputer(String pUidcomputer) {
        this.uidcomputer = pUidcomputer;
    }

    /**
     * @return false when the file is already in processing
     */
    public boolean tryToRegisterProcessingFile(String absPath) {
        return processingFiles.add(absPath);
    }

    public void unRegisterProcessingFile(String absPath) {
        processingFiles.remove(absPath);
    }

    public int getNbProcessingFile() {
        return processingFiles.size();
    }

    /**
     * Keeps one entry per source path: a new one replaces the former.
     */
    public void registerProcessingFileInErrors(ProcessingFileInError pFileInError) {
        processingFilesInError.put(pFileInError.getSourcePath(), pFileInError);
    }

    public ProcessingFileInError getProcessingFileInErrorByPath(String absPath) {
        return processingFilesInError.get(absPath);
    }

    public void unRegisterProcessingFileInErrors(ProcessingFileInError pFileInError) {
        processingFilesInError.remove(pFileInError.getSourcePath());
    }

    /**
     * @return a copy, which callers may walk while they unregister entries
     */
    public List<ProcessingFileInError> getProcessingFileInErrors() {
        return new ArrayList<>(processingFilesInError.values());
    }
}
