/*
 * The README example: configures a client from IXTEVO_API_KEY and IXTEVO_ORIGIN, calls one
 * operation, walks a paged one, then reads a few stream messages.
 */
package kr.ixtevo.stocks.example;

import kr.ixtevo.stocks.StocksClient;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** README 예제입니다. */
public final class Example {
    public static void main(String[] args) throws Exception {
        var client = new StocksClient();
        System.out.println("last trade: " + client.koreanLastTrade(Map.of("code", "005930")));
        client.pages("tickerDirectory", Map.of("limit", "2"), page -> {
            System.out.println("tickers page: " + page.get("results"));
            return true;
        });
        try (var stream = client.openStream()) {
            System.out.println("stream: " + stream.authentication());
            stream.quotes(List.of("005930"), true);
            for (var i = 0; i < 3; i++) System.out.println("message: " + stream.read(Duration.ofSeconds(5)));
        }
    }
}
