// Stand-in for the Pangle PAGInterstitialRequest (see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.api.interstitial;

public class PAGInterstitialRequest {
}
