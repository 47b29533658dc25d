/*
 * Deletes one file off the calling thread, logging its absolute path first, through
 * JsonUtils.deleteFile.
 */
package com.melvera.redkangaroo.teacher.task;

import android.util.Log;

import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;

public class DeleteFileThread extends Thread {
	
	private final File targetFile;
	
	public DeleteFileThread(File file){
		targetFile = file;
	}

	@Override
	public void run() {
		super.run();
		Log.e("rk","deleting file: "+targetFile.getAbsolutePath());
		JsonUtils.deleteFile(targetFile);
		
	}

}
