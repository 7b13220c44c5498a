/*
 * Calls a table of REST operations loaded once from a classpath JSON resource and exposes each
 * operation as a named method. Every call passes from get or roundDownload to request, which
 * checks the operation's binary flag, moves a code parameter into the path and hands the rest to
 * read as a query string. read sends a GET with the shared client, retries once on 429 or 503 when
 * Retry-After is short enough, and turns other non-2xx replies into ApiException. pages repeats
 * get with the cursor from each page, and openStream passes the same client, origin, key and
 * timeout to StockStream.
 */
package kr.ixtevo.stocks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;

/**
 * {@code operations.json}에 정의된 IxteVo REST 작업을 호출하는 클라이언트입니다.
 *
 * <p>작업 이름으로 경로, 응답 형식, 페이지 지원 여부를 읽습니다. 매개변수는
 * {@code code}를 포함한 {@code String} 맵이고, 응답은 파싱된 {@code JsonObject}이거나
 * gzip 바이트입니다. {@link #get}은 JSON 작업만 실행하고, gzip 작업은
 * {@link #roundDownload}가 실행합니다.</p>
 *
 * <p>JDK {@code HttpClient}로 {@code /api/v1} 경로를 GET으로 호출하고, 작업의 {@code binary}
 * 플래그로 JSON 또는 gzip 응답을 선택하며, 성공하지 않은 응답은 {@link ApiException}으로 바꿉니다.</p>
 */
