/*
 * Static helpers for a platform WebView: setCacheMode also turns plugins on and sets mixed-content
 * compatibility mode, while setPluginState only turns plugins on.
 */
package com.valteza.app.x5;

public class WebSettings {
    public static void setCacheMode(android.webkit.WebView x) {
        x.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        x.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        x.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }
    public static void setPluginState(android.webkit.WebView x){
        x.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
    }
}
