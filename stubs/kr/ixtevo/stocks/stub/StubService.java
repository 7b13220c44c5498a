/*
 * Stand-in for the IxteVo stock-data service, for tests and local runs only; it is not the real
 * service. One loopback port serves the REST operations of the library's own operations.json,
 * the public sample file and the /stream WebSocket, and every answer is computed from the
 * securities in securities.json beside this file and from the request.
 */
package kr.ixtevo.stocks.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsMessageContext;
import kr.ixtevo.stocks.StocksClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** 테스트와 로컬 실행용 IxteVo 서비스 대역입니다. */
public final class StubService implements AutoCloseable {
    private static final List<String> CHANNELS = List.of("subscribe", "watch", "quotes", "trades", "price_limits");
    /** The record field each value channel sends; subscribe and watch send the whole record. */
    private static final Map<String, String> FIELDS = Map.of("quotes", "quote", "trades", "trade", "price_limits", "price_limits");

    /** 인증된 스트림 연결 하나와 채널별 선택입니다. */
    private record Connection(WsContext socket, Map<String, Set<String>> channels) {
        /** Sends from the update thread and the message thread one at a time. */
        synchronized void send(JsonObject message) {
            socket.send(message.toString());
        }
    }

    private final JsonArray securities = load(StubService.class, "securities.json").getAsJsonArray();
    private final String key;
    private final int limit;
    private final Duration window;
    private final Javalin app = Javalin.create(config -> config.showJavalinBanner = false);
    /** Every cursor handed out, with the record offset its page starts at. */
    private final Map<String, Integer> cursors = new ConcurrentHashMap<>();
    private final Map<String, Connection> streams = new ConcurrentHashMap<>();
    private final ScheduledExecutorService updates = Executors.newSingleThreadScheduledExecutor();
    private Instant windowEnd = Instant.MIN;
    private int used;

    /**
     * @param limit 한 창에서 키가 보낼 수 있는 요청 수이며, 0이면 제한하지 않습니다.
     * @param interval 선택된 종목의 갱신 메시지 간격이며, 0이면 보내지 않습니다.
     */
    public StubService(String key, int limit, Duration window, Duration interval) {
        this.key = key;
        this.limit = limit;
        this.window = window;
        var operations = load(StocksClient.class, "operations.json").getAsJsonObject();
        app.before(ctx -> ctx.header("X-Request-ID", UUID.randomUUID().toString()));
        for (var operation : operations.entrySet()) {
            var definition = operation.getValue().getAsJsonObject();
            app.get("/api/v1" + definition.get("path").getAsString(),
                ctx -> answer(ctx, operation.getKey(), definition));
        }
        app.get("/examples/stock-observations.json", this::sample);
        app.error(404, ctx -> fail(ctx, 404, "not_found"));
        app.ws("/stream", ws -> {
            ws.onMessage(this::receive);
            ws.onClose(ctx -> streams.remove(ctx.sessionId()));
        });
        if (!interval.isZero()) {
            updates.scheduleAtFixedRate(this::publish, interval.toMillis(), interval.toMillis(),
                TimeUnit.MILLISECONDS);
        }
    }

    /** 127.0.0.1의 {@code port}(0이면 빈 포트)에서 시작하고 출처를 반환합니다. */
    public String start(int port) {
        app.start("127.0.0.1", port);
        return "http://127.0.0.1:" + app.port();
    }

    @Override
    public void close() {
        updates.shutdownNow();
        app.stop();
    }

    /** Arguments: PORT KEY [LIMIT [WINDOW_SECONDS [INTERVAL_MILLIS]]]. */
    public static void main(String[] args) {
        var service = new StubService(args[1],
            args.length > 2 ? Integer.parseInt(args[2]) : 0,
            Duration.ofSeconds(args.length > 3 ? Long.parseLong(args[3]) : 60),
            Duration.ofMillis(args.length > 4 ? Long.parseLong(args[4]) : 1000));
        System.out.println("IxteVo stand-in listening on " + service.start(Integer.parseInt(args[0])));
    }

