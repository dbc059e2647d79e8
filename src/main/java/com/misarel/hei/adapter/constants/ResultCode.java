/*
 * Two-state outcome for HeSDKResultCallback; PushAdapterBase.register reports Failed.
 */
package com.misarel.hei.adapter.constants;

public enum ResultCode {
    Success,
    Failed
}
