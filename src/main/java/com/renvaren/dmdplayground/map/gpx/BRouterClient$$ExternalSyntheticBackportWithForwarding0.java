/*
 * Declares an empty, final class that has no fields, constructors or methods.
 */
package com.renvaren.dmdplayground.map.gpx;

public final class BRouterClient$$ExternalSyntheticBackportWithForwarding0 {
}
