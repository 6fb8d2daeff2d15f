package com.solrafen.aura.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

/**
 * Credentials by host and port, which can also be removed again.
 */
public class CustomCredentialsProvider implements CredentialsProvider {

    private final Map<AuthScope, Credentials> m_Credentials = new ConcurrentHashMap<>();

    @Override
    public void setCredentials(AuthScope p_AuthScope, Credentials p_Credentials) {
        m_Credentials.put(p_AuthScope, p_Credentials);
    }

    /**
     * The credentials of the scope itself, else those of the stored scope that matches it best.
     */
    @Override
    public Credentials getCredentials(AuthScope p_AuthScope) {
        Credentials creds = m_Credentials.get(p_AuthScope);
        if (creds != null) {
            return creds;
        }
        int bestMatch = -1;
        for (Map.Entry<AuthScope, Credentials> entry : m_Credentials.entrySet()) {
            int match = p_AuthScope.match(entry.getKey());
            if (match > bestMatch) {
                bestMatch = match;
                creds = entry.getValue();
            }
        }
        return creds;
    }

    /**
     * Forgets the credentials of the scope.
     */
    public void removeCredentials(AuthScope p_AuthScope) {
        m_Credentials.remove(p_AuthScope);
    }

    @Override
    public void clear() {
        m_Credentials.clear();
    }
}
