/*
 * Deletes a page's media files from the page's folder off the calling thread, and only for file
 * type 1; any other type does nothing. Each target name is baseName joined with whatever
 * JsonUtils.getExtension returns for the page's image, audio or video entry.
 */
package com.melvera.redkangaroo.teacher.task;

import android.content.Context;

import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;

public class FileCleanupThread extends Thread {
	
	private final Context context;
	private final int fileType;
	private final String baseName;
	private final Courseware.Page fileSet;
	
	public FileCleanupThread(Context context,int fileType,String baseName,Courseware.Page fileSet){
		this.context = context;
		this.fileType = fileType;
		this.baseName = baseName;
		this.fileSet = fileSet;
	}

	@Override
	public void run() {
		super.run();
		File baseDir = new File(fileSet.folder);
		switch(fileType){
		case 1:
			if(fileSet.images != null && fileSet.images.size()>0){
				// Because every image target uses the same baseName, two images whose extensions
				// match resolve to the same file.
				for(int i = 0,j = fileSet.images.size();i<j;i++){
					JsonUtils.deleteFile(new File(baseDir,baseName+JsonUtils.getExtension(fileSet.images.get(i))));
				}
			}
			JsonUtils.deleteFile(new File(baseDir,baseName+JsonUtils.getExtension(fileSet.audio)));
			JsonUtils.deleteFile(new File(baseDir,baseName+JsonUtils.getExtension(fileSet.video)));
			break;
		default:
			break;
		}
	}

}
