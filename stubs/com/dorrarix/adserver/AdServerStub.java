package com.dorrarix.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the ad server, which can't be had here: a loopback HTTP server. A GET that names
 * an app (i), an ad code (a) or a creative (cr) gets a small HTML ad written from the request's
 * size (s), keywords (k) and query (q); any other gets 404 and no body, which means no ad. It keeps
 * the query strings it received.
 */
public class AdServerStub {

    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public AdServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The URL to give Dorrarix.setAdServer. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/ad";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        queries.add(query);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : String.valueOf(query).split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        if (params.getOrDefault("i", "").isEmpty() && params.getOrDefault("a", "").isEmpty()
                && params.getOrDefault("cr", "").isEmpty()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] html = ("<html><body><h1>Ad " + params.get("s") + "</h1><p>Keywords: " + params.get("k")
                    + "</p><p>Query: " + params.get("q") + "</p></body></html>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, html.length);
            OutputStream body = exchange.getResponseBody();
            body.write(html);
        }
        exchange.close();
    }
}
