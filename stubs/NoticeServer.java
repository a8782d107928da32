// Stand-in for the service-notice server (msa/MSAConstants.MSAUrlFormat): serves the notice held
// in stubs/notice.json as the JSON MSAJob reads. start() points the app at it through the system
// property selberio.url.msa.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class NoticeServer {
    private final HttpServer mServer;

    public static NoticeServer start() throws IOException {
        NoticeServer server = new NoticeServer(new File("stubs", "notice.json"));
        System.setProperty("selberio.url.msa", server.url());
        return server;
    }

    public NoticeServer(final File notice) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/notification/zh-cn", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                System.out.println("notice: " + exchange.getRequestURI());
                byte[] body = Files.readAllBytes(notice.toPath());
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
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/notification/zh-cn";
    }

    public void stop() {
        mServer.stop(0);
    }
}
