package hubserver;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in setup for the hub server replacement (not part of the app).
 *
 * Writes what the JVM needs to reach {@link HubServer} under the app's own URLs:
 * a hosts file for {@code -Djdk.net.hosts.file} that maps every {@code *.example}
 * host the code names to the loopback address, the server's key store
 * ({@code hub-server.p12}) and a trust store holding only the server's
 * self-signed certificate ({@code hub-trust.p12}, for
 * {@code -Djavax.net.ssl.trustStore}). The keys are made with the JDK's keytool
 * at build or test time and are never committed.
 *
 * Usage: {@code java -cp <classes> hubserver.HubSetup <dir>}
 */
public final class HubSetup {

    /** Password of both key stores (local, throw-away certificate). */
    public static final String STORE_PASSWORD = "changeit";
    public static final String SERVER_STORE = "hub-server.p12";
    public static final String TRUST_STORE = "hub-trust.p12";
    public static final String HOSTS_FILE = "hosts";

    /** Every placeholder host the app's code calls, all answered by the one server. */
    public static final String[] HOSTS = {
            "hub.example", "service.example", "app.routeservice.example", "api.portal.example",
            "app.hub.example", "app.ridehub.example", "service.trailsync.example", "api.service.example",
            "app.hub-server.example", "app.profile-hub.example", "quotes.example", "locations-hub.example",
            "hub.navapp.example", "cdn.example", "app.trail-routing.example", "router.trail-routing.example",
            "router.example", "routing-service.example", "routing-host.example", "tilehost.example",
            "tilemirror.example",
            "catalog.example", "planner-hub.example", "weather.example", "app.weatherproxy.example",
            "licensing.example", "app.subscriptions.example", "reports.example", "api.updates.example",
            "app.updates.example", "openapi.camera-vendor.example",
            // Regional alert feeds (real hosts): the files the test or the start places are served.
            "meteofrance.s3.sbg.io.cloud.ovh.net", "files.data.gouv.fr", "www.data.gouv.fr",
            "static.data.gouv.fr", "services7.arcgis.com", "feeds.meteoalarm.org", "api.ipma.pt",
            "api.fogos.pt", "geocatalogo.icnf.pt", "firms.modaps.eosdis.nasa.gov",
    };

    private HubSetup() {}

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/hub");
        ensure(dir);
        System.out.println("hub setup in " + dir.getAbsolutePath());
    }

    /** Creates the hosts file and the two key stores in dir unless they are already there. */
    public static synchronized void ensure(File dir) throws IOException, InterruptedException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File hosts = new File(dir, HOSTS_FILE);
        if (!hosts.isFile()) {
            try (PrintWriter w = new PrintWriter(hosts, StandardCharsets.UTF_8.name())) {
                w.println("# hub server replacement: the app's hosts on this machine");
                w.println("127.0.0.1 localhost");
                for (String h : HOSTS) w.println("127.0.0.1 " + h);
            }
        }
        File server = new File(dir, SERVER_STORE);
        File trust = new File(dir, TRUST_STORE);
        if (server.isFile() && trust.isFile()) return;
        server.delete();
        trust.delete();
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String h : HOSTS) san.append(",dns:").append(h);
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        File cert = new File(dir, "hub-server.cer");
        run(keytool, "-genkeypair", "-alias", "hub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=hub.example", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", server.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        run(keytool, "-exportcert", "-alias", "hub", "-keystore", server.getPath(),
                "-storepass", STORE_PASSWORD, "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "hub", "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", STORE_PASSWORD);
        cert.delete();
    }

    private static void run(String... cmd) throws IOException, InterruptedException {
        List<String> c = new ArrayList<>();
        for (String s : cmd) c.add(s);
        Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
        }
    }
}
