// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a picture in a shared message.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;
}
