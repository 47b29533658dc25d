/*
 * Starts a NetworkRequestThread for one request bundle, registers itself with the
 * MessageServiceClient under the request URL, and polls the task every 500 ms. Polling stops when
 * the task completes, when cancel() is called, or, unless key_long_task is set, once more than 10
 * seconds have passed since construction. It then unregisters and rewrites the received data for
 * error and timeout cases. Finally it sends the task's response bundle through the client.
 */
package com.melvera.redkangaroo.teacher.messaging;

import android.os.Bundle;
import android.util.Log;

import com.melvera.redkangaroo.teacher.util.TimeUtils;

public class NetworkTaskMonitor extends java.lang.Thread{
	
	private final Bundle mRequestArgs;
	
	/**
	 * Taken in the constructor, so time spent before run() starts also counts toward the 10-second
	 * limit.
	 */
	private final long mStartTime;
	
	private final MessageServiceClient mListener;
	
	private volatile boolean mCancelled = false;
	
	private NetworkRequestThread mTask;
	
	public NetworkTaskMonitor(MessageServiceClient thiz, Bundle rqArgs) {
		mListener = thiz;
		mRequestArgs =  rqArgs;
		mStartTime = TimeUtils.currentTimeMillis();
	}
	
	@Override
	public void run() {
		super.run();
		String url = mRequestArgs.getString("key_url");
		
		boolean isLongTask = mRequestArgs.getBoolean("key_long_task", false);
		
		
		if(url!=null){
			mTask = new NetworkRequestThread(mRequestArgs);
			
			if(mTask!=null){

				mListener.addRequestTask(url, NetworkTaskMonitor.this);
				
				Log.e("rk","NetworkTaskMonitor - > addTask "+url);
				
				mTask.start();
				
				while(true && !mCancelled){
					
					if(mTask.mComplete){
						Log.e("rk","NetworkTaskMonitor - > mTask.mComplete !!! break");
						break;
					}
					
					try{
						sleep(500);
					}catch(Exception e){
					}
					long currentCheckTime = TimeUtils.currentTimeMillis();
					
					// For example, a monitor built at t=0 that checks at t=10,500 ms while the
					// task is still running stops waiting and reports "700".
					if(!isLongTask && currentCheckTime - mStartTime > 10000L 
							&& !mTask.mComplete){//10秒超时
						Log.e("rk","NetworkTaskMonitor - > over time !!!!!!!!!!!!!!!");
						break;
					}
					
				}
				
				mListener.removeRequestTask(url);
				Log.e("rk","NetworkTaskMonitor - > removeTask "+url);
				Log.e("rk","NetworkTaskMonitor - > mTask.mComplete "+mTask.mComplete);
				// Error type 0 becomes status "999" with a JSON body whose message is "0", and
				// error type 1 becomes "200" with message "1". Error type -1 keeps whatever the
				// task stored.
				if(mTask.mComplete){
					if(mTask.getErrorType()==0){
						
						String[] dataReceived = new String[2];
						dataReceived[0] = "999";
						String errorJSON = "{\"code\":0,\"message\":\"" + mTask.getErrorType() + "\"}";
						dataReceived[1] = errorJSON;
						
						
						mTask.mResponseData.putStringArray("key_received_data", dataReceived);
					}else{
						if(mTask.getErrorType()!=-1){
							String[] dataReceived = new String[2];
							dataReceived[0] = "200";
							String errorJSON = "{\"code\":0,\"message\":\"" + mTask.getErrorType() + "\"}";
							dataReceived[1] = errorJSON;
							
							
							mTask.mResponseData.putStringArray("key_received_data", dataReceived);
						}
					}
					
				}else{
					String[] dataReceived = new String[2];
					dataReceived[0] = "700";
					String errorJSON = "{\"code\":0,\"message\":\"" + mTask.getErrorType() + "\"}";
					dataReceived[1] = errorJSON;
					
					
					mTask.mResponseData.putStringArray("key_received_data", dataReceived);
				}
				// Reached on every path once the URL is non-null, so each started request produces
				// exactly one response message.
				mListener.sendBundleMessage(mTask.mResponseData);
				
				mTask = null;
			
			}
		}
	}
	

	
	public final void cancel(){
		mCancelled = true;
		if(mTask!=null){
		}
	}
	

}
