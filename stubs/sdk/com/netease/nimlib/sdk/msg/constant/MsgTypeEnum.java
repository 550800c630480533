// Stand-in for the NetEase IM SDK (not served): message types.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    text(0), image(1), tip(10), robot(11), custom(100);

    private final int value;

    MsgTypeEnum(int value) { this.value = value; }

    public int getValue() { return value; }
}
