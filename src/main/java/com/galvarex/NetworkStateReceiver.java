package com.galvarex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NetworkStateReceiver {

    private INetworkStateUnityCallback m_callback = null;
    private NetworkConnectivityListener m_networkReceiver = null;
    private ConnectivityManager m_connectivityManager = null;
    private NetworkRequest m_networkRequest = null;

    /**
     * Reads UnityPlayer.currentActivity, so this must run once the Unity activity exists. The
     * network request asks only for networks with internet capability.
     */
    public NetworkStateReceiver()
    {
        // Connected check listener
        m_networkReceiver = new NetworkConnectivityListener()
        {
            @Override
            public void Check()
            {
                // Reports the listener's own connectivity view at the moment of the check, not a
                // value passed in by the event.
                boolean isConnected = this.IsConnected();
                OnStatusChanged(isConnected);
            }

        };

        Context context = UnityPlayer.currentActivity.getBaseContext();
        if (context != null)
        {
            m_connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (m_connectivityManager != null)
            {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder = builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                m_networkRequest = builder.build();
            }
        }
    }

    /**
     * Sets the network state listener.
     * @param callback Interface which events will be sent to.
     */
    public void SetListener(INetworkStateUnityCallback callback)
    {
        // The callback is stored before registering, so events that arrive as soon as registration
        // happens reach the listener.
        m_callback = callback;


        // Register for connected check updates
        if ((m_connectivityManager != null) && (m_networkRequest != null))
        {
            // Nothing is registered until SetListener is called. Without it, connectivity changes
            // are never observed.
            m_connectivityManager.registerNetworkCallback(m_networkRequest, m_networkReceiver);
        }
    }

    /**
     * Network status changed callback
     * @param isConnected is connected to the network.
     */
    private void OnStatusChanged(boolean isConnected)
    {
        Log.d("NetworkConnectivity", "Network status changed: " + isConnected);
        // A null listener means changes are only logged.
        if (m_callback != null)
        {
            m_callback.StatusChanged(isConnected);
        }
    }

    /***
     * Gets the connected state of the network.
     * @return Is connected to internet, or false in all other cases.
     */
    public boolean IsConnected()
    {
        // Returns false after Shutdown, because the receiver is cleared there.
        return m_networkReceiver != null && m_networkReceiver.IsConnected();
    }


    /***
     *  Network state receiver shutdown method.
     */
    public void Shutdown()
    {
        // Safe to call more than once. The null check skips the work after the first call.
        if(m_networkReceiver != null)
        {
            if(m_connectivityManager != null)
            {
                try
                {
                    // Throws IllegalArgumentException when the callback was never registered, for
                    // example if SetListener was never called.
                    m_connectivityManager.unregisterNetworkCallback(m_networkReceiver);
                } catch (IllegalArgumentException e)
                {
                    // Ignore, best effort call
                }

            }
            m_networkReceiver.Shutdown();
            m_networkReceiver = null;
        }
    }
}
