/*
 * Extracts zip archives into a directory and compresses a file or directory tree into a zip. unzip
 * walks every entry, re-decodes entry names as GB2312 and checks through checkInsideDir that each
 * resolved path stays within the destination. It then creates the directory or copies the entry
 * bytes. zip recurses through addToZip, addDirectory and addFile, building entry names from a
 * slash-joined base that starts with the source's own name.
 */
package com.melvera.redkangaroo.teacher.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	private static final int BUFFER_SIZE = 8192;
	
	/**
	 * Returns 0 on success; an IO problem, including an entry that resolves outside destDirname,
	 * is thrown rather than returned, and files extracted before that point remain on disk.
	 */
	public static final int unzip(final File zipFile, final String destDirname) throws ZipException, IOException{
		ZipFile zip = new ZipFile(zipFile);
		try {
	    Enumeration<?> entries = zip.entries();
	    ZipEntry entry = null;
	    byte[] buf = new byte[1024];
	    File destFile;
	    File destDir = new File(destDirname);
		while (entries.hasMoreElements()){
			entry = (ZipEntry)entries.nextElement();
			// Directory entries are created one level at a time with mkdir; parent folders for
			// files come from mkdirs in resolveEntryFile.
			if(entry.isDirectory()){
				// The name is resolved under destDirname, with or without a trailing separator.
				String dirstr = new File(destDirname, entry.getName()).getPath();
				// Here the whole joined path, destDirname included, goes through the
				// 8859_1-to-GB2312 round trip, whereas resolveEntryFile decodes the name segment
				// by segment.
				dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
				destFile = new File(dirstr);
				checkInsideDir(destDir, destFile, entry.getName());
				destFile.mkdir();
				continue;
			}
			// The path is checked with the raw entry name and again after re-decoding, since the
			// decoded name can differ from the raw one.
			checkInsideDir(destDir, new File(destDir, entry.getName()), entry.getName());
			destFile = resolveEntryFile(destDirname, entry.getName());
			checkInsideDir(destDir, destFile, entry.getName());
			// FileOutputStream overwrites an existing file of the same name.
			OutputStream os = new BufferedOutputStream(new FileOutputStream(destFile));
			InputStream is = null;
			try {
			is = new BufferedInputStream(zip.getInputStream(entry));
			int readLen = 0;
			while ((readLen=is.read(buf, 0, 1024))!=-1) {
			    os.write(buf, 0, readLen);
			}
			} finally {
				// The nested finally closes the output even when closing the input throws.
				try {
					if (is != null) is.close();
				} finally {
					os.close();
				}
			}
		}
		} finally {
			zip.close();
		}
		return 0;
	}
	
	private static void checkInsideDir(final File baseDir, final File target, final String entryname) throws IOException {
		// Canonical paths resolve .. segments and symbolic links, so an entry such as a/../../x
		// resolves above basePath and is rejected.
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The separator appended to the prefix stops a sibling such as out2 from passing as inside
		// out; a target equal to basePath is accepted, which covers an entry naming the
		// destination itself.
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new ZipException("zip entry outside destination directory: " + entryname);
		}
	}
	
	private static File resolveEntryFile(final String destDirname, final String entryname){
		// Every part except the last becomes a nested directory, created with mkdirs, and the last
		// part is the file name, e.g. "a/b/c.txt" gives dest/a/b/c.txt after dest/a/b is created.
		String[] parts = entryname.split("/");
		File fpath = new File(destDirname);
		if(parts.length>1){
			for (int i=0;i<parts.length-1;++i) {
				String part = parts[i];
				try {
					part = new String(part.getBytes("8859_1"), "GB2312"); // re-decode the entry name as GB2312
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				fpath = new File(fpath, part);
			}
			if(!fpath.exists()){
				fpath.mkdirs();
			}
			String lastpart = parts[parts.length-1];
			try {
				lastpart = new String(lastpart.getBytes("8859_1"), "GB2312"); // re-decode the entry name as GB2312
			} catch (UnsupportedEncodingException e) {
			}
			return new File(fpath, lastpart);
		} else {
			String name = entryname;
			// A single-segment name is decoded the same way; on an unsupported charset the raw
			// name is kept.
			try {
				name = new String(name.getBytes("8859_1"), "GB2312");
			} catch (UnsupportedEncodingException e) {
			}
			return new File(fpath, name);
		}
	}
	
	public static final boolean zip(final File source, final File dest){
		// True once source exists and the walk finishes without an exception reaching this method;
		// failures inside addFile are logged there and do not change the result.
		boolean ret = false;
		if(source.exists()){
			// An existing dest file is deleted before the new archive is written.
			if(dest.exists() && dest.isFile()){
				dest.delete();
			}
			ZipOutputStream os = null;
			try{
				os = new ZipOutputStream(new CheckedOutputStream(new FileOutputStream(dest), new CRC32()));
				// The starting base is empty, so top-level entry names begin with the source's own
				// name, e.g. directory docs holding a.txt gives entry docs/a.txt.
				addToZip(source, os, "");
				os.flush();
				ret = true;
			} catch (Exception e){
				Log.e("rk", "can not compress: " + e.getMessage());
			} finally {
				if(os!=null){
					try {
						os.close();
					} catch (IOException e) {
						
					}
				}
			}
		}
		return ret;
	}
	
	private static final void addToZip(File file, ZipOutputStream os, String base){
		if(file.isDirectory()){
			Log.e("rk", "压缩："+base+file.getName());
			addDirectory(file, os, base);
		} else {
			Log.e("rk", "压缩："+base+file.getName());
			addFile(file, os, base);
		}
	}
	
	private static final void addDirectory(File directory, ZipOutputStream os, String base){
		if(directory.exists()){
			// An empty directory produces no entry, since only files get putNextEntry.
			File[] files = directory.listFiles();
			for (int i=0;i<files.length;++i) {
				addToZip(files[i], os, base+directory.getName()+"/");
			}
		}
	}
	
	private static final void addFile(File file, ZipOutputStream os, String base){
		if(file.exists()){
			try {
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
				try {
				// Each entry opened here is closed by the next putNextEntry or by close in zip.
				os.putNextEntry(new ZipEntry(base + file.getName()));
				int count = 0;
				byte[] data = new byte[BUFFER_SIZE];
				while ((count=bis.read(data, 0, BUFFER_SIZE)) != -1){
					os.write(data, 0, count);
				}
				} finally {
					bis.close();
				}
			} catch (Exception e){
				// A failure on one file is logged, and the walk continues with the next file.
				Log.e("rk", "can not compress file: " + e.getMessage());
			}
		}
	}
}
