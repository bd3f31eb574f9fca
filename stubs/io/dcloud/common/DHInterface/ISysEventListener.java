/*
 * Declares only the unzip event type.
 */
package io.dcloud.common.DHInterface;

/**
 * Stand-in for the host runtime's ISysEventListener: told of the app's system events.
 */
public interface ISysEventListener {
    enum SysEventType {
        onWebAppSrcUpZip
    }

    boolean onExecute(SysEventType type, Object args);
}
