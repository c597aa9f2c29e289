/*
 * Stand-in for the "collectionsData" HTTP server the app talks to (every placeholder host under
 * /collectionsData/, and the fixed LAN address of TestPDFActivity), which can't be had. It runs in
 * the test JVM and is reached only through the standard proxy settings that start() sets:
 * http.proxyHost/Port -> the HttpServer below (absolute-URI requests), https.proxyHost/Port -> a
 * CONNECT tunnel that ends TLS with a self-signed certificate (made with the JDK's keytool, trusted
 * through javax.net.ssl.trustStore) and pipes the plain bytes to the same HttpServer.
 * Everything it answers is computed from what it was sent and kept in memory while it runs.
 */
package com.alnotix.www.collectionsdataproject.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import app.collection.AppUtils;

public final class CollectionsDataServer implements AutoCloseable {

    /** The https hosts the code names: the certificate's SAN list. */
    private static final String[] HTTPS_HOSTS = {"www.survey.example", "www.questions.example", "www.collect.example",
            "www.data-server.example", "www.collections.example", "www.data-service.example", "www.quizserver.example",
            "www.survey-host.example", "collections.example", "www.server.example"};
    private static final String STORE_PASSWORD = "standin";
    private static final AtomicLong IDS = new AtomicLong();

    // ---- state, public so tests can read and seed it ----
    public static class User {
        public long id = IDS.incrementAndGet();
        /** Plain values; phone is also the user name. */
        public String uuid = "", phone = "", password = "", salt = "", email = "", icon = "", operate_time = now();
        public boolean signedIn;
    }

    public static class Group {
        public long id = IDS.incrementAndGet();
        /** uuid of the owner; userName is the owner's phone. */
        public String uuid = "", groupName = "", groupNumber = "", email = "", userName = "", ipAddress = "", operate_time = now();
    }

    public static class Member {
        public long id = IDS.incrementAndGet();
        /** userNumber is the member's phone; uuid the member's uuid when known; addedBy is userOtherNumber. */
        public String groupNumber = "", userNumber = "", uuid = "", addedBy = "", operate_time = now();
        public boolean finished, historyDeleted;
    }

    public static class Question {
        public long id = IDS.incrementAndGet();
        /** selected is the correct answer as sent in selectedList; imgUrl relative to /collectionsData/. */
        public String uuid = "", groupNumber = "", type = "1", title = "", imgUrl = "", selected = "", operate_time = now();
        public String[] answers = {"", "", "", "", "", "", "", ""};
    }

    public static class Answer {
        public long id = IDS.incrementAndGet();
        public long questionId;
        /** listSelect as sent, e.g. "[1, 3]". */
        public String uuid = "", groupNumber = "", userNumber = "", type = "", value = "", listSelect = "", operate_time = now();
    }

    public static class Suggestion {
        public String uuid = "", message = "", operate_time = now();
    }

    public final List<User> users = new CopyOnWriteArrayList<>();
    public final List<Group> groups = new CopyOnWriteArrayList<>();
    public final List<Member> members = new CopyOnWriteArrayList<>();
    public final List<Question> questions = new CopyOnWriteArrayList<>();
    public final List<Answer> answers = new CopyOnWriteArrayList<>();
    public final List<Suggestion> suggestions = new CopyOnWriteArrayList<>();
    /** Uploaded files by their path under /collectionsData/, e.g. "uploads/x.png"; one put at
     *  "resource/collection.json" is served in place of the update info. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** "METHOD path body" of each request, in arrival order. */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    // ---- settings ----
    /** Update check answer: equal to the manifest's versionName by default. */
    public volatile String version = "1.0";
    public volatile String apkUrl = "http://www.update.example/collectionsData/resource/collection.apk";
    public volatile String desc = "修复了已知问题";
    /** The group the self-hosted group URL (ServerIPTestServlet) serves; null: the newest group. */
    public volatile String selfGroupNumber;
    public volatile int pageSize = 10;

