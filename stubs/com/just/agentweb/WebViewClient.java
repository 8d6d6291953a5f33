// Stand-in for AgentWeb's WebViewClient (not served): the platform client the page callbacks go to.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
