/*
 * Names an action with no arguments and no result, run through callback().
 */
package com.selsalor.shake.common;

public interface GenericCallback {
	void callback();
}
