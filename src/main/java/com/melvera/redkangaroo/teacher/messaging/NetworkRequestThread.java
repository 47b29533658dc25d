/*
 * Runs one HTTP request on its own thread, taking every input from the request Bundle and leaving
 * the outcome in the public mResponseData Bundle. run() adds fixed device query parameters and the
 * caller's params to the URL and configures the connection. For POST it writes either a multipart
 * body (an optional text part, then one part per existing file) or a raw JSON body, and it reads
 * the body only when the response code is 200. The result is stored as a two-element String array
 * (status code, body), and mComplete is set last so that a polling thread can then read
 * mResponseData and getErrorType().
 */
package com.melvera.redkangaroo.teacher.messaging;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.melvera.redkangaroo.teacher.AppState;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.model.UploadFile;
import com.melvera.redkangaroo.teacher.util.AppInfoUtil;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 每一个后台http请求使用单独的线程
 */
public class NetworkRequestThread extends java.lang.Thread {

	/**
	 * The same boundary goes in the Content-Type header, in each part header and in the closing
	 * line, so a server can split the parts only if all three match.
	 */
	public static final String BOUNDARY = "-----------------------------7db372eb000e2";
	
	private static final int BUFFER_SIZE = 8192;
	
	
	
	private final Bundle mRequestArgs;
	
	public final Bundle mResponseData;
	
	
	/**
	 * Set true only as the last step of run(); another thread in this package reads it to see that
	 * the request has finished.
	 */
	boolean mComplete = false;
	
	private int mErrorType = -1;
	
