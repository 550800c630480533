// Stand-in for JShare's cn.jiguang.share.wechat.WechatMoments platform (not served): its name.
package cn.jiguang.share.wechat;

public class WechatMoments {
    public static final String Name = "WechatMoments";
}
