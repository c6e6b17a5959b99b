/*
 * Single no-argument callback with no result, usable as a lambda target.
 */
package com.valteza.interfaces;

public interface OnHandler {
    void on();
}
