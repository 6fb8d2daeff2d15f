/*
 * Builds the one HttpClient shared through injection. It pools connections, opens https through
 * CustomSecureProtocolFactory, keeps credentials in a CustomCredentialsProvider and applies the
 * configured timeout. PreemptiveInterceptor reads those credentials, which
 * HttpClientAuthenticationRegistry fills in per node, and sends basic auth on the first request.
 * destroy shuts the pool down, after which the client can no longer be used.
 */
package com.solrafen.aura.http;

import com.solrafen.aura.config.AppConfig;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Creates an ssl/https client that verifies server certificates
 */
public class HttpClientProvider implements Provider<HttpClient> {
    
    private final HttpClient m_HttpClient;
    
    @Inject
    public HttpClientProvider(AppConfig p_Config) {
        PoolingClientConnectionManager conmgr = new PoolingClientConnectionManager();
        // The factory is registered under the scheme name https with default port 443, so https
        // URIs connect through it.
        conmgr.getSchemeRegistry().register(new Scheme("https", 443, new CustomSecureProtocolFactory()));
        DefaultHttpClient httpClient = new DefaultHttpClient(conmgr);
        httpClient.setCredentialsProvider(new CustomCredentialsProvider());
        // Allows one retry, and never for a request that was already fully sent.
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
        // Index 0 puts this interceptor ahead of the others in the request chain.
        httpClient.addRequestInterceptor(new PreemptiveInterceptor(), 0);
        // The configured value becomes both the connection timeout and the socket read timeout.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), p_Config.getHttpConnectTimeout().getMillisAsInt());
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), p_Config.getHttpConnectTimeout().getMillisAsInt());
        m_HttpClient = httpClient;
    }
    
    @Override
    public HttpClient get() {
        return m_HttpClient;
    }
    
    public void destroy() {
        m_HttpClient.getConnectionManager().shutdown();
    }

    /**
     * Sends basic credentials up front when some are registered for the target host.
     */
    private static class PreemptiveInterceptor implements HttpRequestInterceptor {

        @Override
        public void process(HttpRequest p_Request, HttpContext p_Context) {
            AuthState authState = (AuthState) p_Context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            CredentialsProvider credsProvider = (CredentialsProvider) p_Context.getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost) p_Context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
            // It acts only when no auth scheme has been chosen yet, so an existing
            // challenge-driven state is left unchanged.
            if (authState.getAuthScheme() == null) {
                // The lookup uses the target's host and port with any realm, which matches the
                // scope the registry stores for a node.
                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
                Credentials creds = credsProvider.getCredentials(authScope);
                if (creds != null) {
                    // A BasicScheme is attached up front, so the Authorization header goes out on
                    // the first request instead of after a 401 challenge.
                    authState.update(new BasicScheme(), creds);
                }
            }
        }

    }

}
