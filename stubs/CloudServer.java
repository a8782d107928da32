// Stand-in for the cloud candidate server (ime/GlobalConstants' cloud URL): answers a typed pinyin
// with the phrase of its table whose spelling is the longest prefix of it, and with an empty reply
// when none is. start() points the app at it through the system property selberio.url.cloud.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class CloudServer {
    /** Phrase, then its syllables. */
    private static final String[][] TABLE = {
        {"中华人民共和国", "zhong hua ren min gong he guo"},
        {"新质生产力", "xin zhi sheng chan li"},
        {"人工智能", "ren gong zhi neng"},
        {"大语言模型", "da yu yan mo xing"},
        {"数字人民币", "shu zi ren min bi"},
    };

    private final HttpServer mServer;

    public static CloudServer start() throws IOException {
        CloudServer server = new CloudServer();
        System.setProperty("selberio.url.cloud", server.url());
        return server;
    }

    public CloudServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/CloudCandidate.aspx", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String py = "";
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    if (pair.startsWith("py=")) {
                        py = URLDecoder.decode(pair.substring(3), "UTF-8");
                    }
                }
                String[] best = null;
                for (String[] row : TABLE) {
                    String spelling = row[1].replace(" ", "");
                    if (py.startsWith(spelling)
                            && (best == null || spelling.length() > best[1].length())) {
                        best = new String[] {row[0], spelling, row[1].replace(' ', '\'')};
                    }
                }
                System.out.println("cloud: " + py + " -> " + (best == null ? "nothing" : best[0]));
                if (best == null) {
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                    return;
                }
                byte[] body;
                try {
                    body = new JSONObject().put("word", best[0]).put("pinyin", best[1])
                            .put("fullpinyin", best[2]).put("prediction", false)
                            .put("score", 100).toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/CloudCandidate.aspx";
    }

    public void stop() {
        mServer.stop(0);
    }
}
