// Stand-in for AgentWeb's WebChromeClient (not served): the platform chrome client the page callbacks go to.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
