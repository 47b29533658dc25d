// Stand-in for Tencent QQ Connect's QQToken: the signed-in session handed to UserInfo.
package com.tencent.connect.auth;

public class QQToken {
}
