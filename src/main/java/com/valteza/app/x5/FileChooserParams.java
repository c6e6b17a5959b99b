/*
 * Adds no members, so concrete subclasses must implement the inherited abstract methods.
 */
package com.valteza.app.x5;

import android.webkit.WebChromeClient;

public abstract class FileChooserParams extends WebChromeClient.FileChooserParams {
}
