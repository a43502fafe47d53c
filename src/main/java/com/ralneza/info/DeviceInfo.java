/*
 * Lazily works out a device's project, model, version and sub-version strings from firmware
 * identification text and caches them in one process-wide instance. Each getter calls readInfo
 * while its own field is still null. readInfo tries the ro.build.odm.fver system property first,
 * then /proc/fver, and only if both fail parses /system/build_proj and /system/build_id plus a
 * separate sub-version lookup. System properties are read by reflection on
 * android.os.SystemProperties, and all parsers write into the same four fields.
 */
package com.ralneza.info;

import android.os.Build;

import com.ralneza.info.log.DLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceInfo {
    private static final String[] DEFAULT_PSN = {Build.UNKNOWN, "0123456789ABCDEF"};

    public static String TAG = "DevInfoLib";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DeviceInfo sDeviceInfo = null;

    private String mProject = null;
    private String mModel = null;
    private String mVersion = null;
    private String mSubVersion = null;

    private String mBuildNumber;
    private String mBuildModel;

    public static DeviceInfo getInstance() {
        // Locking on the class object means concurrent first calls still create only one instance.
        synchronized (DeviceInfo.class) {
            if (null == sDeviceInfo)
                sDeviceInfo = new DeviceInfo();
            return sDeviceInfo;
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private DeviceInfo() {
        mBuildModel = Build.MODEL;
        mBuildNumber = Build.DISPLAY;
    }

    /**
     * Calls SystemProperties.get(String, String) by reflection and returns its result. Any
     * exception, such as the class being absent off-device or a non-String defaultObj rejected by
     * invoke, is printed and yields "" rather than the default.
     */
    public static String getSystemProperty(String propName, Object defaultObj) {
        String value = "";
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", new Class[]{
                    String.class, String.class
            });
            value = (String) method.invoke(null, new Object[]{
                    propName, defaultObj
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    private void readInfo() {
        // && short-circuits, so /proc/fver is read only when the property parse fails. The
        // build_proj/build_id fallback runs only when both fail.
        if (readInfoFromPropertyFver() == false && readInfoFromFver() == false) {
            String pro = getBuildInfo(); // read from /system/build_proj

            // The first underscore in build_proj's first line decides which layout is parsed.
            int pos = pro.indexOf("_", 0);

            // With no underscore, the whole line is the project, and the underscores are stripped
            // from build_id. "AB12_CD34" becomes "AB12CD34", giving model "AB12" and version
            // "CD34". Any length other than 8 leaves model and version null.
            if (pos == -1) {
                mProject = pro;
                DLog.i(TAG, "[DeviceInfo] Read from build_id");
                pro = getBuildVersion();
                pro = pro.replace("_", "");
                if (pro.length() == 8) {
                    mModel = pro.substring(0, 4);
                    mVersion = pro.substring(4, 8);
                }
            } else {
                // "PRJ_MDL_1_0" yields project "PRJ", model "MDL" and version "10". With a single
                // underscore, model and version stay null.
                DLog.i(TAG, "[DeviceInfo] Read from build_proj");
                mProject = pro.substring(0, pos);
                int pos2 = pro.indexOf("_", pos + 1);

                if (pos2 != -1) {
                    mModel = pro.substring(pos + 1, pos2);
                    mVersion = pro.substring(pos2 + 1);
                    mVersion = mVersion.replace("_", "");
                }

            }
            // Both fallback branches take the sub-version from getBuildSubVersion.
            mSubVersion = getBuildSubVersion();
        }
    }

    /**
     * Get build info from /proc/fver
     */
    private boolean readInfoFromFver() {
        // Stays false unless every field parses. The four fields are written together only on full
        // success, so a partial parse changes nothing.
        boolean ret = false;
        File xFile = new File("/proc/fver");
        if (xFile.isFile()) {
            BufferedReader xReader;
            String strMlf;
            String projName;
            String modelName;
            String revisionName;
            String subVersionName;

            try {
                xReader = new BufferedReader(new FileReader(xFile), 256);
                try {
                    strMlf = xReader.readLine();

                    // Expects a line starting with MLF in any case. Fields are comma, then
                    // project, dash, revision, dash, a skipped field, dash, model, dash, then
                    // sub-version up to the next dot. "MLF,PRJ-10-X-MDL-05.img" gives project
                    // "PRJ", version "10", model "MDL" and sub-version "05".
                    if (strMlf.toUpperCase(Locale.getDefault()).startsWith("MLF")) {
                        int sindex, eindex;
                        // With no comma, indexOf gives -1, so sindex becomes 0 and the project
                        // starts at the beginning of the line.
                        sindex = strMlf.indexOf(",", 0) + 1;
                        eindex = strMlf.indexOf("-", sindex);
                        if (eindex != -1) {
                            projName = strMlf.substring(sindex, eindex).trim();
                            sindex = eindex + 1;
                            eindex = strMlf.indexOf("-", sindex);
                            if (eindex != -1) {
                                revisionName = strMlf.substring(sindex, eindex);
                                sindex = eindex + 1;
                                eindex = strMlf.indexOf("-", sindex);
                                if (eindex != -1) {
                                    sindex = eindex + 1;
                                    eindex = strMlf.indexOf("-", sindex);
                                    if (eindex != -1) {
                                        modelName = strMlf.substring(sindex, eindex);
                                        sindex = eindex + 1;
                                        eindex = strMlf.indexOf(".", sindex);
                                        if (eindex != -1) {
                                            subVersionName = strMlf.substring(sindex, eindex);
                                            DLog.i(TAG, "get device info from /proc/fver : " + strMlf);
                                            ret = true;
                                            mProject = projName;
                                            mVersion = revisionName;
                                            mModel = modelName;
                                            mSubVersion = subVersionName;
                                        }
                                    }

                                }
                            }
                        }
                    } else {
                        DLog.i(TAG, "wrong strMlf format : " + strMlf);
                    }
                } finally {
                    // The reader is closed even when parsing returns early or throws.
                    xReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Uses the same dash layout as /proc/fver, without the MLF prefix or comma. Any missing dash
     * returns false before a field is written.
     */
    private boolean readInfoFromPropertyFver() {
        boolean ret = false;
        String propName = "ro.build.odm.fver";
        String propValue = getSystemProperty(propName, "");

        DLog.i(TAG, "property  ro.build.odm.fver : " + propValue);
        if (!propValue.isEmpty()) {
            try {
                int sindex, eindex;
                sindex = 0;
                eindex = propValue.indexOf("-");
                if (eindex == -1)
                    return ret;
                String projName = propValue.substring(sindex,eindex).trim();
                sindex = eindex + 1;

                eindex = propValue.indexOf("-" ,sindex);
                if (eindex == -1)
                    return ret;
                String revisionName = propValue.substring(sindex,eindex);
                sindex = eindex + 1;

                eindex = propValue.indexOf("-" ,sindex);
                if (eindex == -1)
                    return ret;
                sindex = eindex + 1;

                eindex = propValue.indexOf("-" ,sindex);
                if (eindex == -1)
                    return ret;
                String modelName = propValue.substring(sindex, eindex);
                sindex = eindex + 1;

                // The sub-version is exactly three characters after the fourth dash:
                // "PRJ-10-X-MDL-005abc" gives "005". If fewer remain, substring throws, the catch
                // prints it and false is returned with no fields changed.
                String subVersionName = propValue.substring(sindex, sindex + 3);
                DLog.i(TAG, "get device info from system property ro.build.odm.fver  : " + propValue);
                ret = true;
                mProject = projName;
                mVersion = revisionName;
                mModel = modelName;
                mSubVersion = subVersionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * Returns the trimmed first line of /system/build_proj. It returns "" when the file is
     * missing, unreadable or empty, and such a "" makes readInfo take the no-underscore branch.
     */
    protected String getBuildInfo() {
        String pro = "";
        BufferedReader xReader;

        try {
            xReader = new BufferedReader(new FileReader("/system/build_proj"),
                    256);
            try {
                pro = xReader.readLine();
            } finally {
                xReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (pro == null)
            pro = "";
        return pro.trim();
    }

    /**
     * Sub-version: second line of /system/build_proj, otherwise the part
     * between the last '-' and the last '.' of /system/etc/fver
     */
    protected String getBuildSubVersion() {
        String subVersion = "";
        BufferedReader xReader;

        try {
            xReader = new BufferedReader(new FileReader("/system/build_proj"),
                    256);
            try {
                xReader.readLine();
                subVersion = xReader.readLine();
            } finally {
                xReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The check comes before trimming, so a whitespace-only second line is accepted and
        // returned as "".
        if (subVersion != null && !subVersion.equals("")) {
            DLog.i(TAG, "get sub-version from /system/build_proj :" + subVersion.trim());
            return subVersion.trim();
        }

        try {
            File f = new File("/system/etc/fver");
            xReader = new BufferedReader(new FileReader(f), 256);
            try {
                String text = xReader.readLine();
                int startIndex, endIndex;
                // Takes the text between the last dash and the last dot. "PRJ-1-05.bin" gives
                // "05", and if either character is absent the value is left unchanged.
                startIndex = text.lastIndexOf("-");
                endIndex = text.lastIndexOf(".");
                if (startIndex != -1 && endIndex != -1) {
                    subVersion = text.substring(startIndex + 1, endIndex);
                }
            } finally {
                xReader.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Null here means build_proj had no second line and /system/etc/fver could not be read.
        if (subVersion == null)
            subVersion = "";
        else
            DLog.i(TAG, "get sub-version from /system/etc/fver : "
                    + subVersion.trim());
        return subVersion.trim();
    }

    /**
     * Mirrors getBuildInfo for /system/build_id. A missing file or an empty first line gives "".
     */
    protected String getBuildVersion() {
        String pro = "";
        BufferedReader xReader;

        try {
            xReader = new BufferedReader(new FileReader("/system/build_id"),
                    256);
            try {
                pro = xReader.readLine();
            } finally {
                xReader.close();
            }
        } catch (IOException e) {
            // read failures are ignored silently here
        }
        if (pro == null)
            pro = "";
        else
            DLog.i(TAG, "get build version from /system/build_id : "
                    + pro.trim());
        return pro.trim();
    }

    /**
     * A null field triggers a full readInfo, which may overwrite all four fields. While a field
     * stays null, as with an unparsable build_id, every call re-reads the sources.
     */
    public String getModel() {
        if (null == mModel)
            readInfo();
        return mModel;
    }

    /**
     * After the fallback path mProject is never null, though it may be "", so later calls return
     * it without re-reading.
     */
    public String getProject() {
        if (null == mProject)
            readInfo();
        return mProject;
    }

    /**
     * If readInfo finds no sub-version source, the fallback still stores "", so this getter stops
     * retrying.
     */
    public String getSubVersion() {
        if (null == mSubVersion)
            readInfo();
        return mSubVersion;
    }

    /**
     * Version and model are set together on each path, so both stay null in the same cases.
     */
    public String getVersion() {
        if (null == mVersion)
            readInfo();
        return mVersion;
    }
}
