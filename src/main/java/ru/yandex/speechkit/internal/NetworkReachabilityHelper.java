/*
 * Watches connectivity changes and reports each one to native code as a reachable flag and a text
 * description. start registers this receiver for CONNECTIVITY_ACTION broadcasts on the given
 * Context, onReceive turns the broadcast's NetworkInfo into a NetworkState and passes it with the
 * native handle, and stop unregisters the receiver. The native handle comes from the constructor
 * and is freed when the object is finalized.
 */
package ru.yandex.speechkit.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReachabilityHelper extends BroadcastReceiver {
    /**
     * Java allows one superclass and this class already extends BroadcastReceiver, so ownership of
     * the native handle is delegated to an embedded NativeHandleHolder.
     */
    private final NativeHandleHolder nativeHandleHolder = new NativeHandleHolder() {
        @Override
        protected void destroyHandle(final long nativeHandle) {
            native_Destroy(nativeHandle);
        }
    };

    public NetworkReachabilityHelper(final long nativeHandle) {
        nativeHandleHolder.setNativeHandle(nativeHandle);
    }

    private static NetworkState createNetworkState(final NetworkInfo networkInfo) {
        SKLog.logMethod();

        if (networkInfo == null) {
            return new NetworkState(false, "null");
        }

        // The description joins type, subtype and detailed state with colons, for example
        // "MOBILE:LTE:CONNECTED"; a missing NetworkInfo instead gives a disconnected state
        // described as "null".
        return new NetworkState(
                networkInfo.isConnectedOrConnecting(),
                networkInfo.getTypeName() + ":" +
                networkInfo.getSubtypeName() + ":" +
                networkInfo.getDetailedState());
    }

    public static NetworkState getCurrentNetworkState(final Context context) {
        SKLog.logMethod();

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return createNetworkState(networkInfo);
        } catch (SecurityException ex) {
            return new NetworkState(false, ex.getMessage());
        }
    }

    @Override
    public void finalize() throws Throwable {
        SKLog.logMethod();
        super.finalize();
        nativeHandleHolder.destroy();
    }

    native void native_Destroy(final long nativeHandle);

    native void native_ReachabilityChanged(
            final long nativeHandle,
            final boolean reachable,
            final String description);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SKLog.logMethod();
        final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        final NetworkState networkState = createNetworkState(networkInfo);
        native_ReachabilityChanged(
                nativeHandleHolder.getNativeHandle(),
                networkState.isConnected,
                networkState.description);
    }

    public void start(final Context context) {
        SKLog.logMethod();

        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    public void stop(final Context context) {
        SKLog.logMethod();

        try {
            context.unregisterReceiver(this);
        } catch (Exception ex) {
            SKLog.d(ex.getMessage());
        }
    }
}
