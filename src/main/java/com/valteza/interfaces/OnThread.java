/*
 * Single no-argument run callback, separate from Runnable and usable as a lambda target.
 */
package com.valteza.interfaces;

public interface OnThread {
    void run();
}
