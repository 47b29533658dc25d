/*
 * Groups the user-account request builders as nested classes, each wrapping caller parameters in a
 * bundle for a path under /redroo/user/ with its own request code (101, 102, 104 and 106). Only
 * the profile update goes through Requests.upload and carries a file list; the others are plain
 * POSTs.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;
import com.melvera.redkangaroo.teacher.model.UploadFile;

import java.util.ArrayList;
import java.util.Map;

public class UserApi {

	public static class LoginApi {
		public static Bundle createRequest(Map<String, ?> params) {
			return Requests.post(101, "/redroo/user/login.json", params);
		}
	}

	public static class ThirdPartyLoginRequest {
		public static Bundle createRequest(Map<String, ?> params) {
			return Requests.post(104, "/redroo/user/thirdlogin.json", params);
		}
	}

	public static class ChangePasswordRequest {
		public static Bundle request(Map<String, ?> params) {
			return Requests.post(106, "/redroo/user/changepassword.json", params);
		}
	}

	public static class UpdateUserInfoRequest {
		public static Bundle build(Map<String, ?> params, ArrayList<UploadFile> files) {
			return Requests.upload(102, "/redroo/user/update.json", params, files);
		}
	}
}
