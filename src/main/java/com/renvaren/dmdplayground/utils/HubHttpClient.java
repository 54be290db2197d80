package com.renvaren.dmdplayground.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;

/**
 * Process-wide OkHttpClient singleton.
 *
 * Builds one client with connect / read / write / call timeouts and hands out
 * variants via newBuilder(), which share the parent's connection pool and
 * dispatcher.
 *
 * install(Authenticator) stores the Authenticator; an already built client is
 * rebuilt with it, otherwise it is applied when getInstance() first builds the
 * client.
 */
public final class HubHttpClient {

    private static final long BASE_CONNECT_TIMEOUT_S = 8;
    private static final long BASE_READ_TIMEOUT_S = 30;
    private static final long BASE_WRITE_TIMEOUT_S = 30;
    /**
     * The call timeout caps the entire call across connect, write and read, so a 180 s limit can
     * cut off a call even while each phase stays within its own timeout.
     */
    private static final long BASE_CALL_TIMEOUT_S = 180;

    /**
     * The volatile is required for the double-checked read in getInstance().
     */
    private static volatile OkHttpClient instance;
    private static volatile Authenticator authenticator;

    private HubHttpClient() {}

    /** Sets the Authenticator and rebuilds the existing client, if any, with it. */
    public static synchronized void install(Authenticator a) {
        authenticator = a;
        OkHttpClient oldInstance = instance;
        // Clients and builders handed out before this call keep the previous authenticator. Only
        // later getInstance() and newBuilder() calls see the new one.
        instance = oldInstance != null ? oldInstance.newBuilder().authenticator(a).build() : null;
    }

    public static OkHttpClient getInstance() {
        if (instance == null) {
            synchronized (HubHttpClient.class) {
                // This is re-checked under the lock so concurrent first callers build only one
                // client.
                if (instance == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(BASE_CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
                            .readTimeout(BASE_READ_TIMEOUT_S, TimeUnit.SECONDS)
                            .writeTimeout(BASE_WRITE_TIMEOUT_S, TimeUnit.SECONDS)
                            .callTimeout(BASE_CALL_TIMEOUT_S, TimeUnit.SECONDS);
                    // This is read under the same lock install() holds, so an authenticator
                    // installed before the first build is always applied.
                    if (authenticator != null) builder.authenticator(authenticator);
                    instance = builder.build();
                }
            }
        }
        return instance;
    }

    /**
     * Builder seeded with the shared client, e.g. for per-call timeout overrides.
     * The returned builder shares connection pool / dispatcher with the singleton.
     */
    public static OkHttpClient.Builder newBuilder() {
        // The builder is seeded from the client current at call time; a later install() does not
        // reach it.
        return getInstance().newBuilder();
    }
}
