// Stand-in for the game's gift-code redemption server (a game's server that can't be had here).
// It serves the path the app asks for and answers from a data file of "code=good1,good2" lines:
// an unused code gives "OK|code|goods" and is marked used, a used one "ACTIVATY|code", an
// unknown one "NULL|code".
package com.nordanix.servlet;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class All_ActivityCode_Servlet {
    public static final String PATH =
            "/ActivityCode/AllActivityCode/com.nordanix.servlet.All_ActivityCode_Servlet";

    private final Properties codes = new Properties();
    private final Set<String> used = new HashSet<>();

    /** Serves the codes of dataFile on host:port; a port already served is left as it is. */
    public static void start(String hostAndPort, String dataFile) throws IOException {
        All_ActivityCode_Servlet servlet = new All_ActivityCode_Servlet();
        try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            servlet.codes.load(reader);
        }
        String[] address = hostAndPort.split(":");
        HttpServer server;
        try {
            server = HttpServer.create(
                    new InetSocketAddress(address[0], Integer.parseInt(address[1])), 0);
        } catch (BindException alreadyServed) {
            return;
        }
        server.createContext(PATH, exchange -> {
            byte[] reply = servlet.redeem(param(exchange.getRequestURI().getRawQuery(), "code"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    synchronized String redeem(String code) {
        String goods = code == null ? null : codes.getProperty(code);
        if (goods == null) {
            return "NULL|" + code;
        }
        if (!used.add(code)) {
            return "ACTIVATY|" + code;
        }
        return "OK|" + code + "|" + goods;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
