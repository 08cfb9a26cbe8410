// Stand-in for the app's servers (messaging, presence, rooms and the sign-in service), which can't be had here:
// an in-memory backend over HTTP on 127.0.0.1, its state seeded from seed.json, answering from that state and the request.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.UUID;

public class BackendStandIn {

    private final HttpServer server;
    private final JsonObject state;
    /** Folder of the logo files the server hands out. */
    private final java.io.File imageDir;
    /** Issued login tokens: token to {user, expiresAt}. */
    private final Map<String, JsonObject> tokens = new HashMap<>();
    /** Users with a server session, opened by /login. */
    private final Set<String> sessions = new HashSet<>();

    /** Starts the backend on 127.0.0.1 at the port given (0 = a free one), seeded from the JSON file. */
    public BackendStandIn(String seedFile, int port) throws IOException {
        state = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        imageDir = new java.io.File(Paths.get(seedFile).toAbsolutePath().getParent().toFile(), "images");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> form = post && !body.startsWith("{") ? parse(body) : query;
        JsonObject users = state.getAsJsonObject("users");
        switch (post + " " + path) {
            case "true /signin": {
                // The sign-in stand-in accepts the credentials it is given and hands back a token.
                String user = form.get("username");
                if (isEmpty(user) || isEmpty(form.get("password"))) {
                    send(exchange, 400, error("username and password required"));
                    return;
                }
                if (!users.has(user)) {
                    JsonObject created = new JsonObject();
                    JsonObject profile = new JsonObject();
                    profile.addProperty("userId", user.split("@")[0]);
                    profile.addProperty("impId", user);
                    created.add("profile", profile);
                    users.add(user, created);
                }
                users.getAsJsonObject(user).addProperty("password", form.get("password"));
                JsonObject token = new JsonObject();
                token.addProperty("token", UUID.randomUUID().toString());
                token.addProperty("user", user);
                token.addProperty("expiresAt", System.currentTimeMillis() + state.get("tokenLifetimeHours").getAsLong() * 3600_000L);
                tokens.put(token.get("token").getAsString(), token);
                send(exchange, 200, token);
                return;
            }
            case "true /login": {
                JsonObject token = tokens.get(form.get("token"));
                boolean valid = token != null && token.get("user").getAsString().equals(form.get("username"))
                        && token.get("expiresAt").getAsLong() > System.currentTimeMillis();
                if (valid) {
                    sessions.add(form.get("username"));
                    token = token.deepCopy();
                    token.add("profile", users.getAsJsonObject(form.get("username")).get("profile"));
                }
                send(exchange, valid ? 200 : 401, valid ? token : error("invalid token"));
                return;
            }
            case "true /password": {
                String user = userOf(form.get("token"));
                if (user == null || isEmpty(form.get("password"))) {
                    send(exchange, 401, error("not signed in"));
                    return;
                }
                users.getAsJsonObject(user).addProperty("password", form.get("password"));
                send(exchange, 200, new JsonObject());
                return;
            }
            case "false /profile": {
                JsonObject user = users.getAsJsonObject(query.get("user"));
                send(exchange, user == null ? 404 : 200, user == null ? error("no such user") : user.get("profile"));
                return;
            }
            case "false /messages": {
                long since = query.containsKey("since") ? Long.parseLong(query.get("since")) : 0L;
                JsonArray found = new JsonArray();
                for (JsonElement m : state.getAsJsonArray("messages")) {
                    JsonObject message = m.getAsJsonObject();
                    String user = query.get("user");
                    // the user's own messages and those of the groups the user is a member of
                    JsonObject member = new JsonObject();
                    member.addProperty("jid", user);
                    boolean inGroup = message.has("memberList") && message.getAsJsonArray("memberList").contains(member);
                    if ((user.equals(message.get("to").getAsString()) || user.equals(message.get("from").getAsString()) || inGroup)
                            && message.get("createdTs").getAsLong() > since) {
                        // A chat's window and contact are the other party, as the asking user sees it.
                        JsonObject seen = message.deepCopy();
                        if (message.has("type") && "chat".equals(message.get("type").getAsString())) {
                            String other = user.equals(message.get("from").getAsString()) ? message.get("to").getAsString()
                                    : message.get("from").getAsString();
                            seen.addProperty("windowId", other);
                            seen.addProperty("contactId", other);
                        }
                        found.add(seen);
                    }
                }
                JsonObject result = new JsonObject();
                result.add("messages", found);
                // the notifications held for the user are handed out once, with the next fetch
                JsonElement held = state.getAsJsonObject("notifications").remove(query.get("user"));
                result.add("notifications", held == null ? new JsonArray() : held);
                send(exchange, 200, result);
                return;
            }
            case "true /messages": {
                JsonObject message = new JsonParser().parse(body).getAsJsonObject();
                JsonObject stored = message.has("message") ? message.getAsJsonObject("message") : message;
                if (!stored.has("msgId")) {
                    stored.addProperty("msgId", UUID.randomUUID().toString());
                }
                stored.addProperty("createdTs", System.currentTimeMillis());
                state.getAsJsonArray("messages").add(stored);
                send(exchange, 200, stored);
                return;
            }
            case "false /presence":
            case "true /presence": {
                String user = form.get("user");
                if (post) {
                    state.getAsJsonObject("presence").addProperty(user, form.get("state"));
                }
                JsonObject result = new JsonObject();
                result.addProperty("user", user);
                JsonElement presence = state.getAsJsonObject("presence").get(user);
                result.addProperty("state", presence == null ? "offline" : presence.getAsString());
                send(exchange, 200, result);
                return;
            }
            case "false /rooms": {
                if (!sessions.contains(query.get("user"))) {
                    send(exchange, 401, error("no session"));
                    return;
                }
                // The room's owner: the user id asked for, else the user of the IM address asked for.
                JsonObject account = users.getAsJsonObject(query.get("impId"));
                String owner = query.containsKey("userId") || account == null ? query.get("userId")
                        : account.getAsJsonObject("profile").get("userId").getAsString();
                JsonElement room = state.getAsJsonObject("rooms").get(owner);
                send(exchange, room == null ? 404 : 200, room == null ? error("no room") : room);
                return;
            }
            case "false /calls":
            case "true /calls": {
                // The user's call account: voicemail, pullable call, own room number, forward and DND settings, history.
                JsonObject account = state.getAsJsonObject("calls").getAsJsonObject(form.get("user"));
                if (account == null || post && isEmpty(form.get("key"))) {
                    send(exchange, 404, error("no call account"));
                    return;
                }
                if (post) {
                    account.addProperty(form.get("key"), form.get("value"));
                }
                send(exchange, 200, account);
                return;
            }
            case "false /directory": {
                // Entries whose name or address holds the text (case ignored); no text: all of them.
                String text = query.getOrDefault("q", "").toLowerCase();
                JsonArray found = new JsonArray();
                for (JsonElement e : state.getAsJsonArray("directory")) {
                    JsonObject entry = e.getAsJsonObject();
                    String words = entry.get("firstName").getAsString() + " " + entry.get("lastName").getAsString()
                            + " " + entry.get("jid").getAsString();
                    if (words.toLowerCase().contains(text)) {
                        found.add(entry);
                    }
                }
                send(exchange, 200, found);
                return;
            }
            case "false /favorites": {
                JsonElement jids = state.getAsJsonObject("favorites").get(query.get("user"));
                send(exchange, 200, entries(jids == null ? new JsonArray() : jids.getAsJsonArray()));
                return;
            }
            case "false /groups": {
                // The user's groups (id and name); with a group id, the directory entries of its members.
                JsonElement groups = state.getAsJsonObject("groups").get(query.get("user"));
                JsonArray found = new JsonArray();
                for (JsonElement g : groups == null ? new JsonArray() : groups.getAsJsonArray()) {
                    JsonObject group = g.getAsJsonObject();
                    if (!query.containsKey("group")) {
                        JsonObject info = new JsonObject();
                        info.add("id", group.get("id"));
                        info.add("name", group.get("name"));
                        found.add(info);
                    } else if (group.get("id").getAsString().equals(query.get("group"))) {
                        found = entries(group.getAsJsonArray("members"));
                    }
                }
                send(exchange, 200, found);
                return;
            }
            case "false /participants":
            case "true /participants": {
                // join=true adds the user to the room (and drops an invitation to it), join=false removes the user
                JsonObject rooms = state.getAsJsonObject("participants");
                String room = form.get("room");
                if (!rooms.has(room)) {
                    rooms.add(room, new JsonArray());
                }
                JsonArray members = rooms.getAsJsonArray(room);
                if (post) {
                    members.remove(new com.google.gson.JsonPrimitive(form.get("user")));
                    if ("true".equals(form.get("join"))) {
                        members.add(form.get("user"));
                    }
                    invitesOf(form.get("user")).remove(new com.google.gson.JsonPrimitive(room));
                }
                JsonObject result = new JsonObject();
                result.add("participants", members);
                send(exchange, 200, result);
                return;
            }
            case "false /invites":
            case "true /invites": {
                // POST declines the invitation to the room
                if (post) {
                    invitesOf(form.get("user")).remove(new com.google.gson.JsonPrimitive(form.get("room")));
                }
                JsonObject result = new JsonObject();
                result.add("invites", invitesOf(form.get("user")));
                send(exchange, 200, result);
                return;
            }
            case "false /config": {
                // The account's configuration; the landing link's %(Tag)s are filled in by the app.
                JsonElement config = state.getAsJsonObject("config").get(query.get("user"));
                send(exchange, config == null ? 404 : 200, config == null ? error("no config") : config);
                return;
            }
            case "false /branding": {
                // Branding with the logo location and XSI endpoint made absolute against this server.
                JsonObject branding = state.getAsJsonObject("branding").deepCopy();
                JsonObject images = branding.getAsJsonObject("branding").getAsJsonObject("images");
                images.addProperty("src", getBaseUrl() + images.get("src").getAsString());
                branding.addProperty("xsiEndpointUrl", getBaseUrl() + branding.get("xsiEndpointUrl").getAsString());
                send(exchange, 200, branding);
                return;
            }
            case "true /token": {
                // A fresh login token for the user of a valid one.
                String user = userOf(form.get("token"));
                if (user == null) {
                    send(exchange, 401, error("not signed in"));
                    return;
                }
                JsonObject token = tokens.get(form.get("token")).deepCopy();
                token.addProperty("token", UUID.randomUUID().toString());
                tokens.put(token.get("token").getAsString(), token);
                send(exchange, 200, token);
                return;
            }
            case "false /callsettings":
            case "true /callsettings": {
                // The user's BroadWorks call settings: the call-from number and the Anywhere locations.
                JsonObject all = state.getAsJsonObject("callSettings");
                String user = form.get("user");
                if (!all.has(user)) {
                    JsonObject created = new JsonObject();
                    created.addProperty("callFrom", "");
                    created.add("locations", new JsonArray());
                    all.add(user, created);
                }
                JsonObject settings = all.getAsJsonObject(user);
                if (post && form.containsKey("callFrom")) {
                    settings.addProperty("callFrom", form.get("callFrom"));
                } else if (post && !isEmpty(form.get("phoneNumber"))) {
                    JsonObject location = null;
                    for (JsonElement l : settings.getAsJsonArray("locations")) {
                        if (l.getAsJsonObject().get("phoneNumber").getAsString().equals(form.get("phoneNumber"))) {
                            location = l.getAsJsonObject();
                        }
                    }
                    if (location == null) {
                        location = new JsonObject();
                        location.addProperty("phoneNumber", form.get("phoneNumber"));
                        settings.getAsJsonArray("locations").add(location);
                    }
                    if (form.containsKey("description")) {
                        location.addProperty("description", form.get("description"));
                    }
                    location.addProperty("active", Boolean.parseBoolean(form.get("active")));
                } else if (post) {
                    send(exchange, 400, error("callFrom or phoneNumber required"));
                    return;
                }
                send(exchange, 200, settings);
                return;
            }
            case "false /help": {
                // The help page (seeded) that the app's Help row opens.
                byte[] page = state.get("helpPage").getAsString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
                return;
            }
            case "false /avatar":
                // Every user the server knows has the same plain picture; it is sent as an image file below.
                path = users.has(query.get("user")) ? "/images/avatar.png" : path;
            default:
                if (!post && path.startsWith("/images/")) {
                    // Logo files beside the seed file, by name.
                    java.io.File file = new java.io.File(imageDir, path.substring("/images/".length()));
                    if (file.isFile()) {
                        byte[] bytes = Files.readAllBytes(file.toPath());
                        exchange.getResponseHeaders().set("Content-Type", "image/png");
                        exchange.sendResponseHeaders(200, bytes.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(bytes);
                        }
                        return;
                    }
                }
                send(exchange, 404, error("unknown request " + path));
        }
    }

    /** The directory entries of the addresses given, in their order. */
    private JsonArray entries(JsonArray jids) {
        JsonArray found = new JsonArray();
        for (JsonElement jid : jids) {
            for (JsonElement e : state.getAsJsonArray("directory")) {
                if (e.getAsJsonObject().get("jid").equals(jid)) {
                    found.add(e);
                }
            }
        }
        return found;
    }

    private JsonArray invitesOf(String user) {
        JsonObject invites = state.getAsJsonObject("invites");
        if (!invites.has(user)) {
            invites.add(user, new JsonArray());
        }
        return invites.getAsJsonArray(user);
    }

    private String userOf(String token) {
        JsonObject t = token == null ? null : tokens.get(token);
        return t == null ? null : t.get("user").getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, JsonElement json) throws IOException {
        byte[] bytes = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the backend on its own: java standin.BackendStandIn [seed.json] [port]. */
    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(args.length > 0 ? args[0] : "stubs/standin/seed.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Backend stand-in on " + backend.getBaseUrl());
    }
}
