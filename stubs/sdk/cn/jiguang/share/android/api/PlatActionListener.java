// Stand-in for JShare's cn.jiguang.share.android.api.PlatActionListener (not served): the share
// result listener; the stand-in never answers (the app passes none).
package cn.jiguang.share.android.api;

public interface PlatActionListener {
}