public final class StocksClient {
    /** 클래스패스의 {@code operations.json}에서 읽은 작업 정의입니다. */
    private static final JsonObject OPERATIONS;
    static {
        // Loaded in the static initializer, so a missing or unreadable resource fails class
        // loading once instead of failing on each call; the relative name resolves within this
        // class's package.
        try (var input = StocksClient.class.getResourceAsStream("operations.json")) {
            // A null stream means the resource is absent; it becomes an
            // ExceptionInInitializerError below, and later uses of the class then fail with
            // NoClassDefFoundError.
            if (input == null) throw new IOException("Missing REST operation definitions");
            // JSON that is malformed or not an object throws a Gson runtime exception, which is
            // not caught here and also fails class initialization.
            OPERATIONS = JsonParser.parseReader(
                new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException fatal) {
            throw new ExceptionInInitializerError(fatal);
        }
    }

    /**
     * 2xx가 아닌 HTTP 응답입니다.
     *
     * <p>오류 코드, request id, {@code Retry-After} 값을 담습니다.</p>
     */
    public static final class ApiException extends IOException {
        public final int status;
        /**
         * The body's error field, or "http_error" when the body has no such field or is not JSON.
         */
        public final String code;
        /**
         * Taken from the X-Request-ID header, else from the body's request_id; it may be null.
         */
        public final String requestId;
        /**
         * The raw Retry-After header, kept unparsed; null when the header is absent.
         */
        public final String retryAfter;

        /**
         * Private, so only read creates it.
         */
        private ApiException(int status, String code, String requestId, String retryAfter) {
            super("IxteVo HTTP " + status + ": " + code);
            this.status = status;
            this.code = code;
            this.requestId = requestId;
            this.retryAfter = retryAfter;
        }
    }

    /**
     * Validated in the constructor to have a host and no path beyond "/"; it is the base for every
     * request and for the stream URI.
     */
    private final URI origin;
    /**
     * May be null or empty; requests then carry no Authorization header.
     */
    private final String key;

    /** 리디렉션을 따르지 않는 HTTP/1.1 클라이언트를 모든 요청과 스트림에서 공유합니다. */
    private final HttpClient http = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    /**
     * Null means no limit; otherwise it is positive and bounds each request as well as the
     * stream's connect and auth wait.
     */
    private final Duration timeout;
    /**
     * Upper bound on a server-requested retry delay; zero turns retrying off.
     */
    private final Duration retryWait;

    /** 환경 변수와 기본 운영 출처로 클라이언트를 구성합니다. */
    public StocksClient() {
        // A missing environment variable passes null, which selects the default origin or leaves
        // requests unauthenticated; retries are off because retryWait is zero.
        this(System.getenv("IXTEVO_API_KEY"), System.getenv("IXTEVO_ORIGIN"), null, Duration.ZERO);
    }

    /**
     * 키와 출처로 클라이언트를 구성합니다.
     *
     * <p>비어 있거나 {@code null}인 키로는 {@code Authorization} 헤더를 보내지 않으며 스트림을 열 수 없습니다.</p>
     */
    public StocksClient(String key, String origin) {
        // Same defaults as above: no request timeout and no retries.
        this(key, origin, null, Duration.ZERO);
    }

    /**
     * 출처, 요청 제한 시간, 재시도 대기 한도로 클라이언트를 구성합니다.
     *
     * <p>출처는 HTTPS이거나 loopback HTTP여야 하며 사용자 정보, 경로, 질의, fragment가 없어야 합니다.</p>
     *
     * <p>{@code timeout}은 {@code null}(제한 없음)이거나 양수여야 하고, {@code retryWait}는 0 이상이어야 합니다.</p>
     */
    public StocksClient(String key, String origin, Duration timeout, Duration retryWait) {
        // Null or empty origin falls back to the built-in origin; URI.create throws
        // IllegalArgumentException for malformed text.
        var uri = URI.create(origin != null && !origin.isEmpty() ? origin : "https://kos-mos.kr");
        var loopback = uri.getHost() != null
            && Set.of("localhost", "127.0.0.1", "[::1]").contains(uri.getHost());
        if (uri.getHost() == null || uri.getUserInfo() != null
            || uri.getQuery() != null || uri.getFragment() != null
            || !(uri.getPath().isEmpty() || uri.getPath().equals("/"))
            || !("https".equals(uri.getScheme()) || (loopback && "http".equals(uri.getScheme())))) {
            throw new IllegalArgumentException("Expected HTTPS or a loopback development origin");
        }
        // A zero retryWait is valid and means never retry; a zero or negative timeout is refused
        // because null already means unlimited.
        if (retryWait == null || retryWait.isNegative()
            || timeout != null && (timeout.isZero() || timeout.isNegative())) {
            throw new IllegalArgumentException("Invalid request timeout or retry wait");
        }
        this.origin = uri;
        this.key = key;
        this.timeout = timeout;
        this.retryWait = retryWait;
    }

    /**
     * Accepts delta-seconds or an HTTP date: "120" gives 120 seconds and a past date gives zero;
     * anything else, including a number too large for a long, gives null, which read treats as not
     * retryable.
     */
    private static Duration retryDelay(String retryAfter) {
        if (retryAfter == null) return null;
        try {
            if (retryAfter.matches("[0-9]+")) return Duration.ofSeconds(Long.parseLong(retryAfter));
            var at = java.time.ZonedDateTime.parse(
                retryAfter, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            var delay = Duration.between(Instant.now(), at);
            return delay.isNegative() ? Duration.ZERO : delay;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * 출처 기준 경로로 GET 요청을 보내고 2xx 응답 본문을 반환합니다.
     *
     * <p>429 또는 503 응답은 {@code Retry-After}가 {@code retryWait} 이내이면 한 번 재시도하고,
     * 그 밖의 실패는 오류 코드와 request id를 담은 {@link ApiException}으로 바꿉니다.</p>
     */
    private byte[] read(String path, Map<String, String> params, boolean authorized, boolean binary)
            throws IOException, InterruptedException {
        // Keys and values are form-encoded, so a space becomes "+", and the map's iteration order
        // sets the parameter order.
        var query = new StringJoiner("&");
        for (var entry : params.entrySet()) {
            query.add(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        var request = HttpRequest.newBuilder(
                origin.resolve(path + (query.length() == 0 ? "" : "?" + query)))
            .header("Accept", binary ? "application/gzip" : "application/json");
        // Only authorized calls send the key; sample passes false, so the public file is fetched
        // without it.
        if (authorized && key != null && !key.isEmpty()) {
            request.header("Authorization", "Bearer " + key);
        }
        if (timeout != null) request.timeout(timeout);
        // Runs at most twice: once retried is set, a second 429 or 503 falls through to
        // ApiException.
        for (boolean retried = false;;) {
            // The request is built again from the same builder on each pass, so the retry sends
            // the same URI, headers and timeout.
            var response = http.send(
            request.GET().build(),
            HttpResponse.BodyHandlers.ofByteArray());
            var status = response.statusCode();
            if (status >= 200 && status < 300) return response.body();
            var after = response.headers().firstValue("Retry-After").orElse(null);
            var delay = retryDelay(after);
            // Retries only when the delay is known and fits the limit; e.g. with retryWait of 10
            // seconds, Retry-After "5" sleeps five seconds and retries, while "30" throws at once.
            if (!retried && (status == 429 || status == 503) && !retryWait.isZero() && delay != null
                && delay.compareTo(retryWait) <= 0) {
                // The sleep is interruptible; an interrupt propagates as InterruptedException and
                // no retry is made.
                Thread.sleep(delay.toMillis());
                retried = true;
                continue;
            }
            // The header takes precedence over the body's request_id.
            var requestId = response.headers().firstValue("X-Request-ID").orElse(null);
            var code = "http_error";
            try {
                // The error body is parsed on a best-effort basis; an error field that is an
                // object or array leaves the code as http_error.
                var body = parse(response.body());
                if (body.has("error") && body.get("error").isJsonPrimitive()) {
                    code = body.get("error").getAsString();
                }
                if (requestId == null && body.has("request_id")) {
                    requestId = body.get("request_id").getAsString();
                }
            } catch (RuntimeException ignored) {
                // JSON이 아닌 실패 본문은 기본 오류 코드로 보고합니다.
            }
            // Passes the raw Retry-After on, so callers can schedule their own retry when this
            // method did not.
            throw new ApiException(status, code, requestId, after);
        }
    }

    /**
     * Bodies are decoded as UTF-8; a top level that is not an object throws a Gson runtime
     * exception to the caller.
     */
    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** 이 클라이언트의 키, 출처, 제한 시간으로 인증된 WebSocket 스트림을 엽니다. */
    public StockStream openStream() throws IOException, InterruptedException {
        // Uses the shared HttpClient, which keeps running when the stream is closed.
        return StockStream.open(http, origin, key, timeout);
    }

    /** 공개 예제 관찰 파일을 인증 없이 내려받아 파싱합니다. */
    public JsonObject sample() throws IOException, InterruptedException {
        // This path lies outside /api/v1, skips the operation table and sends no key.
        return parse(read("/examples/stock-observations.json", Map.of(), false, false));
    }

    /** 등록된 작업을 응답 형식이 맞을 때만 실행합니다. */
    private byte[] request(String operation, Map<String, String> params, boolean binary)
            throws IOException, InterruptedException {
        // An unknown name gives null and is rejected together with a format mismatch, so get
        // cannot fetch gzip and roundDownload cannot fetch JSON.
        var definition = OPERATIONS.getAsJsonObject(operation);
        if (definition == null || definition.get("binary").getAsBoolean() != binary) {
            throw new IllegalArgumentException("Unknown operation or incorrect response format");
        }
        var path = definition.get("path").getAsString();
        // 경로 매개변수인 code는 질의 문자열에서 빼고 6자리 종목 코드만 허용합니다.
        var query = new LinkedHashMap<>(params);
        // The copy lets code be removed without changing the caller's map; when the path has no
        // placeholder, a code parameter stays in the query.
        if (path.contains("{code}")) {
            var code = query.remove("code");
            if (code == null || !code.matches("[A-Z0-9]{6}")) {
                throw new IllegalArgumentException("Expected a six-character security code");
            }
            // Every {code} occurrence is replaced by the validated value, e.g. "/x/{code}" with
            // code "005930" becomes "/x/005930".
            path = path.replace("{code}", code);
        }
        // All table operations live under /api/v1 and always ask for authorization.
        return read("/api/v1" + path, query, true, binary);
    }

    /** 등록된 JSON 작업을 실행하고 응답 객체를 반환합니다. */
    public JsonObject get(String operation, Map<String, String> params)
            throws IOException, InterruptedException {
        // A 2xx body that is not a JSON object surfaces as a Gson runtime exception, not as an
        // IOException.
        return parse(request(operation, params, false));
    }

    /**
     * 커서 페이지 작업을 {@code visitor}가 {@code false}를 반환하거나 {@code next_cursor}가
     * {@code null}일 때까지 순서대로 조회합니다.
     *
     * <p>잘못되거나 반복된 커서는 {@link IOException}으로 거절해 무한 루프를 막습니다.</p>
     */
    public void pages(String operation, Map<String, String> params,
                      Predicate<JsonObject> visitor) throws IOException, InterruptedException {
        // Checked here as well as in get, so an operation without paging fails before any request
        // is sent.
        var definition = OPERATIONS.getAsJsonObject(operation);
        if (definition == null || !definition.get("paged").getAsBoolean()) {
            throw new IllegalArgumentException("Operation does not support cursor pagination");
        }
        // Only the cursor entry changes from pass to pass; all other parameters are sent unchanged
        // with every page.
        var next = new LinkedHashMap<>(params);
        var seen = new HashSet<String>();
        // 시작 커서도 방문한 것으로 기록해 되돌아오는 커서를 반복으로 거절합니다.
        seen.add(next.get("cursor"));
        // Example: pages return next_cursor "b", then "c", then null, giving three requests and a
        // normal return; if the third page returned "b" again, seen.add would fail and the loop
        // would end with an IOException.
        for (;;) {
            var page = get(operation, next);
            // The visitor sees each page before its cursor is checked, so a page carrying a bad
            // cursor is still delivered once.
            if (!visitor.test(page)) {
                return;
            }
            var cursor = page.get("next_cursor");
            // Only an explicit JSON null ends the loop normally; a missing next_cursor is treated
            // as invalid below.
            if (cursor != null && cursor.isJsonNull()) return;
            if (cursor == null || !cursor.isJsonPrimitive() || !cursor.getAsJsonPrimitive().isString()
                || cursor.getAsString().isEmpty() || !seen.add(cursor.getAsString())) {
                throw new IOException("Invalid or repeated continuation cursor");
            }
            // The seen set keeps every cursor already followed, so a cycle of any length is
            // caught, not just an immediate repeat.
            next.put("cursor", cursor.getAsString());
        }
    }

    /** 시장 상태를 조회합니다. */
    public JsonObject marketStatus(Map<String, String> params) throws IOException, InterruptedException {
        // Each named method from here on forwards to get with its operation key; the key must be
        // in the loaded table with binary false, or get throws IllegalArgumentException.
        return get("marketStatus", params);
    }

    /** 종목 목록을 조회합니다. */
    public JsonObject tickerDirectory(Map<String, String> params) throws IOException, InterruptedException {
        return get("tickerDirectory", params);
    }

    /** 발행사 목록을 조회합니다. */
    public JsonObject issuerDirectory(Map<String, String> params) throws IOException, InterruptedException {
        return get("issuerDirectory", params);
    }

    /** 발행사 개요를 조회합니다. */
    public JsonObject issuerOverview(Map<String, String> params) throws IOException, InterruptedException {
        return get("issuerOverview", params);
    }

    /** 거래소 상태를 조회합니다. */
    public JsonObject exchangeStatus(Map<String, String> params) throws IOException, InterruptedException {
        return get("exchangeStatus", params);
    }

    /** 시장 휴일을 조회합니다. */
    public JsonObject marketHolidays(Map<String, String> params) throws IOException, InterruptedException {
        return get("marketHolidays", params);
    }

    /** 국내 IPO를 조회합니다. */
    public JsonObject koreanIpos(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanIpos", params);
    }

    /** 국내 배당을 조회합니다. */
    public JsonObject koreanDividends(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanDividends", params);
    }

    /** 국내 배당락일을 조회합니다. */
    public JsonObject koreanExDividendDates(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanExDividendDates", params);
    }

    /** 국내 주식 분할을 조회합니다. */
    public JsonObject koreanStockSplits(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanStockSplits", params);
    }

    /** 국내 분할 후 거래 재개를 조회합니다. */
    public JsonObject koreanSplitTradingResumptions(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanSplitTradingResumptions", params);
    }

    /** 국내 공매도 거래량을 조회합니다. */
    public JsonObject koreanShortSaleVolume(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanShortSaleVolume", params);
    }

    /** 국내 공매도 순포지션을 조회합니다. */
    public JsonObject koreanNetShortPositions(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanNetShortPositions", params);
    }

    /** 국내 내부자 보유 현황을 조회합니다. */
    public JsonObject koreanInsiderHoldings(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanInsiderHoldings", params);
    }

    /** 국내 기관 보유 현황을 조회합니다. */
    public JsonObject koreanInstitutionalHoldings(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanInstitutionalHoldings", params);
    }

    /** 국내 종목 뉴스를 조회합니다. */
    public JsonObject koreanStockNews(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanStockNews", params);
    }

    /** 국내 주요 공시를 조회합니다. */
    public JsonObject koreanMaterialDisclosures(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanMaterialDisclosures", params);
    }

    /** 국내 주요 공시 분류를 조회합니다. */
    public JsonObject koreanMaterialDisclosureCategories(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanMaterialDisclosureCategories", params);
    }

    /** 국내 위험 요인을 조회합니다. */
    public JsonObject koreanRiskFactors(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanRiskFactors", params);
    }

    /** 국내 위험 분류를 조회합니다. */
    public JsonObject koreanRiskCategories(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanRiskCategories", params);
    }

    /** 국내 내부자 활동을 조회합니다. */
    public JsonObject koreanInsiderActivity(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanInsiderActivity", params);
    }

    /** 국내 내부자 보고서를 조회합니다. */
    public JsonObject koreanInsiderReports(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanInsiderReports", params);
    }

    /** 국내 내부자 거래를 조회합니다. */
    public JsonObject koreanInsiderTransactions(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanInsiderTransactions", params);
    }

    /** 국내 사업보고서 섹션을 조회합니다. */
    public JsonObject koreanAnnualSections(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanAnnualSections", params);
    }

    /** 국내 주요 공시 본문을 조회합니다. */
    public JsonObject koreanMaterialText(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanMaterialText", params);
    }

    /** 국내 공시를 조회합니다. */
    public JsonObject koreanFilings(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanFilings", params);
    }

    /** 공시 분류를 조회합니다. */
    public JsonObject filingCategories(Map<String, String> params) throws IOException, InterruptedException {
        return get("filingCategories", params);
    }

    /** 국내 거래소 목록을 조회합니다. */
    public JsonObject koreanExchanges(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanExchanges", params);
    }

    /** 상품 유형을 조회합니다. */
    public JsonObject instrumentTypes(Map<String, String> params) throws IOException, InterruptedException {
        return get("instrumentTypes", params);
    }

    /** 국내 조건 코드를 조회합니다. */
    public JsonObject koreanConditionCodes(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanConditionCodes", params);
    }

    /** 국내 상장 종목명 변경을 조회합니다. */
    public JsonObject koreanListingNameChanges(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanListingNameChanges", params);
    }

    /** 동종 업종 종목을 조회합니다. */
    public JsonObject industryPeers(Map<String, String> params) throws IOException, InterruptedException {
        return get("industryPeers", params);
    }

    /** 재무상태표를 조회합니다. */
    public JsonObject balanceSheets(Map<String, String> params) throws IOException, InterruptedException {
        return get("balanceSheets", params);
    }

    /** 시장 단위 재무상태표를 조회합니다. */
    public JsonObject marketBalanceSheets(Map<String, String> params) throws IOException, InterruptedException {
        return get("marketBalanceSheets", params);
    }

    /** 손익계산서를 조회합니다. */
    public JsonObject incomeStatements(Map<String, String> params) throws IOException, InterruptedException {
        return get("incomeStatements", params);
    }

    /** 시장 단위 손익계산서를 조회합니다. */
    public JsonObject marketIncomeStatements(Map<String, String> params) throws IOException, InterruptedException {
        return get("marketIncomeStatements", params);
    }

    /** 현금흐름표를 조회합니다. */
    public JsonObject cashFlowStatements(Map<String, String> params) throws IOException, InterruptedException {
        return get("cashFlowStatements", params);
    }

    /** 시장 단위 현금흐름표를 조회합니다. */
    public JsonObject marketCashFlowStatements(Map<String, String> params) throws IOException, InterruptedException {
        return get("marketCashFlowStatements", params);
    }

    /** 재무비율을 조회합니다. */
    public JsonObject ratios(Map<String, String> params) throws IOException, InterruptedException {
        return get("ratios", params);
    }

    /** 시장 단위 재무비율을 조회합니다. */
    public JsonObject marketRatios(Map<String, String> params) throws IOException, InterruptedException {
        return get("marketRatios", params);
    }

    /** 시장 스냅샷을 조회합니다. */
    public JsonObject marketSnapshot(Map<String, String> params) throws IOException, InterruptedException {
        return get("marketSnapshot", params);
    }

    /** 전체 시장 스냅샷을 조회합니다. */
    public JsonObject fullMarketSnapshot(Map<String, String> params) throws IOException, InterruptedException {
        return get("fullMarketSnapshot", params);
    }

    /** 통합 스냅샷을 조회합니다. */
    public JsonObject unifiedSnapshot(Map<String, String> params) throws IOException, InterruptedException {
        return get("unifiedSnapshot", params);
    }

    /** 종목 관찰값을 조회합니다. */
    public JsonObject tickerObservation(Map<String, String> params) throws IOException, InterruptedException {
        return get("tickerObservation", params);
    }

    /** 국내 최신 호가를 조회합니다. */
    public JsonObject koreanLastQuote(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanLastQuote", params);
    }

    /** 국내 최신 체결을 조회합니다. */
    public JsonObject koreanLastTrade(Map<String, String> params) throws IOException, InterruptedException {
        return get("koreanLastTrade", params);
    }

    /** 종목 스냅샷을 조회합니다. */
    public JsonObject tickerSnapshot(Map<String, String> params) throws IOException, InterruptedException {
        return get("tickerSnapshot", params);
    }

    /** 시장 등락 상위 종목을 조회합니다. */
    public JsonObject marketMovers(Map<String, String> params) throws IOException, InterruptedException {
        return get("marketMovers", params);
    }

    /** 라운드 데이터를 gzip 바이트 그대로 내려받습니다. */
    public byte[] roundDownload(Map<String, String> params) throws IOException, InterruptedException {
        // Sends Accept application/gzip and returns the body bytes without decompressing them.
        return request("roundDownload", params, true);
    }
}
