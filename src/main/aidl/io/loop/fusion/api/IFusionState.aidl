package io.loop.fusion.api;

import io.loop.fusion.api.IFusionStateCallback;

interface IFusionState {
    int getModuleApiVersion();
    String getModuleIdentifier();
    List getPossibleValues();
    String getTitle(in byte[] state);
    byte[] getState();
    boolean match(in byte[] current, in byte[] condition);
    void registerStateCallback(IFusionStateCallback callback);
    void unregisterStateCallback(IFusionStateCallback callback);
}
