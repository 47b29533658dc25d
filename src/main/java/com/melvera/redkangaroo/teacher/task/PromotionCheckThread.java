/*
 * Parses a JSON string off the calling thread and sends the empty message 126 to the handler when
 * the "promotion" object's time window contains the current time.
 */
package com.melvera.redkangaroo.teacher.task;

import android.os.Handler;
import android.util.Log;

import com.melvera.redkangaroo.teacher.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionCheckThread extends Thread {
	
	private final Handler handler;
	private final String json;
	
	public PromotionCheckThread(Handler handler,String json){
		this.handler = handler;
		this.json = json;
	}

	@Override
	public void run() {
		super.run();
		if(json!=null && json.length()>0){
			final long now = TimeUtils.currentTimeMillis();
			try{
				JSONObject objWithPromotion = new JSONObject(json);
				if(objWithPromotion.has("promotion")){
					JSONObject pm = objWithPromotion.getJSONObject("promotion");
					long bgn = pm.getLong("start_time");
					long validtime = pm.getLong("expire");
					// The window runs inclusively from start_time to start_time + expire, so
					// expire is a duration; with start 1000 and expire 500, any now from 1000 to
					// 1500 matches.
					if(now>=bgn && now<=validtime+bgn){
						this.handler.sendEmptyMessage(126);
					}
				}
			}catch(JSONException jse){
				// Malformed JSON or missing keys are only logged, and no message is sent.
				Log.e("rk","can not get hot keywords: "+jse.getMessage());
			}
		}
	}

}
