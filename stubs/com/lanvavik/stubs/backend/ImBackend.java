// Stand-in for the IM backend (user, message, relation and upload servers), which can't be had
// here: a small in-memory HTTP server on 127.0.0.1 that speaks the protocol as the SDK's requests
// and responses use it. Tests and the example start it in-process with start(port).
package com.lanvavik.stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

/**
 * Replies are JSON with error_code and error_msg; 0 is success. Signed requests carry
 * "psu=<session>;pmc=<RSA of 1|crc32(cr)^crc32(body)|md5(psu)>" and get the session's cookies
 * back with a newer server time.
 */
public final class ImBackend implements Closeable {
    public static final String UPLOAD_PATH = "user/upload";

    static final int OK = 0;
    static final int INVALID_PARAM = 2;
    static final int WRONG_NAME_OR_PASSWORD = 40001;
    static final int SESSION_INVALID = 40006;
    static final int CONNECTION_LOST = 42215;

    private static final String[] PROFILE_KEYS =
            {"nickname", "email", "upic", "sex", "country_code", "mobile"};
    /**
     * Keys every user request carries beside its own; what else user/updateextra gets is extra
     * data.
     */
    private static final Set<String> REQUEST_KEYS = new HashSet<String>(Arrays.asList(
            "client_id", "android_id", "source_app", "lang", "mccode", "client_type", "timestamp",
            "cr", "versionCode", "versionName", "model", "manufacturer", "sdk", "os", "net",
            "ccode", "locale", "sigHash", "packageName", "screenWidth", "screenHeight", "screenDpi",
            "installSource", "localTime", "localZone"));

    static final class User {
        String supaNo;
        String utype;
        String name;
        String password;
        String accessToken;
        final Map<String, String> profile = new LinkedHashMap<String, String>();
        final Map<String, String> extras = new TreeMap<String, String>();
    }

    static final class Session {
        String sid;
        User user;
        KeyPair keys;
        String random;
        long serverTime;
        boolean expired;
    }

    static final class Message {
        long id;
        String from;
        String to;
        String body;
        long time;
        boolean read;
    }

    /**
     * A friend request from one user to another; accepted, it is their friendship.
     */
    static final class Relation {
        User from;
        User to;
        long time;
        boolean accepted;

        User other(User user) {
            return user == from ? to : from;
        }
    }

