package kr.ixtevo.stocks;

import kr.ixtevo.stocks.stub.StubService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import java.net.URI;
import java.time.Duration;

/** Starts the stand-in for a test class on the port of IXTEVO_ORIGIN, which the pom sets. */
abstract class StandIn {
    static final String ORIGIN = System.getenv("IXTEVO_ORIGIN");
    static StubService service;

    @BeforeAll
    static void start() {
        service = new StubService("test-key", 0, Duration.ZERO, Duration.ZERO);
        service.start(URI.create(ORIGIN).getPort());
    }

    @AfterAll
    static void stop() {
        service.close();
    }
}
