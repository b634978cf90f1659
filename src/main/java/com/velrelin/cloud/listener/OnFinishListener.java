/*
 * Single-method interface whose onFinish takes string arguments and returns a boolean.
 */
package com.velrelin.cloud.listener;

public interface OnFinishListener {
    public boolean onFinish(String... args);
}