	public NetworkRequestThread(Bundle rqArgs) {
		mRequestArgs = rqArgs;
		// Lets getParcelableArrayList unparcel the UploadFile entries of key_files, which Android
		// cannot do without a class loader that knows that type.
		mRequestArgs.setClassLoader(UploadFile.class.getClassLoader());
		mResponseData = new Bundle();
	}
	
	
	@Override
	public void run() {
		super.run();
		
		int requestCode = mRequestArgs.getInt("key_request_code");
		
		String url = mRequestArgs.getString("key_url");
		
		String requestMethod = mRequestArgs.getString("key_request_method");
		
		ArrayList<String> params = mRequestArgs.getStringArrayList("key_params");
		
		int requestMode = mRequestArgs.getInt("key_mode", 0);
		
		String requestData = mRequestArgs.getString("key_data");
		
		ArrayList<UploadFile> requestFileList = mRequestArgs.getParcelableArrayList("key_files");
		
		boolean noCache = mRequestArgs.getBoolean("key_no_cache");
		
		// Presence is tested rather than value, so key_auto_load and key_flag are echoed back with
		// their own boolean values only when the caller set them.
		boolean autoLoad = mRequestArgs.containsKey("key_auto_load");
		
		boolean criticalFlag = mRequestArgs.containsKey("key_flag");
		
	
		
		//binder msg
		mResponseData.putInt("key_message_type", 118);
		// Echoing the request code lets whoever receives the response match it to its request.
		mResponseData.putInt("key_request_code", requestCode);
		if(autoLoad){
			mResponseData.putBoolean("key_auto_load", mRequestArgs.getBoolean("key_auto_load"));
		}
		if(criticalFlag){
			mResponseData.putBoolean("key_flag", mRequestArgs.getBoolean("key_flag"));
		}
		
		

		
		// The query string starts with "?", and caller params are appended raw after the fixed
		// ones. For example, url U with params ["a=1"] becomes
		// U?device_imei=…&app_version=…&platform_type=1&app_type=1&equipment_model=…&channel=…&a=1.
		StringBuilder paramsSb = new StringBuilder();
		paramsSb.append("?device_imei=").append(RedKangaroo.getInstance().getDeviceImei());
		paramsSb.append("&app_version=").append(RedKangaroo.getInstance().getAppVersion());
		
		paramsSb.append("&platform_type=").append(1);
		paramsSb.append("&app_type=").append(1);
		
		paramsSb.append("&equipment_model=").append(JsonUtils.encodeName(Build.MODEL));
		
		paramsSb.append("&channel=").append(RedKangaroo.getInstance().getChannel());
		
		if(params!=null && params.size()>0){
			for(String param:params){
				paramsSb.append("&").append(param);
			}
		}
		String requestUrlWithParams = url+paramsSb.toString();
		
		Log.e("rk","get data from: " + " requestCode: "+requestCode+" url: "+requestUrlWithParams+" with method: "
			+ requestMethod +" with params: "+params+" with data: "+requestData+
					"-------------------------------7db372eb000e2--\r\n"
				 +" with nocache: "+noCache+" via thread: "+this.getName());
		
		final int operateTimeout = 10000;
		
		// Index 0 holds the status code as text and index 1 the body; "700" stays in place when a
		// MalformedURLException stops the request before any code is read.
		String[] dataReceived = new String[2];
		dataReceived[0] = "700";
		
		
		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		
		byte[] bodyData = null;
		if(requestData==null){
			bodyData = null;
		}else{
			// getBytes() encodes with the platform default charset.
			bodyData = requestData.getBytes();
		}
		
		try{
			
			final URL urlWithEncoder = new URL(requestUrlWithParams);
			urlConnection = (HttpURLConnection) urlWithEncoder.openConnection();
			
			//连接超时时间10秒
			urlConnection.setConnectTimeout(operateTimeout);
			
			
			urlConnection.setRequestMethod(requestMethod);
			urlConnection.setRequestProperty("Charset", "UTF-8");
			urlConnection.setRequestProperty("Connection", "keep-alive");
			urlConnection.setRequestProperty("User-Agent", AppInfoUtil.getUserAgent());

			if(noCache){
				urlConnection.addRequestProperty("Cache-Control", "no-cache");
			}else{
				urlConnection.addRequestProperty("Cache-Control", "max-stale="+AppState.CHECK_INTERVAL_MS);
			}

			
			// Mode 0 is multipart form data and mode 1 is a JSON body; any other mode sets no
			// content type or output here.
			if(requestMethod.equals("POST")){
				
				switch(requestMode){
				default:
					break;
				case 0:
					urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					if(requestFileList!=null && requestFileList.size()>0){
						// Chunked streaming sends file parts as they are read in 10 KB chunks, so
						// no total length has to be known before sending.
						urlConnection.setChunkedStreamingMode(1024*10);
					}
					break;
				case 1:
					urlConnection.setRequestProperty("Content-Type", "application/json");
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					// Fixed-length mode uses the byte count of key_data, so mode 1 needs key_data
					// to be set.
					urlConnection.setFixedLengthStreamingMode(bodyData.length);
					break;
				}
				
			}else{
				urlConnection.setRequestProperty("Content-Type", "text/xml");
			}
			
			
			urlConnection.connect();

			if(requestMethod.equals("POST")){
				BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				switch(requestMode){
				case 0:
					if(bodyData!=null && bodyData.length>0){
						// Only a boundary line is added here, so requestData itself must carry its
						// part headers, a blank line and a trailing CRLF.
						out.write(("--"+BOUNDARY+"\r\n").getBytes());
						out.write(bodyData);
					}
					
					//如果有待上传的文件
					if(requestFileList!=null && requestFileList.size()>0){
						FileInputStream fis = null;
						BufferedInputStream bis = null;
						byte[] buffer = new byte[BUFFER_SIZE];// 创建缓冲byte缓冲区，用来存储每次读取到的字节数
				        int count = 0;
						for(UploadFile usedFile:requestFileList){
							File currentUpFile = new File(usedFile.path);
							// Paths that do not exist or are not regular files are logged and
							// skipped, and no part is written for them.
							if(currentUpFile.exists() && currentUpFile.isFile()){
								fis = new FileInputStream(currentUpFile);
								bis = new BufferedInputStream(fis);
							
								
								String buildData = buildPartHeader(usedFile);
								
								Log.e("rk","start uploading: "+usedFile.path+" : "+buildData);
								
								try{
									out.write(buildData.getBytes());
									// Copies the file into the request in chunks of at most
									// BUFFER_SIZE (8192) bytes.
									while ((count = bis.read(buffer, 0, BUFFER_SIZE)) != -1)
										out.write(buffer, 0, count);
								}finally{
									bis.close();
								}
								
								
								Log.e("rk"," uploaded!");
								//多个文件的时候，每个文件之后要增加回车字符
								out.write("\r\n".getBytes());
							}else{
								Log.e("rk","thread can not find: "+usedFile.path);
							}
							
							out.flush();
							
						}
					}
					// The closing boundary is written even when no text or file part came before
					// it.
					out.write(("--"+BOUNDARY+"--\r\n").getBytes());
					break;
				case 1:
					out.write(bodyData);
					break;
				}
				
				out.flush();
				out.close();
			}
			
		
			// Sends the request if needed and blocks until the status line arrives; only 200 leads
			// to reading a body, and any other code leaves the body null.
			int responseCode = urlConnection.getResponseCode();
			
			dataReceived[0] = String.valueOf(responseCode);
			
			if (responseCode == 200) {
				
				reader = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				
				StringBuilder sb = new StringBuilder();
				String line;
	
				// readLine drops line terminators, so a multi-line body is joined without
				// newlines.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				dataReceived[1] = sb.toString();
				
				reader.close();
			}else{
				//Http异常
				dataReceived[1] = null;
			}

		} catch (MalformedURLException e) {
			mErrorType = 1;
			Log.e("rk","MalformedURLException can not data from: " + requestUrlWithParams+" reason: "+e.getMessage(), e);

		} catch (IOException e) {
			// An IOException anywhere, including a failed connect or write, replaces the status
			// with "999".
			mErrorType = 0;
			dataReceived[0] = "999";
			Log.e("rk","IOException can not data from: " + requestUrlWithParams+" reason: "+e.getMessage(), e);

		}  finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		
		Log.e("rk","status code: "+dataReceived[0] +" result: "+dataReceived[1]);
		
		//构建返回值
		
		mResponseData.putStringArray("key_received_data", dataReceived);
		// Set after the response array is stored, so a thread that sees true also finds
		// key_received_data in place.
		mComplete = true;
	}
	
	
	
	/**
	 * Builds the header that starts each file part. For example, fieldName "file" and contentType
	 * "image/jpeg" give a boundary line, a Content-Disposition line with name="file" and the file
	 * name JsonUtils.getFileName takes from the path, then "Content-Type: image/jpeg", then a
	 * blank line before the file bytes.
	 */
	private final String buildPartHeader(UploadFile usedFile) {
		StringBuilder sb = new StringBuilder();
		sb.append("--" + BOUNDARY + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"" + usedFile.fieldName + "\"; filename=\"" + JsonUtils.getFileName(usedFile.path) + "\"\r\n");
		sb.append("Content-Type: " + usedFile.contentType + "\r\n");
		sb.append("\r\n");
		return sb.toString();
	}
	
	
	/**
	 *  0: IOException
	 *  1: MalformedURLException
	 *  -1:nomal
	 */
	public final int getErrorType(){
		return mErrorType;
	}

}
