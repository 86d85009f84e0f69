/*
 * Sends JSON requests to the chat server and moves files to and from it over HttpURLConnection.
 * get and post build a path relative to the global server address and go through request. request
 * checks the address and the network, writes the body, reads the success or error stream, and
 * returns the parsed JSON with the HTTP status added under "code". upload reads the whole file
 * into memory and posts it. download takes a full URL and writes through a temporary file. Every
 * connection uses the same connect and read timeout.
 */
package cn.xiaoneng.http;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

/**
 * 与聊天服务器之间的HTTP请求. 服务器地址为 GlobalUtil.serverHeader
 */
public class NtHttp {

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 5000;

    /**
     * GET path?k1=v1&k2=v2 ; 返回服务器的JSON应答 (失败的应答ok为false)
     *
     * @throws IOException 服务器不可达
     */
    public static JSONObject get(String path, String... keyValues) throws IOException {
        StringBuilder url = new StringBuilder(path);
        // Arguments are read as key, value pairs, and a trailing key without a value is ignored.
        // For example, ("/a","k","v","x") gives "/a?k=v". Only values are URL-encoded, and a null
        // value becomes "k=".
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1] == null ? "" : keyValues[i + 1], "UTF-8"));
        }
        return request("GET", url.toString(), null);
    }

    public static JSONObject post(String path, JSONObject body) throws IOException {
        // The body is the JSON text in UTF-8. A null body throws NullPointerException here.
        return request("POST", path, body.toString().getBytes("UTF-8"));
    }

    /**
     * 上传文件, 返回文件的网络地址
     */
    public static String upload(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is buffered in memory before sending. copy closes both streams.
        copy(new FileInputStream(file), bytes);
        // The site id and the file name travel in the query string. The answer must carry ok=true
        // and the file's address under "url".
        JSONObject answer = request("POST", "/upload?siteid=" + URLEncoder.encode(String.valueOf(GlobalUtilFactory.siteId), "UTF-8")
                + "&name=" + URLEncoder.encode(file.getName(), "UTF-8"), bytes.toByteArray());
        // A missing "ok" counts as failure. The server's "error" text becomes the exception
        // message.
        if (!answer.optBoolean("ok")) {
            throw new IOException(answer.optString("error"));
        }
        return answer.optString("url");
    }

    /**
     * 下载到本地文件, 成功返回true
     */
    public static boolean download(String url, File target) {
        // Writing to target.tmp and renaming at the end means target only appears once all bytes
        // have arrived.
        File tmp = new File(target.getPath() + ".tmp");
        try {
            HttpURLConnection conn = open(url);
            // Any status other than 200 returns false before any file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Creates missing parent folders. The mkdirs result is not checked; a failure surfaces
            // as an IOException when opening the tmp file.
            target.getParentFile().mkdirs();
            copy(conn.getInputStream(), new FileOutputStream(tmp));
            // Success is reported only if the rename succeeds.
            return tmp.renameTo(target);
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
    }

    private static JSONObject request(String method, String path, byte[] body) throws IOException {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // An unset or empty server address fails before any connection, and so does having no
        // network according to checkNetState.
        if (globalUtil == null || globalUtil.serverHeader == null || globalUtil.serverHeader.length() == 0) {
            throw new IOException("no server address");
        }
        if (!globalUtil.checkNetState()) {
            throw new IOException("no network");
        }
        HttpURLConnection conn = open(globalUtil.serverHeader + path);
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        int code = conn.getResponseCode();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Statuses of 400 and above are read from the error stream, so the server's JSON error
        // still reaches the caller. getErrorStream may return null, which leaves an empty answer
        // that then fails to parse.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in != null) {
            copy(in, answer);
        }
        try {
            // An empty or non-JSON body becomes IOException "bad answer" with the status. Callers
            // therefore see an unreachable server and an unreadable answer the same way.
            JSONObject json = new JSONObject(answer.toString("UTF-8"));
            // The status is stored under "code" and overwrites any "code" the server put in its
            // answer.
            json.put("code", code);
            return json;
        } catch (JSONException e) {
            throw new IOException("bad answer " + code);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            // Both streams are closed even on error, so callers hand over both and must not close
            // them again.
            in.close();
            out.close();
        }
    }
}
