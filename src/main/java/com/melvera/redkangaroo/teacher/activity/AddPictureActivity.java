/*
 * Lets a user fill up to four picture slots and upload the chosen images to a group, keeping each
 * slot's file URI in imagePaths. Tapping a slot opens the system image picker, and the picked
 * image goes through the crop activity; the cropped bitmap is written as JPEG to a per-slot file,
 * while a camera capture started from the source chooser result is recompressed in place. Either
 * way the slot then points at a file URI, the image loader caches for that URI are evicted, and
 * the image is redisplayed. Upload builds a request from the filled slots and sends it through the
 * message service bound in onCreate. The reply arrives on ActivityHandler, which parses it,
 * resends once on a socket failure and closes the screen on success. selectedSlot is shared state
 * that must be set before any picker, camera or crop result arrives, because every result handler
 * reads it to choose the file name and the slot.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.UploadRequestBuilder;
import com.melvera.redkangaroo.teacher.model.UploadFile;
import com.melvera.redkangaroo.teacher.util.BitmapCompressor;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.view.RedKangarooImageView;
import com.dd.processbutton.iml.ActionProcessButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AddPictureActivity extends BaseActivity implements View.OnClickListener 
{
	/**
	 * Used as the tag when registering and unregistering with the message service, so both calls
	 * name the same client.
	 */
	public static final String CLASS_NAME = AddPictureActivity.class.getCanonicalName();
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, and the two
	 * crop codes are handled the same way.
	 */
	private static final int REQUEST_CHOOSE_SOURCE = 1;
	private static final int REQUEST_CAPTURE_IMAGE = 2;
	private static final int REQUEST_CROP_LEGACY = 4;
	private static final int REQUEST_CROP = 5;
	private static final int REQUEST_PICK_IMAGE = 6;
	private static final int REQUEST_PICK_DOCUMENT = 7;
	/**
	 * What codes passed to the service connection at bind time and again at unbind; of these, the
	 * handler below acts on 102 and 118.
	 */
	private static final int[] MESSAGE_WHAT_CODES = {
			141, 117, 118, 102, 103
		};
	/**
	 * Group id from the launching intent's key_id extra, sent as gid with every upload; it stays
	 * null when the extra is absent.
	 */
	private String groupId;
	/**
	 * The per-slot file name is this prefix, the slot number and .jpg, so slot 3 gives
	 * activity_pic_3.jpg and a new pick for a slot overwrites the same file.
	 */
	private String filePrefix = "activity_pic_"; //$NON-NLS-1$
	/**
	 * Index i holds the file URI string for slot i+1; entries start null and become empty after a
	 * delete, and TextUtils.isEmpty treats both as an empty slot.
	 */
	private final String[] imagePaths = new String[4];
	
	/**
	 * Holds 1 to 4 once a slot is tapped; while it is 0, the result handlers' switches match no
	 * case and assign nothing.
	 */
	private int selectedSlot = 0;
	/**
	 * Limits the socket-failure resend in parseUploadResult to one per upload tap; onClick clears
	 * it before each send.
	 */
	private boolean uploadRetried = false;
	private ActivityHandler handler;
	private ServiceConnection serviceConnection = new MessengerConnection( 
			CLASS_NAME, 
			MESSAGE_WHAT_CODES);
	private RedKangarooImageView image1View;
	private ImageButton delete1Button;
	private RedKangarooImageView image2View;
	private ImageButton delete2Button;
	private RedKangarooImageView image3View;
	private ImageButton delete3Button;
	private RedKangarooImageView image4View;
	private ImageButton delete4Button;
	private BitmapFactory.Options decodeOptions;
	private DisplayImageOptions imageOptions;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private ActionProcessButton uploadButton;
	private Button cancelButton;
	private Animation shakeAnimation;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_pictures);
		final Intent intent = getIntent();
		if(intent!=null)
		{
			groupId = intent.getStringExtra( "key_id" ); //$NON-NLS-1$
		}
		// The handler receives service replies, and clientMessenger wraps it; both exist before
		// bindMessageService is called.
		handler = new ActivityHandler(this);
		clientMessenger = new Messenger(
				handler);
		bindMessageService(serviceConnection);
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		cancelButton = (Button)findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);
		// These options reach the image loader through decodingOptions; inPurgeable and
		// inInputShareable let decoded pixel memory be reclaimed and rebuilt from the input.
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPurgeable = true;
		decodeOptions.inInputShareable = true;
		decodeOptions.inSampleSize = 8;
		// Thumbnails use RGB_565, at two bytes per pixel instead of four, skip the memory cache,
		// use the disk cache and honour EXIF orientation; cached entries are keyed by the file
		// URI, which is why result handlers evict that key before redisplaying a rewritten file.
		imageOptions = new DisplayImageOptions.Builder()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheInMemory(false)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .decodingOptions(decodeOptions)
        .build();
		// Each slot pairs an image view, which opens the picker, with a delete button that clears
		// the slot.
		image1View = (RedKangarooImageView)findViewById(R.id.action_image1);
		image1View.setOnClickListener(this);
		delete1Button = (ImageButton)findViewById(R.id.action_delete1);
		delete1Button.setOnClickListener(this);
		image2View = (RedKangarooImageView)findViewById(R.id.action_image2);
		image2View.setOnClickListener(this);
		delete2Button = (ImageButton)findViewById(R.id.action_delete2);
		delete2Button.setOnClickListener(this);
		image3View = (RedKangarooImageView)findViewById(R.id.action_image3);
		image3View.setOnClickListener(this);
		delete3Button = (ImageButton)findViewById(R.id.action_delete3);
		delete3Button.setOnClickListener(this);
		image4View = (RedKangarooImageView)findViewById(R.id.action_image4);
		image4View.setOnClickListener(this);
		delete4Button = (ImageButton)findViewById(R.id.action_delete4);
		delete4Button.setOnClickListener(this);
		uploadButton = (ActionProcessButton) findViewById(R.id.action_upload);
		uploadButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unbinds with the same connection, tag and what codes used when registering.
		unbindMessageService(serviceConnection, CLASS_NAME, MESSAGE_WHAT_CODES);
	}
	
	
	/**
	 * Slot taps record the slot number before opening the picker, so later results land in that
	 * slot.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) 
		{
		case R.id.action_cancel:
			finish();
			break;
		case R.id.action_image1:
			selectedSlot = 1;
			openImagePicker();
			break;
		case R.id.action_delete1:
			// The empty string marks the slot as empty for upload; the file on disk is left in
			// place.
			imagePaths[0] = "";
			image1View.setImageDrawable(getResources().getDrawable(R.drawable.add_button));
			delete1Button.setVisibility(View.GONE);
			break;
		case R.id.action_image2:
			selectedSlot = 2;
			openImagePicker();
			break;
		case R.id.action_delete2:
			imagePaths[1] = "";
			image2View.setImageDrawable(getResources().getDrawable(R.drawable.add_button));
			delete2Button.setVisibility(View.GONE);
			break;
		case R.id.action_image3:
			selectedSlot = 3;
			openImagePicker();
			break;
		case R.id.action_delete3:
			imagePaths[2] = "";
			image3View.setImageDrawable(getResources().getDrawable(R.drawable.add_button));
			delete3Button.setVisibility(View.GONE);
			break;
		case R.id.action_image4:
			selectedSlot = 4;
			openImagePicker();
			break;
		case R.id.action_delete4:
			imagePaths[3] = "";
			image4View.setImageDrawable(getResources().getDrawable(R.drawable.add_button));
			delete4Button.setVisibility(View.GONE);
			break;
		case R.id.action_upload:
			// Scans for at least one filled slot; with none, a toast is shown, the first slot
			// shakes and no request is sent.
			boolean empty = true;
			for(String path : imagePaths)
			{
				if(!TextUtils.isEmpty(path))
				{
					empty = false;
					break;
				}
			}
			if(empty)
			{
				Toast.makeText(this, R.string.choose_upload_images, Toast.LENGTH_SHORT).show();
				image1View.startAnimation(shakeAnimation);
				break;
			}
			// A fresh tap re-arms the single resend.
			uploadRetried = false;
			uploadFiles();
		}
		return;
	}
	
	/**
	 * Needs a stored user token; without one it returns without sending or touching the button.
	 * The request carries token and gid, plus one images[] JPEG part for each filled slot in slot
	 * order.
	 */
	private void uploadFiles()
	{
		Log.d( "rk", "uploadFiles"); //$NON-NLS-1$
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String token = prefs.getString( "key_user_token", null); //$NON-NLS-1$
		if( token != null )
		{
			final HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("token", token); //$NON-NLS-1$
			dataMap.put("gid", groupId); //$NON-NLS-1$
			final ArrayList<UploadFile> fileList = new ArrayList<UploadFile>();
			for(String path : imagePaths)
			{
				if(!TextUtils.isEmpty(path))
				{
					final UploadFile data = new UploadFile();
			        data.fieldName = "images[]"; //$NON-NLS-1$
			        data.contentType = "image/jpeg"; //$NON-NLS-1$
			        data.path = URI.create(path).getPath();
			        Log.e( "rk", "filepath: " + data.path); //$NON-NLS-1$ //$NON-NLS-2$
			        fileList.add( data );
				}
			}
			sendBundle(UploadRequestBuilder.build(
					dataMap, 
					fileList));
			// The button stays disabled at progress 50 until parseUploadResult reports an outcome,
			// so it can't be tapped again in the meantime.
			if ( uploadButton != null )
			{
				if( uploadButton.isEnabled() )
				{
					uploadButton.setEnabled( false );
				}
				uploadButton.setProgress( 50 );
			}
		}
	}
	
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	  {
	    super.onActivityResult(requestCode, resultCode, intent);
		switch( requestCode )
		{
		// Only a RESULT_OK from the source chooser acts: key_mode 0 starts the camera, 1 opens the
		// picker, and any other value does nothing.
		case REQUEST_CHOOSE_SOURCE:
			if( resultCode == RESULT_OK )
			{
				final int mode = intent.getIntExtra("key_mode", -1); //$NON-NLS-1$
				if( mode == 0 ) // take a photo
				{
					final Intent captureIntent = new Intent( "android.media.action.IMAGE_CAPTURE" ); //$NON-NLS-1$
					// The camera writes straight into the slot's file. Any old file is deleted
					// first, and its memory and disk cache entries, keyed by the same file URI
					// string, are removed so the new photo is not served from cache.
					final String fileName = filePrefix + selectedSlot + ".jpg"; //$NON-NLS-1$
					final File imageFile = new File(JsonUtils.getImageDirectory(this), fileName);
					if( imageFile.exists() )
					{
						Log.d("rk", "imageFile.delete(); "); //$NON-NLS-1$ //$NON-NLS-2$
						imageFile.delete();
						MemoryCacheUtils.removeFromCache( Uri.fromFile(imageFile).toString(), ImageLoader.getInstance().getMemoryCache() );
						DiskCacheUtils.removeFromCache( Uri.fromFile(imageFile).toString(), ImageLoader.getInstance().getDiskCache() );
					}
					captureIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File(JsonUtils.getImageDirectory(this), fileName )));
					startActivityForResult(captureIntent, REQUEST_CAPTURE_IMAGE);
				}
				else if( mode == 1) // pick an existing image
				{
					openImagePicker();
				}
			}
			break;
		// A capture leaves the full-size image in the slot file; updatePictureFromFile
		// recompresses it and fills the slot.
		case REQUEST_CAPTURE_IMAGE:
			if(resultCode == RESULT_OK)
			{
				updatePictureFromFile();
			}
			break;
		// Both crop variants return the bitmap inline as the data extra, so they share the same
		// save path.
		case REQUEST_CROP_LEGACY:
			if (resultCode == RESULT_OK) 
			{
				if (intent != null) 
				{
					savePictureFromIntent( intent ); 
				}
			}
			break;
		case REQUEST_CROP:
			if (resultCode == RESULT_OK) 
			{
				if (intent != null) 
				{
					savePictureFromIntent( intent ); 
				}
			}
			break;
		// The pre-KitKat picker result URI goes straight to the crop activity without path
		// resolution.
		case REQUEST_PICK_IMAGE:
			if(resultCode == RESULT_OK)
			{
				final Uri imageSource = intent.getData();
				cropImage( imageSource );
			}
			break;
		case REQUEST_PICK_DOCUMENT:
			if(resultCode == RESULT_OK)
			{
				final Uri documentUri = intent.getData();
				// The document URI is resolved to a filesystem path and rewrapped as a file URI
				// before cropping; when no path is found the document URI is cropped directly.
				final String realPath = getRealPathFromUri(this, documentUri );
				Uri imageSource = realPath != null ? Uri.parse( "file:///" + realPath ) : documentUri;
				cropImage( imageSource );
			}
			break;
		}
	}
	
	/**
	 * On KitKat and above it uses the document picker under REQUEST_PICK_DOCUMENT, whose result is
	 * resolved to a file path before cropping; lower versions use REQUEST_PICK_IMAGE.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private final void openImagePicker()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		    intent.addCategory(Intent.CATEGORY_OPENABLE);
		    intent.setType("image/*");
		    startActivityForResult( intent, REQUEST_PICK_DOCUMENT);
		}
		else
		{
			// generic content picker before KitKat
			final Intent pickIntent = new Intent (Intent.ACTION_GET_CONTENT);
			pickIntent.addCategory ( Intent.CATEGORY_OPENABLE );
			pickIntent.setType ("image/*");
			startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
		}
	}
	
	/**
	 * Both branches ask the system crop activity for a square 320 by 320 crop returned as inline
	 * data. The KitKat branch also asks for scaling, JPEG output and no face detection, and the
	 * older one asks to scale small images up. Their different request codes lead to the same
	 * handling.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private final void cropImage( Uri uri )
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Log.e("aa", " cropPhoto for KK "); //$NON-NLS-1$ //$NON-NLS-2$
			final Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 320);
			intent.putExtra("outputY", 320);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			startActivityForResult(intent, REQUEST_CROP);
		}
		else
		{
			Log.e("aa", " cropPhoto for < KK "); //$NON-NLS-1$ //$NON-NLS-2$
			final Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 320);
			intent.putExtra("outputY", 320);
			intent.putExtra("return-data", true);
			intent.putExtra("scaleUpIfNeeded", true);
			startActivityForResult(intent, REQUEST_CROP_LEGACY);
		}
	}

	/**
	 * Writes the crop's inline bitmap as JPEG at quality 90 to the selected slot's file,
	 * overwriting any earlier pick, then inserts it into the system media store. With no extras or
	 * no data bitmap nothing changes. A failed open, write or media insert logs and returns, so
	 * the slot's stored path is left as it was.
	 */
	private final void savePictureFromIntent( Intent intent )
	{
		final String fileName = filePrefix + selectedSlot + ".jpg"; //$NON-NLS-1$
		final Bundle extras = intent.getExtras();
		if (extras != null)
		{
			final Bitmap image = extras.getParcelable("data"); //$NON-NLS-1$
			if (image == null)
			{
				return;
			}
			final File photo = new File( JsonUtils.getImageDirectory(this), fileName );
			final String filePath = photo.getPath();
			try
			{
				final OutputStream  out = new FileOutputStream( photo );
				try
				{
					image.compress(Bitmap.CompressFormat.JPEG, 90, out);
				    out.flush();
				}
				finally
				{
				    out.close();
				}
				MediaStore.Images.Media.insertImage(getContentResolver(), photo.getAbsolutePath(), photo.getName(), photo.getName());
			}
			catch (FileNotFoundException e)
			{
				Log.e("aa", "can not save " + fileName ); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			catch (IOException e)
			{
				Log.e("aa", "can not save " + fileName ); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			// This existence check only logs; the slot is updated either way.
			if(photo.exists() && photo.isFile())
			{
				Log.e("aa", " find " + fileName ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				Log.e("aa", "can not find " + fileName ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Log.d("rk", "updatePicture() mChosen= " + selectedSlot); //$NON-NLS-1$ //$NON-NLS-2$
			switch(selectedSlot)
			{
			case 1:
				if(!filePath.equals(""))
				{
					imagePaths[0] = Uri.parse("file://" + filePath ).toString(); //$NON-NLS-1$
					MemoryCacheUtils.removeFromCache( imagePaths[0], imageLoader.getMemoryCache() );
					DiskCacheUtils.removeFromCache( imagePaths[0], imageLoader.getDiskCache() );
					imageLoader.displayImage(imagePaths[0], image1View, imageOptions);
				}
				delete1Button.setVisibility( View.VISIBLE );
				break;
			case 2:
				if(!filePath.equals(""))
				{
					imagePaths[1] = Uri.parse("file://" + filePath ).toString(); //$NON-NLS-1$
					MemoryCacheUtils.removeFromCache( imagePaths[1], imageLoader.getMemoryCache() );
					DiskCacheUtils.removeFromCache( imagePaths[1], imageLoader.getDiskCache() );
					imageLoader.displayImage(imagePaths[1], image2View, imageOptions);
				}
				delete2Button.setVisibility( View.VISIBLE );
				break;
			case 3:
				if(!filePath.equals(""))
				{
					imagePaths[2] = Uri.parse("file://" + filePath ).toString(); //$NON-NLS-1$
					MemoryCacheUtils.removeFromCache( imagePaths[2], imageLoader.getMemoryCache() );
					DiskCacheUtils.removeFromCache( imagePaths[2], imageLoader.getDiskCache() );
					imageLoader.displayImage(imagePaths[2], image3View, imageOptions);
				}
				delete3Button.setVisibility( View.VISIBLE );
				break;
			case 4:
				// The delete button is shown before the path check here but after it in the other
				// cases; the outcome is the same.
				delete4Button.setVisibility( View.VISIBLE );
				if(!filePath.equals(""))
				{
					imagePaths[3] = Uri.parse("file://" + filePath ).toString(); //$NON-NLS-1$
					MemoryCacheUtils.removeFromCache( imagePaths[3], imageLoader.getMemoryCache() );
					DiskCacheUtils.removeFromCache( imagePaths[3], imageLoader.getDiskCache() );
					imageLoader.displayImage(imagePaths[3], image4View, imageOptions);
				}
				break;
			}
		}
	}
	
	/**
	 * Recompresses the camera's file in place. BitmapCompressor fills the byte stream, and those
	 * bytes replace the file only when it returns a bitmap, which is then recycled.
	 */
	private final void updatePictureFromFile()
	{
		final String fileName = filePrefix + selectedSlot + ".jpg"; //$NON-NLS-1$
		File photo = null;
		String filePath = ""; //$NON-NLS-1$
		Log.d("rk", "updatePicture() " + fileName); //$NON-NLS-1$ //$NON-NLS-2$
		try
		{
			// filePath is set before compressing, so if compression or the write fails with an
			// IOException, the slot still points at the file the camera wrote.
			photo = new File(JsonUtils.getImageDirectory(this), fileName );
			filePath = photo.getPath();
			final ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			final Bitmap bitmap = BitmapCompressor.compressImage(
					photo.getAbsolutePath(), 
					arrayOutputStream );
			if( bitmap != null )
			{
				final FileOutputStream fos = new FileOutputStream( photo ); 
				try
				{
					fos.write(arrayOutputStream.toByteArray());
				}
				finally
				{
					fos.close();
				}
			    Log.d(
			    		"rk", //$NON-NLS-1$
			    		"CreateTripItemActivity -> updatePicture, save image to " + photo.getAbsolutePath()); //$NON-NLS-1$
			    if( !bitmap.isRecycled() )
			    {
			    	bitmap.recycle();
			    }
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e( "rk", "can not open file " + fileName , e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (IOException e)
		{
			Log.e( "rk", "can not save image file", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		Log.d("rk", "updatePicture() mChosen= " + selectedSlot); //$NON-NLS-1$ //$NON-NLS-2$
		// Same slot update as in savePictureFromIntent, chosen by selectedSlot.
		switch( selectedSlot )
		{
		case 1:
			if(!filePath.equals(""))
			{
				imagePaths[0] = Uri.parse("file://" + filePath ).toString(); //$NON-NLS-1$
				MemoryCacheUtils.removeFromCache( imagePaths[0], imageLoader.getMemoryCache() );
				DiskCacheUtils.removeFromCache( imagePaths[0], imageLoader.getDiskCache() );
				imageLoader.displayImage(imagePaths[0], image1View, imageOptions);
			}
			delete1Button.setVisibility( View.VISIBLE );
			break;
		case 2:
			if(!filePath.equals(""))
			{
				imagePaths[1] = Uri.parse("file://" + filePath ).toString(); //$NON-NLS-1$
				MemoryCacheUtils.removeFromCache( imagePaths[1], imageLoader.getMemoryCache() );
				DiskCacheUtils.removeFromCache( imagePaths[1], imageLoader.getDiskCache() );
				imageLoader.displayImage(imagePaths[1], image2View, imageOptions);
			}
			delete2Button.setVisibility( View.VISIBLE );
			break;
		case 3:
			if(!filePath.equals(""))
			{
				imagePaths[2] = Uri.parse("file://" + filePath ).toString(); //$NON-NLS-1$
				MemoryCacheUtils.removeFromCache( imagePaths[2], imageLoader.getMemoryCache() );
				DiskCacheUtils.removeFromCache( imagePaths[2], imageLoader.getDiskCache() );
				imageLoader.displayImage(imagePaths[2], image3View, imageOptions);
			}
			delete3Button.setVisibility( View.VISIBLE );
			break;
		case 4:
			delete4Button.setVisibility( View.VISIBLE );
			if(!filePath.equals(""))
			{
				imagePaths[3] = Uri.parse("file://" + filePath ).toString(); //$NON-NLS-1$
				MemoryCacheUtils.removeFromCache( imagePaths[3], imageLoader.getMemoryCache() );
				DiskCacheUtils.removeFromCache( imagePaths[3], imageLoader.getDiskCache() );
				imageLoader.displayImage(imagePaths[3], image4View, imageOptions);
			}
			break;
		}
		
	}

	/**
	 * Reads key_received_data as a status followed by a body. Success needs status 200, a valid
	 * JSON body and code 1; code 0, any other code, invalid JSON and other statuses all count as
	 * failure. Status 999 triggers one resend and returns without a toast, so the button stays
	 * disabled at 50; a second 999 in the same attempt is treated as a failure.
	 */
	private final void parseUploadResult(Bundle data)
	{
		boolean postResult = false;
		if(data!=null)
		{
			final String[] dataArray = data.getStringArray( "key_received_data" ); //$NON-NLS-1$
			Log.d( "rk", "parseUpload" + dataArray[0]); //$NON-NLS-1$ //$NON-NLS-2$
			if( dataArray[0].equals( "200" )) //$NON-NLS-1$
			{
				if( JsonUtils.isValidJson(dataArray[1]) )
				{
					try
					{
						int code = new JSONObject( dataArray[1] ).getInt( "code" ); //$NON-NLS-1$
						// the server reports a successful upload with code 1
						switch( code )
						{
						case 1:
							postResult = true;
							break;
						case 0: 
							break;
						}
							
					}
					catch( Exception e )
					{
						Log.e("rk", "can not parse send comment: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			else if( dataArray[0].equals( "999" ) ) //$NON-NLS-1$
			{
				Log.d( "rk", "STATUS_CODE_BAD_SOCKET"); //$NON-NLS-1$ //$NON-NLS-2$
				if( !uploadRetried )
				{
					uploadRetried = true;
					uploadFiles();
					return;
				}
			}
		}
		// On success the caller gets RESULT_OK and the screen closes; on failure the button is
		// reset to zero progress and re-enabled so the user can try again.
		if( postResult )
		{
			Toast.makeText(
					this, 
					R.string.upload_success, 
					Toast.LENGTH_SHORT ).show();
			if( uploadButton != null )
			{
				uploadButton.setProgress( 100 );
			}
			setResult( RESULT_OK );
			finish();
		}
		else
		{
			Toast.makeText(
					this, 
					R.string.upload_failed, 
					Toast.LENGTH_SHORT ).show();
			if( uploadButton != null )
			{
				uploadButton.setProgress( 0 );
				uploadButton.setEnabled( true );
			}
		}
	}
	
	/**
	 * Holds the activity weakly so queued replies don't keep a destroyed activity alive; messages
	 * that arrive after it has been collected are dropped.
	 */
	private static final class ActivityHandler extends Handler
	{
		private final WeakReference<AddPictureActivity> activityRef;
		
		public ActivityHandler(AddPictureActivity activity)
		{
			activityRef = new WeakReference<AddPictureActivity>( activity );
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			final AddPictureActivity activity = activityRef.get();
			if (activity != null)
			{
				final Bundle data = msg.getData();
				final int request = data.getInt( "key_request_code" ); //$NON-NLS-1$
				// What 102 closes the screen whatever the request code; 118 is passed on only when
				// the request code is 1305.
				switch ( msg.what )
				{
				case 102:
					activity.finish();
					break;
				case 118:
					// reply to the image upload request
					if( request == 1305 )
					{
						activity.parseUploadResult( data );
					}
					break;
				}
			}
		}
	}

	/**
	 * Turns a picked URI into a filesystem path, or null when it can't. Document URIs are handled
	 * by provider: an external storage ID such as primary:DCIM/a.jpg becomes the external storage
	 * directory plus /DCIM/a.jpg, and a non-primary volume gives null. Plain content URIs are
	 * queried for their _data column, file URIs yield their path, and any other scheme gives null.
	 */
	@SuppressLint("NewApi")
	public static String getRealPathFromUri(Context context, Uri contentUri) {
	    String result = null;

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, contentUri))
	    {
	        if (isExternalStorageDocument(contentUri)){
	            final String docId = DocumentsContract.getDocumentId(contentUri);
	            final String[] split = docId.split(":");
	            final String type = split[0];

	            if ("primary".equalsIgnoreCase(type)) {
	                result = Environment.getExternalStorageDirectory() + "/" + split[1];
	            }

	        }else if (isDownloadsDocument(contentUri)) {
	            final String id = DocumentsContract.getDocumentId(contentUri);
	            // The downloads document ID is parsed as a number; a non-numeric ID makes
	            // Long.valueOf throw NumberFormatException, which leaves the result null.
	            try {
	                final Uri uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue());

	                result = queryDataColumn(context, uri, null, null);
	            } catch (NumberFormatException e) {
	                result = null;
	            }

	        }else if (isMediaDocument(contentUri)) {
	            final String docId = DocumentsContract.getDocumentId(contentUri);
	            final String[] split = docId.split(":");
	            final String type = split[0];

	            Uri mediaUri = null;
	            if ("image".equals(type)) {
	                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	            } else if ("video".equals(type)) {
	                mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	            } else if ("audio".equals(type)) {
	                mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	            }

	            // For an ID such as image:42, the part after the colon is the row id, so the
	            // images table is filtered to _id 42.
	            final String selection = "_id=?";
	            final String[] selectionArgs = new String[] {
	                    split[1]
	            };
	            result = queryDataColumn(context, mediaUri, selection, selectionArgs);
	        }
	    }
	    else if ("content".equalsIgnoreCase(contentUri.getScheme()))
	    {
	        if (isGooglePhotosUri(contentUri)){
	            // For this authority the last path segment is returned as the path, without any
	            // query.
	            result = contentUri.getLastPathSegment();
	        }else
	        {
	            result = queryDataColumn(context, contentUri, null, null);
	        }
	    }else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
	        result = contentUri.getPath();
	    }

	    return result;
	}

	/**
	 * Returns the _data column of the first matching row, or null when the query gives no cursor
	 * or no rows. The cursor is closed in every case, even after an exception, and
	 * getColumnIndexOrThrow throws if the provider lacks the column.
	 */
	public static String queryDataColumn(Context context, Uri contentUri, String selection, String[] selectionArgs) {
	    Cursor cursor = null;
	    final String column = "_data";
	    final String[] projection = {
	            column
	    };

	    try {
	        cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs,
	                null);
	        if (cursor != null && cursor.moveToFirst()) {
	            final int column_index = cursor.getColumnIndexOrThrow(column);
	            return cursor.getString(column_index);
	        }
	    } finally {
	        if (cursor != null)
	            cursor.close();
	    }
	    return null;
	}

	/**
	 * Each of these tests compares only the URI's authority with a fixed provider name.
	 */
	public static boolean isExternalStorageDocument(Uri uri) {
	    return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isDownloadsDocument(Uri uri) {
	    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	public static boolean isMediaDocument(Uri uri) {
	    return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	private static boolean isGooglePhotosUri(Uri uri) {
	    return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}
}
