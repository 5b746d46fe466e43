/*
 * Host stand-in (Robolectric shadow) for the parts of VpnService.Builder that the host lacks: the
 * String overloads need libcore's InetAddress.parseNumericAddress, the app check needs the system
 * package service, and establish() needs the system's VPN service. Here the literals are parsed
 * and handed to the real InetAddress overloads, the package is looked up through the app's
 * PackageManager, and a file in the cache folder stands in for the TUN device.
 */
package com.obdevan.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real.addDnsServer(numeric(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        // This always opens a regular file named tun in the cache folder, and never returns null.
        // VpnService.Builder.establish returns a TUN interface, or null when the app is not
        // prepared or its VPN permission was revoked.
        try {
            return ParcelFileDescriptor.open(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A numeric IPv4 or IPv6 literal; a host name is refused, as parseNumericAddress does. */
    private static InetAddress numeric(String address) {
        if (!address.contains(":") && !address.matches("[0-9.]+")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
