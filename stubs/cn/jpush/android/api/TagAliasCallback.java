// Stand-in for the JPush SDK (cn.jpush.android.api): the answer to setting this device's alias and tags.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