    static final class Request {
        String method;
        String path;
        final Map<String, String> headers = new HashMap<String, String>();
        /** The bytes as sent. */
        byte[] raw;
        /** The bytes after any Content-Encoding is undone. */
        byte[] body;
        Map<String, String> form = new HashMap<String, String>();
        JSONObject json = new JSONObject();
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
    }

    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] content;
        JSONObject json = new JSONObject();
        final List<String> cookies = new ArrayList<String>();

        Reply put(String key, Object value) throws JSONException {
            json.put(key, value);
            return this;
        }
    }

    private final ServerSocket mServerSocket;
    private final String mBaseUrl;
    private final SecureRandom mRandom = new SecureRandom();
    private final KeyPairGenerator mKeyGenerator;

    private final Map<String, User> mUsers = new HashMap<String, User>();
    private final Map<String, User> mUsersByName = new HashMap<String, User>();
    private final Map<String, User> mUsersByIdentity = new HashMap<String, User>();
    private final Map<String, Session> mSessions = new HashMap<String, Session>();
    private final Map<String, byte[]> mPictures = new HashMap<String, byte[]>();
    /** Every message sent, in the order of their ids. */
    private final List<Message> mMessages = new ArrayList<Message>();
    /** Push registration id of a device -> the user it is bound to. */
    private final Map<String, String> mConnections = new HashMap<String, String>();
    private final List<Relation> mRelations = new ArrayList<Relation>();
    private long mNextSupaNo = 100001;

    private ImBackend(int port) throws IOException, GeneralSecurityException {
        mServerSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        mBaseUrl = "http://127.0.0.1:" + mServerSocket.getLocalPort() + "/";
        mKeyGenerator = KeyPairGenerator.getInstance("RSA");
        mKeyGenerator.initialize(1024, mRandom);
    }

    /**
     * Listens on 127.0.0.1 at the port given, or at a free one for 0.
     */
    public static ImBackend start(int port) throws IOException, GeneralSecurityException {
        final ImBackend backend = new ImBackend(port);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                backend.acceptLoop();
            }
        }, "im-backend");
        acceptor.setDaemon(true);
        acceptor.start();
        return backend;
    }

    /**
     * "http://127.0.0.1:<port>/", the host every setting of the SDK points at.
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Ends every session of the user, as the server does when a session times out.
     */
    public synchronized void expireSessions(String supaNo) {
        for (Session session : mSessions.values()) {
            if (session.user.supaNo.equals(supaNo)) {
                session.expired = true;
            }
        }
    }

    @Override
    public void close() throws IOException {
        mServerSocket.close();
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                final Socket socket = mServerSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "im-backend-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed, or one failed connection
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Request request = new Request();
            String[] words = requestLine.split(" ");
            request.method = words[0];
            request.path = words[1].replaceFirst("^/+", "").replaceFirst("\\?.*$", "");
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    request.headers.put(line.substring(0, colon).trim().toLowerCase(),
                            line.substring(colon + 1).trim());
                }
            }
            String length = request.headers.get("content-length");
            // Only Content-Length sets how much body is read. A chunked body, which an HTTP/1.1
            // server must accept, comes through here as empty.
            request.raw = readFully(in, length == null ? 0 : Integer.parseInt(length));

            Reply reply;
            try {
                decode(request);
                synchronized (this) {
                    reply = handle(request);
                }
            } catch (Exception e) {
                reply = error(INVALID_PARAM, "invalid parameter: " + e);
            }
            write(socket.getOutputStream(), reply);
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("body ended early");
            }
            read += n;
        }
        return data;
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        byte[] content = reply.content != null ? reply.content
                : reply.json.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(reply.status).append(reply.status == 200 ? " OK" : " Error")
                .append("\r\nContent-Type: ").append(reply.contentType)
                .append("\r\nContent-Length: ").append(content.length)
                .append("\r\nConnection: close\r\n");
        for (String cookie : reply.cookies) {
            head.append("Set-Cookie: ").append(cookie).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        out.flush();
    }

    /**
     * Undoes gzip and reads the body as a form, JSON or multipart parts by its content type.
     */
    private static void decode(Request request) throws Exception {
        request.body = request.raw;
        String encoding = request.headers.get("content-encoding");
        if (encoding != null && encoding.contains("gzip") && request.raw.length > 0) {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(request.raw));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            request.body = out.toByteArray();
        }
        String type = request.headers.get("content-type");
        type = type == null ? "" : type;
        String text = new String(request.body, StandardCharsets.UTF_8);
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(request, type.substring(type.indexOf("boundary=") + 9).trim());
        } else if (text.trim().startsWith("{")) {
            request.json = new JSONObject(text);
        } else {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.form.put(urlDecode(pair.substring(0, eq)),
                            urlDecode(pair.substring(eq + 1)));
                }
            }
        }
    }

    private static void parseMultipart(Request request, String boundary) {
        String all = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            int nameAt = head.indexOf("name=\"");
            if (nameAt < 0) {
                continue;
            }
            String name = head.substring(nameAt + 6, head.indexOf('"', nameAt + 6));
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            request.parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private Reply handle(Request request) throws Exception {
        if ("GET".equals(request.method)) {
            return picture(request.path);
        }
        switch (request.path) {
            case "user/register":
                return register(request.form);
            case "sdk/login":
                return login(request.form);
            case UPLOAD_PATH:
                return upload(request);
            default:
                break;
        }
        Session session = authenticate(request);
        if (session == null) {
            return error(SESSION_INVALID, "session invalid");
        }
        Reply reply = handleSigned(request, session.user);
        if (reply == null) {
            reply = error(INVALID_PARAM, "unknown request " + request.path);
            reply.status = 404;
        }
        reply.cookies.addAll(sessionCookies(session));
        return reply;
    }

    private Reply handleSigned(Request request, User user) throws Exception {
        Map<String, String> form = request.form;
        switch (request.path) {
            case "user/getinfo":
                return ok().put("data", profile(user));
            case "user/updateinfo":
                for (String key : PROFILE_KEYS) {
                    if (form.containsKey(key)) {
                        user.profile.put(key, form.get(key));
                    }
                }
                return ok();
            case "user/getextra":
                return ok().put("data", new JSONObject(user.extras));
            case "user/updateextra":
                for (Map.Entry<String, String> entry : form.entrySet()) {
                    if (!REQUEST_KEYS.contains(entry.getKey())) {
                        user.extras.put(entry.getKey(), entry.getValue());
                    }
                }
                return ok();
            case "msg/send":
                return send(request.json, user);
            case "msg/receive":
                return receive(request.json, user);
            case "msg/markmsg":
                JSONArray ids = request.json.getJSONArray("messageIds");
                for (int i = 0; i < ids.length(); i++) {
                    Message message = message(ids.getLong(i));
                    if (message != null && message.to.equals(user.supaNo)) {
                        message.read = true;
                    }
                }
                return ok();
            case "msg/bindconn":
                mConnections.put(request.json.getString("registraionId"), user.supaNo);
                return ok();
            case "msg/unbindconn":
                mConnections.remove(request.json.getString("registraionId"), user.supaNo);
                return ok();
            default:
                return request.path.startsWith("friend/") ? friends(request.path, form, user) : null;
        }
    }

    // ---------------------------------------------------------------- messages

    /**
     * Only a sender whose device is bound for push may send, and only to a user.
     */
    private Reply send(JSONObject json, User sender) throws Exception {
        if (!mConnections.containsValue(sender.supaNo)) {
            return error(CONNECTION_LOST, "the sender has no push connection");
        }
        if (!mUsers.containsKey(json.optString("to")) || isEmpty(json.optString("message"))) {
            return error(INVALID_PARAM, "no such receiver, or no message");
        }
        Message message = new Message();
        message.id = mMessages.size() + 1;
        message.from = sender.supaNo;
        message.to = json.getString("to");
        message.body = json.getString("message");
        message.time = System.currentTimeMillis() / 1000;
        mMessages.add(message);
        return ok().put("data", new JSONObject().put("messageId", message.id)
                .put("time", message.time));
    }

    /**
     * The user's unread messages with ids from minMsgId to maxMsgId, newest first, a page of
     * at most limit.
     */
    private Reply receive(JSONObject json, User user) throws Exception {
        long min = json.has("minMsgId") ? json.getLong("minMsgId") : Long.MIN_VALUE;
        long max = json.has("maxMsgId") ? json.getLong("maxMsgId") : Long.MAX_VALUE;
        int limit = json.getInt("limit");
        JSONArray page = new JSONArray();
        int total = 0;
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            Message message = mMessages.get(i);
            if (message.to.equals(user.supaNo) && !message.read
                    && message.id >= min && message.id <= max && total++ < limit) {
                page.put(new JSONObject().put("messageId", message.id).put("from", message.from)
                        .put("message", message.body).put("time", message.time));
            }
        }
        return ok().put("data", new JSONObject().put("retCount", page.length()).put("total", total)
                .put("limit", limit).put("currentTime", System.currentTimeMillis() / 1000)
                .put("data", page));
    }

    private Message message(long id) {
        return id >= 1 && id <= mMessages.size() ? mMessages.get((int) id - 1) : null;
    }

    // ---------------------------------------------------------------- users and sessions

    private Reply register(Map<String, String> form) throws Exception {
        String utype = String.valueOf(form.get("utype"));
        User user;
        if ("1".equals(utype)) {
            String name = form.get("uname");
            String password = form.get("pwd");
            if (isEmpty(name) || isEmpty(password)) {
                return error(INVALID_PARAM, "user name and password are required");
            }
            if (!password.equals(form.get("pwd2"))) {
                return error(INVALID_PARAM, "the two passwords differ");
            }
            if (mUsersByName.containsKey(name)) {
                return error(INVALID_PARAM, "user name taken");
            }
            user = newUser(isEmpty(form.get("nickname")) ? name : form.get("nickname"), utype);
            user.name = name;
            user.password = password;
            mUsersByName.put(name, user);
        } else if ("2".equals(utype) || "3".equals(utype)) {
            // One identity of the third party (Google's auth code, Facebook's token) is one user
            String credential = form.get("2".equals(utype) ? "auth_code" : "access_token");
            if (isEmpty(credential)) {
                return error(INVALID_PARAM, "no third-party credential");
            }
            user = mUsersByIdentity.get(utype + ":" + credential);
            if (user == null) {
                user = newUser("", utype);
                user.accessToken = randomHex(16);
                mUsersByIdentity.put(utype + ":" + credential, user);
            }
        } else {
            return error(INVALID_PARAM, "unknown utype " + utype);
        }
        return openSession(user, form);
    }

    private Reply login(Map<String, String> form) throws Exception {
        User user = mUsersByName.get(form.get("uname"));
        if (user == null || !user.password.equals(form.get("pwd"))) {
            return error(WRONG_NAME_OR_PASSWORD, "wrong user name or password");
        }
        return openSession(user, form);
    }

    private User newUser(String nickname, String utype) {
        User user = new User();
        user.supaNo = String.valueOf(mNextSupaNo++);
        user.utype = utype;
        for (String key : PROFILE_KEYS) {
            user.profile.put(key, "sex".equals(key) ? "0" : "");
        }
        user.profile.put("nickname", nickname);
        mUsers.put(user.supaNo, user);
        return user;
    }

    /**
     * A new session with its own key pair; the client's "cr" becomes the secret its signatures
     * use.
     */
    private Reply openSession(User user, Map<String, String> form) throws Exception {
        if (isEmpty(form.get("cr"))) {
            return error(INVALID_PARAM, "cr is required");
        }
        Session session = new Session();
        session.sid = user.supaNo + "-" + randomHex(16);
        session.user = user;
        session.keys = mKeyGenerator.generateKeyPair();
        session.random = form.get("cr");
        mSessions.put(session.sid, session);

        JSONObject data = profile(user);
        if (!"0".equals(form.get("key_need"))) {
            data.put("key", Base64.getEncoder().encodeToString(session.keys.getPublic().getEncoded()));
        }
        if (user.accessToken != null) {
            data.put("access_token", user.accessToken);
        }
        Reply reply = ok().put("data", data);
        reply.cookies.addAll(sessionCookies(session));
        return reply;
    }

    private static JSONObject profile(User user) throws Exception {
        JSONObject data = new JSONObject(user.profile);
        return data.put("supa_no", user.supaNo);
    }

    /**
     * psu is the session id, pms the private-key RSA of "md5(psu)|servertime", both URL-encoded;
     * the server time only grows.
     */
    private List<String> sessionCookies(Session session) throws GeneralSecurityException {
        session.serverTime = Math.max(System.currentTimeMillis(), session.serverTime + 1);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, session.keys.getPrivate());
        byte[] token = (md5Hex(session.sid.getBytes(StandardCharsets.UTF_8)) + "|"
                + session.serverTime).getBytes(StandardCharsets.UTF_8);
        String pms = Base64.getEncoder().encodeToString(cipher.doFinal(token));
        return Arrays.asList("psu=" + urlEncode(session.sid) + "; Path=/",
                "pms=" + urlEncode(pms) + "; Path=/");
    }

    /**
     * The live session whose private key opens pmc to "1|crc32(cr) ^ crc32(body)|md5(psu)", or
     * null. The body signed is the uncompressed one; an unbind with an old session's cookie
     * signs the bytes as sent.
     */
    private Session authenticate(Request request) {
        Map<String, String> cookies = cookies(request.headers.get("cookie"));
        Session session = cookies.get("psu") == null ? null : mSessions.get(cookies.get("psu"));
        if (session == null || session.expired || cookies.get("pmc") == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, session.keys.getPrivate());
            String[] fields = new String(cipher.doFinal(Base64.getDecoder().decode(cookies.get("pmc"))),
                    StandardCharsets.UTF_8).split("\\|");
            long secret = crc32(session.random.getBytes(StandardCharsets.UTF_8));
            boolean signed = fields.length == 3 && "1".equals(fields[0])
                    && fields[2].equals(md5Hex(session.sid.getBytes(StandardCharsets.UTF_8)))
                    && (fields[1].equals(String.valueOf(secret ^ crc32(request.body)))
                    || "msg/unbindconn".equals(request.path)
                    && fields[1].equals(String.valueOf(secret ^ crc32(request.raw))));
            return signed ? session : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private Session sessionOf(Request request) {
        Session session = mSessions.get(cookies(request.headers.get("cookie")).get("psu"));
        return session == null || session.expired ? null : session;
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new HashMap<String, String>();
        if (header != null) {
            for (String cookie : header.split(";")) {
                int eq = cookie.indexOf('=');
                if (eq > 0) {
                    cookies.put(cookie.substring(0, eq).trim(), urlDecode(cookie.substring(eq + 1).trim()));
                }
            }
        }
        return cookies;
    }

    // ---------------------------------------------------------------- relations

    /**
     * Friend requests, friendships and the follows they make: a request follows its receiver,
     * a friendship is a follow both ways.
     */
    private Reply friends(String path, Map<String, String> form, User user) throws Exception {
        JSONArray list = new JSONArray();
        switch (path) {
            case "friend/friend":
            case "friend/following":
            case "friend/follower":
            case "friend/confirm_wait_me":
            case "friend/confirm_wait_him":
                for (Relation relation : mRelations) {
                    boolean mine = relation.from == user;
                    if ((mine || relation.to == user) && listed(path, relation, mine)) {
                        list.put(relationEntry(relation.other(user), relation));
                    }
                }
                return ok().put("data", list);
            default:
                break;
        }
        User other = mUsers.get(form.get("fid"));
        if (other == null || other == user) {
            return error(INVALID_PARAM, "invalid fid");
        }
        Relation relation = relation(user, other);
        switch (path) {
            case "friend/add":
                if (relation != null) {
                    return error(INVALID_PARAM, "already asked, or friends");
                }
                relation = new Relation();
                relation.from = user;
                relation.to = other;
                relation.time = System.currentTimeMillis() / 1000;
                mRelations.add(relation);
                return ok();
            case "friend/accept":
            case "friend/refuse":
                if (relation == null || relation.accepted || relation.to != user) {
                    return error(INVALID_PARAM, "no request from this user");
                }
                if (path.equals("friend/refuse")) {
                    mRelations.remove(relation);
                } else {
                    relation.accepted = true;
                    relation.time = System.currentTimeMillis() / 1000;
                }
                return ok();
            case "friend/delete":
            case "friend/info":
                if (relation == null || !relation.accepted) {
                    return error(INVALID_PARAM, "not a friend");
                }
                if (path.equals("friend/delete")) {
                    mRelations.remove(relation);
                    return ok();
                }
                return merge(ok(), relationEntry(other, relation));
            case "friend/find":
                return merge(ok(), relationEntry(other, relation));
            default:
                return null;
        }
    }

    private static boolean listed(String path, Relation relation, boolean mine) {
        switch (path) {
            case "friend/friend":
                return relation.accepted;
            case "friend/following":
                return relation.accepted || mine;
            case "friend/follower":
                return relation.accepted || !mine;
            case "friend/confirm_wait_me":
                return !relation.accepted && !mine;
            default:
                return !relation.accepted && mine;
        }
    }

    private Relation relation(User one, User another) {
        for (Relation relation : mRelations) {
            if (relation.from == one && relation.to == another
                    || relation.from == another && relation.to == one) {
                return relation;
            }
        }
        return null;
    }

    /**
     * A user as the relation lists show one: relation_type 1 for a friend, 2 for a request
     * waiting, 0 for none.
     */
    private static JSONObject relationEntry(User user, Relation relation) throws Exception {
        return profile(user).put("utype", user.utype).put("uname", user.name == null ? "" : user.name)
                .put("apply_time", relation == null ? 0 : relation.time)
                .put("relation_type", relation == null ? 0 : relation.accepted ? 1 : 2);
    }

    private static Reply merge(Reply reply, JSONObject fields) throws Exception {
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, fields.get(key));
        }
        return reply;
    }

    // ---------------------------------------------------------------- pictures

    /**
     * Multipart "pic" with its fields; "file_sign" must be the file's md5. The URL it is stored
     * under becomes the user's upic.
     */
    private Reply upload(Request request) throws Exception {
        Session session = sessionOf(request);
        if (session == null) {
            return error(SESSION_INVALID, "session invalid");
        }
        byte[] picture = request.parts.get("pic");
        byte[] sign = request.parts.get("file_sign");
        if (picture == null || picture.length == 0 || sign == null
                || !md5Hex(picture).equals(new String(sign, StandardCharsets.UTF_8))) {
            return error(INVALID_PARAM, "file_sign does not match the file");
        }
        String path = "pic/" + session.user.supaNo + "/" + md5Hex(picture);
        mPictures.put(path, picture);
        session.user.profile.put("upic", mBaseUrl + path);
        return ok().put("data", new JSONObject().put("url", mBaseUrl + path));
    }

    private Reply picture(String path) {
        Reply reply = new Reply();
        reply.content = mPictures.get(path);
        if (reply.content == null) {
            reply.status = 404;
            reply.content = new byte[0];
        }
        reply.contentType = "application/octet-stream";
        return reply;
    }

    // ---------------------------------------------------------------- helpers

    static Reply error(int code, String message) {
        try {
            return new Reply().put("error_code", code).put("error_msg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Reply ok() {
        return error(OK, "ok");
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        mRandom.nextBytes(data);
        return hex(data);
    }

    static String md5Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
