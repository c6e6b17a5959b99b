/*
 * Callback receiving a reflected Method and its argument array, with no result.
 */
package com.valteza.interfaces;

import java.lang.reflect.Method;

public interface OnInvocationHandler {
    void on(final Method method, final Object[] args);
}
