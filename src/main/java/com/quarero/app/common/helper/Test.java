/*
 * Empty class with no fields or methods.
 */
package com.quarero.app.common.helper;

public class Test {
}
