/*
 * Talks to a document management system over HTTP with JSON bodies. Each remote call goes through
 * request, which builds the URL from the current DMSConfig, adds a Basic authorization header and
 * turns any non-2xx answer into an IOException. json wraps request to send and parse JSON. A
 * configuration must first be set by initDMSConfig, directly or through saveDMSConfig with apply;
 * until then every remote call fails with "DMS not configured". Most public methods log the
 * IOException and return an empty list, null or false, while pushMetadata and sendFileToDMS let it
 * propagate.
 */
package com.drarotro.easycapture.core.services.dms;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.output.dms.CaptureToDMS;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.DMSType;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.template.DocumentType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import play.Logger;

/**
 * Client of the DMS: plain HTTP+JSON under protocol + address + ":" + port + "/api", with HTTP
 * Basic auth from the DMSConfig login and password. The root folder's id is "root".
 */
@Singleton
public class DMSService implements IDMSService {

    /**
     * folderId substitutes this id when a folder is null or has no id, so a missing parent or
     * folder means the root.
     */
    private static final String ROOT_FOLDER = "root";
    /** Used when the DMS does not tell its bulk limit. */
    private static final int DEFAULT_MAX_ITEMS_BULK_OPERATION = 10;

    private final DMSConfigDAO dmsConfigDAO;
    /**
     * A single client is shared by all calls; a connection attempt gives up after 3 seconds, while
     * each request carries its own 30-second timeout set in request.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * volatile makes a configuration swapped by initDMSConfig visible to other threads; methods
     * copy it into a local once, so one call uses a single configuration throughout.
     */
    private volatile DMSConfig dmsConfig;
    /** Bulk limit read from the DMS, 0 until read. */
    private volatile int maxItemsBulkOperation;

    @Inject
    public DMSService(DMSConfigDAO pDMSConfigDAO) {
        dmsConfigDAO = pDMSConfigDAO;
    }

    @Override
    public void initDMSConfig(DMSConfig pDMSConfig) {
        dmsConfig = pDMSConfig;
        // Resetting to 0 makes the next getMaxItemsBulkOperation read the limit again from the
        // newly configured DMS.
        maxItemsBulkOperation = 0;
    }

