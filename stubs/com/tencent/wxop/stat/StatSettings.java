// Stand-in for the Tencent stat SDK's StatSettings: the app sets nothing on it.
package com.tencent.wxop.stat;

public class StatSettings {
}
