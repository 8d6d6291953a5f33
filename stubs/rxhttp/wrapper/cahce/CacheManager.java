// Stand-in for RxHttp's disk cache (RxHttp is not served): one file per key holding the status
// code, the content type and the body; oldest files are dropped above maxSize.
package rxhttp.wrapper.cahce;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.ByteString;

public class CacheManager implements InternalCache {

    private final File dir;
    private final long maxSize;

    public CacheManager(File dir, long maxSize) {
        this.dir = dir;
        this.maxSize = maxSize;
        dir.mkdirs();
    }

    private File file(String key) {
        return new File(dir, ByteString.encodeUtf8(key).md5().hex());
    }

    @Override
    public synchronized Response get(Request request, String key) throws IOException {
        File f = file(key);
        if (!f.exists()) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            int code = in.readInt();
            String type = in.readUTF();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            // Only code, content type and body are restored: protocol is fixed to HTTP/1.1,
            // message to "cache", headers are empty and both times are the file's modification
            // time, whereas RxHttp's cache, built on OkHttp's cache entry format, restores stored
            // headers, message and protocol.
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("cache")
                    .sentRequestAtMillis(f.lastModified()).receivedResponseAtMillis(f.lastModified())
                    .body(ResponseBody.create(type.isEmpty() ? null : MediaType.parse(type), body)).build();
        }
    }

    @Override
    public synchronized Response put(Response response, String key) throws IOException {
        ResponseBody body = response.body();
        if (body == null) return response;
        MediaType type = body.contentType();
        byte[] bytes = body.bytes();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)))) {
            out.writeInt(response.code());
            out.writeUTF(type == null ? "" : type.toString());
            out.writeInt(bytes.length);
            out.write(bytes);
        }
        trim();
        return response.newBuilder().body(ResponseBody.create(type, bytes)).build();
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) return;
        // Eviction deletes the oldest-written files until the total fits, with no journal or
        // access order as RxHttp's DiskLruCache-based cache has.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long total = 0;
        for (File f : files) total += f.length();
        for (int i = 0; i < files.length && total > maxSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    @Override
    public synchronized void remove(String key) {
        file(key).delete();
    }

    @Override
    public synchronized void removeAll() {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    @Override
    public synchronized long size() {
        long total = 0;
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) total += f.length();
        return total;
    }
}
