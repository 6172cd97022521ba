package io.loop.fusion.api;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * <p>
 * The FusionAction is a simplification of the FusionModule service. It represents an action which is performed once.
 * </p><p>
 * The FusionAction accepts a generic type definition. This type defines the type of the object which will be used with this FusionAction.
 * The type must be supported by the Fusion service and therefore implement a {@link FusionSerializable}.
 * For the common cases String, Integer, Long, Double and Boolean Fusion provides built-in serializers.
 * </p>
 *
 * @see FusionModule
 * @see FusionSerializable
 * @see FusionSerializable.String
 * @see FusionSerializable.Integer
 * @see FusionSerializable.Long
 * @see FusionSerializable.Boolean
 */
public abstract class FusionAction<T> extends FusionModule<T> {
    /**
     * Handed out only by onBind for the ACTION intent. Each call is forwarded to a private method
     * that decodes the raw bytes before reaching the subclass.
     */
    private IBinder mBinder = new IFusionAction.Stub() {
        @Override
        public int getModuleApiVersion() throws RemoteException {
            return FusionAction.this.getModuleApiVersion();
        }

        @Override
        public String getModuleIdentifier() throws RemoteException {
            return FusionAction.this.getModuleIdentifier();
        }

        @Override
        public void performAction(byte[] action) throws RemoteException {
            FusionAction.this.performAction(action);
        }

        @Override
        public List<byte[]> getPossibleValues() throws RemoteException {
            return FusionAction.this.getPossibleValuesByte();
        }

        @Override
        public String getTitle(byte[] action) throws RemoteException {
            return FusionAction.this.getTitle(action);
        }
    };

    /**
     * Return a user facing title for the given action value.
     *
     * @param action The action (possible value) for which a title is needed.
     * @return Title for the given action value
     */
    private String getTitle(byte[] action) {
        // With no serializer the bytes are never decoded, so getTitle(T) receives null and custom
        // actions must accept that.
        T transformed = null;
        FusionSerializable<T> fusionSerializable = getFusionSerializable();
        if (fusionSerializable != null) {
            transformed = fusionSerializable.deserializeData(action);
        }
        return getTitle(transformed);
    }

    /**
     * Specify an action which is performed once. There will be no stop method invoked thereafter.
     *
     * @param action The performed action
     */
    public abstract void onPerformAction(@Nullable T action);

    @CallSuper
    @Override
    public IBinder onBind(Intent intent) {
        // Any other action returns null, so the client gets no interface and onStartListening() is
        // not called. Every matching bind calls it again.
        if (Fusion.Intents.ACTION.equals(intent.getAction())) {
            onStartListening();
            return mBinder;
        } else {
            return null;
        }
    }

    /**
     * Called from the Binder interface to propagate the action through.
     * It will transform the byte payload to the respective type.
     *
     * @param action The performed action
     */
    private void performAction(byte[] action) throws RemoteException {
        // The payload is decoded on the binder thread. Without a serializer, onPerformAction
        // receives null whatever bytes arrived.
        T transformed = null;
        FusionSerializable<T> fusionSerializable = getFusionSerializable();
        if (fusionSerializable != null) {
            transformed = fusionSerializable.deserializeData(action);
        }
        onPerformAction(transformed);
    }

    @CallSuper
    @Override
    public boolean onUnbind(Intent intent) {
        // Mirrors onBind so onStopListening() only pairs with binds that called
        // onStartListening().
        if (Fusion.Intents.ACTION.equals(intent.getAction())) {
            onStopListening();
        }
        return super.onUnbind(intent);
    }
}
