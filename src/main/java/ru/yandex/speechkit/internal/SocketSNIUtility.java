/*
 * Turns on Server Name Indication for an SSL socket. From API 17 it uses the factory's
 * setHostname; on older releases it calls a setHostname method on the socket through reflection.
 */
package ru.yandex.speechkit.internal;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import javax.net.ssl.SSLSocket;

class SocketSNIUtility {
    public static void enableSNI(SSLCertificateSocketFactory factory, SSLSocket sslSocket, String host) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            SKLog.d("SNI: factory.setHostname('" + host + "')");
            factory.setHostname(sslSocket, host);
        } else {
            SKLog.d("SNI: Try to call factory.setHostname('" + host + "') via reflection");
            try {
                sslSocket.getClass().getMethod("setHostname", String.class).invoke(sslSocket, host);
            } catch (Exception ignored) {
                SKLog.e("SNI not useable");
            }
        }
    }
}
