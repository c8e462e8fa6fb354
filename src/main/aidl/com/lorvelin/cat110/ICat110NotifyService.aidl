package com.lorvelin.cat110;

import com.lorvelin.cat110.ICat110Activity;

interface ICat110NotifyService {
    long pushCondChanged(int vTriggerByUser, int vPushEnabled, String vGateway, String vUsername, String vPassword, String vAppId, int vClientHint);
    long pushHomeTriggerChanged(String vHomeTrigger);
    long pushAllRead();
    String pushThreadDbQuery(String path, String sql);
    String pushGetHomeEventRecords();
    String pushGetHomeEventTaggeds();
    String pushGetHomeEventScanResults();
    long pushGetHomeEventStatus();
    long pushGetServiceElapsedSeconds();
    void activeMe();
    void mute();
    void unregisterCallback(ICat110Activity cb);
    void registerCallback(ICat110Activity cb);
}
