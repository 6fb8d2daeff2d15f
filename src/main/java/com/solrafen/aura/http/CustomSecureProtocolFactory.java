/*
 * Opens TLS sockets for the client's https scheme. It uses one TLSv1.2 context, created on first
 * use, that relies on the JVM's default trust material, and it turns on host name checking for
 * every SSL socket it makes. createSocket and createLayeredSocket both build their sockets from
 * that context and pass them through requireHostnameCheck. connectSocket reuses the socket it is
 * given or creates a new one, binds it to a local address when one is requested, and then connects
 * using the timeouts from the HTTP parameters.
 */
package com.solrafen.aura.http;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A layered socket factory that verifies server certificates and host names. It opens the socket via a custom SSLContext.
 */
public class CustomSecureProtocolFactory implements SchemeLayeredSocketFactory {
    private static final Logger LOG = LoggerFactory.getLogger(CustomSecureProtocolFactory.class);

    /**
     * Null until getSSLContext first builds it. After that the same context serves every socket.
     */
    private SSLContext m_SslContext = null;

    /**
     * Create a TLSv1.2 SSL context that uses the platform's default certificate verification.
     * 
     * @return A SSLContext backed by the default trust managers.
     */
    private static SSLContext createSSLContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null arguments make JSSE use its default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);
            return sslContext;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // A context that can't be built leaves no way to open https sockets, so the failure is
            // raised as an Error instead of a checked exception.
            throw new Error(e.toString());
        }
    }
    
    private SSLContext getSSLContext() {
        if (m_SslContext == null) {
            m_SslContext = createSSLContext();
        }
        return m_SslContext;
    }

    private static Socket requireHostnameCheck(Socket p_Socket) {
        if (p_Socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) p_Socket;
            SSLParameters params = ssl.getSSLParameters();
            // With "HTTPS" set, JSSE checks during the handshake that the server certificate
            // matches the host name, in addition to the chain check done by the trust managers.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
        }
        return p_Socket;
    }
    
    /* (non-Javadoc)
     * @see org.apache.http.conn.scheme.SchemeSocketFactory#createSocket(org.apache.http.params.HttpParams)
     */
    public Socket createSocket(HttpParams p_Params) throws IOException {
        return requireHostnameCheck(getSSLContext().getSocketFactory().createSocket());
    }

    /* (non-Javadoc)
     * @see org.apache.http.conn.scheme.SchemeSocketFactory#connectSocket(java.net.Socket, java.net.InetSocketAddress, java.net.InetSocketAddress, org.apache.http.params.HttpParams)
     */
    public Socket connectSocket(Socket p_Sock, InetSocketAddress p_RemoteAddress, InetSocketAddress p_LocalAddress, HttpParams p_Params)
            throws IOException, UnknownHostException, ConnectTimeoutException {

        // A value of 0 means no limit, both for connect and for reads.
        int connTimeout = HttpConnectionParams.getConnectionTimeout(p_Params);
        int soTimeout = HttpConnectionParams.getSoTimeout(p_Params);

        // The connection manager may pass a socket it already got from createSocket; one is
        // created only when none is supplied.
        Socket sslsock = p_Sock != null ? p_Sock : createSocket(p_Params);

        if (p_LocalAddress != null) {
            /*
             * Give the local IPv4 address its textual form as hostname so that it never needs to be resolved.
             */
            sslsock.bind(new InetSocketAddress(patchHostname(p_LocalAddress.getAddress()), p_LocalAddress.getPort()));
        }
        sslsock.connect(p_RemoteAddress, connTimeout);
        sslsock.setSoTimeout(soTimeout);
        return sslsock;
    }

    @Override
    public boolean isSecure(Socket p_Sock) throws IllegalArgumentException {
        // Every socket made here is TLS, so each one is reported as secure.
        return true;
    }

    /* (non-Javadoc)
     * @see org.apache.http.conn.scheme.SchemeLayeredSocketFactory#createLayeredSocket(java.net.Socket, java.lang.String, int, org.apache.http.params.HttpParams)
     */
    public Socket createLayeredSocket(Socket p_Socket, String p_Host, int p_Port, HttpParams p_Params) throws IOException, UnknownHostException {
        // The final true closes the underlying plain socket when the TLS socket is closed.
        return requireHostnameCheck(getSSLContext().getSocketFactory().createSocket(p_Socket, p_Host, p_Port, true));
    }

    @Override
    public boolean equals(Object p_Obj) {
        // Every instance equals every other, and hashCode returns the class's hash so the
        // equals/hashCode contract holds.
        return ((p_Obj != null) && p_Obj.getClass().equals(CustomSecureProtocolFactory.class));
    }

    @Override
    public int hashCode() {
        return CustomSecureProtocolFactory.class.hashCode();
    }

    /**
     * Null is passed through, so the bind above receives a null address, which means the wildcard
     * address.
     */
    private static InetAddress patchHostname(InetAddress p_Address) {
        if (p_Address == null) {
            return null;
        }
        if (!(p_Address instanceof Inet4Address)) {
            return p_Address; // Only for V4
        }
        
        try {
            InetAddress patched = InetAddress.getByAddress(p_Address.getHostAddress(), p_Address.getAddress());
            if (LOG.isTraceEnabled()) {
                LOG.trace("Patched address [" + p_Address + "] with [" + patched + "]");
            }
            return patched;
        } catch (UnknownHostException ex) { // Impossible
            LOG.warn("Cannot patch hostname: " + ex);
            return p_Address;
        }
    }

}
