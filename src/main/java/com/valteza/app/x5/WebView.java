/*
 * Platform WebView subclass with the two standard constructors, an empty x5 hook, and a static
 * SSL-error helper.
 */
package com.valteza.app.x5;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;

public class WebView extends android.webkit.WebView {

    public WebView(Context x) {
        super(x);
    }

    public WebView(Context x, AttributeSet a) {
        super(x, a);
    }


    public static void x5(Context x) {
    }

    public static void OnReceivedSslError(Context x, SslErrorHandler h, String e){
            // Only APPAplication.isSsl decides; the context and the error string are not read.
            if(APPAplication.isSsl){
                h.proceed();
            }else{
                h.cancel();
            }
    }
}
