/*
 * Stand-in for the chunk-upload server that ResumeBreakpointTest posts to on port 9292. That server
 * is not this project's code; this one does the same work in small: it checks each request's sign,
 * reports the chunks it holds, stores chunks whose MD5 matches and merges them into the upload folder.
 */
package chunkserver;

import cn.com.daltator.util.CryptoUtil;
import cn.com.daltator.util.SignUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ChunkServer {
    private final HttpServer server;
    private final File dir;

    public ChunkServer(int port, File dir) throws IOException {
        this.dir = dir;
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        this.server.createContext("/chunk/", this::handle);
        this.server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port (default 9292) and upload folder (default uploads). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9292;
        File dir = new File(args.length > 1 ? args[1] : "uploads");
        dir.mkdirs();
        new ChunkServer(port, dir);
        System.out.println("chunk server on port " + port + ", upload folder " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            Map<String, String> fields = new HashMap<String, String>();
            byte[] file = null;
            FileItemIterator items = new FileUpload(new DiskFileItemFactory()).getItemIterator(new RequestContext() {
                public String getCharacterEncoding() {
                    return "UTF-8";
                }
                public String getContentType() {
                    return exchange.getRequestHeaders().getFirst("Content-Type");
                }
                public int getContentLength() {
                    return -1;
                }
                public InputStream getInputStream() {
                    return exchange.getRequestBody();
                }
            });
            while (items.hasNext()) {
                FileItemStream item = items.next();
                byte[] data = item.openStream().readAllBytes();
                if (item.isFormField()) {
                    fields.put(item.getFieldName(), new String(data, "UTF-8"));
                } else {
                    file = data;
                }
            }
            TreeMap<String, Object> params = new TreeMap<String, Object>(fields);
            params.remove("appId");
            params.remove("sign");
            if (!SignUtil.getInstance().sign(params).equals(fields.get("sign"))) {
                throw new IllegalArgumentException("sign does not match");
            }
            File chunkDir = new File(dir, fields.get("fileMd5"));
            switch (exchange.getRequestURI().getPath()) {
            case "/chunk/check":
                TreeSet<Integer> held = new TreeSet<Integer>();
                String[] names = chunkDir.list();
                for (String name : names == null ? new String[0] : names) {
                    held.add(Integer.valueOf(name));
                }
                answer = "{\"code\":0,\"chunks\":" + held + "}";
                break;
            case "/chunk/upload":
                if (file == null || !CryptoUtil.getInstance().md5(file).equals(fields.get("chunkMd5"))) {
                    throw new IllegalArgumentException("chunk MD5 does not match");
                }
                chunkDir.mkdirs();
                Files.write(new File(chunkDir, Integer.valueOf(fields.get("chunk")).toString()).toPath(), file);
                answer = "{\"code\":0,\"chunk\":" + fields.get("chunk") + "}";
                break;
            case "/chunk/mergeFile":
                long size = Long.parseLong(fields.get("size"));
                long chunkSize = Long.parseLong(fields.get("chunkSize"));
                long chunks = size <= chunkSize ? 1 : (size + chunkSize - 1) / chunkSize;
                ByteArrayOutputStream merged = new ByteArrayOutputStream();
                for (int i = 0; i < chunks; i++) {
                    File chunk = new File(chunkDir, Integer.toString(i));
                    if (!chunk.isFile()) {
                        throw new IllegalArgumentException("chunk " + i + " is missing");
                    }
                    merged.write(Files.readAllBytes(chunk.toPath()));
                }
                byte[] whole = merged.toByteArray();
                if (!CryptoUtil.getInstance().md5(whole).equals(fields.get("fileMd5"))) {
                    throw new IllegalArgumentException("file MD5 does not match");
                }
                Files.write(new File(dir, fields.get("fileName")).toPath(), whole);
                answer = "{\"code\":0,\"fileName\":\"" + fields.get("fileName") + "\"}";
                break;
            default:
                throw new IllegalArgumentException("no such path");
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"code\":1,\"msg\":\"" + e.toString().replace("\"", "'") + "\"}";
        }
        System.out.println(exchange.getRequestURI() + " -> " + answer);
        byte[] out = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
