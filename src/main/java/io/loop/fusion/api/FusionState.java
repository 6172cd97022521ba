package io.loop.fusion.api;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.CallSuper;
import android.util.Log;

import java.util.List;

/**
 * <p>
 * The FusionState is best compared to a sensor in home automation. It provides its current state, which can be
 * matched against a stored condition.
 * </p><p>
 * The FusionState accepts a generic type definition. This type defines the type of the object which will be used with this FusionState.
 * The type must be supported by the Fusion service and therefore implement a {@link FusionSerializable}.
 * For the common cases String, Integer, Long, Double and Boolean Fusion provides built-in serializers.
 * </p><p>
 * When a FusionState becomes active it has to report any changes in its internal state. Changes on the state will result in a call
 * to the registered callbacks' performStateChange() method, after which the new state can be requested and
 * matched with the stored state.
 * </p>
 *
 * @see FusionModule
 * @see FusionSerializable
 * @see FusionSerializable.String
 * @see FusionSerializable.Integer
 * @see FusionSerializable.Long
 * @see FusionSerializable.Boolean
 */
public abstract class FusionState<T> extends FusionModule<T> implements FusionMatcher<T> {
    /**
     * Returned only for the STATE intent. The host pulls the value through getState() after each
     * change notification.
     */
    private IBinder mBinder = new IFusionState.Stub() {
        @Override
        public int getModuleApiVersion() throws RemoteException {
            return FusionState.this.getModuleApiVersion();
        }

        @Override
        public String getModuleIdentifier() throws RemoteException {
            return FusionState.this.getModuleIdentifier();
        }

        @Override
        public List<byte[]> getPossibleValues() throws RemoteException {
            return FusionState.this.getPossibleValuesByte();
        }

        @Override
        public String getTitle(byte[] state) throws RemoteException {
            return FusionState.this.getTitle(state);
        }

        @Override
        public byte[] getState() throws RemoteException {
            return FusionState.this.getStateData();
        }

        @Override
        public boolean match(byte[] current, byte[] condition) throws RemoteException {
            return FusionState.this.match(current, condition);
        }

        @Override
        public void registerStateCallback(IFusionStateCallback callback) throws RemoteException {
            FusionState.this.registerStateCallback(callback);
        }

        @Override
        public void unregisterStateCallback(IFusionStateCallback callback) throws RemoteException {
            FusionState.this.unregisterStateCallback(callback);
        }
    };

    /**
     * Created in onCreate and killed in onDestroy. Notifying or registering before onCreate throws
     * NullPointerException.
     */
    private RemoteCallbackList<IFusionStateCallback> mRemoteCallbacks;

    /**
     * Return a user facing title for the given state value.
     *
     * @param state The state (possible value) for which a title is needed.
     * @return Title for the given state value
     */
    private String getTitle(byte[] state) {
        T transformed = null;
        FusionSerializable<T> fusionSerializable = getFusionSerializable();
        if (fusionSerializable != null) {
            transformed = fusionSerializable.deserializeData(state);
        }
        return getTitle(transformed);
    }

    /**
     * Specify the current internal state the service represents.
     *
     * @return The current internal state
     */
    public abstract T getState();

    /**
     * Called from the Binder interface. It will serialize the state using a FusionSerializable object
     *
     * @return the byte representation of the state or null if no FusionSerializable was set (in most cases for custom states)
     */
    private byte[] getStateData() {
        // getState() is invoked only when a serializer exists. Custom states hand the host null
        // without being asked for their state.
        FusionSerializable<T> fusionSerializable = getFusionSerializable();
        if (fusionSerializable != null) {
            return fusionSerializable.serializeData(getState());
        }

        return null;
    }

    /**
     * Deserializes both values and checks whether the current state matches the saved state.
     *
     * @param current   Current module state which needs to be tested
     * @param condition Already saved internal state
     * @return <code>true</code> if the internal states match, otherwise <code>false</code>
     */
    private boolean match(byte[] current, byte[] condition) {
        // Both sides are decoded with the same serializer. Without one, match(T, T) receives two
        // nulls.
        T transformedCurrent = null;
        T transformedCondition = null;
        FusionSerializable<T> fusionSerializable = getFusionSerializable();
        if (fusionSerializable != null) {
            transformedCurrent = fusionSerializable.deserializeData(current);
            transformedCondition = fusionSerializable.deserializeData(condition);
        }
        return match(transformedCurrent, transformedCondition);
    }

    /**
     * Whenever the internal state of the FusionState has changed the registered callbacks have to be notified.
     */
    public final void notifyStateChanged() {
        // The notification carries no value. Callbacks read the new state back through getState(),
        // so getState() must already return the new value when this is called. Only one broadcast
        // may run at a time, so concurrent or nested calls throw IllegalStateException.
        int pendingRegisteredCallbacks = mRemoteCallbacks.beginBroadcast();
        for (int i = 0; i < pendingRegisteredCallbacks; i++) {
            IFusionStateCallback fusionStateCallback = mRemoteCallbacks.getBroadcastItem(i);
            try {
                fusionStateCallback.performStateChange();
            } catch (RemoteException e) {
                // One failed delivery is logged and skipped so the other callbacks are still told
                // of the change.
                Log.d(FusionState.class.getSimpleName(), "Could not send performStateChanged through IPC.");
            }
        }
        mRemoteCallbacks.finishBroadcast();
    }

    @CallSuper
    @Override
    public IBinder onBind(Intent intent) {
        // Other actions get no binder and do not start listening.
        if (Fusion.Intents.STATE.equals(intent.getAction())) {
            onStartListening();
            return mBinder;
        } else {
            return null;
        }
    }

    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up after the permission check in super.onCreate(). If that check throws, the list
        // stays null.
        mRemoteCallbacks = new RemoteCallbackList<>();
    }

    @CallSuper
    @Override
    public void onDestroy() {
        // Drops every registered callback before the service goes away.
        mRemoteCallbacks.kill();
        super.onDestroy();
    }

    @CallSuper
    @Override
    public boolean onUnbind(Intent intent) {
        if (Fusion.Intents.STATE.equals(intent.getAction())) {
            // Only unbinds of the STATE intent stop listening, matching the binds that started it.
            onStopListening();
        }
        return super.onUnbind(intent);
    }

    private void registerStateCallback(IFusionStateCallback callback) throws RemoteException {
        // Keyed by the callback's binder, so a repeated registration keeps a single entry.
        mRemoteCallbacks.register(callback);
    }

    private void unregisterStateCallback(IFusionStateCallback callback) throws RemoteException {
        mRemoteCallbacks.unregister(callback);
    }
}
