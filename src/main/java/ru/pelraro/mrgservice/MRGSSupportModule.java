/*
 * Registers the support feature as an SDK module. `init` creates a shared `MRGSMyComSupport` and
 * copies every entry of the sdkOptions sub-bundle named by its SDK name into it as a string
 * parameter. The lifecycle callbacks do nothing, and the static accessors let other code reach the
 * shared instance.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.Set;

class MRGSSupportModule implements MRGSModule {

  static MRGSMyComSupport myComSupport;

  @Override
  public String getName() {
    return "MRGSSupportModule";
  }

  @Override
  public String getVersion() {
    return "4.1.6";
  }

  @Override
  public String getBuild() {
    return "11248";
  }

  @Override
  public String getVersionString() {
    return getVersion() + ":" + getBuild();
  }

  @Override
  public boolean init(MRGService mrgservice, Bundle metaData, Bundle sdkOptions) {
    // The instance is created before the options are checked, so `isInitialized` reports true even
    // when `init` returns false.
    myComSupport = new MRGSMyComSupport();
    return updateSdkOptions(sdkOptions);
  }

  private boolean updateSdkOptions(Bundle sdkOptions) {
    // `init` fails with an error log when there are no options at all, or when the sub-bundle for
    // this SDK is absent or empty.
    if (sdkOptions == null || sdkOptions.isEmpty()) {
      MRGSLog.error("MRGSSupportModule updateSdkOptions sdkParams is null or empty");
      return false;
    }

    Bundle myComSupportParams = sdkOptions.getBundle(myComSupport.getSdkName());
    if (myComSupportParams != null && !myComSupportParams.isEmpty()) {
      Set<String> keys = myComSupportParams.keySet();
      for (String key : keys) {
        // Every value is read with getString, so one stored as another type comes back null.
        myComSupport.setParam(key, myComSupportParams.getString(key));
      }
      return true;
    } else {
      MRGSLog.error("MRGSSupportModule updateSdkOptions MyComSupport params is null or empty");
    }
    return false;
  }

  @Override
  public void onStart(Activity parentActivity) {
  }

  @Override
  public void onStop(Activity parentActivity) {
  }

  @Override
  public void onAppStart(Activity parentActivity) {
  }

  @Override
  public void onAppStop(Activity parentActivity) {
  }

  static boolean isInitialized() {
    return myComSupport != null;
  }

  /**
   * If `init` has not run, the error is logged and null is still returned, so callers must handle
   * null.
   */
  static MRGSMyComSupport getMyComSupport() {
    if (myComSupport == null) {
      MRGSLog.error("MRGSMyComSupport getMyComSupport() called before init!!!");
    }
    return myComSupport;
  }
}
