/*
 * A stand-in for the game's backend servers, not the real service. It is used only by the tests
 * and by the example run on this machine: it listens on 127.0.0.1 and computes every answer from a
 * local JSON data file and the request.
 */
package org.welnofen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local HTTP server that answers the game's online SDK, API, challenge and CDN requests from a
 * JSON data file, and records every request it receives.
 */
public final class GameServer {
    /** Prefix of every line this server prints. */
    private static final String sLogPrefix = "[game server] ";

    /** Content type of every JSON answer. */
    private static final String sJsonType = "application/json; charset=UTF-8";

    /** The parsed data file. */
    private final JSONObject mData;

    /** The game id from the data file. */
    private final String mGameId;

    /** The game secret from the data file. */
    private final String mGameSecret;

    /** The underlying JDK HTTP server. */
    private final HttpServer mServer;

    /** The executor the handlers run on. */
    private final ExecutorService mExecutor;

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    private final String mBaseUrl;

    /** Every request received so far, in arrival order. */
    private final List<Received> mReceived = new ArrayList<>();

    /** Users by their (deviceID, email) key. */
    private final Map<String, User> mUsersByKey = new HashMap<>();

    /** Users by their id. */
    private final Map<String, User> mUsersById = new HashMap<>();

    /** Number of users created so far, used for the next user id. */
    private int mUserCount;

    /** One user known to the server. */
    private static final class User {
        /** The user id, "u1", "u2", ... */
        final String mId;
        /** The random analytics id. */
        final String mAnalyticsId;
        /** The login provider the user was created with. */
        final String mUserType;
        /** The user's current token; older tokens are no longer valid. */
        String mToken;

        /** Creates a user without a token. */
        User(String id, String userType) {
            mId = id;
            mAnalyticsId = UUID.randomUUID().toString();
            mUserType = userType;
        }
    }

    /** One recorded request. */
    private static final class Received {
        /** The request path. */
        final String mPath;
        /** The merged query and form parameters. */
        final Map<String, String> mParams;

        /** Records a request. */
        Received(String path, Map<String, String> params) {
            mPath = path;
            mParams = params;
        }
    }

    /** One answer to send. */
    private static final class Answer {
        /** The HTTP status. */
        final int mStatus;
        /** The content type. */
        final String mType;
        /** The body text. */
        final String mBody;

        /** Creates an answer. */
        Answer(int status, String type, String body) {
            mStatus = status;
            mType = type;
            mBody = body;
        }
    }

