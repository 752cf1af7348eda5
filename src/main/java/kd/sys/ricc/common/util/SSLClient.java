/*
 * Wraps one client built with a trust strategy that accepts every certificate chain and a host
 * name verifier that accepts every name. Execution, closing and the deprecated accessors are all
 * forwarded to that client. Extending CloseableHttpClient lets it stand wherever a regular client
 * is used.
 */
package kd.sys.ricc.common.util;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/**
 * An HTTP client for https target environments, which commonly have self-signed certificates: it
 * accepts the target's certificate and host name.
 */
public class SSLClient extends CloseableHttpClient {

    private final CloseableHttpClient httpClient;

    public SSLClient() throws GeneralSecurityException {
        // With a null key store only the strategy decides, and it returns true for every chain and
        // auth type.
        SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, (chain, authType) -> true).build();
        httpClient = HttpClients.custom().setSSLContext(sslContext)
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        // The inherited execute methods all end here, so every request runs on the wrapped client
        // with the caller's host, request and context.
        return httpClient.execute(target, request, context);
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }

    @Override
    @Deprecated
    public HttpParams getParams() {
        return httpClient.getParams();
    }

    @Override
    @Deprecated
    public ClientConnectionManager getConnectionManager() {
        return httpClient.getConnectionManager();
    }
}
