/*
 * Opens TCP connections to an already resolved address, either as a plain socket or as a TLS
 * socket. On the TLS path the socket comes from Android's certificate socket factory and is passed
 * with the server name to SocketSNIUtility.enableSNI. Its enabled protocols are narrowed to the
 * non-SSL ones, and it completes a client-mode handshake. Only then is the peer certificate
 * checked against the expected hostname, so a returned socket has already passed both the
 * handshake and the name check.
 */
package ru.yandex.speechkit.internal;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

class TCPSocketFactory {

    public static Socket createPlainSocket(InetAddress host, int port) throws IOException {
        return new Socket(host, port);
    }

    public static Socket createSSLSocket(InetAddress inetHost, String serverHostname, int port) throws IOException {
        // A handshake timeout of 0 means the factory applies no handshake timeout.
        SSLCertificateSocketFactory factory =
                (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);

        SSLSocket socket = (SSLSocket) factory.createSocket(inetHost, port);
        SocketSNIUtility.enableSNI(factory, socket, serverHostname);

        String[] tlsProtocols = tlsProtocols(socket.getSupportedProtocols());
        // If every supported protocol starts with SSL, the filtered list is empty, so the socket
        // keeps its default enabled protocols.
        if (tlsProtocols.length > 0) {
            socket.setEnabledProtocols(tlsProtocols);
        }

        socket.setUseClientMode(true);
        socket.startHandshake();

        // The certificate's name is checked here with the platform's default HTTPS verifier; a
        // mismatch is reported as an SSLHandshakeException that names the expected host and the
        // peer principal.
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSession sslSession = socket.getSession();
        if (!hostnameVerifier.verify(serverHostname, sslSession)) {
            throw new SSLHandshakeException(
                    "Expected '" + serverHostname + "'  found " + sslSession.getPeerPrincipal());
        }

        return socket;
    }

    /**
     * Drops null entries and any name starting with SSL, in any letter case. For example,
     * {"SSLv3", "TLSv1", "TLSv1.2"} becomes {"TLSv1", "TLSv1.2"}.
     */
    private static String[] tlsProtocols(String[] supported) {
        List<String> result = new ArrayList<String>();
        for (String protocol : supported) {
            if (protocol != null && !protocol.toUpperCase(java.util.Locale.US).startsWith("SSL")) {
                result.add(protocol);
            }
        }
        return result.toArray(new String[result.size()]);
    }

}
