// Starts the local stand-ins (not the real services): the app's backend ("BE", with the licence server
// "LIC" refusing under /api/v1/licenses/*) on one HTTPS port, and the capability-manifest service of
// https://service.example on another, and an OpenAI-compatible upstream relay (Upstream) on a third. Used in-process by tests (start/stop) and from the command line (main).
package com.calsatec.stubs;

import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;

public final class StubServers {
    private final Backend backend = new Backend();
    private final CapabilityService capabilities = new CapabilityService();
    private final Upstream upstream = new Upstream();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stub-server");
        thread.setDaemon(true);
        return thread;
    });
    private HttpsServer backendServer;
    private HttpsServer serviceServer;
    private HttpsServer upstreamServer;

    private StubServers() {}

    /**
     * Starts both servers on 127.0.0.1 (port 0 = any free port). The service port must be 443 for the
     * app's https://service.example URL, which has no port.
     */
    public static StubServers start(int backendPort, int servicePort) throws IOException {
        return start(backendPort, servicePort, false);
    }

    /** As start(int, int); verbose prints one line per request. */
    public static StubServers start(int backendPort, int servicePort, boolean verbose) throws IOException {
        StubServers stubs = new StubServers();
        SSLContext ssl = Http.sslContext();
        try {
            stubs.backendServer = Http.server("BE", backendPort, ssl, stubs.executor, stubs.backend::handle, verbose);
            stubs.serviceServer = Http.server("service", servicePort, ssl, stubs.executor, stubs.capabilities::handle,
                    verbose);
            stubs.upstreamServer = Http.server("UP", 0, ssl, stubs.executor, stubs.upstream::handle, verbose);
            stubs.upstream.setOrigin("https://127.0.0.1:" + stubs.upstreamPort());
        } catch (IOException | RuntimeException e) {
            stubs.stop();
            throw e;
        }
        return stubs;
    }

    public void stop() {
        if (backendServer != null) backendServer.stop(0);
        if (serviceServer != null) serviceServer.stop(0);
        if (upstreamServer != null) upstreamServer.stop(0);
        executor.shutdownNow();
    }

    public Backend backend() {
        return backend;
    }

    public CapabilityService capabilities() {
        return capabilities;
    }

    public Upstream upstream() {
        return upstream;
    }

    public int upstreamPort() {
        return upstreamServer.getAddress().getPort();
    }

    /** The base URL to give an API config for the OpenAI-compatible upstream stand-in. */
    public String upstreamUrl() {
        return "https://127.0.0.1:" + upstreamPort() + "/v1";
    }

    public int backendPort() {
        return backendServer.getAddress().getPort();
    }

    public int servicePort() {
        return serviceServer.getAddress().getPort();
    }

    /** The base URL to give the app (remote content URL preference): https://content.example:PORT. */
    public String backendUrl() {
        return "https://content.example:" + backendPort();
    }

    /** The capability-manifest URL; equals the app's hard-coded one when the service port is 443. */
    public String capabilityUrl() {
        int port = servicePort();
        return "https://service.example" + (port == 443 ? "" : ":" + port) + CapabilityService.PATH;
    }

    /** Arguments: [backendPort (default 8443)] [servicePort (default 443)]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int backendPort = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        int servicePort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        StubServers stubs = start(backendPort, servicePort, true);
        stubs.backend().addAnnouncement("stand-in-welcome", "本地替身公告",
                "这条公告来自本地的后端替身（stubs/），不是正式服务。");
        Runtime.getRuntime().addShutdownHook(new Thread(stubs::stop));
        System.out.println("Backend stand-in (BE, licence refusals under /api/v1/licenses/*): " + stubs.backendUrl()
                + "  (also https://127.0.0.1:" + stubs.backendPort() + ")");
        System.out.println("Capability manifest stand-in: " + stubs.capabilityUrl());
        System.out.println("OpenAI-compatible upstream stand-in (API config base URL): " + stubs.upstreamUrl());
        System.out.println("Client JVM flags: -Djdk.net.hosts.file=stubs/hosts"
                + " -Djavax.net.ssl.trustStore=stubs/stub-keystore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
                + " -Djavax.net.ssl.trustStoreType=PKCS12");
        System.out.println("E-mail codes are printed here as [mail] lines. Stop with Ctrl-C.");
        new CountDownLatch(1).await();
    }
}
