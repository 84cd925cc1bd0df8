// Stand-in for the QQ SDK's error object (obfuscated com.tencent.tauth.d, not served by any registry).
package com.tencent.tauth;

public class d {
}
