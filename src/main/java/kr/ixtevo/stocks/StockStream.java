/*
 * Wraps a JDK WebSocket as a blocking, pull-driven stream of JSON objects. The Inbox listener
 * joins text fragments into whole messages and queues each one as a completed future. A close or
 * transport error is queued once as a failed future that stays at the queue tail, so every later
 * read rethrows it. open connects, sends the auth message and returns only after an authenticated
 * reply. read takes one message and only then requests the next from the socket, so delivery
 * follows reading. Sends are serialized, and close ends the inbox before it starts the closing
 * handshake.
 */
package kr.ixtevo.stocks;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * IxteVo 실시간 WebSocket 스트림입니다.
 *
 * <p>연결 후 {@code auth} 메시지로 partner 키를 보내 인증하고, 전체 텍스트 메시지를
 * JSON 객체로 읽으며, 송신은 직렬화합니다. 스트림은 한 번에 하나의 {@link #read()}
 * 또는 {@link #read(Duration)} 호출에서만 읽어야 합니다.</p>
 *
 * <p>{@link #close()}는 이 연결만 닫고 공유된 HTTP 클라이언트는 종료하지 않습니다.</p>
 */
public final class StockStream implements AutoCloseable {

    /**
     * WebSocket close로 끝난 스트림입니다.
     *
     * <p>close 상태 코드와 사유를 담습니다.</p>
     */
    public static final class Closed extends IOException {
        /** WebSocket close 상태 코드입니다. */
        public final int code;
        /** WebSocket close 사유입니다. */
        public final String reason;

        /**
         * Package-private, so only this stream creates it; the message carries both values, e.g.
         * code 1000 with an empty reason gives a message ending in "(1000): ".
         */
        Closed(int code, String reason) {
            super("IxteVo WebSocket closed (" + code + "): " + reason);
            this.code = code;
            this.reason = reason;
        }
    }

    /** JDK 리스너 콜백을 읽기용 메시지 큐로 변환합니다. */
    private static final class Inbox implements WebSocket.Listener {
        /**
         * Holds the fragments of the message being received; it is cleared each time a last
         * fragment completes a message.
         */
        private final StringBuilder partial = new StringBuilder();
        /**
         * Each entry is a future: whole messages as completed futures, and the end state as one
         * failed future that take puts back, so it is never drained.
         */
        private final BlockingQueue<CompletableFuture<String>> messages = new LinkedBlockingQueue<>();
        // 주 스레드와 클라이언트 실행기가 동시에 접근하므로 volatile입니다.
        private volatile CompletableFuture<String> end;

        /**
         * Returning null marks the fragment as handled at once, which holds because it is copied
         * into partial before the method returns.
         */
        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence sequence, boolean last) {
            if (end != null) {
                // 종료 이후 도착한 조각은 큐에 넣지 않고 다음 수신만 요청합니다.
                socket.request(1);
                return null;
            }
            // Fragments are appended in arrival order; for a message split as "ab" then "c",
            // partial holds "abc" when last is true.
            partial.append(sequence);
            // On the final fragment no further data is requested here; StockStream.read requests
            // the next message after a caller takes one, which ties delivery to reading.
            if (last) {
                messages.add(CompletableFuture.completedFuture(partial.toString()));
                partial.setLength(0);
            } else {
                // Within a message the next fragment is requested at once, so a message split
                // across frames can complete without a reader.
                socket.request(1);
            }
            return null;
        }

        /**
         * Synchronized because onClose, onError and close can race; the null check and the add
         * must act as one step so exactly one end future enters the queue.
         */
        synchronized void ended(IOException cause) {
            // 첫 종료 원인만 기록해 close와 transport 장애를 구분합니다.
            if (end == null) {
                end = CompletableFuture.failedFuture(cause);
                // Queued behind any messages already received, so a reader still gets those before
                // it sees the end.
                messages.add(end);
            }
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
            // The peer's status code and reason become a Closed, which every later read rethrows
            // unchanged.
            ended(new Closed(statusCode, reason));
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable cause) {
            // Wrapped in a plain IOException, so callers can tell a transport failure from a
            // Closed by its type.
            ended(new IOException("IxteVo WebSocket transport failed", cause));
        }

        /**
         * A null timeout blocks until an entry arrives; otherwise the wait is bounded, e.g.
         * read(Duration.ofSeconds(5)) with no traffic throws a SocketTimeoutException after about
         * five seconds.
         */
        String take(Duration timeout) throws IOException, InterruptedException {
            var future = timeout == null
                ? messages.take()
                : messages.poll(timeout.toNanos(), TimeUnit.NANOSECONDS);
            if (future == null) {
                throw new SocketTimeoutException("Timed out waiting for a IxteVo message");
            }
            if (future == end) {
                // 마지막 종료 상태를 보존하면서 모든 후속 take도 해당 원인을 관찰합니다.
                messages.add(future);
            }
            // For a message this returns the text at once; for the end future it throws the stored
            // Closed or IOException.
            return await(future);
        }
    }

    /** {@link CompletableFuture} 실패를 검사되는 호출자 I/O 계약으로 전환합니다. */
    private static <T> T await(CompletableFuture<T> future) throws IOException, InterruptedException {
        try {
            return future.get();
        } catch (ExecutionException failure) {
            var cause = failure.getCause();
            if (cause instanceof IOException io) throw io;
            throw new IOException("WebSocket operation failed", cause);
        } catch (InterruptedException interrupted) {
            // Asks an abandoned connect or send to stop before the interrupt is rethrown; a future
            // that has already completed is unaffected.
            future.cancel(true);
            throw interrupted;
        }
    }

    private final WebSocket socket;
    private final Inbox inbox;
    /**
     * Set only in open after a valid auth reply; open never returns a stream without it, so
     * authentication() never sees null.
     */
    private JsonObject authentication;

    /**
     * Private, so every stream comes from open and is authenticated before a caller gets it.
     */
    private StockStream(WebSocket socket, Inbox inbox) {
        this.socket = socket;
        this.inbox = inbox;
    }

    /**
     * 출처 주소를 WebSocket 스키마로 변환하고 연결 및 인증 응답을 기다립니다.
     *
     * @param timeout 연결과 인증 응답 대기 제한이며, {@code null}이면 제한하지 않습니다.
     * @throws IllegalArgumentException partner 키가 없으면 발생합니다.
     * @throws IOException 연결, 인증 송신, 인증 응답 중 하나가 실패하면 발생합니다.
     * @throws InterruptedException 연결 또는 인증 대기가 중단되면 발생합니다.
     */
    static StockStream open(HttpClient http, URI origin, String key, Duration timeout)
            throws IOException, InterruptedException {
        // Checked before connecting, so a missing key fails without opening a socket.
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("A partner API key is required for streaming");
        }
        var scheme = origin.getScheme().equals("https") ? "wss" : "ws";
        var target = URI.create(scheme + "://" + origin.getRawAuthority() + "/stream");
        var builder = http.newWebSocketBuilder();
        // The connect timeout bounds only the handshake; the same timeout is reused below for the
        // auth reply, so the total wait can reach twice its value.
        if (timeout != null) builder.connectTimeout(timeout);
        var inbox = new Inbox();
        // The inbox is registered as the listener at build time, so the auth reply cannot arrive
        // before it is ready.
        var socket = await(builder.buildAsync(target, inbox));
        var stream = new StockStream(socket, inbox);
        try {
            var auth = new JsonObject();
            auth.addProperty("action", "auth");
            auth.addProperty("key", key);
            stream.send(auth);
            // The first message received must be the auth reply; any other first message fails the
            // check below.
            var response = stream.read(timeout);
            // Requires type "authenticated" and a non-empty connection_id; a field that is not a
            // string makes Gson throw a RuntimeException, which the catch below also handles.
            if (!response.has("type") || !response.get("type").getAsString().equals("authenticated")
                || !response.has("connection_id")
                || response.get("connection_id").getAsString().isEmpty()) {
                throw new IOException("Expected a IxteVo authentication response");
            }
            stream.authentication = response;
            return stream;
        } catch (IOException | InterruptedException | RuntimeException failure) {
            // Aborts rather than closing because authentication never finished; RuntimeException
            // is caught as well, so a malformed reply still releases the socket.
            socket.abort();
            throw failure;
        }
    }

    /** 서비스가 반환한 연결 id를 포함한 인증 응답의 깊은 복사본을 반환합니다. */
    public JsonObject authentication() {
        // The copy keeps callers from changing the stored reply.
        return authentication.deepCopy();
    }

    /** 다음 JSON 메시지를 제한 없이 기다립니다. */
    public JsonObject read() throws IOException, InterruptedException {
        return read(null);
    }

    /** 다음 JSON 메시지를 최대 {@code timeout} 동안 기다리며, {@code null}이면 제한하지 않습니다. */
    public JsonObject read(Duration timeout) throws IOException, InterruptedException {
        // After the end, this throws the stored cause on every call instead of blocking.
        var text = inbox.take(timeout);
        // 메시지를 하나 꺼낸 뒤에 다음 메시지를 요청합니다.
        socket.request(1);
        // Text that is not a JSON object, e.g. a bare array, throws a Gson runtime exception; the
        // next message has already been requested, so reading can go on.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Synchronized and waits for completion, so only one sendText is outstanding at a time, as the
     * JDK WebSocket requires.
     */
    private synchronized void send(JsonObject message) throws IOException, InterruptedException {
        await(socket.sendText(message.toString(), true));
    }

    /**
     * Validates every entry before building anything: each must be "*" or six upper-case letters
     * or digits, e.g. "005930" passes but "5930" or "abcdef" fails; duplicates are kept as given.
     */
    private static JsonObject selection(String action, List<String> symbols) {
        if (symbols == null || symbols.isEmpty()) {
            throw new IllegalArgumentException("Expected one or more symbols");
        }
        var values = new JsonArray();
        for (var symbol : symbols) {
            if (symbol == null || !(symbol.equals("*") || symbol.matches("[A-Z0-9]{6}"))) {
                throw new IllegalArgumentException("Expected a security code or '*'");
            }
            values.add(symbol);
        }
        var message = new JsonObject();
        message.addProperty("action", action);
        message.add("symbols", values);
        return message;
    }

    /**
     * Adds include_latest to the common selection; the four channel methods below differ only in
     * their action string.
     */
    private void sendSelection(String action, List<String> symbols, boolean includeLatest)
            throws IOException, InterruptedException {
        var message = selection(action, symbols);
        message.addProperty("include_latest", includeLatest);
        send(message);
    }

    /** 지정 종목 또는 {@code *}의 {@code subscribe} 채널을 구독합니다. */
    public void subscribe(List<String> symbols, boolean includeLatest)
            throws IOException, InterruptedException {
        sendSelection("subscribe", symbols, includeLatest);
    }

    /** 지정 종목 또는 {@code *}의 호가 채널을 구독합니다. */
    public void quotes(List<String> symbols, boolean includeLatest)
            throws IOException, InterruptedException {
        sendSelection("quotes", symbols, includeLatest);
    }

    /** 지정 종목 또는 {@code *}의 체결 채널을 구독합니다. */
    public void trades(List<String> symbols, boolean includeLatest)
            throws IOException, InterruptedException {
        sendSelection("trades", symbols, includeLatest);
    }

    /** 지정 종목 또는 {@code *}의 가격 제한 채널을 구독합니다. */
    public void priceLimits(List<String> symbols, boolean includeLatest)
            throws IOException, InterruptedException {
        sendSelection("price_limits", symbols, includeLatest);
    }

    /** 지정 종목 또는 {@code *}을 {@code watch} 채널로 관찰합니다. */
    public void watch(List<String> symbols) throws IOException, InterruptedException {
        // The watch message carries no include_latest flag.
        send(selection("watch", symbols));
    }

    /**
     * 단일 채널의 지정 종목 또는 전체를 해제합니다.
     *
     * @param channel 실시간 채널 이름입니다.
     * @param symbols 제거할 6자리 종목 코드 또는 모든 선택을 해제하는 {@code *}입니다.
     */
    public void unsubscribe(String channel, List<String> symbols)
            throws IOException, InterruptedException {
        // The channel must be one of the five action names that the selection methods send.
        if (channel == null || !List.of("subscribe", "watch", "quotes", "trades", "price_limits").contains(channel)) {
            throw new IllegalArgumentException("Unknown stream channel");
        }
        // The action is always unsubscribe, and the added channel names which selection the
        // symbols are removed from.
        var message = selection("unsubscribe", symbols);
        message.addProperty("channel", channel);
        send(message);
    }

    @Override
    public void close() {
        // Ending the inbox first makes a read blocked in another thread, or any later read, throw
        // Closed with code 1000 instead of waiting for the peer.
        inbox.ended(new Closed(WebSocket.NORMAL_CLOSURE, ""));
        // Skips the handshake when output is already closed, so a second close sends no second
        // close frame.
        if (!socket.isOutputClosed()) {
            // close 전송이 실패하면 소켓을 강제 종료하고, close 응답을 받을 수 있도록 수신을 요청합니다.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "")
                .exceptionally(ignored -> {
                    socket.abort();
                    return null;
                });
            socket.request(1);
        }
    }
}
