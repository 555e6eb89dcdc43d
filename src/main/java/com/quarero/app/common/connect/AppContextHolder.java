/*
 * An empty abstract class that declares no fields or methods.
 */
package com.quarero.app.common.connect;

public abstract class AppContextHolder {
}
