/*
 * Looks for a Wi-Fi network and an internet-capable cellular network at the same time, then
 * reports the pair to one listener, or reports a timeout if the pair is not found in time.
 * findNetworks calls onStarted and answers at once from the cached fields when both networks are
 * known. Otherwise it arms the timeout and requests both networks from ConnectivityManager. The
 * two network callbacks write the shared fields, and whichever one completes the pair cancels the
 * timeout and posts onNetworks. Wi-Fi availability also binds the process to that network, and
 * release puts back the default network saved at construction.
 */
package com.soltania.avlib.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;

public class NetworksManager {
    /**
     * Holds the latest network each callback reported as available. It is null before the first
     * report and after onLost, and the other callback reads it to tell whether the pair is
     * complete.
     */
    private Network wifiNetwork;
    private Network cellularNetwork;

    private ConnectivityManager.NetworkCallback cellularCallback;
    private ConnectivityManager.NetworkCallback wifiCallback;
    private INetworks listener;
    private Handler handler;
    private int networksDetectionTimeout;
    /**
     * Captured at construction so release can restore it after the Wi-Fi callback has changed the
     * process default.
     */
    private Network savedDefaultNetwork;
    private Runnable timeoutRunnable;

    private Activity activity;

    public NetworksManager(Activity ctx) {
        this.activity = ctx;
        // The no-argument Handler binds to the looper of the constructing thread, so the timeout
        // and onNetworks run on that thread.
        handler = new Handler();
        networksDetectionTimeout = 5 * 1000;
        timeoutRunnable = () -> notifyTimeout();
        savedDefaultNetwork = ConnectivityManager.getProcessDefaultNetwork();
    }

    private void notifyNetworks() {
        if (listener != null) listener.onNetworks(wifiNetwork, cellularNetwork);
    }

    /**
     * The timeout is cancelled before the listener check, so a completed pair stops the timeout
     * even when no listener is set. Posting moves onNetworks off the callback thread and onto the
     * handler's thread.
     */
    private void scheduleNetworksNotification() {
        handler.removeCallbacks(timeoutRunnable);
        if (listener == null) return;
        handler.post(() -> notifyNetworks());
    }

    public void findNetworks(INetworks listener) {
        this.listener = listener;
        // onStarted runs once, whether or not the lookup is cached.
        this.listener.onStarted();

        // Cached answer: the listener is called synchronously, no timeout is armed and the
        // registered callbacks are left in place.
        if (wifiNetwork != null && cellularNetwork != null) {
            this.listener.onNetworks(wifiNetwork, cellularNetwork);
            return;
        }

        handler.removeCallbacks(timeoutRunnable);
        // The timeout value is read here, so a value set later through setNetworksDetectionTimeout
        // only affects later lookups. The default is 5000 ms.
        handler.postDelayed(timeoutRunnable, networksDetectionTimeout);

        // Each call unregisters the previous callbacks before registering fresh ones, so
        // release() can unregister the latest pair.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifiCallback != null) connectivityManager.unregisterNetworkCallback(wifiCallback);
        if (cellularCallback != null) connectivityManager.unregisterNetworkCallback(cellularCallback);
        registerWifiCallback();
        registerCellularCallback();
    }

    public Network getCellularNetwork() {
        return cellularNetwork;
    }

    public Network getWifiNetwork() {
        return wifiNetwork;
    }

    public void onPause() {
        handler.removeCallbacks(timeoutRunnable);
    }

    public void release() {
        if (cellularCallback != null && wifiCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(cellularCallback);
            connectivityManager.unregisterNetworkCallback(wifiCallback);
        }

        ConnectivityManager.setProcessDefaultNetwork(savedDefaultNetwork);
        handler.removeCallbacks(timeoutRunnable);
        listener = null;
        activity = null;
    }

    public void onResume() {
    }

    public void setNetworksDetectionTimeout(int timeoutMs) {
        networksDetectionTimeout = timeoutMs;
    }

    private void notifyTimeout() {
        if (listener != null) listener.onTimeout();
    }

    private void registerCellularCallback() {
        cellularCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                cellularNetwork = network;
                // Example: Wi-Fi arrives first and finds cellular null, so nothing is sent. When
                // cellular arrives a second later, it sees Wi-Fi set and schedules the
                // notification.
                if (wifiNetwork != null) scheduleNetworksNotification();
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // A loss only clears the field: the listener is not called and no new timeout is
                // armed, so the next arrival of this network completes the pair again.
                cellularNetwork = null;
            }
        };
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkRequest request = builder.build();
        // The callback is passed to requestNetwork only, which also delivers availability updates.
        connectivityManager.requestNetwork(request, cellularCallback);
    }

    private void registerWifiCallback() {
        wifiCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Binds the whole process to this Wi-Fi network so its default connections use it.
                // onLost undoes this by passing null.
                ConnectivityManager.setProcessDefaultNetwork(network);
                wifiNetwork = network;
                if (cellularNetwork != null) scheduleNetworksNotification();
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                ConnectivityManager.setProcessDefaultNetwork(null);
                wifiNetwork = null;
            }
        };
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();
        connectivityManager.requestNetwork(request, wifiCallback);
    }

    public interface INetworks {
        void onNetworks(Network wifi, Network cellular);
        void onStarted();
        void onTimeout();
    }
}
