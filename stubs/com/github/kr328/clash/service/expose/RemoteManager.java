// Stand-in for the Clash library's client of RemoteService: binds it and keeps its IRemoteService
// (the service answers with a local binder; a binder from another process is not read here).
package com.github.kr328.clash.service.expose;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.github.kr328.clash.service.RemoteService;
import com.github.kr328.clash.service.remote.IRemoteService;

public class RemoteManager implements ServiceConnection {
    private final Context context;
    private volatile IRemoteService remote;

    public RemoteManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public IRemoteService getRemote() {
        return remote;
    }

    public boolean bind() {
        try {
            return context.bindService(new Intent(context, RemoteService.class), this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        remote = service instanceof IRemoteService ? (IRemoteService) service : null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        remote = null;
    }
}
