// Stand-in for Tencent QQ Connect's UiError: the stand-in calls never fail.
package com.tencent.tauth;

public class UiError {
    public String errorDetail;
}
