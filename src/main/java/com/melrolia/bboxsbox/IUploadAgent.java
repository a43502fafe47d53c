/*
 * Wraps an upload helper and upload agent that are looked up by class name at run time, so this
 * package builds without them. The constructor loads both classes and creates one helper instance
 * from the given Context. Each public method then finds a helper method by name through reflection
 * and invokes it on that instance. Failures are logged and never thrown: each query falls back to
 * a fixed default, and startAgentUpload simply does nothing.
 */
package com.melrolia.bboxsbox;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class IUploadAgent {
    private Class<?> mHelperClass    = null;
    private Class<?> mAgentClass     = null;

    private Object mInstance = null;

    /**
     * If either class or the helper constructor can't be found, the fields stay null. Later calls
     * then fail inside their own try blocks and return their defaults.
     */
    private IUploadAgent(Context context) {
      try {
          mHelperClass = Class.forName("com.melrolia.UploadAgentService.UploadAgentHelper");
          mAgentClass = Class.forName("com.melrolia.UploadAgentService.UploadAgent");

          Constructor<?> ctor = mHelperClass.getConstructor(Context.class);
          ctor.setAccessible(true);
          mInstance = ctor.newInstance(context);
      } catch (Exception e) {
          Log.d("BBSUploadAgent", "IUploadAgent: " + e);
      }
    }

    public static IUploadAgent getUploadAgent(Context context) {
      return new IUploadAgent(context);
    }

    public boolean check3GStatus(Context context) {
      boolean ret = false;
      try {
          Method m = mHelperClass.getMethod("check3GStatus", Context.class);
          // The cast unboxes the reflected result. A null return or a non-Boolean result throws,
          // which lands in the catch and leaves ret false.
          ret = (Boolean)m.invoke(mInstance, context);
          Log.d("BBSUploadAgent", "check3GStatus: " + ret);
      } catch (Exception e) {
          Log.e("BBSUploadAgent", "check3GStatus: " + e);
      }

      return ret;
    }

    public boolean checkWifiStatus(Context context) {
      boolean ret = false;
      try {
          Method m = mHelperClass.getMethod("checkWifiStatus", Context.class);
          ret = (Boolean)m.invoke(mInstance, context);
          Log.e("BBSUploadAgent", "checkWifiStatus: " + ret);
      } catch (Exception e) {
          Log.e("BBSUploadAgent", "checkWifiStatus: " + e);
      }

      return ret;
    }

    /**
     * Returns false when the helper can't be reached, so upload consent is treated as not given.
     */
    public boolean isUserAgreeUpload() {
      boolean ret = false;
      try {
          Method m = mHelperClass.getMethod("isUserAgreeUpload");
          ret = (Boolean)m.invoke(mInstance);
          Log.d("BBSUploadAgent", "isUserAgreeUpload: " + ret);
      } catch (Exception e) {
          Log.e("BBSUploadAgent", "isUserAgreeUpload: " + e);
      }

      return ret;
    }

    /**
     * The default is true, unlike the other queries, so a missing helper limits uploads to Wi-Fi.
     */
    public boolean isWifiOnly() {
      boolean ret = true;
      try {
          Method m = mHelperClass.getMethod("isWifiOnly");
          ret = (Boolean)m.invoke(mInstance);
          Log.d("BBSUploadAgent", "isWifiOnly: " + ret);
      } catch (Exception e) {
          Log.e("BBSUploadAgent", "isWifiOnly: " + e);
      }

      return ret;
    }

    /**
     * The helper receives the loaded agent Class object itself, not an instance, along with the
     * files and flags.
     */
    public void startAgentUpload(Context context, File[] uploadFiles, String bugTitle, boolean wifiOnly, boolean simopt) {
      try {
          Method m = mHelperClass.getMethod("startAgentUpload", Context.class, Class.class, 
            File[].class, String.class, boolean.class, boolean.class);
          m.invoke(mInstance, context, mAgentClass, uploadFiles, bugTitle, wifiOnly, simopt);
          Log.d("BBSUploadAgent", "startAgentUpload: ");
      } catch (Exception e) {
          Log.e("BBSUploadAgent", "startAgentUpload: " + e);
      }

    }
}
