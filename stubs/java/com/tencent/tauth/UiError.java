// Stand-in for the QQ SDK's error object (com.tencent.tauth.UiError, not served by any registry).
package com.tencent.tauth;

public class UiError {
}
