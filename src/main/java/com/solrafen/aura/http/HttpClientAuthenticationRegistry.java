/*
 * Points the shared client's credentials at one node's host and port under any realm. The user and
 * password are set when a user is configured and removed when none is. Only DefaultHttpClient is
 * handled; any other client is left untouched.
 */
package com.solrafen.aura.http;

import com.solrafen.aura.config.NodeConfig;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Updates the credential registry with the current authentication parameters
 */
public class HttpClientAuthenticationRegistry {

    public static void register(HttpClient p_Client, NodeConfig p_Config) {
        AuthScope authScope = new AuthScope(p_Config.getHost(), p_Config.getPort(), AuthScope.ANY_REALM);
        
        // Only DefaultHttpClient's credentials provider is handled
        if (!(p_Client instanceof DefaultHttpClient)) {
            return;
        }

        CredentialsProvider prov = ((DefaultHttpClient) p_Client).getCredentialsProvider();
        // Removing the entry matters because the client is shared: without it, stale credentials
        // from an earlier configuration for this host and port would keep being sent.
        if (p_Config.getUser() == null) { // No authentication
            ((CustomCredentialsProvider) prov).removeCredentials(authScope);
        } else {
            prov.setCredentials(authScope, new UsernamePasswordCredentials(p_Config.getUser(), p_Config.getPassword()));
        }
    }

}
