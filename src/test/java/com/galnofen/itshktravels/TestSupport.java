package com.galnofen.itshktravels;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.OperatorServer;

/** Starts a fresh stand-in SOAP server for each test, points the app at it, and waits for replies. */
public final class TestSupport {
    private static OperatorServer server;

    private TestSupport() {
    }

    public static synchronized OperatorServer server() {
        if (server != null) {
            server.stop();
        }
        server = OperatorServer.start(0);
        System.setProperty("itshk.service.url", server.url());
        return server;
    }

    /** Runs the main looper until the condition holds (background requests finish on their own threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
