/*
 * Holds only the Throwable behind a failed load.
 */
package com.nostra13.dcloudimageloader.core.assist;

/**
 * Stand-in for the image loader's FailReason: why a load failed.
 */
public class FailReason {
    public final Throwable cause;

    public FailReason(Throwable cause) {
        this.cause = cause;
    }
}
