// Stand-in for the hot-and-popular dictionary update server (ime/GlobalConstants.HAP_UPDATE_URL).
// It holds a word list (stubs/hap_words.txt: the version on the first line, then "word syllables"
// lines). A client that sends that version (?ver=) gets 204; any other gets a zip with "version",
// "samples" (the words) and selberio.v1.hap, the words built into the UDX layout HAPDictionary
// reads. start() points the app at it through the system property selberio.url.hap.
package stubs;

import com.selberio.engines.ReadingData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HapServer {
    private static final int HEADER_SIZE = 1024;
    private static final int SLOTS = 27 * 27 * 27;
    private static final int FREE_SPACE = 10 * 1024;

    private final HttpServer mServer;

    public static HapServer start() throws IOException {
        HapServer server = new HapServer(new File("stubs", "hap_words.txt"));
        System.setProperty("selberio.url.hap", server.url());
        return server;
    }

    public HapServer(final File wordList) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/HAPUpdate.aspx", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                List<String> lines = Files.readAllLines(wordList.toPath(), StandardCharsets.UTF_8);
                String version = lines.get(0).trim();
                String query = exchange.getRequestURI().getRawQuery();
                String clientVersion = query == null || !query.startsWith("ver=") ? ""
                        : URLDecoder.decode(query.substring(4), "UTF-8");
                System.out.println("hap: check from version [" + clientVersion + "], server has " + version);
                if (version.equals(clientVersion)) {
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                    return;
                }
                List<String> entries = lines.subList(1, lines.size());
                StringBuilder samples = new StringBuilder();
                for (String entry : entries) {
                    samples.append(entry.split(" ")[0]).append('\n');
                }
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                ZipOutputStream zos = new ZipOutputStream(zip);
                put(zos, "version", version.getBytes(StandardCharsets.UTF_8));
                put(zos, "samples", samples.toString().getBytes(StandardCharsets.UTF_8));
                put(zos, "selberio.v1.hap", buildUdx(entries));
                zos.close();
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, zip.size());
                OutputStream os = exchange.getResponseBody();
                zip.writeTo(os);
                os.close();
            }
        });
        mServer.start();
    }

    private static void put(ZipOutputStream zos, String name, byte[] data) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(data);
        zos.closeEntry();
    }

    /**
     * UDX layout: a 1024-byte header, one (offset, count) slot per key of up to three syllable
     * initials, then the records grouped by slot in slot order, then free space.
     */
    private static byte[] buildUdx(List<String> entries) {
        Map<String, Short> ids = new HashMap<String, Short>();
        for (short[] row : ReadingData.readingTable) {
            if (row[7] >= 0) {
                StringBuilder syllable = new StringBuilder();
                for (int j = 1; j <= row[0]; j++) {
                    syllable.append((char) row[j]);
                }
                ids.put(syllable.toString(), row[7]);
            }
        }
        List<List<byte[]>> slots = new ArrayList<List<byte[]>>();
        for (int i = 0; i < SLOTS; i++) {
            slots.add(new ArrayList<byte[]>());
        }
        int used = 0;
        long time = System.currentTimeMillis() >>> 10;
        for (String entry : entries) {
            String[] parts = entry.trim().split(" ");
            String word = parts[0];
            ByteBuffer record = ByteBuffer.allocate(4 + 4 * word.length())
                    .order(ByteOrder.LITTLE_ENDIAN);
            record.putInt((1 << 31) | ((word.length() & 0xF) << 27) | (int) (time & 0x7FFFFFF));
            int slot = 0;
            for (int i = 0; i < word.length(); i++) {
                record.putChar(word.charAt(i));
                record.putShort(ids.get(parts[i + 1]));
                if (i < 3) {
                    slot = slot * 27 + parts[i + 1].charAt(0) - 'a' + 1;
                }
            }
            slots.get(slot).add(record.array());
            used += record.capacity();
        }
        int total = used + FREE_SPACE;
        ByteBuffer udx = ByteBuffer.allocate(HEADER_SIZE + SLOTS * 8 + total)
                .order(ByteOrder.LITTLE_ENDIAN);
        udx.putInt(0xAFAFAFAF).putInt(entries.size()).putInt(0x00010001).putInt(total)
                .putInt(used);
        udx.putInt(HEADER_SIZE - 4, 0xFAFAFAFA);
        udx.position(HEADER_SIZE);
        int offset = 0;
        for (List<byte[]> slot : slots) {
            udx.putInt(offset).putInt(slot.size());
            for (byte[] record : slot) {
                offset += record.length;
            }
        }
        for (List<byte[]> slot : slots) {
            for (byte[] record : slot) {
                udx.put(record);
            }
        }
        return udx.array();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/HAPUpdate.aspx";
    }

    public void stop() {
        mServer.stop(0);
    }
}
