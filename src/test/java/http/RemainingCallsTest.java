/*
 * Groups two sets of tests under the Enclosed runner. One runs HttpGetRequest against a local
 * HTTPS server using a key pair made during the test. The other checks hash tables, Kotlin facade
 * methods and AccountManagerWrapper without Robolectric. The server echoes the raw query and one
 * request header in its body, so the client's URL building and header sending can be read from the
 * response.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.account.AccountManagerWrapper;
import collect.IntHashTable;
import collect.StringHashTable;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

/**
 * Enclosed runs each nested class with its own runner, so Plain, which has no RunWith, runs as a
 * plain JUnit 4 class.
 */
@RunWith(Enclosed.class)
public class RemainingCallsTest
{
    /** HttpGetRequest logs through android.util.Log, so it runs under Robolectric (the app itself is not started). */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = Application.class)
    public static class Https
    {
        /** A TLS context holding a key pair made now by the running JDK's keytool, for 127.0.0.1. */
        static SSLContext localTls() throws Exception
        {
            File dir = Files.createTempDirectory("tls").toFile();
            File store = new File(dir, "local.p12");
            char[] pass = "localpass".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "local", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "localpass", "-keypass", "localpass").redirectErrorStream(true).start();
            // Fails with keytool's merged output as the message when its exit code is not 0.
            assertEquals(new String(keytool.getInputStream().readAllBytes()), 0, keytool.waitFor());

            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store))
            {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers come from the same keystore, so the client accepts the server's
            // self-signed certificate.
            tmf.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS"); // the platform's provider (Conscrypt under Robolectric)
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // The keys are already loaded into memory, so the temporary file and folder are no
            // longer needed.
            store.delete();
            dir.delete();
            return tls;
        }

        /** GET over HTTPS: the query is built onto the URL, headers are sent, status and body come back, an error status with its body too. */
        @Test
        public void getRequestAgainstLocalHttpsServer() throws Exception
        {
            SSLContext tls = localTls();
            // Port 0 lets the system pick a free port, read back later through getAddress().
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/points", exchange -> {
                // The body joins the raw query, the X-Lang header and a non-ASCII text, all
                // encoded as UTF-8. getRawQuery and getFirst give null when the query or the
                // header is absent, which is why "null" appears in the expected strings.
                byte[] body = (exchange.getRequestURI().getRawQuery() + " | " + exchange.getRequestHeaders().getFirst("X-Lang")
                    + " | 合谷").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(202, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.createContext("/busy", exchange -> {
                byte[] body = "try later".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(503, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
            // The default socket factory is global to the JVM, so the platform's factory is saved
            // before and restored in finally.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory()); // the client trusts the test's key
            try
            {
                String host = "https://127.0.0.1:" + server.getAddress().getPort(), url = host + "/points";
                Map<String, String> params = new LinkedHashMap<>();
                params.put("code", "LI4");
                // A null value is expected to be sent as an empty value, "name=".
                params.put("name", null);
                HttpResponse response = new HttpGetRequest(url, params).addHeader("X-Lang", "fr").execute();
                assertEquals(202, response.getStatusCode());
                assertEquals("code=LI4&name= | fr | 合谷", response.getBody());

                params.remove("name");
                // A URL that already has a query gets the parameters added after "&", and a
                // trailing "&" is not doubled, so both calls expect "v=2&code=LI4".
                assertEquals("v=2&code=LI4 | null | 合谷", new HttpGetRequest(url + "?v=2", params).execute().getBody());
                assertEquals("v=2&code=LI4 | null | 合谷", new HttpGetRequest(url + "?v=2&", params).execute().getBody());
                // With no parameters and no query in the URL, the server sees no query at all.
                assertEquals("null | null | 合谷", new HttpGetRequest(url, Collections.emptyMap()).execute().getBody());

                // An error status still comes back as a response with its body, not as an
                // exception.
                HttpResponse busy = new HttpGetRequest(host + "/busy", params).execute();
                assertEquals(503, busy.getStatusCode());
                assertEquals("try later", busy.getBody());
            }
            finally
            {
                HttpsURLConnection.setDefaultSSLSocketFactory(platform);
                server.stop(0);
            }
        }
    }

    public static class Plain
    {
        /** New tables: every region count is 0, and toString reports them. */
        @Test
        public void hashTables()
        {
            IntHashTable table = IntHashTable.create();
            // The five counts are summed, so this checks that they add up to 0 on a new table.
            assertEquals(0, table.countPrimary() + table.countSecondary() + table.countTertiary() + table.countSpill() + table.countUsed());
            // The whole toString text is compared, so any change to its layout or field order
            // breaks this line.
            assertEquals("[collect.IntHashTable: size=0, hashSize=0, 0/0/0/0 pri/sec/ter/spill (=0), total:0]", table.toString());
            assertNotNull(StringHashTable.create());
        }

        /** The kotlin facades give the stdlib's results. */
        @Test
        public void kotlinFacades() throws Exception
        {
            assertEquals(5, RangesKt.a(3, 5));
            assertEquals(7L, RangesKt.b(7L, 5L));
            assertEquals(3, RangesKt.c(3, 5));
            assertEquals(5L, RangesKt.d(7L, 5L));
            IntProgression down = RangesKt.e(5, 1);
            // The expected first, last and step describe a progression running down from 5 to 1.
            assertEquals(Arrays.asList(5, 1, -1), Arrays.asList(down.getFirst(), down.getLast(), down.getStep()));

            String[] letters = {"a", null, "b"};
            // Copying elements 0 and 1 of letters ("a" and null) to offset 1 of a four-slot array
            // gives [null, "a", null, null].
            assertEquals(Arrays.asList(null, "a", null, null),
                Arrays.asList(ArraysKt.c(letters, new Object[4], 1, 0, 2, 0, null)));
            // The stdlib's copyInto$default is fetched by reflection so ArraysKt.c can be compared
            // with it directly.
            java.lang.reflect.Method stdlib = Class.forName("kotlin.collections.ArraysKt___ArraysJvmKt").getDeclaredMethod("copyInto$default",
                Object[].class, Object[].class, int.class, int.class, int.class, int.class, Object.class);
            stdlib.setAccessible(true);
            String[] xyzw = {"x", "y", "z", "w"};
            for (int mask : new int[] {0, 2, 4, 8, 28}) // the mask of arguments left at their defaults
            {
                // For each mask, both methods are called with the same arguments and must give
                // element-for-element equal arrays.
                assertEquals(Arrays.asList((Object[]) stdlib.invoke(null, xyzw, new Object[5], 1, 2, 3, mask, null)),
                    Arrays.asList(ArraysKt.c(xyzw, new Object[5], 1, 2, 3, mask, null)));
            }
            assertEquals(Arrays.asList("a", "b"), ArraysKt.e(letters));
            assertEquals('x', ArraysKt.h("xyz".toCharArray()));
            assertEquals("a", ArraysKt.i(letters));
            assertNull(ArraysKt.i(new String[0]));
            assertEquals(Arrays.asList("a", null, "b"), ArraysKt.j(letters));

            List<String> ab = Arrays.asList("a", "b");
            assertEquals(Collections.singletonList("x"), CollectionsKt.b("x"));
            assertEquals(ab, CollectionsKt.e("a", "b"));
            assertEquals(Collections.emptyList(), CollectionsKt.f(new ArrayList<String>()));
            assertEquals(ab, CollectionsKt.f(new ArrayList<>(ab)));
            assertThrows(ArithmeticException.class, CollectionsKt::g);
            assertEquals(2, CollectionsKt.h(ab, 9));
            // Wrapping the list as a bare Iterable, not a Collection, makes the expected result
            // the given 9 rather than the size 2.
            assertEquals(9, CollectionsKt.h((Iterable<String>) ab::iterator, 9));
            List<String> target = new ArrayList<>();
            assertTrue(CollectionsKt.i(target, ab));
            assertEquals(ab, target);
            assertEquals(ab, CollectionsKt.k(ab::iterator));
            // The expected set has the duplicate "a" only once.
            assertEquals(new java.util.HashSet<>(ab), CollectionsKt.n(Arrays.asList("a", "b", "a")));
            assertEquals(Arrays.asList("a", "b", "a", "b"), CollectionsKt.o(ab, ab));
        }

        @Test
        public void accountManagerWrapperRefusesNull()
        {
            // Passing a null AccountManager to the constructor must throw NullPointerException.
            assertThrows(NullPointerException.class, () -> new AccountManagerWrapper((AccountManager) null));
        }
    }
}
