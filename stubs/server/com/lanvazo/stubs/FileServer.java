package com.lanvazo.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the tuner servers (tuner.example, config.example) and the firmware servers
 * (files.golfsensor.example, www.golfsensor.example, downloads.example): an HTTPS file server on
 * 127.0.0.1:443 answering GET &lt;host&gt;/&lt;path&gt; with stubs/server/files/&lt;host&gt;/&lt;path&gt;
 * (with Content-Length, or chunked without it while {@link #chunked} is set; no gzip), or 404 when
 * that file is absent.
 * The JVM reaches it through -Djdk.net.hosts.file=stubs/server/hosts (the files folder sits beside
 * that file) and trusts it through -Djavax.net.ssl.trustStore / trustStorePassword, the keystore
 * keytool makes at build time, which also holds the server's key.
 */
public class FileServer
{
    private static HttpsServer server = null;

    /** Sends files chunked, without Content-Length, as many real servers do. */
    public static volatile boolean chunked = false;

    public static synchronized void start() throws Exception
    {
        if (server != null)
        {
            return;
        }
        File root = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), "files");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
            File file = new File(new File(root, host), exchange.getRequestURI().getPath());
            if (file.isFile())
            {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public static synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }
}
