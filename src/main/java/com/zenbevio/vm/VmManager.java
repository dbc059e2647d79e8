/*
 * Static initialization hook that accepts an Android Context but performs no work.
 */
package com.zenbevio.vm;

import android.content.Context;

public class VmManager {

  public static void initialize(Context context) {
    // No-op
  }
}
