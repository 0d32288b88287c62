// Compile-time stand-in for the hidden ITelephony (endCall was removed after API 28); the pom deletes it from target/classes so android-all's own class loads at run time.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
    boolean endCall() throws RemoteException;
}
