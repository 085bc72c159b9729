/*
 * Stand-in for the outside DMS server (document management system) that DMSService talks to.
 * A small working replacement, kept in memory: folders and their content, documents with their
 * file and metadata, types with their metadata definitions, users and a bulk limit, served as
 * plain HTTP+JSON under /api with HTTP Basic auth.
 * Start: java dms.DMSServer [host] [port]   (defaults 127.0.0.1 8000, login admin / admin)
 */
package dms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class DMSServer {

    public static final String ROOT_ID = "root";

    /** A folder or a document. */
    private static class Item {
        String id;
        String name;
        String parentId;
        boolean folder;
        String typeId;
        Map<String, String> metadata = new LinkedHashMap<>();
        byte[] content;
        String contentType;
    }

    private static class Type {
        String id;
        String name;
        Map<String, String> metadata = new LinkedHashMap<>();
    }

    /** Thrown inside a handler to answer with an HTTP error status. */
    private static class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Type> types = new LinkedHashMap<>();
    private final Map<String, String> users = new LinkedHashMap<>();
    private final String authorization;
    private final int maxItemsBulkOperation;
    private final HttpServer server;
    private long nextId = 1;

    public DMSServer(String host, int port, String login, String password, int maxItemsBulkOperation) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.maxItemsBulkOperation = maxItemsBulkOperation;
        users.put(login, "Administrator");
        Item root = new Item();
        root.id = ROOT_ID;
        root.name = "";
        root.folder = true;
        items.put(ROOT_ID, root);
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/api/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        new DMSServer(host, port, "admin", "admin", 10).start();
        System.out.println("DMS stand-in listening on http://" + host + ":" + port);
    }

    public DMSServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"DMS\"");
                throw new Status(401, "Unauthorized");
            }
            String[] path = exchange.getRequestURI().getRawPath().substring("/api/".length()).split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            }
            route(exchange, exchange.getRequestMethod(), path);
        } catch (Status s) {
            send(exchange, s.code, "text/plain", s.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange ex, String method, String[] p) throws IOException, Status {
        String route = method + " " + p[0] + (p.length > 2 ? "/*/" + p[2] : p.length == 2 ? "/*" : "");
        switch (route) {
            case "GET ping":
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                return;
            case "GET limits":
                json(ex, 200, mapper.createObjectNode().put("maxItemsBulkOperation", maxItemsBulkOperation));
                return;
            case "GET types":
                ArrayNode typeList = mapper.createArrayNode();
                types.values().forEach(t -> typeList.add(typeJson(t)));
                json(ex, 200, typeList);
                return;
            case "POST types":
                Type type = new Type();
                type.name = requiredText(body(ex), "name");
                type.id = newId();
                types.put(type.id, type);
                json(ex, 201, typeJson(type));
                return;
            case "GET types/*/metadata":
                json(ex, 200, metadataJson(type(p[1])));
                return;
            case "POST types/*/metadata":
                Type target = type(p[1]);
                for (JsonNode def : body(ex)) {
                    String name = requiredText(def, "name");
                    target.metadata.putIfAbsent(name, def.path("datatype").asText("VARCHAR"));
                }
                json(ex, 200, metadataJson(target));
                return;
            case "GET users":
                ArrayNode userList = mapper.createArrayNode();
                users.forEach((login, name) -> userList.addObject().put("login", login).put("name", name));
                json(ex, 200, userList);
                return;
            case "GET folders/*/children":
                Item parent = item(p[1], true);
                ArrayNode children = mapper.createArrayNode();
                items.values().stream().filter(i -> parent.id.equals(i.parentId)).forEach(i -> children.add(itemJson(i)));
                json(ex, 200, children);
                return;
            case "POST folders":
                JsonNode folderBody = body(ex);
                Item folder = new Item();
                folder.folder = true;
                folder.parentId = item(folderBody.path("parentId").asText(ROOT_ID), true).id;
                folder.name = requiredText(folderBody, "name");
                folder.id = newId();
                items.put(folder.id, folder);
                json(ex, 201, itemJson(folder));
                return;
            case "PATCH items/*":
                Item renamed = item(p[1], null);
                if (ROOT_ID.equals(renamed.id)) {
                    throw new Status(400, "The root folder can't be renamed");
                }
                renamed.name = requiredText(body(ex), "name");
                json(ex, 200, itemJson(renamed));
                return;
            case "POST documents/*":
                if (!"move".equals(p[1])) {
                    break;
                }
                move(ex);
                return;
            case "POST documents":
                JsonNode docBody = body(ex);
                Item document = new Item();
                document.name = requiredText(docBody, "name");
                document.parentId = item(docBody.path("folderId").asText(ROOT_ID), true).id;
                setTypeAndMetadata(document, docBody);
                document.id = newId();
                items.put(document.id, document);
                json(ex, 201, itemJson(document));
                return;
            case "PATCH documents/*":
                Item updated = item(p[1], false);
                setTypeAndMetadata(updated, body(ex));
                json(ex, 200, itemJson(updated));
                return;
            case "DELETE documents/*":
                items.remove(item(p[1], false).id);
                send(ex, 204, null, null);
                return;
            case "GET documents/*/content":
                Item source = item(p[1], false);
                if (source.content == null) {
                    throw new Status(404, "Document " + source.id + " has no content");
                }
                send(ex, 200, source.contentType, source.content);
                return;
            case "PUT documents/*/content":
                Item stored = item(p[1], false);
                try (InputStream in = ex.getRequestBody()) {
                    stored.content = in.readAllBytes();
                }
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                stored.contentType = contentType != null ? contentType : "application/octet-stream";
                send(ex, 204, null, null);
                return;
            case "GET documents/*/pages":
                if (p.length == 4 && p[3].endsWith(".png")) {
                    send(ex, 200, "image/png", page(item(p[1], false), p[3].substring(0, p[3].length() - 4)));
                    return;
                }
                break;
            default:
                break;
        }
        throw new Status(404, "Unknown operation " + method + " " + String.join("/", p));
    }

    /** Moves all the listed documents into the target folder, or none of them. */
    private void move(HttpExchange ex) throws IOException, Status {
        JsonNode moveBody = body(ex);
        Item destination = item(requiredText(moveBody, "targetFolderId"), true);
        List<Item> documents = new ArrayList<>();
        for (JsonNode id : moveBody.path("ids")) {
            documents.add(item(id.asText(), false));
        }
        if (documents.size() > maxItemsBulkOperation) {
            throw new Status(413, "At most " + maxItemsBulkOperation + " documents can be moved at once");
        }
        documents.forEach(d -> d.parentId = destination.id);
        json(ex, 200, mapper.createObjectNode().put("moved", documents.size()));
    }

    /** Renders page n (0-based) of a PDF document as a PNG. */
    private byte[] page(Item document, String n) throws IOException, Status {
        int pageIndex;
        try {
            pageIndex = Integer.parseInt(n);
        } catch (NumberFormatException e) {
            throw new Status(404, "No page " + n);
        }
        if (document.content == null) {
            throw new Status(404, "Document " + document.id + " has no content");
        }
        try (PDDocument pdf = PDDocument.load(document.content)) {
            if (pageIndex < 0 || pageIndex >= pdf.getNumberOfPages()) {
                throw new Status(404, "No page " + n);
            }
            BufferedImage image = new PDFRenderer(pdf).renderImageWithDPI(pageIndex, 100);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
    }

    private void setTypeAndMetadata(Item document, JsonNode body) throws Status {
        if (body.hasNonNull("typeId")) {
            document.typeId = type(body.get("typeId").asText()).id;
        }
        Iterator<Map.Entry<String, JsonNode>> fields = body.path("metadata").fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            document.metadata.put(field.getKey(), field.getValue().isNull() ? "" : field.getValue().asText());
        }
    }

    private Item item(String id, Boolean folder) throws Status {
        Item item = items.get(id);
        if (item == null || (folder != null && item.folder != folder)) {
            throw new Status(404, (folder == null ? "Item " : folder ? "Folder " : "Document ") + id + " not found");
        }
        return item;
    }

    private Type type(String id) throws Status {
        Type type = types.get(id);
        if (type == null) {
            throw new Status(404, "Type " + id + " not found");
        }
        return type;
    }

    private String newId() {
        return Long.toString(nextId++);
    }

    private JsonNode body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return mapper.readTree(in.readAllBytes());
        }
    }

    private static String requiredText(JsonNode node, String field) throws Status {
        String value = node.path(field).asText("");
        if (value.isEmpty()) {
            throw new Status(400, "Missing " + field);
        }
        return value;
    }

    private ObjectNode typeJson(Type type) {
        return mapper.createObjectNode().put("id", type.id).put("name", type.name);
    }

    private ArrayNode metadataJson(Type type) {
        ArrayNode list = mapper.createArrayNode();
        type.metadata.forEach((name, datatype) -> list.addObject().put("name", name).put("datatype", datatype));
        return list;
    }

    private ObjectNode itemJson(Item item) {
        ObjectNode node = mapper.createObjectNode().put("kind", item.folder ? "folder" : "document")
                .put("id", item.id).put("name", item.name);
        if (item.folder) {
            return node.put("parentId", item.parentId);
        }
        node.put("folderId", item.parentId).put("typeId", item.typeId).put("contentType", item.contentType);
        node.set("metadata", mapper.valueToTree(item.metadata));
        return node;
    }

    private void json(HttpExchange ex, int code, JsonNode node) throws IOException {
        send(ex, code, "application/json", mapper.writeValueAsBytes(node));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
