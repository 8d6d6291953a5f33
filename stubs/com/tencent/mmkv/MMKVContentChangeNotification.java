// Stand-in for Tencent MMKV's change listener interface (see MMKV in this folder).
package com.tencent.mmkv;

public interface MMKVContentChangeNotification {
    void onContentChangedByOuterProcess(String mmapID);
}
