// Stand-in for JShare's cn.jiguang.share.android.api.ShareParams (not served): what is shared.
package cn.jiguang.share.android.api;

import android.graphics.Bitmap;

/**
 * Holds one share request's type, title, text, url and image as plain fields.
 */
public class ShareParams {
    private int shareType;
    private String title, text, url;
    private Bitmap imageData;

    public int getShareType() { return shareType; }
    public void setShareType(int shareType) { this.shareType = shareType; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public Bitmap getImageData() { return imageData; }
    public void setImageData(Bitmap imageData) { this.imageData = imageData; }
}