    private final HttpServer http;
    private final ServerSocket proxy;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "collectionsData-standin");
        t.setDaemon(true);
        return t;
    });

    /** Starts the server and points the proxy and trust store settings at it. */
    public static CollectionsDataServer start() throws Exception {
        File store = keyStore();
        CollectionsDataServer server = new CollectionsDataServer(store);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.httpPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + server.proxyPort());
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return server;
    }

    private CollectionsDataServer(File store) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();

        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            try {
                while (true) {
                    final Socket s = proxy.accept();
                    pool.execute(() -> tunnel(s, tls));
                }
            } catch (IOException closed) {
                // close()
            }
        });
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    /** Stops both listeners. The proxy settings stay, so nothing goes to a real address afterwards. */
    @Override
    public void close() throws IOException {
        proxy.close();
        http.stop(0);
        pool.shutdownNow();
    }

    /** The PKCS12 file (key store and trust store), made once with keytool. */
    private static File keyStore() throws Exception {
        File target = new File(System.getProperty("user.dir"), "target");
        File dir = target.isDirectory() ? target : new File(System.getProperty("java.io.tmpdir"));
        StringBuilder san = new StringBuilder();
        for (String host : HTTPS_HOSTS) {
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        File store = new File(dir, "collectionsData-standin-" + Integer.toHexString(san.toString().hashCode()) + ".p12");
        synchronized (CollectionsDataServer.class) {
            if (store.isFile()) {
                return store;
            }
            File tmp = new File(dir, store.getName() + "." + UUID.randomUUID() + ".tmp");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HTTPS_HOSTS[0], "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", tmp.getAbsolutePath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD,
                    "-noprompt").redirectErrorStream(true).start();
            String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (p.waitFor() != 0 || !tmp.renameTo(store) && !store.isFile()) {
                throw new IllegalStateException("keytool failed: " + out);
            }
            return store;
        }
    }

    /** CONNECT host:443 -> "200", then server-side TLS on the same socket, piped to the HttpServer. */
    private void tunnel(Socket client, SSLContext tls) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.append((char) b);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            final SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            seen.add(head.substring(0, head.indexOf("\r\n")));
            final Socket plain = new Socket(InetAddress.getLoopbackAddress(), httpPort());
            pool.execute(() -> pipe(plain, ssl));
            pipe(ssl, plain);
        } catch (IOException e) {
            seen.add("tunnel failed: " + e);
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException closed) {
            // close() or the peer hung up
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    // ---- HTTP ----

    /** One request: the path after /collectionsData/, its query, Host and body. */
    private static final class Req {
        String method, path, host;
        Map<String, String> query = new HashMap<>();
        byte[] bytes;
        String contentType;
        JsonObject json;

        /** The "infor" object of the body, or the body itself when it has none. */
        JsonObject in() {
            JsonElement e = json.get("infor");
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : json;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.host = ex.getRequestHeaders().getFirst("Host");
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.bytes = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            int at = path.indexOf("/collectionsData/");
            r.path = at >= 0 ? path.substring(at + "/collectionsData/".length()) : path.replaceFirst("^/", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        r.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            boolean multipart = r.contentType != null && r.contentType.startsWith("multipart/");
            String text = multipart ? "(multipart " + r.bytes.length + " bytes)" : new String(r.bytes, StandardCharsets.UTF_8);
            seen.add(r.method + " " + r.path + " " + text);
            r.json = parse(multipart ? "" : text);
            Object reply;
            synchronized (this) {
                reply = route(r);
            }
            if (reply == null) {
                send(ex, 404, "application/json", "{\"status\":\"404\",\"messg\":\"no such path\"}".getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof byte[]) {
                send(ex, 200, contentType(r.path), (byte[]) reply);
            } else {
                send(ex, 200, "application/json;charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(Req r) throws IOException {
        switch (r.path) {
            case "resource/collection.json": return files.containsKey(r.path) ? files.get(r.path) : updateInfo();
            case "resource/collection.apk": return apk();
            case "resource/helpBook.pdf": return helpBook();
            case "UserLoginAndRegisterServlet": return auth(r.in());
            case "UserSetPwdServlet": return setPassword(r.in());
            case "uploads/uploadImagesIcon.json": return upload(r, true);
            case "uploads/uploadimages.json": return upload(r, false);
            case "GroupManagerBookingServlet": return bookGroup(r.json);
            case "HistoryGroupServlet": return historyGroups(r.in());
            case "HistoryGroupDeleteServlet": return deleteGroups(r.in());
            case "EnterGroupManagerServlet": return enterGroup(r.in());
            case "HistoryInformationDetailServlet": return memberCount(r.in());
            case "UserAndGroupServlet": return groupMembers(r.in());
            case "UserAndGroupDeleteServlet": return deleteMembers(r.in());
            case "QuestionCollectionServlet": return saveQuestion(r.json, null);
            case "UpdateQuestionCollectionServlet": return saveQuestion(r.json, str(obj(r.json, "question"), "id"));
            case "DeleteQuestionCollectionServlet": return deleteQuestion(r.in());
            case "PreviewQuestionCollectionServlet": return previewQuestions(r);
            case "AnswerQuestionCollectionServlet": return answer(r.in());
            case "FinishQuestionCollectionServlet": return finish(r.in());
            case "UnDoListServlet": return undoList(r.in());
            case "HistoryInformationServlet": return history(r.in());
            case "HistoryInforDeleteServlet": return deleteHistory(r.in());
            case "UserAnswerQuestionCollectionServlet":
            case "GroupUserAnswerQuestionCollectionServlet": return userAnswers(r.in());
            case "AppMsgServlet": return suggestion(r.in());
            case "ServerIPTestServlet": return selfGroup(r);
            default:
                return r.path.startsWith("uploads/") ? files.get(r.path) : null;
        }
    }

    // ---- static resources ----

    private JsonObject updateInfo() {
        JsonObject o = new JsonObject();
        o.addProperty("version", version);
        o.addProperty("apkUrl", apkUrl);
        o.addProperty("desc", desc);
        return o;
    }

    /** A zip that is no signed package of this app. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("collectionsData stand-in package, version " + version).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A one-page PDF with its cross-reference table. */
    private static byte[] helpBook() {
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 144] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            null,
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        String stream = "BT /F1 18 Tf 30 70 Td (collectionsData help book) Tj ET";
        objects[3] = "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream";
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ---- users ----

    /** register / login / forget / logout; fields come encoded with AppUtils.encode. */
    private JsonObject auth(JsonObject in) {
        String type = dec(str(in, "type"));
        String phone = dec(str(in, "phone"));
        String salt = dec(str(in, "salt"));
        String pwd = plainPassword(dec(str(in, "password")), salt);
        User user = userByPhone(phone);
        switch (type) {
            case "register":
                if (phone.isEmpty() || pwd.isEmpty()) {
                    return status("3", "请输入用户名和密码");
                }
                if (user != null) {
                    return status("3", "该用户已注册！");
                }
                user = new User();
                user.uuid = str(in, "uuid").isEmpty() ? UUID.randomUUID().toString().replace("-", "") : str(in, "uuid");
                user.phone = phone;
                user.password = pwd;
                user.salt = salt;
                user.email = dec(str(in, "email"));
                String icon = str(in, "icon");
                user.icon = "error".equals(icon) ? "" : relative(icon);
                user.signedIn = true;
                users.add(user);
                return userReply(user, "注册成功");
            case "login":
                if (user == null) {
                    return status("3", "该用户不存在！");
                }
                if (!user.password.equals(pwd)) {
                    return status("3", "密码错误！");
                }
                user.signedIn = true;
                return userReply(user, "登录成功");
            case "forget":
                String email = dec(str(in, "email"));
                for (User u : users) {
                    if (!email.isEmpty() && email.equalsIgnoreCase(u.email)) {
                        return status("1", "密码重置邮件已发送至 " + u.email);
                    }
                }
                return status("3", "该邮箱未注册！");
            case "logout":
                User me = userByUuid(str(in, "uuid"));
                if (me != null) {
                    me.signedIn = false;
                }
                return status("1", "退出成功");
            default:
                return status("3", "未知请求");
        }
    }

    private JsonObject setPassword(JsonObject in) {
        String salt = dec(str(in, "salt"));
        User user = userByPhone(dec(str(in, "username")));
        if (user == null) {
            return status("3", "该用户不存在！");
        }
        if (!user.password.equals(plainPassword(dec(str(in, "oldPwd")), salt))) {
            return status("3", "旧密码错误！");
        }
        String newPwd = plainPassword(dec(str(in, "newPwd")), salt);
        if (newPwd.isEmpty()) {
            return status("3", "请输入新密码");
        }
        user.password = newPwd;
        return userReply(user, "修改成功");
    }

    /** The app sends password + md5Hex(salt). */
    private static String plainPassword(String sent, String salt) {
        String md5 = AppUtils.md5Hex(salt);
        return sent.endsWith(md5) ? sent.substring(0, sent.length() - md5.length()) : sent;
    }

    /** status "2" with the user's fields, encoded the way the app decodes them. */
    private static JsonObject userReply(User u, String msg) {
        JsonObject o = status("2", msg);
        o.addProperty("uuid", u.uuid);
        o.addProperty("password", enc(u.password + AppUtils.md5Hex(u.salt)));
        o.addProperty("username", enc(u.phone));
        o.addProperty("phone", enc(u.phone));
        o.addProperty("email", enc(u.email));
        o.addProperty("salt", enc(u.salt));
        o.addProperty("icon", u.icon);
        return o;
    }

    /** Multipart "file" (+ "uuid"); the icon upload also sets the icon of the user named by myuuid. */
    private JsonObject upload(Req r, boolean icon) {
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        multipart(r, parts, names);
        JsonObject o = new JsonObject();
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) {
            o.addProperty("status", "fail");
            o.addProperty("messg", "没有上传文件");
            o.addProperty("imgUrl", "");
            return o;
        }
        String id = parts.containsKey("uuid") ? new String(parts.get("uuid"), StandardCharsets.UTF_8) : r.query.get("uuid");
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        String name = names.get("file");
        String ext = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : ".png";
        String path = "uploads/" + (icon ? "icon/" : "") + id.replaceAll("[^A-Za-z0-9_-]", "") + ext;
        files.put(path, file);
        User me = userByUuid(r.query.get("myuuid"));
        if (icon && me != null) {
            me.icon = path;
        }
        o.addProperty("status", "ok");
        o.addProperty("messg", "上传成功");
        o.addProperty("imgUrl", path);
        return o;
    }

    // ---- groups and members ----

    /** {"groupUser":{"infor":GroupManager,"type":"1" create | "2" update}} */
    private JsonObject bookGroup(JsonObject body) {
        JsonObject groupUser = obj(body, "groupUser");
        JsonObject in = obj(groupUser, "infor");
        String number = str(in, "groupNumber");
        Group g = group(number);
        if ("1".equals(str(groupUser, "type"))) {
            if (number.isEmpty() || g != null) {
                return status("repeat", "任务编号已存在");
            }
            g = new Group();
            g.uuid = str(in, "uuid");
            g.groupNumber = number;
            User owner = userByUuid(g.uuid);
            g.userName = owner == null ? "" : owner.phone;
            groups.add(g);
        } else if (g == null || !g.uuid.equals(str(in, "uuid"))) {
            return status("no", "没有该任务");
        }
        g.groupName = str(in, "groupName");
        g.email = str(in, "email");
        return status("ok", "ok");
    }

    /** Groups the user owns or joined, newest first, by keyword. */
    private JsonObject historyGroups(JsonObject in) {
        String uuid = str(in, "uuid");
        String phone = phone(in, "phone");
        String search = str(in, "inputSearch");
        List<JsonElement> rows = new ArrayList<>();
        for (int i = groups.size() - 1; i >= 0; i--) {
            Group g = groups.get(i);
            boolean mine = g.uuid.equals(uuid) || !phone.isEmpty() && member(g.groupNumber, phone) != null;
            if (mine && (search.isEmpty() || g.groupName.contains(search) || g.groupNumber.contains(search))) {
                JsonObject o = new JsonObject();
                o.addProperty("id", g.id);
                o.addProperty("uuid", g.uuid);
                o.addProperty("groupName", g.groupName);
                o.addProperty("groupNumber", g.groupNumber);
                o.addProperty("ipAddress", g.ipAddress);
                o.addProperty("userName", g.userName);
                o.addProperty("total", "" + membersOf(g.groupNumber).size());
                o.addProperty("email", g.email);
                o.addProperty("operate_time", g.operate_time);
                rows.add(o);
            }
        }
        return page(rows, in, "data");
    }

    /** Deletes the owner's groups with those ids, with their members, questions and answers. */
    private JsonObject deleteGroups(JsonObject in) {
        String uuid = str(in, "uuid");
        List<Group> gone = new ArrayList<>();
        for (long id : ids(in)) {
            for (Group g : groups) {
                if (g.id == id && g.uuid.equals(uuid)) {
                    gone.add(g);
                }
            }
        }
        if (gone.isEmpty()) {
            return status("fail", "只能删除自己创建的任务");
        }
        for (Group g : gone) {
            groups.remove(g);
            members.removeIf(m -> m.groupNumber.equals(g.groupNumber));
            questions.removeIf(q -> q.groupNumber.equals(g.groupNumber));
            answers.removeIf(a -> g.groupNumber.equals(a.groupNumber));
        }
        return status("ok", "删除成功");
    }

    /** Bare {"groupNumber","userNumber","uuid","userOtherNumber"}: adds userNumber to the group. */
    private JsonObject enterGroup(JsonObject in) {
        String number = str(in, "groupNumber");
        String phone = str(in, "userNumber");
        if (group(number) == null || phone.isEmpty() || "null".equals(phone)) {
            return status("no", "没有该任务");
        }
        if (member(number, phone) != null) {
            return status("repeat", "该用户已存在");
        }
        Member m = new Member();
        m.groupNumber = number;
        m.userNumber = phone;
        User user = userByPhone(phone);
        m.uuid = user != null ? user.uuid : "";
        m.addedBy = str(in, "userOtherNumber");
        members.add(m);
        return status("ok", "加入成功");
    }

    private JsonObject memberCount(JsonObject in) {
        JsonObject o = status("ok", "ok");
        o.addProperty("count", "" + membersOf(str(in, "groupNumber")).size());
        return o;
    }

    /** The group's members with done / not done; the group's counts repeated in each row. */
    private JsonObject groupMembers(JsonObject in) {
        String number = str(in, "groupNumber");
        String search = str(in, "inputSearch");
        Group g = group(number);
        List<Member> all = membersOf(number);
        int did = 0;
        for (Member m : all) {
            did += m.finished ? 1 : 0;
        }
        List<JsonElement> rows = new ArrayList<>();
        for (Member m : all) {
            if (search.isEmpty() || m.userNumber.contains(search)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", m.id);
                o.addProperty("uuid", g == null ? "" : g.uuid);
                o.addProperty("groupNumber", m.groupNumber);
                o.addProperty("userNumber", m.userNumber);
                o.addProperty("isUndo", m.finished ? "1" : "2");
                o.addProperty("total", "" + all.size());
                o.addProperty("isDid", "" + did);
                o.addProperty("unDo", "" + (all.size() - did));
                o.addProperty("operate_time", m.operate_time);
                rows.add(o);
            }
        }
        return page(rows, in, "data");
    }

    /** Removes memberships by id, for the owner of their group only. */
    private JsonObject deleteMembers(JsonObject in) {
        String uuid = str(in, "uuid");
        List<Member> gone = new ArrayList<>();
        for (long id : ids(in)) {
            for (Member m : members) {
                Group g = group(m.groupNumber);
                if (m.id == id && g != null && g.uuid.equals(uuid)) {
                    gone.add(m);
                }
            }
        }
        members.removeAll(gone);
        return gone.isEmpty() ? status("fail", "只有发起人可以删除") : status("ok", "删除成功");
    }

    // ---- questions and answers ----

    /** {"question":{...,"jsonGroup"|"infor":{uuid,groupNumber},"selectedList","answer":{answer1..8}}}; id: update. */
    private JsonObject saveQuestion(JsonObject body, String id) {
        JsonObject in = obj(body, "question");
        JsonObject owner = in.has("jsonGroup") ? obj(in, "jsonGroup") : obj(in, "infor");
        Question q;
        if (id == null) {
            if (group(str(owner, "groupNumber")) == null || str(in, "title").isEmpty()) {
                return status("fail", "没有该任务或问题为空");
            }
            q = new Question();
            q.uuid = str(owner, "uuid");
            q.groupNumber = str(owner, "groupNumber");
            questions.add(q);
        } else {
            q = question(id);
            if (q == null) {
                return status("fail", "没有该问题");
            }
        }
        q.type = str(in, "type");
        q.title = str(in, "title");
        q.imgUrl = relative(str(in, "imgUrl"));
        q.selected = str(in, "selectedList");
        JsonObject answer = obj(in, "answer");
        for (int i = 0; i < 8; i++) {
            q.answers[i] = str(answer, "answer" + (i + 1));
        }
        return status("ok", id == null ? "提交成功" : "修改成功");
    }

    private JsonObject deleteQuestion(JsonObject in) {
        Question q = question(str(in, "id"));
        Group g = q == null ? null : group(q.groupNumber);
        String uuid = str(in, "uuid");
        if (q == null || !q.uuid.equals(uuid) && (g == null || !g.uuid.equals(uuid))) {
            return status("fail", "没有该问题");
        }
        questions.remove(q);
        answers.removeIf(a -> a.questionId == q.id);
        return status("ok", "删除成功");
    }

    /** A group's questions, paged over the whole ordered set; the group QR URL carries ?groupNumber=. */
    private JsonObject previewQuestions(Req r) {
        JsonObject in = r.in();
        String number = str(in, "groupNumber");
        if (group(number) == null && r.query.containsKey("groupNumber")) {
            number = r.query.get("groupNumber");
        }
        return page(questionRows(number, who(in), "DESC".equals(str(in, "order")), null), in, "data");
    }

    private List<JsonElement> questionRows(String number, String who, boolean descending, String base) {
        List<Question> list = questionsOf(number);
        Group g = group(number);
        User owner = g == null ? null : userByUuid(g.uuid);
        List<JsonElement> rows = new ArrayList<>();
        for (Question q : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", q.id);
            o.addProperty("uuid", q.uuid);
            o.addProperty("groupNumber", q.groupNumber);
            o.addProperty("userName", who);
            o.addProperty("userNumber", who);
            o.addProperty("icon", absolute(base, owner == null ? "" : owner.icon));
            o.addProperty("type", q.type);
            o.addProperty("title", q.title);
            o.addProperty("imgUrl", absolute(base, q.imgUrl));
            for (int i = 0; i < 8; i++) {
                o.addProperty("answer" + (i + 1), q.answers[i]);
            }
            o.addProperty("selected", q.selected);
            o.addProperty("total", "" + list.size());
            o.addProperty("fans", "");
            o.addProperty("praise", "");
            o.addProperty("operate_time", q.operate_time);
            rows.add(descending ? 0 : rows.size(), o);
        }
        return rows;
    }

    /** Stores (upserts) one user's answer to one question. */
    private JsonObject answer(JsonObject in) {
        String who = who(in);
        Question q = question(str(in, "id"));
        if (q == null || who.isEmpty()) {
            return status("fail", "没有该问题");
        }
        Answer a = answerOf(q.id, who);
        if (a == null) {
            a = new Answer();
            a.questionId = q.id;
            a.userNumber = who;
            answers.add(a);
        }
        a.uuid = str(in, "uuid");
        a.groupNumber = q.groupNumber;
        a.type = str(in, "type").isEmpty() ? q.type : str(in, "type");
        a.value = str(in, "value");
        a.listSelect = str(in, "listSelect");
        a.operate_time = now();
        return status("ok", "提交成功");
    }

    private JsonObject finish(JsonObject in) {
        Member m = member(str(in, "groupNumber"), str(in, "userNumber"));
        if (m == null) {
            return status("fail", "没有加入该任务");
        }
        m.finished = true;
        return status("ok", "ok");
    }

    /** The groups the user joined and hasn't finished. */
    private JsonObject undoList(JsonObject in) {
        String phone = who(in);
        if (phone.isEmpty()) {
            phone = str(in, "userName");
        }
        JsonArray rows = new JsonArray();
        for (Member m : members) {
            if (m.userNumber.equals(phone) && !m.finished) {
                Group g = group(m.groupNumber);
                User owner = g == null ? null : userByUuid(g.uuid);
                rows.add(historyRow(m, owner == null ? "" : owner.phone, 0));
            }
        }
        JsonObject o = status("ok", "ok");
        o.add("history", rows);
        return o;
    }

    /** The groups the user answered (finished or answered at least one question), by keyword. */
    private JsonObject history(JsonObject in) {
        String phone = who(in);
        String search = str(in, "inputSearch");
        List<Member> mine = new ArrayList<>();
        for (Member m : members) {
            Group g = group(m.groupNumber);
            boolean answered = m.finished;
            for (Answer a : answers) {
                answered |= a.userNumber.equals(m.userNumber) && m.groupNumber.equals(a.groupNumber);
            }
            if (m.userNumber.equals(phone) && answered && !m.historyDeleted && g != null
                    && (search.isEmpty() || g.groupName.contains(search) || g.groupNumber.contains(search))) {
                mine.add(m);
            }
        }
        List<JsonElement> rows = new ArrayList<>();
        for (Member m : mine) {
            User owner = userByUuid(group(m.groupNumber).uuid);
            rows.add(historyRow(m, owner == null ? "" : owner.phone, mine.size()));
        }
        return page(rows, in, "history");
    }

    private JsonObject historyRow(Member m, String userName, int total) {
        Group g = group(m.groupNumber);
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("uuid", m.uuid);
        o.addProperty("userName", userName);
        o.addProperty("groupName", g == null ? "" : g.groupName);
        o.addProperty("userNumber", m.userNumber);
        o.addProperty("groupNumber", m.groupNumber);
        o.addProperty("total", "" + total);
        o.addProperty("operate_time", m.operate_time);
        return o;
    }

    private JsonObject deleteHistory(JsonObject in) {
        String phone = who(in);
        int n = 0;
        for (long id : ids(in)) {
            for (Member m : members) {
                if (m.id == id && m.userNumber.equals(phone)) {
                    m.historyDeleted = true;
                    n++;
                }
            }
        }
        return n == 0 ? status("fail", "没有该记录") : status("ok", "删除成功");
    }

    /** A group's questions joined with one member's answers (mtype, listSelect without [ ], inputValue). */
    private JsonObject userAnswers(JsonObject in) {
        String who = who(in);
        User user = userByPhone(who);
        List<JsonElement> rows = questionRows(str(in, "groupNumber"), who, "DESC".equals(str(in, "order")), null);
        for (JsonElement e : rows) {
            JsonObject o = e.getAsJsonObject();
            Answer a = answerOf(o.get("id").getAsLong(), who);
            o.addProperty("mtype", o.get("type").getAsString());
            o.addProperty("icon", user == null ? "" : user.icon);
            o.addProperty("listSelect", a == null ? "" : a.listSelect.replace("[", "").replace("]", ""));
            o.addProperty("inputValue", a == null ? "" : a.value);
        }
        return page(rows, in, "data");
    }

    private JsonObject suggestion(JsonObject in) {
        Suggestion s = new Suggestion();
        s.uuid = str(in, "uuid");
        s.message = str(in, "message");
        if (s.message.isEmpty()) {
            return status("400", "内容为空");
        }
        suggestions.add(s);
        return status("200", "感谢您的建议");
    }

    /**
     * The self-hosted group URL: {"server":{"ip":..}} is the connection test; an {"infor":{..,"page"}}
     * request gets the self group's questions with absolute URLs and the serverUrl answers go to.
     */
    private JsonObject selfGroup(Req r) {
        if (r.json.has("server")) {
            JsonObject o = status("ok", "服务器连接成功");
            o.addProperty("ip", str(obj(r.json, "server"), "ip"));
            return o;
        }
        JsonObject in = r.in();
        String number = r.query.get("groupNumber");
        if (group(number) == null) {
            number = group(str(in, "groupNumber")) != null ? str(in, "groupNumber") : selfGroupNumber;
        }
        if (group(number) == null && !groups.isEmpty()) {
            number = groups.get(groups.size() - 1).groupNumber;
        }
        String base = "http://" + r.host + "/collectionsData/";
        JsonObject o = page(questionRows(number, who(in), false, base), in, "data");
        o.addProperty("serverUrl", base + "AnswerQuestionCollectionServlet");
        return o;
    }

    // ---- lookups ----

    private User userByPhone(String phone) {
        for (User u : users) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private User userByUuid(String uuid) {
        for (User u : users) {
            if (u.uuid.equals(uuid)) {
                return u;
            }
        }
        return null;
    }

    /** The acting user's phone: userNumber when sent, else the phone of the user with that uuid. */
    private String who(JsonObject in) {
        String phone = phone(in, "userNumber");
        if (phone.isEmpty() || "null".equals(phone)) {
            User u = userByUuid(str(in, "uuid"));
            phone = u == null ? "" : u.phone;
        }
        return phone;
    }

    private static String phone(JsonObject in, String key) {
        return str(in, key).trim();
    }

    private Group group(String number) {
        for (Group g : groups) {
            if (g.groupNumber.equals(number)) {
                return g;
            }
        }
        return null;
    }

    private List<Member> membersOf(String number) {
        List<Member> list = new ArrayList<>();
        for (Member m : members) {
            if (m.groupNumber.equals(number)) {
                list.add(m);
            }
        }
        return list;
    }

    private Member member(String number, String phone) {
        for (Member m : membersOf(number)) {
            if (m.userNumber.equals(phone)) {
                return m;
            }
        }
        return null;
    }

    private List<Question> questionsOf(String number) {
        List<Question> list = new ArrayList<>();
        for (Question q : questions) {
            if (q.groupNumber.equals(number)) {
                list.add(q);
            }
        }
        return list;
    }

    private Question question(String id) {
        for (Question q : questions) {
            if (("" + q.id).equals(id)) {
                return q;
            }
        }
        return null;
    }

    private Answer answerOf(long questionId, String phone) {
        for (Answer a : answers) {
            if (a.questionId == questionId && a.userNumber.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    // ---- helpers ----

    /** {"totalPage":n, key:[rows of page "page" or "page_no"]}. */
    private JsonObject page(List<JsonElement> rows, JsonObject in, String key) {
        String p = str(in, "page").isEmpty() ? str(in, "page_no") : str(in, "page");
        int pageNo = p.matches("\\d+") ? Math.max(1, Integer.parseInt(p)) : 1;
        JsonArray data = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(rows.size(), pageNo * pageSize); i++) {
            data.add(rows.get(i));
        }
        JsonObject o = status("ok", "ok");
        o.addProperty("totalPage", (rows.size() + pageSize - 1) / pageSize);
        o.add(key, data);
        return o;
    }

    private static JsonObject status(String status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        o.addProperty("messg", msg);
        return o;
    }

    private static List<Long> ids(JsonObject in) {
        List<Long> ids = new ArrayList<>();
        JsonElement e = in.get("ids");
        if (e != null && e.isJsonArray()) {
            for (JsonElement id : e.getAsJsonArray()) {
                ids.add(id.getAsLong());
            }
        }
        return ids;
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text.trim());
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** The value as a string; "" for a missing key or JSON null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** AppUtils.decode decodes what the app encoded with AppUtils.encode. */
    private static String dec(String s) {
        try {
            return s.isEmpty() ? s : AppUtils.decode(s);
        } catch (RuntimeException e) {
            return s;
        }
    }

    private static String enc(String s) {
        return s == null || s.isEmpty() ? "" : AppUtils.encode(s);
    }

    /** A path relative to /collectionsData/, from an absolute URL on any of the app's hosts. */
    private static String relative(String url) {
        int at = url.indexOf("/collectionsData/");
        return (at >= 0 ? url.substring(at + "/collectionsData/".length()) : url).replaceFirst("^/+", "");
    }

    private static String absolute(String base, String path) {
        return base == null || path.isEmpty() ? path : base + path;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** Splits a multipart/form-data body into parts by name (and file names). */
    private static void multipart(Req r, Map<String, byte[]> parts, Map<String, String> fileNames) {
        int at = r.contentType == null ? -1 : r.contentType.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = "--" + r.contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(r.bytes, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) {
                fileNames.put(name.group(1), file.group(1));
            }
        }
    }

    private static String contentType(String path) {
        return path.endsWith(".pdf") ? "application/pdf" : path.endsWith(".apk") ? "application/vnd.android.package-archive"
                : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "image/png";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
