// Stand-in for JShare's cn.jiguang.share.qqmodel.QQ platform (not served): its name.
package cn.jiguang.share.qqmodel;

public class QQ {
    public static final String Name = "QQ";
}
