package io.loop.fusion.api;

interface IFusionAction {
    int getModuleApiVersion();
    String getModuleIdentifier();
    void performAction(in byte[] action);
    List getPossibleValues();
    String getTitle(in byte[] action);
}
