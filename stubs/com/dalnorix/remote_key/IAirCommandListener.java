// Stand-in for the remote-control host's IAirCommandListener: the binder interface through which
// the host hands a page the keys, text and commands sent from a remote device.
package com.dalnorix.remote_key;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.KeyEvent;

public interface IAirCommandListener extends IInterface {

    boolean onKeyEvent(KeyEvent keyEvent) throws RemoteException;

    boolean onTextInput(String text) throws RemoteException;

    boolean onMessage(String message, Bundle bundle) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact, so binder calls never reach these
     * methods.
     */
    abstract class Stub extends Binder implements IAirCommandListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
