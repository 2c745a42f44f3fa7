// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): a failed sign-in, as passed to UMAuthListener.onError.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
}
