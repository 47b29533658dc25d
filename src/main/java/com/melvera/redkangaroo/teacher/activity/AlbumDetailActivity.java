/*
 * Shows one album's pictures in a grid and keeps the grid in step with server replies that arrive
 * as messages. onCreate reads the album id, title and description from the launching intent, binds
 * to the message service and wires up the buttons. loadAlbum clears the grid, shows the loading
 * view and sends a gallery-images request. Replies come back through AlbumDetailHandler, which
 * routes message 118 by its request code to parseAlbum, the picture or album result handlers, or
 * parseGalleryInfo, and reloads on messages 141, 174 and 175. The grid's adapter shares the
 * albumImages list, and each change to that list is followed by notifyDataSetChanged.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.AlbumAdapter;
import com.melvera.redkangaroo.teacher.api.ApiRequest;
import com.melvera.redkangaroo.teacher.model.Resource;
import com.melvera.redkangaroo.teacher.model.ResourceInfo;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDetailActivity extends BaseActivity implements View.OnClickListener {
    public static final String ACTIVITY_NAME = AlbumDetailActivity.class.getCanonicalName();
    /**
     * Message codes this screen registers when binding and unbinding; AlbumDetailHandler acts on
     * 118, 141, 174 and 175 and passes any other code to Handler.
     */
    private static final int[] MESSAGE_CODES = {
            141, 117, 118, 175, 174
    };
    
    /**
     * Request code for AddPictureActivity; onActivityResult reloads the album only for this code
     * together with RESULT_OK.
     */
    private static final int REQUEST_PICTURE = 1;
    
    //view
    private ImageButton backButton;
    private ImageButton editButton;
    private Button addButton;
    private ImageButton uploadButton;
    private GridView gridView;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private LinearLayout emptyView;
    private ViewStub loadingStub;
    private Button refreshButton;
    TextView titleView;
    TextView descriptionView;
    
    private AlbumAdapter adapter;
    
    private SharedPreferences prefs;
    /**
     * The list behind AlbumAdapter; it is cleared and refilled in place, and the adapter is
     * notified after each change.
     */
    final ArrayList<Resource> albumImages = new ArrayList<Resource>();
    
    //album info
    private String albumId = "";
    private String albumTitle = "";
    private String albumDescription = "";
    
    /**
     * Built with this screen's name and message codes; onDestroy passes the same pair when
     * unbinding.
     */
    private ServiceConnection serviceConnection = new MessengerConnection(
            AlbumDetailActivity.ACTIVITY_NAME, AlbumDetailActivity.MESSAGE_CODES);
    private AlbumDetailHandler handler;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.album_detail_layout);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        Intent intent = getIntent();
        if (intent != null) {
            albumId = intent.getStringExtra("key_id");
            albumTitle = intent.getStringExtra("key_title");
            albumDescription = intent.getStringExtra("key_description");
        }
        
        // The handler and messenger are created before binding, so replies from the service have a
        // target.
        handler = new AlbumDetailHandler(this);
        clientMessenger = new Messenger(handler);
        bindMessageService(serviceConnection);
        
        titleView = (TextView)this.findViewById(R.id.txt_title);
        titleView.setText(albumTitle);
        
        descriptionView = (TextView)this.findViewById(R.id.txt_description);
        descriptionView.setText(albumDescription);
        
        gridView = (GridView)this.findViewById(R.id.grid_view);
        adapter = new AlbumAdapter(this, albumImages);
        loadingStub = (ViewStub)this.findViewById(R.id.loading_stub);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AlbumItemClickListener(this));
        
        // loading_view can be absent until the stub is inflated; loadAlbum handles that null case.
        loadingView = (LinearLayout)this.findViewById(R.id.loading_view);
        errorView = (LinearLayout)this.findViewById(R.id.error_view);
        emptyView = (LinearLayout)this.findViewById(R.id.empty_view);
        
        refreshButton = (Button)this.findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);

        addButton = (Button)this.findViewById(R.id.action_add);
        addButton.setOnClickListener(this);

        uploadButton = (ImageButton)this.findViewById(R.id.action_upload);
        uploadButton.setOnClickListener(this);
        
        editButton = (ImageButton)this.findViewById(R.id.action_edit);
        editButton.setOnClickListener(this);
        
        backButton = (ImageButton)this.findViewById(R.id.action_back);
        backButton.setOnClickListener(this);
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMessageService(serviceConnection, AlbumDetailActivity.ACTIVITY_NAME,
                AlbumDetailActivity.MESSAGE_CODES);
    }

    /**
     * Resets the screen to a loading state and requests the album's images; the reply is handled
     * later through the handler, not by this call.
     */
    private final void loadAlbum() {
    	Log.d("rk","loadAlbum   aaa");
        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
        }
        
        if (emptyView != null && emptyView.getVisibility() != View.GONE) {
            emptyView.setVisibility(View.GONE);
        }
        
        // The first call inflates the stub, which shows the loading layout, and keeps its root;
        // later calls only make it visible again.
        if (loadingView == null) {
            if (loadingStub != null) {
                loadingView = (LinearLayout)loadingStub.inflate();
            }
        } else {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        // The grid is emptied before the request, so on a failed reply the error view shows over
        // an empty grid.
        albumImages.clear();
        if(adapter != null){
        	adapter.notifyDataSetChanged();
        }

        // The token is null if none was stored and is sent as it is.
        String token = prefs.getString("key_user_token", null);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", token);
        data.put("gid", albumId);
        sendBundle(ApiRequest.GALLERY_IMAGES.build(data));
    }
    
    /**
     * Ends in one of three states: the filled list (code 1 with at least one parsed image), the
     * empty view (code 1 with an images array that yields no Resource), or the error view (a null
     * bundle, a non-200 status, invalid JSON, code 0, another code, or code 1 without an images
     * key). For example, a body {"code":1,"images":[]} gives result true with no items, so the
     * empty view appears.
     */
    private final void parseAlbum(Bundle data) {

    	Log.d("rk","parseAlbum  1");
        boolean result = false;
        Resource resource = null;
        ArrayList<Resource> tempResources = new ArrayList<Resource>();
        if (data != null) {
        	Log.d("rk","parseAlbum 2");
            // value[0] is compared with "200" as the status and value[1] is parsed as the JSON
            // body.
            String[] value = data.getStringArray("key_received_data");
            if (value[0].equals("200") && JsonUtils.isValidJson(value[1])) {
                try {
                    JSONObject object = new JSONObject(value[1]);
                    int code = object.getInt("code");
                    switch (code) {
                    case 0:
                        result = false;
                        break;
                    case 1:
                    	if (object.has("images")) {
                    		Log.d("rk","parseAlbum 3");
                    		JSONArray GalleryArray = object.getJSONArray("images");
                    		int length = GalleryArray.length();
                    		for (int i = 0; i < length; ++i) {
                    			JSONObject json = GalleryArray.getJSONObject(i);
                    			resource = Resource.fromJson(json);
                    			// Entries for which Resource.fromJson returns null are skipped, so
                    			// the list can be shorter than the array.
                    			if(resource != null){
                    				resource.toString();
                    				tempResources.add(resource);
                    			}
                    		}
                    		result = true;
                    	}
                        break;
                    default:
                        result = false;
                        break;
                    }
                } catch (JSONException e) {
                    result = false;
                    Log.e("rk", "can not parse ebooks: " + e.getMessage());
                }
            } else {
                result = false;
            }
        }
        
        // The loading view is hidden in every case before one of the outcome views is chosen.
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }

        if(result){
        	// Only a non-empty result replaces the list; since loadAlbum already cleared it, the
        	// empty case leaves the grid blank under the empty view.
        	if(tempResources.size() > 0){
        		albumImages.clear();
        		albumImages.addAll(tempResources);
        		if(adapter != null){
        			adapter.notifyDataSetChanged();
        		}
        	}else{
        		if(emptyView != null && emptyView.getVisibility() != View.VISIBLE){
        			emptyView.setVisibility(View.VISIBLE);
        		}
        	}
        }else{
        	if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
        		errorView.setVisibility(View.VISIBLE);
        		// Focus moves to the refresh button so a key press can retry; this happens only
        		// when the error view was hidden before.
        		refreshButton.requestFocus();
        	}
        }
    
    }
    
    /**
     * A successful picture deletion reloads the whole album; any failed reply is dropped without
     * feedback.
     */
    private final void onPictureDeleteResult(Bundle data){
    	boolean result = false;
    	if (data != null) {
    		String[] value = data.getStringArray("key_received_data");
    		if (value[0].equals("200") && JsonUtils.isValidJson(value[1])) {
    			try {
    				JSONObject object = new JSONObject(value[1]);
    				int code = object.getInt("code");
    				switch (code) {
    				case 0:
    					result = false;
    					break;
    				case 1:
    					result = true;
    					break;
    				default:
    					result = false;
    					break;
    				}
    			} catch (Exception e) {
    				result = false;
    			}
    		}
    	}

    	if(result){
    		loadAlbum();
    	}
    }
    
    /**
     * Uses the same checks as onPictureDeleteResult: only status 200, valid JSON and code 1 reload
     * the album.
     */
    private final void onPictureUploadResult(Bundle data){
    	
    	boolean result = false;
    	if (data != null) {
    		String[] value = data.getStringArray("key_received_data");
    		if (value[0].equals("200") && JsonUtils.isValidJson(value[1])) {
    			try {
    				JSONObject object = new JSONObject(value[1]);
    				int code = object.getInt("code");
    				switch (code) {
    				case 0:
    					result = false;
    					break;
    				case 1:
    					result = true;
    					break;
    				default:
    					result = false;
    					break;
    				}
    			} catch (Exception error) {
    				result = false;
    			}
    		}
    	}

    	if(result){
    		loadAlbum();
    	}
    
    } 
    
    /**
     * On code 1 this screen closes; any other reply leaves it open and unchanged.
     */
    private final void onAlbumDeleteResult(Bundle data){
    	boolean result = false;
    	if (data != null) {
    		String[] value = data.getStringArray("key_received_data");
    		if (value[0].equals("200") && JsonUtils.isValidJson(value[1])) {
    			try {
    				JSONObject object = new JSONObject(value[1]);
    				int code = object.getInt("code");
    				switch (code) {
    				case 0:
    					result = false;
    					break;
    				case 1:
    					result = true;
    					break;
    				default:
    					result = false;
    					break;
    				}
    			} catch (Exception error) {
    				result = false;
    				Log.e("rk", "can not parse result: " + error.getMessage());
    			}
    		}
    	}

    	if(result){
    		this.finish();
    	}
    }
    
    /**
     * Updates only the two text views. The edit button passes on what they show.
     */
    private final void parseGalleryInfo(Bundle data){
    	boolean result = false;
    	ResourceInfo galleryResource = null;
    	if (data != null) {
    		String[] value = data.getStringArray("key_received_data");
    		if (value[0].equals("200") && JsonUtils.isValidJson(value[1])) {
    			try {
    				JSONObject object = new JSONObject(value[1]);
    				int code = object.getInt("code");
    				switch (code) {
    				case 0:
    					result = false;
    					break;
    				case 1:
    					result = true;
    					if (object.has("gallery")) {
    						JSONObject json = object.getJSONObject("gallery");
    						galleryResource = ResourceInfo.parseResourceFromJson(json);
    					}
    					break;
    				default:
    					result = false;
    					break;
    				}
    			} catch (Exception error) {
    				Log.e("rk", "can not parse result: " + error.getMessage());
    			}
    		}
    	}

    	// result can be true while galleryResource is null, when there is no gallery key or
    	// parsing throws after result was set, so both are checked before the views are touched.
    	if(result && galleryResource != null){
    		titleView.setText(galleryResource.name);
    		descriptionView.setText(galleryResource.description);
    	}

    
    }
    
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.action_back:
			this.finish();
			break;
		// Upload and add open the same picture screen with REQUEST_PICTURE, so either one reloads
		// the grid on RESULT_OK.
		case R.id.action_upload:{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(AlbumDetailActivity.this, AddPictureActivity.class);
			intent.putExtra("key_id", albumId);
			startActivityForResult(intent, REQUEST_PICTURE);
			break;
		}
		// The editor gets the title and description currently shown, which parseGalleryInfo may
		// have changed since launch; it is started without a request code, so onActivityResult
		// never sees its outcome.
		case R.id.action_edit:{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(AlbumDetailActivity.this, AlbumEditActivity.class);
			intent.putExtra("key_id", albumId);
			intent.putExtra("key_title", titleView.getText().toString());
			intent.putExtra("key_description", descriptionView.getText().toString());
			startActivity(intent);
			break;
		}
		case R.id.action_refresh:
			 loadAlbum();
			break;
		case R.id.action_add:{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(AlbumDetailActivity.this, AddPictureActivity.class);	
			intent.putExtra("key_id", albumId);
			startActivityForResult(intent, REQUEST_PICTURE);
			break;
		}
		default:
			break;
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picture screen, leave the grid
        // unchanged.
        switch (requestCode) {
        case REQUEST_PICTURE:
            if (resultCode == Activity.RESULT_OK) {
            	loadAlbum();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Holds the activity weakly so queued messages do not keep a destroyed screen alive; messages
     * that arrive after it is collected are dropped.
     */
    private static final class AlbumDetailHandler extends Handler {
        private final WeakReference<AlbumDetailActivity> activityRef;
        
        public AlbumDetailHandler(AlbumDetailActivity activity) {
            this.activityRef = new WeakReference<AlbumDetailActivity>(activity);
        }
        
        /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            final AlbumDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            final Bundle data = msg.getData();
            // A missing bundle yields request code 0, which matches no branch of message 118.
            final int requestCode = data == null ? 0 : data.getInt("key_request_code");
            switch (msg.what) {
            // Message 141 is what triggers loading; neither onCreate nor onResume calls loadAlbum
            // itself.
            case 141:
                //load the album
                activity.loadAlbum();
                break;

            // Message 118 carries replies to earlier requests; the request code picks the handler
            // method, and unlisted codes are ignored.
            case 118:{
            	Log.d("rk","requestCode ==  " + requestCode);
            	if(requestCode == 1304){
            		activity.parseAlbum(data);
            	}else if(requestCode == 1307){
            		activity.onPictureDeleteResult(data);
            	}else if(requestCode == 1309){
            		activity.onPictureUploadResult(data);
            	}else if(requestCode == 1302){
            		activity.onAlbumDeleteResult(data);
            	}else if(requestCode == 1301){
            		activity.parseGalleryInfo(data);
            	}
                break;
            }

            // Messages 174 and 175 both reload the album from scratch.
            case 174:{
            	Log.d("rk","album MSG_PIC_DATA_CHANGED");
                activity.loadAlbum();
                break;
            }
            
            case 175:{
            	activity.loadAlbum();
            	break;
            }
            
            default:
                super.handleMessage(msg);   
            }
           
        }
    }

}
