/*
 * Process-wide singleton that holds the API host read once from the "hostIp" preference when the
 * class initializes. getHost returns it under the read lock and falls back to a fixed default host
 * when it is null or empty.
 */
package com.privoza.client.network;

import android.text.TextUtils;

import com.privoza.client.model.Preferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The global host config for network functions.
 */
public class HostConfig {

    private static final String TAG = HostConfig.class.getSimpleName();

    private static HostConfig instance = new HostConfig();

    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock readLock = lock.readLock();
    private Lock writeLock = lock.writeLock();

    // The HTTP host ip.
    private String host = Preferences.getString("hostIp");

    private HostConfig() {
    }

    public static HostConfig getInstance() {
        return instance;
    }

    /**
     * @return the host domain.
     */
    public String getHost() {
        try {
            readLock.lock();
            // Returning inside try still runs the finally block, so the read lock is released on
            // every path.
            return TextUtils.isEmpty(host) ? "server.example" : host;
        } finally {
            readLock.unlock();
        }
    }
}
