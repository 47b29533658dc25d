// Stand-in for Umeng's UpdateResponse: the update found; the stand-in check never finds one.
package com.umeng.update;

public class UpdateResponse {
}