    /** Creates the server on a free port of 127.0.0.1, not yet started. */
    private GameServer(JSONObject data) throws IOException, JSONException {
        mData = data;
        JSONObject game = data.getJSONObject("game");
        mGameId = game.getString("id");
        mGameSecret = game.getString("secret");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mExecutor = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "game-server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Reads the data file, starts a server on a free port of 127.0.0.1 and prints its URLs. */
    public static GameServer start(File dataFile) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        GameServer server = new GameServer(new JSONObject(text));
        // The JDK's dispatcher thread inherits daemon status from the thread that starts it.
        Thread starter = new Thread(server.mServer::start, "game-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
        System.out.println(sLogPrefix + "onlineSdkUrl " + server.onlineSdkUrl());
        System.out.println(sLogPrefix + "welnofenApiUrl " + server.welnofenApiUrl());
        System.out.println(sLogPrefix + "tournamentApiUrl " + server.tournamentApiUrl());
        System.out.println(sLogPrefix + "challengeApiUrl " + server.challengeApiUrl());
        System.out.println(sLogPrefix + "cdnApiUrl " + server.cdnApiUrl());
        return server;
    }

    /** The URL of the online SDK pages. */
    public String onlineSdkUrl() {
        return mBaseUrl + "/sdk";
    }

    /** The URL of the game API. */
    public String welnofenApiUrl() {
        return mBaseUrl + "/api";
    }

    /** The URL of the tournament API. */
    public String tournamentApiUrl() {
        return mBaseUrl + "/tournament";
    }

    /** The URL of the challenge API. */
    public String challengeApiUrl() {
        return mBaseUrl + "/challenge";
    }

    /** The URL of the CDN. */
    public String cdnApiUrl() {
        return mBaseUrl + "/cdn";
    }

    /** The parameters of every request so far whose path ends with pathEnd, in arrival order. */
    public synchronized List<Map<String, String>> received(String pathEnd) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Received request : mReceived) {
            if (request.mPath.endsWith(pathEnd)) {
                result.add(new LinkedHashMap<>(request.mParams));
            }
        }
        return result;
    }

    /** Stops the server at once. */
    public void stop() {
        mServer.stop(0);
        mExecutor.shutdown();
    }

    /** Reads, logs and answers one exchange. */
    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            System.out.println(sLogPrefix + method + " " + path + " " + params);
            answer = answer(method, path, params);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            answer = failure(500, "SERVER_ERROR");
        }
        byte[] bytes = answer.mBody.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.mType);
        exchange.sendResponseHeaders(answer.mStatus, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Adds the URL-decoded pairs of a url-encoded text to params. */
    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Records a request and computes its answer from the path. */
    private synchronized Answer answer(String method, String path, Map<String, String> params)
            throws JSONException {
        mReceived.add(new Received(path, params));
        String trimmed = path.length() > 1 && path.endsWith("/")
                ? path.substring(0, path.length() - 1) : path;
        String[] parts = trimmed.substring(1).split("/", -1);
        if (parts[0].equals("sdk") && method.equals("GET")) {
            return new Answer(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><body>"
                    + "<p>Stand-in for the online SDK page (local test server).</p></body></html>");
        }
        if (trimmed.equals("/api/games") && method.equals("POST")) {
            return renewToken(params);
        }
        if (parts.length < 3 || !parts[1].equals("games")) {
            return failure(404, "NOT_FOUND");
        }
        String gameId = parts[2];
        parts[2] = "*";
        String route = method + " " + String.join("/", parts);
        switch (route) {
            case "GET cdn/games/*/dynamic_information":
            case "GET cdn/games/*/tournaments/presence":
            case "POST api/games/*/login":
            case "POST api/games/*/analytics":
            case "POST challenge/games/*/groups/count":
                break;
            default:
                return failure(404, "NOT_FOUND");
        }
        if (!gameId.equals(mGameId)) {
            return failure(404, "UNKNOWN_GAME");
        }
        switch (route) {
            case "GET cdn/games/*/dynamic_information":
                return dynamicInformation(params);
            case "GET cdn/games/*/tournaments/presence":
                return presence();
            case "POST api/games/*/login":
                return login(params);
            case "POST api/games/*/analytics":
                return analytics(params);
            default:
                return challengeCounts(params);
        }
    }

    /** Answers the dynamic data, leaving it out when the request's checksum is current. */
    private Answer dynamicInformation(Map<String, String> params) throws JSONException {
        JSONObject data = mData.optJSONObject("dynamicData");
        if (data == null) {
            data = new JSONObject();
        }
        String checksum = sha1(data.toString());
        JSONObject result = new JSONObject();
        result.put("checksum", checksum);
        if (!checksum.equals(params.get("checksum"))) {
            result.put("data", data);
        }
        return success(result);
    }

    /** Answers the tournaments with start and end dates relative to now. */
    private Answer presence() throws JSONException {
        long nowSeconds = System.currentTimeMillis() / 1000;
        JSONArray tournaments = mData.optJSONArray("tournaments");
        JSONArray result = new JSONArray();
        for (int i = 0; tournaments != null && i < tournaments.length(); i++) {
            JSONObject tournament = new JSONObject(tournaments.getJSONObject(i).toString());
            long start = tournament.getLong("startOffset");
            long end = tournament.getLong("endOffset");
            tournament.remove("startOffset");
            tournament.remove("endOffset");
            tournament.put("startDate", String.valueOf(nowSeconds + start));
            tournament.put("endDate", String.valueOf(nowSeconds + end));
            result.put(tournament);
        }
        return success(result);
    }

    /** Logs a user in, creating the user for a new (deviceID, email) pair. */
    private Answer login(Map<String, String> params) throws JSONException {
        if (!mGameSecret.equals(params.get("secret"))) {
            return failure(200, "INVALID_SECRET");
        }
        JSONObject login;
        try {
            login = new JSONObject(params.getOrDefault("login", ""));
        } catch (JSONException e) {
            return failure(200, "INVALID_LOGIN");
        }
        String provider = login.optString("provider", "");
        if (provider.isEmpty()) {
            return failure(200, "INVALID_LOGIN");
        }
        String key = params.getOrDefault("deviceID", "") + "\n" + login.optString("email", "");
        User user = mUsersByKey.get(key);
        if (user == null) {
            mUserCount++;
            user = new User("u" + mUserCount, provider);
            mUsersByKey.put(key, user);
            mUsersById.put(user.mId, user);
        }
        user.mToken = UUID.randomUUID().toString();
        JSONObject userJson = new JSONObject();
        userJson.put("id", user.mId);
        userJson.put("userType", user.mUserType);
        userJson.put("analyticsId", user.mAnalyticsId);
        userJson.put("countryCode", mData.optString("countryCode", "unknown"));
        JSONObject result = new JSONObject();
        result.put("playerToken", user.mToken);
        result.put("user", userJson);
        return success(result);
    }

    /** Gives a user a fresh token. */
    private Answer renewToken(Map<String, String> params) throws JSONException {
        User user = mUsersById.get(params.getOrDefault("pid", ""));
        if (user == null || !mGameId.equals(params.get("gid"))
                || !mGameSecret.equals(params.get("secret"))) {
            return failure(200, "INVALID_USER");
        }
        user.mToken = UUID.randomUUID().toString();
        JSONObject result = new JSONObject();
        result.put("token", user.mToken);
        return success(result);
    }

    /** Answers the challenge counts of the requested tournaments for an authenticated user. */
    private Answer challengeCounts(Map<String, String> params) throws JSONException {
        User user = mUsersById.get(params.getOrDefault("authuser", ""));
        String token = params.get("authtoken");
        if (user == null || token == null || !token.equals(user.mToken)) {
            return failure(200, "INVALID_TOKEN");
        }
        JSONArray glist = new JSONArray(params.getOrDefault("glist", "[]"));
        List<String> wanted = new ArrayList<>();
        for (int i = 0; i < glist.length(); i++) {
            wanted.add(glist.getString(i));
        }
        JSONArray counts = mData.optJSONArray("challengeCounts");
        JSONArray result = new JSONArray();
        for (int i = 0; counts != null && i < counts.length(); i++) {
            JSONObject count = counts.getJSONObject(i);
            String tournamentId = count.getString("tournamentId");
            if (wanted.contains("0") || wanted.contains(tournamentId)) {
                JSONObject item = new JSONObject();
                item.put("tournamentId", tournamentId);
                item.put("count", count.getLong("count"));
                result.put(item);
            }
        }
        return success(result);
    }

    /** Accepts an analytics event. */
    private Answer analytics(Map<String, String> params) throws JSONException {
        String event = params.get("event");
        if (event == null || event.isEmpty()) {
            return failure(200, "MISSING_EVENT");
        }
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        return new Answer(200, sJsonType, answer.toString());
    }

    /** A successful JSON answer carrying result. */
    private static Answer success(Object result) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("result", result);
        return new Answer(200, sJsonType, answer.toString());
    }

    /** A failed JSON answer with the given status and error code. */
    private static Answer failure(int status, String errorCode) {
        try {
            JSONObject answer = new JSONObject();
            answer.put("success", false);
            answer.put("errorcode", errorCode);
            return new Answer(status, sJsonType, answer.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lowercase hex SHA-1 of the UTF-8 bytes of text. */
    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
