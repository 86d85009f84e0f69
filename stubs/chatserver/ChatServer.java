/*
 * Stand-in for the chat server (a small working replacement): it relays messages between a visitor
 * (clientType 2) and an agent (a client logged in with clientType 1, or a person making the same HTTP
 * calls with curl). Nothing answers by itself. Site settings, evaluation options, summaries, fast
 * responses, goods and templates come from the data file; users, queue, conversations, messages, events
 * and uploaded files live in memory. Binds 127.0.0.1 only.
 *
 * Run by hand from the project dir (port 0 = any free port; data file default stubs/chatserver/sitedata.json):
 *   java -cp ~/.m2/repository/org/json/json/20250517/json-20250517.jar stubs/chatserver/ChatServer.java 8080 [datafile]
 * In tests: ChatServer s = ChatServer.start(0, null); ... s.baseUrl() ... s.stop();
 *
 * Protocol: JSON bodies and answers ({"ok":true,...} or 4xx {"ok":false,"error"}: 404 unknown site/goods/file,
 * 400 missing field, 409 no conversation); every call but /time and /files names its siteid, POSTs also uid.
 *   GET  /time /site /settings?templateid /templates /evaluation?templateid /summaries /fastresponses /goods?goodsid
 *   POST /login {name,clientType}  /logout  /push {enable,pushType}  /trail {signid,trails:[{title,url}]}  GET /trails?uid
 *   POST /request   visitor: his open conversation, else a new one with a free agent (fewest chats, then earliest
 *                   login; "maxchats" per agent), else a place in the queue; agent: takes the first queued visitor
 *   POST /exitqueue  /send {msgid,msgType,content,url,thumburl,duration,filename,position[,converid]}  /predict {text}
 *        /close  /evaluate {value,content}  /inviteevaluate {converid}  /summary {converid,summaries}
 *        /video {action: start|accept|refuse|end}  /upload?siteid&name (raw bytes) -> {"url"}  GET /files/<id>/<name>
 *   GET  /history?uid  /poll?uid&since=<seq> -> {"events":[...],"next"}  /state -> users, queue, conversations
 * Events: msg, conversation, close, predict, invite_evaluate, evaluated, video (each with seq, type, converid).
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatServer {

    private static final String DEFAULT_DATA = "stubs/chatserver/sitedata.json";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList("/time", "/site", "/settings",
            "/templates", "/evaluation", "/summaries", "/fastresponses", "/goods", "/login", "/logout", "/push",
            "/trail", "/trails", "/request", "/exitqueue", "/send", "/predict", "/close", "/evaluate",
            "/inviteevaluate", "/summary", "/video", "/upload", "/history", "/poll", "/state"));

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONObject sites;
    private final File staticDir;

    // state, guarded by this
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, List<String>> queues = new HashMap<>();
    private final List<Conv> convs = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, JSONObject> msgIds = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long seq, logins;
    private int convCount, taskCount;

    /** a visitor or an agent of a site */
    private static class User {
        String site, uid, name = "", pushType = "";
        int clientType = 2;
        boolean online, push;
        long loginOrder;
        JSONArray trails = new JSONArray();
        List<JSONObject> events = new ArrayList<>();
    }

    /** a conversation between a visitor and an agent */
    private static class Conv {
        String id, site, visitor, agent, evalContent, taskid;
        boolean open = true;
        int evaluated, value;
        JSONArray summaries = new JSONArray();

        boolean has(String uid) {
            return uid.equals(visitor) || uid.equals(agent);
        }

        String other(String uid) {
            return uid.equals(visitor) ? agent : visitor;
        }
    }

    /** a failed call: HTTP code and error text */
    private static class Fail extends Exception {
        final int code;

        Fail(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        ChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("chat server stand-in on " + s.baseUrl());
    }

    /** starts the server; dataFile null = stubs/chatserver/sitedata.json */
    public static ChatServer start(int port, String dataFile) throws IOException {
        return new ChatServer(port, new File(dataFile == null ? DEFAULT_DATA : dataFile).getAbsoluteFile());
    }

    private ChatServer(int port, File data) throws IOException {
        sites = readSites(data);
        for (Iterator<String> it = sites.keys(); it.hasNext(); ) {
            queues.put(it.next(), new ArrayList<String>());
        }
        staticDir = data.getParentFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                answer(ex);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    private static JSONObject readSites(File data) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getJSONObject("sites");
        } catch (Exception e) {
            throw new IOException("cannot read site data " + data + ": " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = JSON_TYPE;
        int code = 200;
        byte[] out;
        try {
            JSONObject p = query(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith("/files/") || path.startsWith("/static/")) {
                    out = file(path);
                    type = URLConnection.guessContentTypeFromName(path);
                    type = type == null ? "application/octet-stream" : type;
                } else {
                    out = route(path, p, raw).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            code = e instanceof Fail ? ((Fail) e).code : e instanceof JSONException ? 400 : 500;
            out = failText(String.valueOf(e.getMessage())).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        OutputStream o = ex.getResponseBody();
        o.write(out);
        o.close();
    }

    private static String failText(String text) {
        try {
            return new JSONObject().put("ok", false).put("error", text).toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    private static JSONObject query(String raw) throws Exception {
        JSONObject p = new JSONObject();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (pair.length() > 0) {
                p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private static String need(JSONObject p, String key) throws Fail {
        String v = p.optString(key);
        if (v.length() == 0) {
            throw new Fail(400, "missing " + key);
        }
        return v;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** an uploaded file (/files/<id>/<name>) or a file beside the data file (/static/<name>) */
    private byte[] file(String path) throws Exception {
        byte[] b;
        if (path.startsWith("/files/")) {
            b = files.get(path.substring(7));
        } else {
            String name = path.substring(8);
            File f = new File(staticDir, name);
            b = name.contains("/") || name.startsWith(".") || !f.isFile() ? null : Files.readAllBytes(f.toPath());
        }
        if (b == null) {
            throw new Fail(404, "unknown file");
        }
        return b;
    }

    private JSONObject route(String path, JSONObject p, byte[] raw) throws Exception {
        if (!ENDPOINTS.contains(path)) {
            throw new Fail(404, "unknown path " + path);
        }
        if (path.equals("/time")) {
            return ok().put("time", now());
        }
        if (raw.length > 0 && !path.equals("/upload")) {
            JSONObject b = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, b.get(k));
            }
        }
        String siteId = need(p, "siteid");
        JSONObject site = sites.optJSONObject(siteId);
        if (site == null) {
            throw new Fail(404, "unknown site " + siteId);
        }
        return call(path, siteId, site, p, raw);
    }

    // ---------------------------------------------------------------- endpoints

    private JSONObject call(String path, String siteId, JSONObject site, JSONObject p, byte[] raw) throws Exception {
        switch (path) {
            case "/site":
                return ok().put("siteid", siteId);
            case "/settings":
                return ok().put("settings", settings(site, p.optString("templateid")));
            case "/templates": {
                JSONObject all = obj(site, "templates"), names = new JSONObject();
                for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                    String id = it.next();
                    names.put(id, all.getJSONObject(id).optString("name"));
                }
                return ok().put("templates", names);
            }
            case "/evaluation":
                return ok().put("options", arr(site, "evaluation"));
            case "/summaries":
                return ok().put("summaries", arr(site, "summaries"));
            case "/fastresponses":
                return ok().put("responses", arr(site, "fastresponses"));
            case "/goods": {
                JSONObject g = obj(site, "goods").optJSONObject(need(p, "goodsid"));
                if (g == null) {
                    throw new Fail(404, "unknown goods");
                }
                g = new JSONObject(g.toString());
                absolute(g, "image");
                return ok().put("goods", g);
            }
            case "/upload": {
                String name = need(p, "name");
                int id = files.size() + 1;
                files.put(id + "/" + name, raw);
                return ok().put("url", baseUrl() + "/files/" + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            }
            case "/trails": {
                User u = users.get(siteId + "\n" + need(p, "uid"));
                return ok().put("trails", u == null ? new JSONArray() : u.trails);
            }
            case "/poll":
                return poll(users.get(siteId + "\n" + need(p, "uid")), p.optLong("since", 0));
            case "/history":
                return history(siteId, need(p, "uid"));
            case "/state":
                return state(siteId);
            default: {
                String uid = need(p, "uid");
                boolean creates = path.equals("/login") || path.equals("/push") || path.equals("/trail") || path.equals("/request");
                if (!creates && !users.containsKey(siteId + "\n" + uid)) {
                    if (path.equals("/logout") || path.equals("/exitqueue")) {
                        return ok();
                    }
                    throw new Fail(409, "no conversation");
                }
                return userCall(path, site, user(siteId, uid), p);
            }
        }
    }

    private JSONObject userCall(String path, JSONObject site, User u, JSONObject p) throws Exception {
        switch (path) {
            case "/login":
                u.name = p.optString("name");
                u.clientType = p.optInt("clientType", 2);
                if (!u.online) {
                    u.online = true;
                    u.loginOrder = ++logins;
                }
                return ok();
            case "/logout":
                logout(u);
                return ok();
            case "/push":
                u.push = p.optBoolean("enable");
                u.pushType = p.optString("pushType");
                return ok();
            case "/trail": {
                JSONArray list = p.optJSONArray("trails");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject t = list.getJSONObject(i);
                    u.trails.put(new JSONObject().put("title", t.optString("title")).put("url", t.optString("url"))
                            .put("signid", p.optString("signid")).put("time", now()));
                }
                return ok();
            }
            case "/request":
                return request(site.getJSONObject("settings"), u);
            case "/exitqueue":
                queues.get(u.site).remove(u.uid);
                return ok();
            case "/send":
                return send(u, p);
            case "/predict": {
                Conv c = openConv(u, p);
                event(c.other(u.uid), "predict", c, new JSONObject().put("text", p.optString("text")));
                return ok();
            }
            case "/close": {
                Conv c = openConv(u, p);
                c.open = false;
                event(c.other(u.uid), "close", c, new JSONObject());
                return ok();
            }
            case "/evaluate":
                return evaluate(u, p);
            case "/inviteevaluate": {
                Conv c = agentConv(u, need(p, "converid"));
                event(c.visitor, "invite_evaluate", c, new JSONObject());
                return ok();
            }
            case "/summary": {
                Conv c = agentConv(u, need(p, "converid"));
                JSONArray s = p.optJSONArray("summaries");
                c.summaries = s == null ? new JSONArray() : s;
                return ok();
            }
            case "/video":
                return video(u, need(p, "action"), p);
            default:
                throw new Fail(404, "unknown path " + path);
        }
    }

    private JSONObject settings(JSONObject site, String templateId) throws Exception {
        JSONObject s = new JSONObject(site.getJSONObject("settings").toString());
        JSONObject t = obj(site, "templates").optJSONObject(templateId);
        JSONObject over = t == null ? null : t.optJSONObject("settings");
        if (over != null) {
            for (Iterator<String> it = over.keys(); it.hasNext(); ) {
                String k = it.next();
                s.put(k, over.get(k));
            }
        }
        absolute(s, "logo");
        return s;
    }

    private void absolute(JSONObject o, String key) throws Exception {
        if (o.optString(key).startsWith("/")) {
            o.put(key, baseUrl() + o.optString(key));
        }
    }

    private static JSONObject obj(JSONObject site, String key) {
        JSONObject o = site.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    private static JSONArray arr(JSONObject site, String key) {
        JSONArray a = site.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    // ---------------------------------------------------------------- users, queue, conversations

    private User user(String site, String uid) {
        User u = users.get(site + "\n" + uid);
        if (u == null) {
            u = new User();
            u.site = site;
            u.uid = uid;
            users.put(site + "\n" + uid, u);
        }
        return u;
    }

    /** the user's latest conversation (only open ones if open; the given one if converid is not empty), else null */
    private Conv find(User u, String converid, boolean open) {
        for (int i = convs.size() - 1; i >= 0; i--) {
            Conv c = convs.get(i);
            if ((c.open || !open) && c.site.equals(u.site) && c.has(u.uid) && (converid.length() == 0 || c.id.equals(converid))) {
                return c;
            }
        }
        return null;
    }

    /** the user's open conversation (the given one, else the latest), 409 without one */
    private Conv openConv(User u, JSONObject p) throws Fail {
        Conv c = find(u, p.optString("converid"), true);
        if (c == null) {
            throw new Fail(409, "no conversation");
        }
        return c;
    }

    /** the given conversation of this agent, 409 if it is none of his */
    private Conv agentConv(User u, String converid) throws Fail {
        Conv c = find(u, converid, false);
        if (c == null || !u.uid.equals(c.agent)) {
            throw new Fail(409, "no conversation " + converid + " of agent " + u.uid);
        }
        return c;
    }

    /** the logged-in agent with the fewest open conversations (then earliest login), below maxchats */
    private User freeAgent(String site, int maxchats) {
        User best = null;
        int bestCount = 0;
        for (User a : users.values()) {
            if (!a.site.equals(site) || a.clientType != 1 || !a.online) {
                continue;
            }
            int n = 0;
            for (Conv c : convs) {
                if (c.open && c.site.equals(site) && a.uid.equals(c.agent)) {
                    n++;
                }
            }
            if (n < maxchats && (best == null || n < bestCount || (n == bestCount && a.loginOrder < best.loginOrder))) {
                best = a;
                bestCount = n;
            }
        }
        return best;
    }

    private Conv newConv(User visitor, User agent) {
        Conv c = new Conv();
        c.id = "c" + (++convCount);
        c.site = visitor.site;
        c.visitor = visitor.uid;
        c.agent = agent.uid;
        convs.add(c);
        queues.get(visitor.site).remove(visitor.uid);
        return c;
    }

    /** appends an event with the next seq to the user's events */
    private void event(String uid, String type, Conv c, JSONObject e) throws Exception {
        e.put("seq", ++seq).put("type", type).put("converid", c.id);
        user(c.site, uid).events.add(e);
    }

    private JSONObject request(JSONObject settings, User u) throws Exception {
        List<String> queue = queues.get(u.site);
        if (u.clientType == 1) {
            if (queue.isEmpty()) {
                return ok().put("status", "waiting");
            }
            User v = user(u.site, queue.get(0));
            Conv c = newConv(v, u);
            event(v.uid, "conversation", c, new JSONObject().put("newconver", 1).put("agentid", u.uid).put("agentname", u.name));
            return ok().put("status", "chat").put("converid", c.id).put("visitorid", v.uid).put("visitorname", v.name)
                    .put("newconver", 1);
        }
        Conv c = find(u, "", true);
        int newconver = 0;
        if (c == null) {
            User agent = freeAgent(u.site, settings.optInt("maxchats", 5));
            if (agent == null) {
                if (!queue.contains(u.uid)) {
                    queue.add(u.uid);
                }
                return ok().put("status", "queue").put("position", queue.indexOf(u.uid) + 1)
                        .put("queue_msg", settings.optString("queue_msg")).put("leave_message", settings.optInt("leave_message"))
                        .put("giveup_queue", settings.optInt("giveup_queue")).put("show_queue_num", settings.optInt("show_queue_num"));
            }
            c = newConv(u, agent);
            event(agent.uid, "conversation", c, new JSONObject().put("newconver", 1).put("visitorid", u.uid).put("visitorname", u.name));
            newconver = 1;
        }
        return ok().put("status", "chat").put("converid", c.id).put("agentid", c.agent)
                .put("agentname", user(u.site, c.agent).name).put("newconver", newconver).put("evaluated", c.evaluated);
    }

    private void logout(User u) throws Exception {
        u.online = false;
        queues.get(u.site).remove(u.uid);
        for (Conv c : convs) {
            if (c.open && c.site.equals(u.site) && c.has(u.uid)) {
                c.open = false;
                event(c.other(u.uid), "close", c, new JSONObject());
            }
        }
    }

    private JSONObject send(User u, JSONObject p) throws Exception {
        String msgid = need(p, "msgid");
        JSONObject m = msgIds.get(u.site + "\n" + msgid);
        if (m == null) {
            Conv c = openConv(u, p);
            m = new JSONObject().put("msgid", msgid).put("converid", c.id).put("from", u.uid).put("fromname", u.name)
                    .put("clientType", u.clientType).put("msgType", p.optInt("msgType", 11)).put("content", p.optString("content"))
                    .put("url", p.optString("url", null)).put("thumburl", p.optString("thumburl", null))
                    .put("duration", p.optDouble("duration", 0)).put("filename", p.optString("filename", null))
                    .put("position", p.optInt("position", 0)).put("time", now());
            messages.add(m);
            msgIds.put(u.site + "\n" + msgid, m);
            event(c.other(u.uid), "msg", c, new JSONObject(m.toString()));
        }
        return ok().put("converid", m.optString("converid")).put("time", m.optLong("time"));
    }

    private JSONObject evaluate(User u, JSONObject p) throws Exception {
        need(p, "value");
        int value = p.optInt("value");
        Conv c = find(u, "", false); // a visitor's open conversation is his latest
        if (c == null) {
            throw new Fail(409, "no conversation");
        }
        long time = now();
        c.evaluated = 1;
        c.value = value;
        c.evalContent = p.optString("content");
        event(c.agent, "evaluated", c, new JSONObject().put("value", value).put("content", c.evalContent).put("time", time));
        return ok().put("time", time);
    }

    private JSONObject video(User u, String action, JSONObject p) throws Exception {
        if (!Arrays.asList("start", "accept", "refuse", "end").contains(action)) {
            throw new Fail(400, "unknown action " + action);
        }
        Conv c = openConv(u, p);
        if (action.equals("start")) {
            c.taskid = "t" + (++taskCount);
        }
        event(c.other(u.uid), "video", c, new JSONObject().put("action", action.equals("start") ? "invite" : action)
                .put("taskid", c.taskid).put("fromname", u.name));
        return ok().put("taskid", c.taskid);
    }

    private JSONObject poll(User u, long since) throws Exception {
        JSONArray list = new JSONArray();
        long next = since;
        for (int i = 0; u != null && i < u.events.size(); i++) {
            JSONObject e = u.events.get(i);
            if (e.getLong("seq") > since) {
                list.put(e);
                next = e.getLong("seq");
            }
        }
        return ok().put("events", list).put("next", next);
    }

    private JSONObject history(String site, String uid) throws Exception {
        Set<String> ids = new HashSet<>();
        for (Conv c : convs) {
            if (c.site.equals(site) && c.has(uid)) {
                ids.add(c.id);
            }
        }
        return ok().put("messages", msgs(ids));
    }

    /** the stored messages of these conversations, oldest first */
    private JSONArray msgs(Set<String> ids) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject m : messages) {
            if (ids.contains(m.getString("converid"))) {
                list.put(m);
            }
        }
        return list;
    }

    private JSONObject state(String site) throws Exception {
        JSONArray us = new JSONArray(), cs = new JSONArray(), q = new JSONArray();
        for (User u : users.values()) {
            if (u.site.equals(site)) {
                us.put(new JSONObject().put("uid", u.uid).put("name", u.name).put("clientType", u.clientType)
                        .put("online", u.online).put("push", u.push).put("pushType", u.pushType));
            }
        }
        for (String uid : queues.get(site)) {
            q.put(uid);
        }
        for (Conv c : convs) {
            if (c.site.equals(site)) {
                cs.put(new JSONObject().put("converid", c.id).put("visitorid", c.visitor).put("agentid", c.agent)
                        .put("open", c.open).put("evaluated", c.evaluated).put("value", c.value)
                        .put("summaries", c.summaries).put("messages", msgs(Collections.singleton(c.id))));
            }
        }
        return ok().put("users", us).put("queue", q).put("conversations", cs);
    }
}
