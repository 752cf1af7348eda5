// Stand-in for a remote target environment of the platform: its login and open API endpoints over
// http or https (a self-signed certificate made at start with the JDK's keytool), on loopback only.
// It holds the data centers it is started with and the packets transferred to them; every answer is
// computed from the request and what it holds.
package targetenv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Answers the login and open API calls of a target environment from in-memory data: getAppToken
 * checks the account's secret and the appId "ricc" and issues a random app token, login takes that
 * token with a phone listed for the same account and issues an access token, and the open API
 * paths accept only a query whose text after its first '=' is such an access token. Tokens stay in
 * two concurrent maps while the server runs, so calls must come in that order; transfer appends
 * the request body to the account's packets, and the two reads gather each packet's value under
 * the requested bizType.
 */
public class TargetEnvServer {

    /**
     * A data center of the target: who may log in to it, and the packets transferred to it.
     */
    public static class DataCenter {
        public final String accountId;
        public final String accountName;
        public final String appSecret;
        public final List<String> userPhones;
        public final List<JSONObject> packets = new ArrayList<>();

        public DataCenter(String accountId, String accountName, String appSecret, String... userPhones) {
            this.accountId = accountId;
            this.accountName = accountName;
            this.appSecret = appSecret;
            this.userPhones = Arrays.asList(userPhones);
        }
    }

    private static final char[] KEYSTORE_PASSWORD = "target".toCharArray();

    private final Map<String, DataCenter> dataCenters = new LinkedHashMap<>();

    /** app token -> account id */
    private final Map<String, String> appTokens = new ConcurrentHashMap<>();

    /** access token -> account id */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private final HttpServer server;

    /**
     * Starts listening on loopback; port 0 takes a free port.
     */
    public TargetEnvServer(int port, boolean https, DataCenter... dataCenters) throws Exception {
        for (DataCenter dataCenter : dataCenters) {
            this.dataCenters.put(dataCenter.accountId, dataCenter);
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = https ? httpsServer(address) : HttpServer.create(address, 0);
        server.createContext("/auth/getAllDatacenters.do", exchange -> reply(exchange, 200, this.dataCenters.values().stream()
                .map(one -> Map.of("accountId", one.accountId, "accountName", one.accountName)).collect(Collectors.toList())));
        server.createContext("/api/getAppToken.do", this::getAppToken);
        server.createContext("/api/login.do", this::login);
        server.createContext("/kapi/app/ricc/transfer", this::openApi);
        server.createContext("/kapi/v2/ricc/openApi/dataCompare/getTargetData", this::openApi);
        server.createContext("/kapi/v2/ricc/openApi/data/obtainData", this::openApi);
        server.start();
    }

    public String getUrl() {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void getAppToken(HttpExchange exchange) throws IOException {
        JSONObject request = body(exchange);
        DataCenter dataCenter = dataCenters.get(request.getString("accountId"));
        if (dataCenter == null || !"ricc".equals(request.getString("appId")) || !dataCenter.appSecret.equals(request.getString("appSecuret"))) {
            reply(exchange, 200, Map.of("state", "error", "errorMsg", "appId or appSecuret is wrong for account " + request.getString("accountId")));
            return;
        }
        String appToken = UUID.randomUUID().toString();
        appTokens.put(appToken, dataCenter.accountId);
        reply(exchange, 200, Map.of("state", "success", "data", Map.of("app_token", appToken)));
    }

    private void login(HttpExchange exchange) throws IOException {
        JSONObject request = body(exchange);
        String accountId = request.getString("accountId");
        String user = request.getString("user");
        if (!dataCenters.containsKey(accountId) || !accountId.equals(appTokens.get(String.valueOf(request.getString("apptoken"))))) {
            reply(exchange, 200, Map.of("state", "error", "errorMsg", "apptoken is not valid for account " + accountId));
        } else if (!dataCenters.get(accountId).userPhones.contains(user)) {
            reply(exchange, 200, Map.of("state", "error", "errorMsg", "user " + user + " does not exist"));
        } else {
            String accessToken = UUID.randomUUID().toString();
            accessTokens.put(accessToken, accountId);
            reply(exchange, 200, Map.of("state", "success", "data", Map.of("access_token", accessToken)));
        }
    }

    /**
     * transfer keeps the packet; the reads answer, for the request's bizType, what the packets
     * transferred to this data center hold under that key.
     */
    private void openApi(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String accountId = accessTokens.get(query.substring(query.indexOf('=') + 1));
        if (accountId == null) {
            reply(exchange, 401, Map.of("state", "error", "errorMsg", "access_token is not valid"));
            return;
        }
        JSONObject request = body(exchange);
        DataCenter dataCenter = dataCenters.get(accountId);
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("state", "success");
        answer.put("accountId", accountId);
        answer.put("api", path.substring(path.lastIndexOf('/') + 1));
        if (path.endsWith("/transfer")) {
            dataCenter.packets.add(request);
            answer.put("received", request);
        } else {
            String bizType = request.getString("bizType");
            answer.put("bizType", bizType);
            answer.put("data", dataCenter.packets.stream().map(packet -> packet.get(bizType)).filter(Objects::nonNull).collect(Collectors.toList()));
        }
        reply(exchange, 200, answer);
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        return JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static HttpsServer httpsServer(InetSocketAddress address) throws Exception {
        Path keyStoreFile = Files.createTempDirectory("targetenv").resolve("target.p12");
        String password = new String(KEYSTORE_PASSWORD);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "target", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(), "-storepass", password, "-keypass", password)
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the target's certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        Files.delete(keyStoreFile);
        Files.delete(keyStoreFile.getParent());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        return server;
    }

    /**
     * Usage: TargetEnvServer port [https] accountId:accountName:appSecret:phone[,phone...] ...
     */
    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
        boolean https = rest.remove("https");
        DataCenter[] dataCenters = rest.stream().map(arg -> arg.split(":", 4))
                .map(part -> new DataCenter(part[0], part[1], part[2], part[3].split(","))).toArray(DataCenter[]::new);
        System.out.println("target environment at " + new TargetEnvServer(Integer.parseInt(args[0]), https, dataCenters).getUrl());
    }
}
