// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): the kind of service asked of UMServiceFactory.
package com.umeng.socialize.bean;

public enum RequestType {
    SOCIAL
}
