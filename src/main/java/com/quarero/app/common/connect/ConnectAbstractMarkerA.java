package com.quarero.app.common.connect;

/**
 * Empty abstract type that declares no members.
 */
public abstract class ConnectAbstractMarkerA {
}
