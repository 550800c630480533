// Stand-in for JShare's cn.jiguang.share.wechat.Wechat platform (not served): its name.
package cn.jiguang.share.wechat;

public class Wechat {
    public static final String Name = "Wechat";
}