    @Override
    public boolean checkConnexion() {
        try {
            // A 2xx answer to /ping counts as connected; any IOException gives false, including a
            // missing configuration, a bad address or a non-2xx answer.
            request("GET", "/ping", HttpRequest.BodyPublishers.noBody(), null);
            return true;
        } catch (IOException e) {
            Logger.warn("DMS connexion failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public DMSConfig getDBDMSConfig() {
        return dmsConfigDAO.getDMSConfig();
    }

    @Override
    public void saveDMSConfig(DMSConfig pDMSConfig, boolean apply) {
        // The configuration is stored in every case; only with apply does the running service
        // switch to it.
        dmsConfigDAO.save(pDMSConfig);
        if (apply) {
            initDMSConfig(pDMSConfig);
        }
    }

    @Override
    public List<DMSType> getDMSTypes() {
        List<DMSType> types = new ArrayList<>();
        try {
            // Iterating the answer yields its elements, and an empty answer yields none; a missing
            // "id" or "name" reads as an empty string through path and asText.
            for (JsonNode type : json("GET", "/types", null)) {
                types.add(new DMSType(type.path("id").asText(), type.path("name").asText(), null));
            }
        } catch (IOException e) {
            Logger.error("Can't read the DMS types", e);
        }
        return types;
    }

    @Override
    public String createType(String name) {
        try {
            // get returns null when the answer has no "id", so the resulting NullPointerException
            // is caught as a RuntimeException and gives null, like a failed call.
            return json("POST", "/types", mapper.createObjectNode().put("name", name)).get("id").asText();
        } catch (IOException | RuntimeException e) {
            Logger.error("Can't create the DMS type " + name, e);
            return null;
        }
    }

    @Override
    public List<CaptureToDMS> pushMetadata(List<DocIndexExtractor> docIndexExtractors, DocumentType documentType) throws IOException {
        DMSConfig config = dmsConfig;
        // Without a configuration, or with no DMS type mapped to the document type, the method
        // fails before sending anything.
        DMSType dmsType = config != null ? config.getDmsType(documentType) : null;
        if (dmsType == null) {
            throw new IOException("No DMS type chosen for " + documentType);
        }
        List<CaptureToDMS> captureToDMSes = new ArrayList<>();
        ArrayNode definitions = mapper.createArrayNode();
        for (DocIndexExtractor extractor : docIndexExtractors) {
            // Extractors without a type are declared as VARCHAR, and the extractor id serves both
            // as the DMS metadata name and as the capture field id.
            DocIndexType type = extractor.getType() != null ? extractor.getType() : DocIndexType.VARCHAR;
            definitions.addObject().put("name", extractor.getId()).put("datatype", type.name());
            captureToDMSes.add(new CaptureToDMS(extractor.getId(), extractor.getId(), type, documentType));
        }
        // All definitions go in one request after the loop; if it fails, the exception propagates
        // and the built list is not returned.
        json("POST", "/types/" + segment(dmsType.getId()) + "/metadata", definitions);
        return captureToDMSes;
    }

    @Override
    public List<CaptureToDMS> getMetadatas(String idType, DocumentType documentType) {
        try {
            DMSConfig config = dmsConfig;
            List<CaptureToDMS> captureToDMSes = new ArrayList<>();
            for (JsonNode definition : json("GET", "/types/" + segment(idType) + "/metadata", null)) {
                String name = definition.path("name").asText();
                // datatype maps an unknown or missing datatype name to VARCHAR, so one odd
                // definition does not stop the listing.
                CaptureToDMS captureToDMS = new CaptureToDMS(null, name, datatype(definition.path("datatype").asText()), documentType);
                // A metadata already bound keeps its capture field.
                if (config != null && config.getCaptureToDMSes() != null) {
                    config.getCaptureToDMSes().stream()
                            .filter(c -> c.getDocumentType() == documentType && name.equals(c.getNameDMSMetadata()))
                            .findFirst().ifPresent(c -> captureToDMS.setIdCaptureField(c.getIdCaptureField()));
                }
                captureToDMSes.add(captureToDMS);
            }
            return captureToDMSes;
        } catch (IOException e) {
            Logger.error("Can't read the metadata of the DMS type " + idType, e);
            // A failed read gives null here, unlike the empty lists returned by the other readers.
            return null;
        }
    }

    @Override
    public List<User> getDMSUsers() {
        List<User> users = new ArrayList<>();
        try {
            for (JsonNode user : json("GET", "/users", null)) {
                // Only the login is read from each DMS user; the second constructor argument is an
                // empty string.
                users.add(new User(user.path("login").asText(), ""));
            }
        } catch (IOException e) {
            Logger.error("Can't read the DMS users", e);
        }
        return users;
    }

    @Override
    public List<DMSItem> getContentOfDMSFolder(DMSFolder dmsFolder) {
        List<DMSItem> items = new ArrayList<>();
        try {
            // A null folder, or one with a null or empty id, lists the root folder.
            for (JsonNode item : json("GET", "/folders/" + segment(folderId(dmsFolder)) + "/children", null)) {
                items.add(toItem(item));
            }
        } catch (IOException e) {
            Logger.error("Can't read the content of the DMS folder " + folderId(dmsFolder), e);
        }
        return items;
    }

    @Override
    public DMSFolder createFolder(DMSFolder parent, String name, User user) {
        try {
            ObjectNode body = mapper.createObjectNode().put("parentId", folderId(parent)).put("name", name);
            // toItem picks the class from "kind"; an answer that is not a folder makes the cast
            // throw ClassCastException, which is caught below and gives null.
            return (DMSFolder) toItem(json("POST", "/folders", body));
        } catch (IOException | RuntimeException e) {
            Logger.error("Can't create the DMS folder " + name, e);
            return null;
        }
    }

    @Override
    public DMSItem renameDMSItem(DMSItem item, String newName, User user) {
        try {
            return toItem(json("PATCH", "/items/" + segment(item.getIDDMS()), mapper.createObjectNode().put("name", newName)));
        } catch (IOException | RuntimeException e) {
            Logger.error("Can't rename the DMS item " + item.getIDDMS(), e);
            return null;
        }
    }

    @Override
    public int getMaxItemsBulkOperation() {
        // The limit is read once per configuration. A failed read, or an answer below 1, leaves
        // the field at 0, so the next call tries again; for example, a missing field reads as 0
        // through asInt and the method returns 10.
        if (maxItemsBulkOperation < 1) {
            try {
                maxItemsBulkOperation = json("GET", "/limits", null).path("maxItemsBulkOperation").asInt();
            } catch (IOException e) {
                Logger.warn("Can't read the DMS bulk limit: " + e.getMessage());
            }
        }
        return maxItemsBulkOperation >= 1 ? maxItemsBulkOperation : DEFAULT_MAX_ITEMS_BULK_OPERATION;
    }

    @Override
    public boolean moveFiles(DMSFolder destination, List<DMSDocument> documents) {
        // Without a destination id, no request is sent and the method returns false.
        if (destination == null || destination.getIDDMS() == null) {
            return false;
        }
        ObjectNode body = mapper.createObjectNode().put("targetFolderId", destination.getIDDMS());
        ArrayNode ids = body.putArray("ids");
        // The ids of all the given documents go in a single request body.
        documents.forEach(d -> ids.add(d.getIDDMS()));
        try {
            json("POST", "/documents/move", body);
            return true;
        } catch (IOException e) {
            Logger.error("Can't move the documents to the DMS folder " + destination.getIDDMS(), e);
            return false;
        }
    }

    @Override
    public File getFileFromDMS(DMSDocument dmsDocument) {
        try {
            byte[] content = request("GET", "/documents/" + segment(dmsDocument.getIDDMS()) + "/content", HttpRequest.BodyPublishers.noBody(), null).body();
            // Only the last path component of the name is kept, so the file lands directly in its
            // temp folder. Without a name, the DMS id is used as the file name.
            String name = dmsDocument.getName() != null ? new File(dmsDocument.getName()).getName() : dmsDocument.getIDDMS();
            // This only normalises the extension's case: "Scan.PDF" becomes "Scan.pdf".
            if (name.toLowerCase().endsWith(".pdf")) {
                name = name.substring(0, name.length() - 4) + ".pdf";
            }
            // A folder of its own keeps the document's name and makes the path unique.
            File folder = Files.createTempDirectory("capture_dms_").toFile();
            folder.deleteOnExit();
            File file = new File(folder, name);
            Files.write(file.toPath(), content);
            return file;
        } catch (IOException e) {
            Logger.error("Can't download the DMS document " + dmsDocument.getIDDMS(), e);
            return null;
        }
    }

    @Override
    public DocumentFile getPageImg(DocumentBean bean, String page) {
        String idDMSDocument = bean.getDMSOutput().getIdDMSDocument();
        try {
            // The page is encoded as its own path segment before ".png" is appended. For id "abc"
            // and page "2", this requests /documents/abc/pages/2.png and names the file
            // "abc_2.png".
            byte[] png = request("GET", "/documents/" + segment(idDMSDocument) + "/pages/" + segment(page) + ".png", HttpRequest.BodyPublishers.noBody(), null).body();
            DocumentFile documentFile = new DocumentFile();
            documentFile.setContent(new ByteArrayInputStream(png));
            documentFile.setFilename(idDMSDocument + "_" + page + ".png");
            documentFile.setContentType("image/png");
            return documentFile;
        } catch (IOException e) {
            Logger.error("Can't get page " + page + " of the DMS document " + idDMSDocument, e);
            return null;
        }
    }

    @Override
    public void deleteDocument(DocumentBean bean) {
        DocumentOutputDMS output = bean.getDMSOutput();
        // Nothing is deleted when the bean never reached the DMS, and failures are only logged.
        if (output == null || output.getIdDMSDocument() == null) {
            return;
        }
        try {
            request("DELETE", "/documents/" + segment(output.getIdDMSDocument()), HttpRequest.BodyPublishers.noBody(), null);
        } catch (IOException e) {
            Logger.error("Can't delete the DMS document " + output.getIdDMSDocument(), e);
        }
    }

    @Override
    public boolean sendFileToDMS(File file, DocumentBean bean, Map<String, String> metadata) throws IOException {
        DMSConfig config = dmsConfig;
        DMSType dmsType = config != null ? config.getDmsType(bean.getDocumentType()) : null;
        ObjectNode body = mapper.createObjectNode();
        // When no type is mapped, typeId is left out of the body.
        if (dmsType != null) {
            body.put("typeId", dmsType.getId());
        }
        body.set("metadata", mapper.valueToTree(metadata));

        DocumentOutputDMS output = bean.getDMSOutput();
        String idDMSDocument;
        if (output != null && output.getIdDMSDocument() != null) {
            // The document came from the DMS, or was sent before: it is updated.
            idDMSDocument = output.getIdDMSDocument();
            // This update sends only the type and metadata, so the name the DMS holds is left as
            // it is.
            json("PATCH", "/documents/" + segment(idDMSDocument), body);
        } else {
            // A new document needs a file; without one, nothing is created and the method returns
            // false.
            if (file == null) {
                return false;
            }
            body.put("name", bean.getFilename() != null ? bean.getFilename() : file.getName());
            // A missing "id" in the answer reads as an empty string, which is then stored on the
            // bean and used for the content upload.
            idDMSDocument = json("POST", "/documents", body).path("id").asText();
            // Recording the new id on the bean makes a later call take the update branch instead
            // of creating a second document.
            bean.setOutput(new DocumentOutputDMS("DMS", DocumentOutput.STATE.SENT, idDMSDocument));
        }
        if (file != null) {
            // The content is uploaded after the metadata and labelled application/pdf whatever the
            // file's extension. If the upload fails, the document created above already exists and
            // the bean already holds its id.
            request("PUT", "/documents/" + segment(idDMSDocument) + "/content", HttpRequest.BodyPublishers.ofFile(file.toPath()), "application/pdf");
        }
        return true;
    }

    /**
     * Sends a request to the DMS and returns its answer; an answer other than 2xx is an
     * IOException.
     */
    private HttpResponse<byte[]> request(String method, String path, HttpRequest.BodyPublisher body, String contentType) throws IOException {
        DMSConfig config = dmsConfig;
        if (config == null) {
            throw new IOException("DMS not configured");
        }
        String protocol = config.getProtocol() != null ? config.getProtocol() : "http://";
        if (!protocol.endsWith("://")) {
            protocol += "://";
        }
        // Login and password are joined with ":" and Base64-encoded from UTF-8 for the Basic
        // header.
        String account = config.getLogin() + ":" + config.getPassword();
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(protocol + config.getAddress() + ":" + config.getPort() + "/api" + path))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)))
                    .method(method, body);
            if (contentType != null) {
                builder.header("Content-Type", contentType);
            }
            HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
            // Integer division keeps the status class: 204 gives 2 and passes, while 302 or 404
            // give 3 or 4 and raise an IOException carrying the answer's body text.
            if (response.statusCode() / 100 != 2) {
                throw new IOException("DMS answered " + response.statusCode() + " to " + method + " " + path + ": "
                        + new String(response.body(), StandardCharsets.UTF_8));
            }
            return response;
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad DMS address", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing, so code further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * Sends a JSON body (or none) and reads the JSON answer.
     */
    private JsonNode json(String method, String path, JsonNode body) throws IOException {
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(body));
        byte[] answer = request(method, path, publisher, body == null ? null : "application/json").body();
        // An empty answer, such as a 204, becomes a MissingNode, which iterates as empty and whose
        // path reads give defaults.
        return answer.length == 0 ? MissingNode.getInstance() : mapper.readTree(answer);
    }

    private static String segment(String value) {
        // URLEncoder uses form encoding, which turns a space into "+"; replacing it with %20 suits
        // a URL path, so "my doc" becomes "my%20doc". A null value is encoded as the text "null"
        // through String.valueOf.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String folderId(DMSFolder folder) {
        return folder == null || folder.getIDDMS() == null || folder.getIDDMS().isEmpty() ? ROOT_FOLDER : folder.getIDDMS();
    }

    private static DocIndexType datatype(String name) {
        try {
            return DocIndexType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return DocIndexType.VARCHAR;
        }
    }

    private static DMSItem toItem(JsonNode node) {
        // Any kind other than "folder", a missing kind included, produces a document.
        DMSItem item = "folder".equals(node.path("kind").asText()) ? new DMSFolder() : new DMSDocument();
        item.setIDDMS(node.path("id").asText());
        // asText(null) leaves the name null when the field is absent, whereas a missing id becomes
        // an empty string.
        item.setName(node.path("name").asText(null));
        return item;
    }
}
