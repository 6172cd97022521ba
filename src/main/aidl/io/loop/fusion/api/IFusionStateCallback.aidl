package io.loop.fusion.api;

interface IFusionStateCallback {
    void performStateChange();
}
