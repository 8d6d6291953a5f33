// Stand-in for the Clash service's remote entry point (what RemoteService binds): hands out the
// ClashManager of the running core.
package com.github.kr328.clash.service.remote;

public interface IRemoteService {
    ClashManager getService();
}
