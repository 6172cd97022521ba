package io.loop.fusion.api;

interface IFusionEventCallback {
    void performEvent(in byte[] event);
}