    private static JsonElement load(Class<?> owner, String name) {
        try (var input = owner.getResourceAsStream(name)) {
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** The records with the given codes, or all of them when the codes hold "*". */
    private JsonArray select(Collection<String> codes) {
        var records = new JsonArray();
        for (var record : securities) {
            if (codes.contains("*") || codes.contains(record.getAsJsonObject().get("code").getAsString())) {
                records.add(record);
            }
        }
        return records;
    }

    private static void json(Context ctx, JsonObject body) {
        ctx.contentType("application/json").result(body.toString());
    }

    private static void fail(Context ctx, int status, String error) {
        var body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("request_id", ctx.res().getHeader("X-Request-ID"));
        ctx.status(status);
        json(ctx, body);
    }

    /** Checks the Bearer key, then counts the request against the key's window. */
    private synchronized boolean admitted(Context ctx) {
        if (!("Bearer " + key).equals(ctx.header("Authorization"))) {
            fail(ctx, 401, "unauthorized");
            return false;
        }
        if (limit == 0) return true;
        var now = Instant.now();
        if (!now.isBefore(windowEnd)) {
            windowEnd = now.plus(window);
            used = 0;
        }
        if (++used <= limit) return true;
        // Whole seconds, rounded up, so a client that waits them finds a new window.
        ctx.header("Retry-After", String.valueOf((Duration.between(now, windowEnd).toMillis() + 999) / 1000));
        fail(ctx, 429, "rate_limited");
        return false;
    }

    private void answer(Context ctx, String operation, JsonObject definition) throws IOException {
        if (!admitted(ctx)) return;
        var code = ctx.pathParamMap().get("code");
        var records = select(Set.of(code == null ? "*" : code));
        if (records.isEmpty()) {
            fail(ctx, 404, "not_found");
        } else if (definition.get("binary").getAsBoolean()) {
            var bytes = new ByteArrayOutputStream();
            try (var gzip = new GZIPOutputStream(bytes)) {
                gzip.write(records.toString().getBytes(StandardCharsets.UTF_8));
            }
            ctx.contentType("application/gzip").result(bytes.toByteArray());
        } else {
            var body = new JsonObject();
            body.addProperty("operation", operation);
            body.add("results", records);
            if (definition.get("paged").getAsBoolean() && !page(ctx, body, records)) return;
            json(ctx, body);
        }
    }

    /** Cuts the body's results to one page from the request's cursor and adds next_cursor. */
    private boolean page(Context ctx, JsonObject body, JsonArray records) {
        var cursor = ctx.queryParam("cursor");
        var from = cursor == null ? Integer.valueOf(0) : cursors.get(cursor);
        if (from == null) {
            fail(ctx, 400, "invalid_cursor");
            return false;
        }
        var size = Math.max(1, Integer.parseInt(Objects.requireNonNullElse(ctx.queryParam("limit"), "2")));
        var to = Math.min(from + size, records.size());
        var results = new JsonArray();
        for (var index = from; index < to; index++) results.add(records.get(index));
        body.add("results", results);
        if (to < records.size()) {
            var next = UUID.randomUUID().toString();
            cursors.put(next, to);
            body.addProperty("next_cursor", next);
        } else {
            body.add("next_cursor", JsonNull.INSTANCE);
        }
        return true;
    }

    private void sample(Context ctx) {
        var observations = new JsonArray();
        for (var element : securities) {
            var record = element.getAsJsonObject();
            var observation = new JsonObject();
            observation.add("code", record.get("code"));
            observation.add("name", record.get("name"));
            observation.add("price", record.getAsJsonObject("trade").get("price"));
            observations.add(observation);
        }
        var body = new JsonObject();
        body.add("observations", observations);
        json(ctx, body);
    }

    private void receive(WsMessageContext ctx) {
        var message = JsonParser.parseString(ctx.message()).getAsJsonObject();
        var action = message.has("action") ? message.get("action").getAsString() : "";
        var connection = streams.get(ctx.sessionId());
        if (connection == null) {
            // The first message must authenticate; anything else ends the connection.
            if (!action.equals("auth") || !message.has("key") || !key.equals(message.get("key").getAsString())) {
                ctx.closeSession(4001, "unauthorized");
                return;
            }
            connection = new Connection(ctx, new LinkedHashMap<>());
            streams.put(ctx.sessionId(), connection);
            var reply = new JsonObject();
            reply.addProperty("type", "authenticated");
            reply.addProperty("connection_id", UUID.randomUUID().toString());
            connection.send(reply);
            return;
        }
        var symbols = new LinkedHashSet<String>();
        if (message.has("symbols")) message.getAsJsonArray("symbols").forEach(s -> symbols.add(s.getAsString()));
        var codes = new HashSet<>(symbols);
        codes.remove("*");
        var channel = action.equals("unsubscribe") && message.has("channel")
            ? message.get("channel").getAsString() : action;
        if (!CHANNELS.contains(channel) || codes.size() > select(codes).size()) {
            var error = new JsonObject();
            error.addProperty("type", "error");
            error.addProperty("error", CHANNELS.contains(channel) ? "unknown_symbol" : "unknown_action");
            connection.send(error);
            return;
        }
        synchronized (connection) {
            var held = connection.channels().computeIfAbsent(channel, c -> new LinkedHashSet<>());
            if (!action.equals("unsubscribe")) {
                held.addAll(symbols);
            } else if (symbols.contains("*")) {
                held.clear();
            } else {
                held.removeAll(symbols);
            }
            var reply = new JsonObject();
            reply.addProperty("type", action.equals("unsubscribe") ? "unsubscribed" : "subscribed");
            reply.addProperty("channel", channel);
            var values = new JsonArray();
            held.forEach(values::add);
            reply.add("symbols", values);
            connection.send(reply);
            if (message.has("include_latest") && message.get("include_latest").getAsBoolean()) {
                latest(connection, channel, held);
            }
        }
    }

    /** One update a selected security, with that channel's value of its record. */
    private void latest(Connection connection, String channel, Set<String> held) {
        for (var element : select(held)) {
            var record = element.getAsJsonObject();
            var update = new JsonObject();
            update.addProperty("type", "update");
            update.addProperty("channel", channel);
            update.add("symbol", record.get("code"));
            update.addProperty("at", Instant.now().toString());
            update.add("data", FIELDS.containsKey(channel) ? record.get(FIELDS.get(channel)) : record);
            connection.send(update);
        }
    }

    private void publish() {
        for (var connection : streams.values()) {
            synchronized (connection) {
                try {
                    connection.channels().forEach((channel, held) -> latest(connection, channel, held));
                } catch (RuntimeException closed) {
                    // A connection that closed meanwhile is dropped by its onClose.
                }
            }
        }
    }
}
