package com.melrolia.bboxsbox;

interface IBBSCallback {
    void onServcieStart();
    void onServiceStop();
    void onDataUpload();
    void onDataSaved(String path);
    void onIntervalChanged(String task, long interval);
}
