package com.lorvelin.cat110;

interface ICat110Activity {
    void homeEventRecordChanged();
    void homeEventTaggedChanged();
    void homeEventScanResultChanged();
}
