/*
 * Stand-in for Umeng's share-platform constants (com.umeng.socialize.bean.SHARE_MEDIA). No registry
 * serves the old Umeng share SDK, and a sharing service is not rebuilt here: this is only the set of
 * platforms the app names when it asks to share.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    WEIXIN,
    WEIXIN_CIRCLE,
    SINA
}
