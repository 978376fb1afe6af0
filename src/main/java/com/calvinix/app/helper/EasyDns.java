/*
 * Gives OkHttp host lookups done through dnsjava instead of the system resolver. The first lookup
 * replaces dnsjava's process-wide default resolver with one that also queries two fixed public
 * servers. For the API host constant, a fixed address is returned when resolution fails.
 */
package com.calvinix.app.helper;

import android.support.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;

import org.xbill.DNS.Address;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

@SuppressWarnings("WeakerAccess")
public class EasyDns implements Dns {
    private static final String LIVE_API_HOST = "m.knigavuhe.ru";

    // Fallback address used when LIVE_API_HOST can't be resolved
    private static final String LIVE_API_IP = "203.0.113.10";

    /**
     * Parsed from LIVE_API_IP during init; a literal address needs no network query. Stays null if
     * parsing fails, which turns the fallback off.
     */
    private InetAddress mLiveApiStaticIpAddress;
    private boolean mInitialized;

    @SuppressWarnings("ConstantConditions")
    private synchronized void init() {
        if (mInitialized)
            return;

        mInitialized = true;

        // Init IP address ourself
        try {
            mLiveApiStaticIpAddress = InetAddress.getByName(LIVE_API_IP);
        } catch (UnknownHostException ignored) {
        }

        try {
            Resolver rPrimary = Lookup.getDefaultResolver();
            Resolver rAlternate = new SimpleResolver("8.8.8.8");
            Resolver rAlternate2 = new SimpleResolver("8.8.4.4");

            ExtendedResolver er = new ExtendedResolver(new Resolver[]{rPrimary, rAlternate, rAlternate2});
            // This changes the default for every dnsjava Lookup in the process, not just for this
            // instance.
            Lookup.setDefaultResolver(er);
        } catch (UnknownHostException ignored) {
        }
    }

    @Override
    public List<InetAddress> lookup(@NonNull String host) throws UnknownHostException {
        init();

        try {
            // Only one address is returned, so OkHttp has no other address for the host to try.
            return Collections.singletonList(Address.getByName(host));
        } catch (UnknownHostException e) {
            // The fallback applies only to that exact host string; failures for any other host are
            // rethrown.
            if (LIVE_API_HOST.equals(host) && mLiveApiStaticIpAddress != null) {
                return Collections.singletonList(mLiveApiStaticIpAddress);
            }

            throw e;
        }
    }
}
