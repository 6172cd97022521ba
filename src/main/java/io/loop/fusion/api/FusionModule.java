package io.loop.fusion.api;

import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The abstract definition of a FusionModule. {@link FusionAction}, {@link FusionEvent} and {@link FusionState} extend this definition.
 */
abstract class FusionModule<T> extends Service {

    /**
     * Looks up this service's own manifest entry. A wrong or missing permission throws, so the
     * service is never created. If the entry cannot be found, only an error is logged and creation
     * continues.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ComponentName componentName = new ComponentName(this, getClass());
        try {
            ServiceInfo serviceInfo = getPackageManager().getServiceInfo(componentName, 0);
            if (!Fusion.Permissions.BIND_MODULE.equals(serviceInfo.permission)) {
                throw new IllegalStateException(String.format("%s is not declared with the permission \"%s\"",
                        componentName.getShortClassName(), Fusion.Permissions.BIND_MODULE));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(FusionModule.class.getSimpleName(), String.format("Can't get ServiceInfo for %s", componentName.getShortClassName()));
        }
    }

    /**
     * This API version is the API version the SDK used to build the Module.
     *
     * @return the API version this Module was built for.
     */
    final int getModuleApiVersion() {
        // Final, so every module reports the SDK constant rather than a subclass value.
        return Fusion.Config.API_VERSION;
    }

    /**
     * A <code>FusionModule</code> is anonymous and therefore _needs_ to be identified by some unique string.
     * This string should for developer specific reasons contain the packageName.
     * Required for this method is a non changing unique identifier. A module could break if this value changes.
     *
     * @return A unique identifier, which might contain the applications package name
     */
    @NonNull
    public abstract String getModuleIdentifier();

    /**
     * Defines a list of pre-defined possible values this module can have or provide.
     *
     * @return A list of possible values, or null if values cannot be predicted accurately enough
     */
    @Nullable
    public abstract List<T> getPossibleValues();

    /**
     * getPossibleValues() is called twice, so it must return the same list on both calls. Null
     * stays null. A module without a serializer yields an empty list instead. Example: [true,
     * false] with FusionSerializable.Boolean gives the bytes of "true" and "false".
     */
    List<byte[]> getPossibleValuesByte() {
        List<byte[]> valuesByte = null;
        if (getPossibleValues() != null) {
            valuesByte = new ArrayList<>();
            FusionSerializable<T> fusionSerializable = getFusionSerializable();
            if (fusionSerializable != null) {
                for (T value : getPossibleValues()) {
                    valuesByte.add(fusionSerializable.serializeData(value));
                }
            }
        }
        return valuesByte;
    }

    /**
     * Return a user facing title for the given object.
     *
     * @param object The object (possible value) for which a title is needed.
     * @return Title for the given object
     */
    @NonNull
    public abstract String getTitle(T object);

    /**
     * Specify the used serialization method for this FusionModule.
     * In case it is null then this FusionModule is treated as a custom fusionModule.
     *
     * @return the serialization method or <code>null</code> if it's a custom method
     */
    @Nullable
    public abstract FusionSerializable<T> getFusionSerializable();

    /**
     * Called when this service is bound with its module intent action.
     */
    public void onStartListening() {
    }

    /**
     * Called when this service is unbound from its module intent action; data pushing should stop.
     */
    public void onStopListening() {
    }
}
