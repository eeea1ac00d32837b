/*
 * Scans the device's network interfaces and reports whether any interface other than the loopback
 * is up.
 */
package com.music.gururandhawasongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download from.
 */
public final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    /**
     * True when some interface other than the loopback is up.
     */
    public static boolean isAvailable()
    {
        try
        {
            final Enumeration<NetworkInterface> interfaces =
                    NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are none, which counts as no
            // network, as does a SocketException.
            while ((interfaces != null)
                   && interfaces.hasMoreElements())
            {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp()
                    && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e)
        {
        }
        return false;
    }
}
