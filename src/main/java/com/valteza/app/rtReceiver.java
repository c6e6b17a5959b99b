/*
 * Empty public class with no fields or methods of its own.
 */
package com.valteza.app;

public class rtReceiver {
}
