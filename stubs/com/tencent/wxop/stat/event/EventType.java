// Stand-in for the Tencent stat SDK's EventType.
package com.tencent.wxop.stat.event;

public enum EventType {
    CUSTOM
}
