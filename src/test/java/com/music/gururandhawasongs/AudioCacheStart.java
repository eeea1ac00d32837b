/*
 * Runs the service by hand in a single test method. An AudioCacheHost subclass prints each
 * broadcast. Each whitespace-separated action from the property then becomes either a start intent
 * or a setCurrentFile call, and the host runs until quiet before the next action. The service is
 * destroyed at the end, and the host runs once more so that any broadcasts sent during shutdown
 * are printed too.
 */
package com.music.gururandhawasongs;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AudioCacheService under Robolectric, its host here, and sends it the actions of the
 * system property "actions", each ACTION=VALUE, one after another. DOWNLOAD and DELETE take a
 * URI, SAVE_CACHE and LOAD_CACHE a cache file name, and CURRENT=NAME is a bound client's
 * setCurrentFile. Each AudioCache broadcast is printed with its extras. The normal test run
 * leaves this class out:
 *
 *   mvn -q test -Dtest=AudioCacheStart -Dactions="DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE=main"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart
{
    @Test
    public void start() throws Exception
    {
        final AudioCacheHost host = new AudioCacheHost()
        {
            @Override
            void onBroadcast(final Intent intent)
            {
                final StringBuilder line = new StringBuilder(intent.getAction());
                final Bundle extras = intent.getExtras();
                // Uses an empty set when the intent has no extras, and prints each extra name only
                // after its last dot, so the package prefix drops off.
                for (String key : (extras != null) ? extras.keySet()
                                                   : java.util.Set.<String>of())
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1))
                        .append('=').append(extras.get(key));
                System.out.println(line);
            }
        };
        System.out.println("cache directory: " + host.service.getCacheDirectory());
        // With no property given, the only action sent is START.
        for (String action : System.getProperty("actions",
                                                "START").trim().split("\\s+"))
        {
            // A limit of two splits only at the first '=', so a value such as a URI with a query
            // string keeps its own '=' signs.
            final String[] parts = action.split("=",
                                                2);
            // An action written without '=' gets an empty value.
            final String value = (parts.length > 1) ? parts[1]
                                                    : "";
            System.out.println("> " + action);
            // Any other word becomes an action whose value is put in both FROM_URI and FILENAME,
            // so one form serves actions that take a URI and those that take a cache file name.
            if (parts[0].equals("CURRENT"))
                host.service.setCurrentFile(value,
                                            true);
            else host.service.onStartCommand(host.action(parts[0])
                                                 .putExtra("com.music.gururandhawasongs.extra.FROM_URI",
                                                           value)
                                                 .putExtra("com.music.gururandhawasongs.extra.FILENAME",
                                                           value),
                                             0,
                                             1);
            // Runs to quiet after each action, so its broadcasts print before the next "> " line.
            host.runUntilQuiet();
        }
        // Destroying the controller ends the service, and the following run prints whatever it
        // broadcasts on the way out.
        host.controller.destroy();
        host.runUntilQuiet();
    }
}
