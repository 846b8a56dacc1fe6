/*
 * Tells whether any network interface other than loopback is up, without using Android's
 * connectivity service.
 */
package com.tormeren.blackpink_kpop_piano;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityUtil
{
    private ConnectivityUtil()
    {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isNetworkAvailable()
    {
        try
        {
            // The loop condition guards against a null result, which this call can return when no
            // interfaces are found.
            Enumeration<NetworkInterface> interfaces=NetworkInterface.getNetworkInterfaces();

            while(interfaces!=null&&interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface=interfaces.nextElement();

                // Loopback is always up, so it is excluded; otherwise a device with no real
                // network would count as connected.
                if(networkInterface.isUp()&&!networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (SocketException e)
        {
            //no interface could be read
        }

        // Also reached when the interfaces could not be read.
        return false;
    }
}
