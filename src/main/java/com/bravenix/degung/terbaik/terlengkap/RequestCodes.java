package com.bravenix.degung.terbaik.terlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep PendingIntents with equal intents apart.
 */
final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes()
    {
    }

    static int next()
    {
        return lastCode.incrementAndGet();
    }
}
