/*
 * Three manager types and one event entry point.
 */
package io.dcloud.common.DHInterface;

/**
 * Stand-in for the host runtime's IMgr: the host's managers, which take numbered events.
 */
public interface IMgr {
    enum MgrType {
        WindowMgr, AppMgr, FeatureMgr
    }

    Object processEvent(MgrType type, int event, Object args);
}
