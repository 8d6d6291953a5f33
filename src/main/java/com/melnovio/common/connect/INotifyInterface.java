/*
 * Carries connection and profile notifications between processes over Android Binder, using four
 * calls: two text messages and two boolean flags. Stub is the receiving side. Its onTransact
 * checks the interface token, reads the one argument for the transaction code, calls the matching
 * abstract method and writes an empty reply. Stub2 is the sending proxy that asInterface returns
 * for a binder in another process; it writes the same codes and arguments and waits for the reply.
 * If the remote side does not handle the call and a default implementation was registered, the
 * proxy uses that instead. NullNotifyInterface implements every call as a no-op.
 */
package com.melnovio.common.connect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INotifyInterface extends IInterface {
    void notifyMessage(String str) throws RemoteException;

    void notifyProfile(String str) throws RemoteException;

    void setConnected(boolean z) throws RemoteException;

    void setStarted(boolean z) throws RemoteException;

    public static abstract class Stub extends Binder implements INotifyInterface {
        /**
         * The proxy writes this token before each call, and enforceInterface checks it on the
         * receiving side, so both sides must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.melnovio.common.connect.INotifyInterface";
        /**
         * Stub.onTransact and every Stub2 method repeat these codes as literals: 1 message, 2
         * connected, 3 started, 4 profile. Changing a code on only one side would route a call to
         * the wrong method.
         */
        static final int TRANSACTION_notifyMessage = 1;
        static final int TRANSACTION_notifyProfile = 4;
        static final int TRANSACTION_setConnected = 2;
        static final int TRANSACTION_setStarted = 3;

        /**
         * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface on it
         * returns the object itself, which is what asInterface checks for.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is already an INotifyInterface
         * in this process is returned as is, so calls are plain method calls with no parceling.
         * Any other binder is wrapped in a Stub2 proxy.
         */
        public static INotifyInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof INotifyInterface)) {
                return new Stub2(iBinder);
            }
            return (INotifyInterface) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            boolean z;
            if (i == 1) {
                parcel.enforceInterface(DESCRIPTOR);
                notifyMessage(parcel.readString());
                parcel2.writeNoException();
                return true;
            } else if (i == 2) {
                parcel.enforceInterface(DESCRIPTOR);
                // Booleans travel as an int. The proxy writes 1 or 0, and any non-zero value is
                // read here as true.
                if (parcel.readInt() != 0) {
                    z = true;
                } else {
                    z = false;
                }
                setConnected(z);
                parcel2.writeNoException();
                return true;
            } else if (i == 3) {
                parcel.enforceInterface(DESCRIPTOR);
                if (parcel.readInt() != 0) {
                    z = true;
                } else {
                    z = false;
                }
                setStarted(z);
                parcel2.writeNoException();
                return true;
            } else if (i == 4) {
                parcel.enforceInterface(DESCRIPTOR);
                notifyProfile(parcel.readString());
                parcel2.writeNoException();
                return true;
            } else if (i != 1598968902) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Stub2 implements INotifyInterface {
            /**
             * Fallback used only when transact returns false. It is stored once through
             * setDefaultImpl2 and read through Stub.getDefaultImpl.
             */
            public static INotifyInterface sDefaultImpl;
            private IBinder mRemote;

            Stub2(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void notifyMessage(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    // Flags 0 make transact synchronous, so it blocks until the remote onTransact
                    // returns. If transact returns true, or no default is set, readException
                    // rethrows any exception the remote wrote into the reply. If it returns false
                    // and a default exists, the same call goes to the default instead.
                    if (this.mRemote.transact(1, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().notifyMessage(str);
                    }
                } finally {
                    // Both parcels go back to the pool even when an exception is thrown. Neither
                    // may be used after this point.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void notifyProfile(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    if (this.mRemote.transact(4, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().notifyProfile(str);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setConnected(boolean z) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    // true is written as 1 and false as 0, which matches the non-zero test in
                    // onTransact.
                    obtain.writeInt(z ? 1 : 0);
                    if (this.mRemote.transact(2, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().setConnected(z);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setStarted(boolean z) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeInt(z ? 1 : 0);
                    if (this.mRemote.transact(3, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().setStarted(z);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        /**
         * May succeed only once: any call made after a default is stored throws, even with null.
         * Before that, null returns false and stores nothing, and any other value is stored and
         * returns true.
         */
        public static boolean setDefaultImpl2(INotifyInterface iNotifyInterface) {
            if (Stub2.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iNotifyInterface == null) {
                return false;
            } else {
                Stub2.sDefaultImpl = iNotifyInterface;
                return true;
            }
        }

        public static INotifyInterface getDefaultImpl() {
            return Stub2.sDefaultImpl;
        }
    }

    /**
     * Every call is accepted and ignored. asBinder returns null, so this object has no binder to
     * pass to another process.
     */
    class NullNotifyInterface implements INotifyInterface {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void notifyMessage(String str) throws RemoteException {
        }

        @Override
        public void notifyProfile(String str) throws RemoteException {
        }

        @Override
        public void setConnected(boolean z) throws RemoteException {
        }

        @Override
        public void setStarted(boolean z) throws RemoteException {
        }
    }
}
