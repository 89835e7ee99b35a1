/*
 * Int codes that AdRequestor passes to TaskListener; the holder cannot be instantiated.
 */
package com.bralavo.core.request;

/**
 * Outcomes of a task run by AdRequestor.
 */
public final class RequestState {
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;

    private RequestState() {
    }
}
