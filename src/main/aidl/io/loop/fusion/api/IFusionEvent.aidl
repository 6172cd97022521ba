package io.loop.fusion.api;

import io.loop.fusion.api.IFusionEventCallback;

interface IFusionEvent {
    int getModuleApiVersion();
    String getModuleIdentifier();
    List getPossibleValues();
    String getTitle(in byte[] event);
    boolean match(in byte[] current, in byte[] condition);
    void registerEventCallback(IFusionEventCallback callback);
    void unregisterEventCallback(IFusionEventCallback callback);
}
