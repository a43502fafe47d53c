package com.melrolia.bboxsbox;

import com.melrolia.bboxsbox.IBBSCallback;

interface IBBoxsBoxService {
    void startService();
    void stopService();
    boolean isRunning();
    void setTaskInterval(String task, long interval);
    long getTaskInterval(String task);
    boolean deleteBBS();
    void uploadData();
    boolean saveBBS(String path);
    void registerIBBSCallback(IBBSCallback callback);
    void unRegisterIBBSCallback(IBBSCallback callback);
}
