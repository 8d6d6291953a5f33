/*
 * Defines the binder callback a service uses to push state, process messages, traffic and live
 * info to a client, in the usual AIDL shape. Stub runs on the receiving side and turns incoming
 * transactions back into method calls; Proxy, returned by asInterface for a binder in another
 * process, writes each call into a Parcel. Status and process calls are two-way so remote
 * exceptions travel back, while traffic and live info are one-way and return at once. Parcelable
 * arguments are sent behind an int flag, 1 for present and 0 for null.
 */
package com.dralarex.shadowsocks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;

public interface IShadowsocksCallback extends IInterface {
    /**
     * 当前VPN链接状态改变
     *
     * @param state
     * @throws RemoteException
     */
    void onStatusChanged(int state) throws RemoteException;

    /**
     * VPN 启动进程信息改变
     *
     * @param processMsg
     * @throws RemoteException
     */
    void onProcessChanged(String processMsg) throws RemoteException;

    /**
     * 上传下载速度
     *
     * @param info
     * @throws RemoteException
     */
    void onLastTimeTraffic(TrafficUploadInfo info) throws RemoteException;

    /**
     * 最近的连接存活信息
     *
     * @param info
     * @throws RemoteException
     */
    void onLastLiveInfo(VpnLiveInfo info) throws RemoteException;

    abstract class Stub extends Binder implements IShadowsocksCallback {
        /**
         * Both sides must use the same descriptor: Proxy writes it as the interface token and
         * enforceInterface checks it before any argument is read.
         */
        private static final String DESCRIPTOR = "com.dralarex.shadowsocks.IShadowsocksCallback";
        /**
         * onTransact and Proxy use the literals 1 to 4 instead of these names, so the numbers must
         * stay in step.
         */
        static final int TRANSACTION_onStatusChanged = 1;
        static final int TRANSACTION_onProcessChanged = 2;
        static final int TRANSACTION_onLastTimeTraffic = 3;
        static final int TRANSACTION_onLastLiveInfo = 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * queryLocalInterface finds the Stub when caller and object share a process, so calls go
         * direct; otherwise a Proxy wraps the binder. A null binder gives null.
         */
        public static IShadowsocksCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof IShadowsocksCallback) ? (IShadowsocksCallback) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    this.onStatusChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    this.onProcessChanged(data.readString());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    TrafficUploadInfo trafficInfo;
                    // Reads must mirror Proxy's writes: the presence flag first, then the fields
                    // through CREATOR; flag 0 yields null.
                    if (0 != data.readInt()) {
                        trafficInfo = TrafficUploadInfo.CREATOR.createFromParcel(data);
                    } else {
                        trafficInfo = null;
                    }

                    // No writeNoException here because Proxy sends this code one-way and reads no
                    // reply.
                    this.onLastTimeTraffic(trafficInfo);
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    VpnLiveInfo liveInfo;
                    if (0 != data.readInt()) {
                        liveInfo = VpnLiveInfo.CREATOR.createFromParcel(data);
                    } else {
                        liveInfo = null;
                    }

                    this.onLastLiveInfo(liveInfo);
                    return true;
                // Answers this code with DESCRIPTOR, so a caller can ask which interface the
                // binder implements.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sending side for a binder in another process; it holds only the remote binder.
         */
        private static class Proxy implements IShadowsocksCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Flag 0 makes transact wait for the other side; readException rethrows any exception
             * the Stub wrote back, and both parcels are recycled in finally even when it throws.
             */
            public void onStatusChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onProcessChanged(String processMsg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(processMsg);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onLastTimeTraffic(TrafficUploadInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flag 1 sends one-way: there is no reply parcel, the call returns without
                    // waiting, and an exception in the receiver does not come back here.
                    this.mRemote.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void onLastLiveInfo(VpnLiveInfo connectModel) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (connectModel != null) {
                        _data.writeInt(1);
                        connectModel.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.mRemote.transact(4, _data, null, 1);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
