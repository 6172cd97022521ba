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
 * A FusionEvent is a trigger that emits event information about an occurrence.
 * </p><p>
 * The FusionEvent accepts a generic type definition. This type defines the type of the object which will be used with this FusionEvent.
 * The type must be supported by the Fusion service and therefore implement a {@link FusionSerializable}.
 * For the common cases String, Integer, Long, Double and Boolean Fusion provides built-in serializers.
 * </p><p>
 * When a FusionEvent becomes active it has to report its events. Each event results in a call
 * to the registered callbacks' performEvent(byte[] event) method which also passes the FusionEvent's serialized value.
 * The value can be checked with the {@link #match(Object, Object)} method which decides if the event matches
 * a stored condition.
 * </p>
 *
 * @see FusionModule
 * @see FusionSerializable
 * @see FusionSerializable.String
 * @see FusionSerializable.Integer
 * @see FusionSerializable.Long
 * @see FusionSerializable.Boolean
 */
public abstract class FusionEvent<T> extends FusionModule<T> implements FusionMatcher<T> {
    /**
     * Returned only for the EVENT intent. Byte values are decoded here with the module's
     * serializer before the typed methods run.
     */
    private IBinder mBinder = new IFusionEvent.Stub() {
        @Override
        public int getModuleApiVersion() throws RemoteException {
            return FusionEvent.this.getModuleApiVersion();
        }

        @Override
        public String getModuleIdentifier() throws RemoteException {
            return FusionEvent.this.getModuleIdentifier();
        }

        @Override
        public List<byte[]> getPossibleValues() throws RemoteException {
            return FusionEvent.this.getPossibleValuesByte();
        }

        @Override
        public String getTitle(byte[] event) throws RemoteException {
            return FusionEvent.this.getTitle(event);
        }

        @Override
        public boolean match(byte[] current, byte[] condition) throws RemoteException {
            return FusionEvent.this.match(current, condition);
        }

        @Override
        public void registerEventCallback(IFusionEventCallback callback) throws RemoteException {
            FusionEvent.this.registerEventCallback(callback);
        }

        @Override
        public void unregisterEventCallback(IFusionEventCallback callback) throws RemoteException {
            FusionEvent.this.unregisterEventCallback(callback);
        }
    };

    /**
     * Created in onCreate and killed in onDestroy. Calling notifyEvent or registering a callback
     * before onCreate throws NullPointerException.
     */
    private RemoteCallbackList<IFusionEventCallback> mRemoteCallbacks;

    /**
     * Return a user facing title for the given event value.
     *
     * @param event The event (possible value) for which a title is needed.
     * @return Title for the given event value
     */
    private String getTitle(byte[] event) {
        T transformed = null;
        FusionSerializable<T> fusionSerializable = getFusionSerializable();
        if (fusionSerializable != null) {
            transformed = fusionSerializable.deserializeData(event);
        }
        return getTitle(transformed);
    }

    /**
     * Deserializes the given event and condition and checks whether the event matches the condition.
     *
     * @param event     Event which has to match to the given condition
     * @param condition Stored condition the event is tested against
     * @return <code>true</code> if the given event is known to match the given condition.
     */
    private boolean match(byte[] event, byte[] condition) {
        // Both sides are decoded with the same serializer. Without one, match(T, T) is called with
        // two nulls and must handle that pair.
        T transformedEvent = null;
        T transformedCondition = null;
        FusionSerializable<T> fusionSerializable = getFusionSerializable();
        if (fusionSerializable != null) {
            transformedEvent = fusionSerializable.deserializeData(event);
            transformedCondition = fusionSerializable.deserializeData(condition);
        }
        return match(transformedEvent, transformedCondition);
    }

    /**
     * Whenever an event occurs the Fusion service has to be notified with
     * the event's value. The value is serialized and sent to every registered callback.
     *
     * @param event current value of the FusionEvent.
     */
    public final void notifyEvent(T event) {
        // Serialized once and shared by all callbacks. With no serializer every callback receives
        // null.
        byte[] eventByte = null;
        FusionSerializable<T> fusionSerializable = getFusionSerializable();
        if (fusionSerializable != null) {
            eventByte = fusionSerializable.serializeData(event);
        }

        // The count is a snapshot of the registered callbacks. RemoteCallbackList allows only one
        // broadcast at a time, so a concurrent or nested notifyEvent throws IllegalStateException.
        int pendingRegisteredCallbacks = mRemoteCallbacks.beginBroadcast();
        for (int i = 0; i < pendingRegisteredCallbacks; i++) {
            IFusionEventCallback fusionEventCallback = mRemoteCallbacks.getBroadcastItem(i);
            try {
                fusionEventCallback.performEvent(eventByte);
            } catch (RemoteException e) {
                Log.d(FusionEvent.class.getSimpleName(), "Could not send performEvent through IPC.");
            }
        }
        // Must pair with beginBroadcast, or the next broadcast fails.
        mRemoteCallbacks.finishBroadcast();
    }

    @CallSuper
    @Override
    public IBinder onBind(Intent intent) {
        if (Fusion.Intents.EVENT.equals(intent.getAction())) {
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
        // Created after the permission check in super.onCreate(). If that check throws, the list
        // stays null.
        mRemoteCallbacks = new RemoteCallbackList<>();
    }

    @CallSuper
    @Override
    public void onDestroy() {
        // Unregisters every callback. Later register calls on a killed list have no effect.
        mRemoteCallbacks.kill();
        super.onDestroy();
    }

    @CallSuper
    @Override
    public boolean onUnbind(Intent intent) {
        if (Fusion.Intents.EVENT.equals(intent.getAction())) {
            onStopListening();
        }
        return super.onUnbind(intent);
    }

    private void registerEventCallback(IFusionEventCallback callback) throws RemoteException {
        // Entries are keyed by the callback's binder, so registering the same callback twice keeps
        // one entry.
        mRemoteCallbacks.register(callback);
    }

    private void unregisterEventCallback(IFusionEventCallback callback) throws RemoteException {
        mRemoteCallbacks.unregister(callback);
    }
}
