// A stand-in for the licence server ("LIC"), not the real service: it refuses every call under
// /api/v1/licenses/* with a 403 and {"error", "message"}, the members LicenseApi reads for its error text.
package com.calsatec.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

public final class LicenseRefusal {
    public static final String ERROR = "license_server_unavailable";
    public static final String MESSAGE = "授权服务器为本地替身，不受理任何授权请求";

    private LicenseRefusal() {}

    static void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        JsonObject body = new JsonObject();
        body.addProperty("error", ERROR);
        body.addProperty("message", MESSAGE);
        Http.send(exchange, 403, body);
    }
}
