package com.melrolia.bboxsbox;

/**
 * BoxTest writes and deletes real files under this same /vendor/BBSYS tree.
 */
public class Constants {
    // the black-box folder: its _infcfg, file_info and the log files it lists
    public static final String BBS_LOG_PATH = "/vendor/BBSYS/bbs_log";
    // the ring logs of installed and updated packages, read by ApkInfoReverseInputStream
    public static final String INSAPK_LOG_PATH = "/vendor/BBSYS/files/insapk_log";
    public static final String UPDAPK_LOG_PATH = "/vendor/BBSYS/files/updapk_log";
}
