/*
 * Declares only the app id getter.
 */
package io.dcloud.common.DHInterface;

/**
 * Stand-in for the host runtime's IApp: a web app that the host runs.
 */
public interface IApp {
    String obtainAppId();
}
