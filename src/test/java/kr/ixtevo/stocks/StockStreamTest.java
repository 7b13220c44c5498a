package kr.ixtevo.stocks;

import kr.ixtevo.stocks.stub.StubService;
import org.junit.jupiter.api.Test;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Runs StockStream as a caller does, against the stand-in. */
class StockStreamTest extends StandIn {
    @Test
    void opensAnAuthenticatedStream() throws Exception {
        try (var stream = new StocksClient().openStream()) {
            assertEquals("authenticated", stream.authentication().get("type").getAsString());
            assertFalse(stream.authentication().get("connection_id").getAsString().isEmpty());
        }
    }

    @Test
    void refusesMissingOrWrongKeys() {
        assertThrows(IllegalArgumentException.class, () -> new StocksClient(null, "http://127.0.0.1:9").openStream());
        var refused = assertThrows(StockStream.Closed.class, () -> new StocksClient("wrong", ORIGIN).openStream());
        assertEquals(4001, refused.code);
    }

    @Test
    void selectsEveryChannelWithLatestValues() throws Exception {
        try (var stream = new StocksClient().openStream()) {
            stream.quotes(List.of("005930"), true);
            assertEquals("quotes", stream.read().get("channel").getAsString());
            var latest = stream.read();
            assertEquals("005930", latest.get("symbol").getAsString());
            assertTrue(latest.getAsJsonObject("data").has("bid"));
            stream.subscribe(List.of("*"), false);
            stream.trades(List.of("000660"), false);
            stream.priceLimits(List.of("000660"), false);
            stream.watch(List.of("035420"));
            for (var channel : List.of("subscribe", "trades", "price_limits", "watch")) {
                assertEquals(channel, stream.read().get("channel").getAsString());
            }
        }
    }

    @Test
    void unsubscribesSymbolsFromOneChannel() throws Exception {
        try (var stream = new StocksClient().openStream()) {
            stream.trades(List.of("005930", "000660"), false);
            stream.read();
            stream.unsubscribe("trades", List.of("005930"));
            // The reply lists the symbols the trades channel still holds, so removing 005930 from
            // the pair leaves only 000660.
            assertEquals("[\"000660\"]", stream.read().get("symbols").toString());
        }
    }

    @Test
    void refusesBadSymbolsAndChannels() throws Exception {
        try (var stream = new StocksClient().openStream()) {
            assertThrows(IllegalArgumentException.class, () -> stream.quotes(List.of("5930"), false));
            assertThrows(IllegalArgumentException.class, () -> stream.watch(List.of()));
            assertThrows(IllegalArgumentException.class, () -> stream.unsubscribe("orders", List.of("*")));
        }
    }

    @Test
    void readsTimeOutAndEndAfterThePeerCloses() throws Exception {
        try (var peer = new StubService("test-key", 0, Duration.ZERO, Duration.ZERO)) {
            var stream = new StocksClient("test-key", peer.start(0)).openStream();
            // Nothing was requested and updates are off, so no message comes within 200 ms.
            assertThrows(SocketTimeoutException.class, () -> stream.read(Duration.ofMillis(200)));
            peer.close();
            var closed = assertThrows(StockStream.Closed.class, stream::read);
            assertEquals(closed.code, assertThrows(StockStream.Closed.class, stream::read).code);
            // Losing the peer gives a code other than 1000, the code a local close gives in the
            // next test, and later reads repeat the same code.
            assertNotEquals(1000, closed.code);
        }
    }

    @Test
    void closeEndsEveryLaterRead() throws Exception {
        var stream = new StocksClient().openStream();
        stream.close();
        stream.close();
        assertEquals(1000, assertThrows(StockStream.Closed.class, stream::read).code);
        assertEquals(1000, assertThrows(StockStream.Closed.class, stream::read).code);
    }
}
