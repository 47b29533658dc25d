/*
 * Shares one courseware item. It loads the courseware by uuid, sums the size of its files, zips
 * its folder and hands the upload fields and files to the handler as message 117. Progress hints
 * go to the handler as message 110 with key_hint_status 4 and a status text. onPostExecute then
 * sends a final 110 carrying the result: 1 when zipping fails, 2 when no courseware row is found,
 * 3 when the files exceed the size limit, and 0 in every other case, including after the upload
 * data was handed over.
 */
package com.melvera.redkangaroo.teacher.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.Category;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.model.UploadFile;
import com.melvera.redkangaroo.teacher.net.share.CoursewareShareRequest;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分享课件
 */
public final class SyncCoursewareTask extends AsyncTask<Void, Void, Integer> {

	private final Context context;
	private final Handler handler;
	private final String uuid;
	private final String userId;
	private final String token;
	/**
	 * The hint texts are read once from resources in the constructor.
	 */
	private final String uploadHint;
	private final String startHint;
	private final String compressHint;
	/**
	 * Sum of the byte lengths of regular files directly inside the courseware folder.
	 */
	private long totalSize;
	/**
	 * Sent to the server as the "share" field.
	 */
	private int shareFlag = 0;

	public SyncCoursewareTask(Context context, Handler handler, int shareFlag, String uuid, String user_id,
			String token) {
		super();
		this.context = context;
		this.handler = handler;
		this.uuid = uuid;
		this.userId = user_id;
		this.token = token;
		this.shareFlag = shareFlag;
		this.startHint = context.getResources().getString(R.string.sync_start);
		this.compressHint = context.getResources().getString(R.string.compressing);
		this.uploadHint = context.getResources().getString(R.string.uploading_data);
	}

	@Override
	protected void onPostExecute(Integer result) {
		Message msg = Message.obtain(null, 110);
		Bundle b = new Bundle();	
		Log.d("rk", "SyncCoursewareTask onPostExecute Constants.Key.KEY_HINT_STATUS ="+result);
		b.putInt("key_hint_status", result);
		b.putString("key_status", uploadHint);
		msg.setData(b);
		// The handler is used without a null check here and in doInBackground, so callers must
		// pass one.
		handler.sendMessage(msg);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Log.d("rk", "SyncCoursewareTask doInBackground");
		Message msg = Message.obtain(null, 110);
		Bundle b = new Bundle();	
		b.putInt("key_hint_status", 4);
		b.putString("key_status", startHint);
		msg.setData(b);
    	handler.sendMessage(msg);
		Courseware c = null;
		ContentResolver resolver = context.getContentResolver();
		Log.d("rk", "doInBackground mUuid="+uuid);
		Cursor cursor = resolver.query(TeacherDbContract.Courseware.CONTENT_URI,
				TeacherDbContract.Courseware.DEFAULT_PROJECTION, "c_uuid=?", new String[]{uuid},
				null);
		if (cursor != null) {
			// If several rows share the uuid, the first is used.
			if (cursor.moveToNext()) {
				c = Courseware.fromCursor(cursor);
			}
			cursor.close();
		}else{
			Log.d("rk", "doInBackground c=null");
		}
		if (c != null) {
			File filefolder = new File(JsonUtils.getStorageDir(context,
					userId, 3), c.uuid);
			// A missing folder leaves totalSize at 0, and the code still goes on to zip it.
			if (filefolder.exists() && filefolder.isDirectory()) {
				File[] files = filefolder.listFiles();
				// Only top-level regular files count, so subfolders are not summed; after
				// cancellation no further sizes are added.
				for (File file : files) {
					if (!isCancelled() && file.exists() && file.isFile())
						totalSize += file.length();
				}
			} else {
				Log.d("rk", "folder not exist folder=" + filefolder.getPath());
				Log.d("rk", "folder not exist folder=" + filefolder.getAbsolutePath());
			}

			// The limit is checked before zipping, so no zip is built for oversized courseware.
			if (totalSize > 24657920L)
			{
				return 3;
			}

			// The zip sits beside the folder with ".zip" appended, so a folder ending in abc gives
			// abc.zip next to it.
			File zipfile = new File(filefolder + ".zip");
			
			msg = Message.obtain(null, 110);
			b = new Bundle();	
			b.putInt("key_hint_status", 4);
			b.putString("key_status", compressHint);
			msg.setData(b);
	    	handler.sendMessage(msg);
			boolean zip_result = ZipUtils.zip(filefolder, zipfile);
			Log.d("rk", "ZipUtil.compress(folder, zipFile) = " + zip_result);						
			if (zip_result) {
				if (zipfile.exists() && zipfile.isFile()) {
					HashMap<String, Object> params2 = new HashMap<String, Object>();
					params2.put("token", token);
					params2.put("id", c.courseId);
					params2.put("type", c.type);
					params2.put("name", c.name);
					params2.put("tags", c.tag);

					// Example: categories 7 and 9 build "7,9,", and the trailing comma is cut to
					// send "7,9"; an empty list sends "".
					StringBuilder categories = new StringBuilder();
					for (Category category : c.secondCategories) {
						categories.append(category.categoryId).append(",");
					}
					String secondCategories = categories.toString();
					params2.put("scids", secondCategories.isEmpty() ? ""
							: secondCategories.substring(0, secondCategories.length() - 1));
					params2.put("share", shareFlag);
					params2.put("createtime", c.createTime);

					ArrayList<UploadFile> files = new ArrayList<UploadFile>();
					// A cover starting with "http" is sent as coverurl. Otherwise the file in the
					// courseware folder named by JsonUtils.getFileName(c.cover) is attached as
					// field "cover" if it exists, and a missing file sends no cover.
					if (c.cover != null) {
						if (c.cover.startsWith("http")) {
							params2.put("coverurl", c.cover);
						} else {
							File coverfile = new File(filefolder, JsonUtils.getFileName(c.cover));
							if (coverfile != null && coverfile.exists() && coverfile.isFile()) {
								UploadFile uf_cover = new UploadFile();
								uf_cover.fieldName = "cover";
								uf_cover.contentType = "image/jpeg";
								uf_cover.path = coverfile.getAbsolutePath();
								files.add(uf_cover);
							}
						}
					}

					// The zip is always attached as field "slide", after any cover file.
					UploadFile uf_slide = new UploadFile();
					uf_slide.fieldName = "slide";
					uf_slide.contentType = "application/zip";
					uf_slide.path = zipfile.getAbsolutePath();					
					files.add(uf_slide);
					msg = Message.obtain(null, 110);
					b = new Bundle();
					b.putInt("key_hint_status", 4);
					b.putString("key_status", uploadHint);
					Log.d("rk", "send message mUploading");					
					msg.setData(b);
					handler.sendMessage(msg);
					// The upload itself is not performed in this task; the handler receives the
					// built data as message 117, and the task then returns 0.
					msg = Message.obtain(null, 117);
					msg.setData(((CoursewareShareRequest) null).buildData(params2, files));
					handler.sendMessage(msg);
				}
			}else{
				return 1;
			}
		}else{
			return 2;
		}
		return 0;
	}

	

}
