package kr.ixtevo.stocks;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import kr.ixtevo.stocks.StocksClient.ApiException;
import kr.ixtevo.stocks.stub.StubService;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Runs StocksClient as a caller does, against the stand-in. */
class StocksClientTest extends StandIn {
    static final Map<String, String> SAMSUNG = Map.of("code", "005930");

    @Test
    void configuresFromEnvironmentOrArguments() throws Exception {
        assertEquals("marketStatus", new StocksClient().marketStatus(Map.of()).get("operation").getAsString());
        var client = new StocksClient("test-key", ORIGIN, Duration.ofSeconds(5), Duration.ZERO);
        assertEquals(1, client.koreanLastQuote(SAMSUNG).getAsJsonArray("results").size());
    }

    @Test
    void refusesBadOriginsAndDurations() {
        for (var origin : new String[] {"http://example.com", "ftp://localhost", "https://u@example.com",
                "https://example.com/api", "https://example.com?q=1", "https://example.com#f"}) {
            assertThrows(IllegalArgumentException.class, () -> new StocksClient("k", origin), origin);
        }
        assertDoesNotThrow(() -> new StocksClient("k", "http://[::1]:8080"));
        // The first duration may be null but not zero, and the second may be zero but not negative
        // or null, as the other constructions in this class show.
        assertThrows(IllegalArgumentException.class, () -> new StocksClient("k", ORIGIN, Duration.ZERO, Duration.ZERO));
        assertThrows(IllegalArgumentException.class, () -> new StocksClient("k", ORIGIN, null, Duration.ofSeconds(-1)));
        assertThrows(IllegalArgumentException.class, () -> new StocksClient("k", ORIGIN, null, null));
    }

    @Test
    void everyNamedOperationAnswers() throws Exception {
        var client = new StocksClient();
        var called = 0;
        for (var method : StocksClient.class.getMethods()) {
            if (method.getReturnType() == JsonObject.class && method.getParameterCount() == 1) {
                var body = (JsonObject) method.invoke(client, SAMSUNG);
                assertEquals(method.getName(), body.get("operation").getAsString());
                called++;
            }
        }
        assertEquals(48, called);
        var snapshot = client.get("tickerSnapshot", SAMSUNG).getAsJsonArray("results");
        assertEquals("005930", snapshot.get(0).getAsJsonObject().get("code").getAsString());
    }

    @Test
    void refusesBadCodesAndOperations() {
        var client = new StocksClient();
        assertThrows(IllegalArgumentException.class, () -> client.tickerSnapshot(Map.of("code", "5930")));
        assertThrows(IllegalArgumentException.class, () -> client.tickerSnapshot(Map.of()));
        assertThrows(IllegalArgumentException.class, () -> client.get("noSuchOperation", Map.of()));
        // roundDownload is a known operation but answers with gzip bytes, as a later test shows;
        // get is expected to refuse it.
        assertThrows(IllegalArgumentException.class, () -> client.get("roundDownload", Map.of()));
    }

    @Test
    void walksPagesUntilTheLastCursor() throws Exception {
        var codes = new ArrayList<String>();
        new StocksClient().pages("tickerDirectory", Map.of("limit", "2"), page -> {
            page.getAsJsonArray("results").forEach(r -> codes.add(r.getAsJsonObject().get("code").getAsString()));
            return true;
        });
        assertEquals(5, codes.size());
    }

    @Test
    void stopsPagesOnTheVisitorAndRefusesUnpagedOrBadCursors() throws Exception {
        var client = new StocksClient();
        var pages = new int[1];
        // After the first page the visitor returns 1 < 1, which is false, so no second page is
        // requested.
        client.pages("tickerDirectory", Map.of("limit", "2"), page -> ++pages[0] < 1);
        assertEquals(1, pages[0]);
        assertThrows(IllegalArgumentException.class, () -> client.pages("marketStatus", Map.of(), page -> true));
        var failure = assertThrows(ApiException.class,
            () -> client.pages("tickerDirectory", Map.of("cursor", "never-issued"), page -> true));
        assertEquals("invalid_cursor", failure.code);
    }

    @Test
    void downloadsRoundsAsGzip() throws Exception {
        var bytes = new StocksClient().roundDownload(Map.of());
        var json = new String(new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(5, JsonParser.parseString(json).getAsJsonArray().size());
    }

    @Test
    void fetchesThePublicSampleWithoutKey() throws Exception {
        assertEquals(5, new StocksClient(null, ORIGIN).sample().getAsJsonArray("observations").size());
    }

    @Test
    void reportsFailuresWithCodeAndRequestId() {
        var unauthorized = assertThrows(ApiException.class, () -> new StocksClient("wrong", ORIGIN).marketStatus(Map.of()));
        assertEquals(401, unauthorized.status);
        assertEquals("unauthorized", unauthorized.code);
        assertNotNull(unauthorized.requestId);
        var missing = assertThrows(ApiException.class, () -> new StocksClient().tickerSnapshot(Map.of("code", "999999")));
        assertEquals(404, missing.status);
        assertEquals("not_found", missing.code);
    }

    @Test
    void retriesRateLimitOnceWithinRetryWait() throws Exception {
        // The limit is 1 per 1-second window, so a window's second request gets 429 with
        // Retry-After in whole seconds rounded up, which is "1" while less than a second remains.
        try (var limited = new StubService("test-key", 1, Duration.ofSeconds(1), Duration.ZERO)) {
            var origin = limited.start(0);
            var retrying = new StocksClient("test-key", origin, null, Duration.ofSeconds(2));
            retrying.marketStatus(Map.of());
            retrying.marketStatus(Map.of());
            for (var wait : new Duration[] {Duration.ZERO, Duration.ofMillis(100)}) {
                var client = new StocksClient("test-key", origin, null, wait);
                var failure = assertThrows(ApiException.class, () -> {
                    client.marketStatus(Map.of());
                    client.marketStatus(Map.of());
                });
                assertEquals(429, failure.status);
                assertEquals("1", failure.retryAfter);
            }
        }
    }
}
