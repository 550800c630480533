// Stand-in for JShare's cn.jiguang.share.weibo.SinaWeibo platform (not served): its name.
package cn.jiguang.share.weibo;

public class SinaWeibo {
    public static final String Name = "SinaWeibo";
}
