// Stand-in for the radio's stream server, which can't be reached here: serves GET
// /proxy/radio/stream over HTTPS on 127.0.0.1:443 as an endless live stream, a 441 Hz tone as
// 16-bit mono PCM WAV with unbounded sizes, written as fast as the client reads.
// Run: java stubs/StreamServer.java KEYSTORE.p12 PASSWORD (prints "ready" once it listens).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class StreamServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[0]), password);
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        // The header's RIFF and data sizes are -1: unbounded. Then one second of 100-sample periods.
        ByteBuffer wav = ByteBuffer.allocate(44 + 44100 * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(44100).putInt(44100 * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(-1);
        for (int i = 0; i < 44100; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * i / 100)));
        byte[] bytes = wav.array();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/proxy/radio/stream", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes, 0, 44);
                while (true) out.write(bytes, 44, bytes.length - 44);
            } catch (IOException closedByClient) {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ready");
    }
}
