// Stand-in for the Google Mobile Ads SDK ResponseInfo (see MobileAds).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class ResponseInfo {
    private final String adapterClassName;

    ResponseInfo(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public String getMediationAdapterClassName() {
        return adapterClassName;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return new ArrayList<>();
    }
}
