/*
 * Keeps the set of networks that ConnectivityManager callbacks report as available, and counts as
 * connected while that set is not empty. Each callback updates the set under its lock, then calls
 * Check after releasing the lock, so Check always sees the update.
 */
package com.galvarex;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps its own view of which requested networks are up. Callbacks arrive on the connectivity
 * thread while Unity reads IsConnected on its own, so the set is guarded.
 */
public abstract class NetworkConnectivityListener extends ConnectivityManager.NetworkCallback {

    /**
     * Because this is a set, a repeated onAvailable counts once and an onLost for an unknown
     * network changes nothing.
     */
    private final Set<Network> m_networks = new HashSet<>();

    /**
     * Called after each network that comes or goes.
     */
    public abstract void Check();

    @Override
    public void onAvailable(Network network)
    {
        synchronized (m_networks)
        {
            m_networks.add(network);
        }
        Check();
    }

    @Override
    public void onLost(Network network)
    {
        synchronized (m_networks)
        {
            m_networks.remove(network);
        }
        Check();
    }

    /**
     * @return true while any network is up.
     */
    public boolean IsConnected()
    {
        synchronized (m_networks)
        {
            return !m_networks.isEmpty();
        }
    }

    public void Shutdown()
    {
        synchronized (m_networks)
        {
            // Empties the set without calling Check, so IsConnected stays false until another
            // onAvailable arrives.
            m_networks.clear();
        }
    }
}
