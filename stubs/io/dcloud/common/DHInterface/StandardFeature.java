package io.dcloud.common.DHInterface;

/**
 * Stand-in for the host runtime's StandardFeature: the base of a JS-callable plug-in, whose
 * methods (IWebview, JSONArray) the host calls by name.
 */
public class StandardFeature {
}
