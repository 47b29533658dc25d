/*
 * Edits one courseware page, with a title, body text, an image gallery and at most one audio and
 * one video attachment, all held on the inherited mPage. initPage copies a loaded page into mPage
 * and the widgets, and only then sets mInited so the text watchers begin marking mChanged; getPage
 * copies the edited text and image list back. The gallery adapter shares the mImages list, so
 * every change to that list is followed by notifyDataSetChanged. Replacing or deleting a local
 * attachment removes its file under mPage.folder on a DeleteFileThread.
 */
package com.melvera.redkangaroo.teacher.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.ImageGalleryAdapter;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.task.DeleteFileThread;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;
import java.util.ArrayList;

public class ContentPageLayout extends PageLayout {
    private EditText mPageTitle;
    private EditText mPageContent;
    public Gallery mImageGallery;
    public ImageButton mActionAddAudio;
    public ImageButton mActionAddVideo;
    public ImageButton mActionAddImage;

    private ImageButton mActionDeleteAudio;
    private ImageButton mActionDeleteVideo;

    private TextView mAudioName;
    private TextView mVideoName;

    /**
     * The same list object is given to the adapter, so it is changed in place and never
     * reassigned.
     */
    public final ArrayList<String> mImages = new ArrayList<String>();
    /**
     * False during initPage, so the setText calls there do not count as user edits.
     */
    boolean mInited = false;
    public final ImageGalleryAdapter mGalleryAdapter;

    public ContentPageLayout(Context context) {
        super(context);
        // mPage must already exist from the PageLayout constructor, since its template is set
        // before the adapter receives it.
        mTemplate = 1;
        mPage.template = 1;
        mGalleryAdapter = new ImageGalleryAdapter(context, mPage, mImages);
    }

    public ContentPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTemplate = 1;
        mPage.template = 1;
        mGalleryAdapter = new ImageGalleryAdapter(context, mPage, mImages);
    }

    public ContentPageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTemplate = 1;
        mPage.template = 1;
        mGalleryAdapter = new ImageGalleryAdapter(context, mPage, mImages);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPageTitle = (EditText) findViewById(R.id.page_title);
        // Edits mark the page changed only after initPage has finished; the before and after
        // callbacks are not needed.
        mPageTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mInited) {
                    mChanged = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mPageContent = (EditText) findViewById(R.id.page_content);
        mPageContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mInited) {
                    mChanged = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mImageGallery = (Gallery) findViewById(R.id.image_gallery);
        mImageGallery.setAdapter(mGalleryAdapter);

        mActionAddImage = (ImageButton) findViewById(R.id.action_add_image);
        mActionAddAudio = (ImageButton) findViewById(R.id.action_add_audio);
        mActionDeleteAudio = (ImageButton) findViewById(R.id.action_delete_audio);
        // Only the two delete buttons are wired to this view's onClick; the add buttons are public
        // and get no listener here.
        mActionDeleteAudio.setOnClickListener(this);
        mAudioName = (TextView) findViewById(R.id.audio_name);
        mActionAddVideo = (ImageButton) findViewById(R.id.action_add_video);
        mActionDeleteVideo = (ImageButton) findViewById(R.id.action_delete_video);
        mActionDeleteVideo.setOnClickListener(this);
        mVideoName = (TextView) findViewById(R.id.video_name);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Deleting resets the audio UI to the empty state and marks the page changed even if
            // no audio was set.
            case R.id.action_delete_audio: {
                mChanged = true;
                if (mActionDeleteAudio != null && mActionDeleteAudio.getVisibility() != View.GONE) {
                    mActionDeleteAudio.setVisibility(View.GONE);
                }
                if (mActionAddAudio != null) {
                    mActionAddAudio.setImageResource(R.drawable.ic_audio_add);
                }

                if (mAudioName != null) {
                    mAudioName.setText(null);
                }
                // Values starting with "http" are only dropped from the page. Any other value is
                // taken as a file name under mPage.folder and deleted on a background thread before audio
                // is cleared.
                if (mPage.audio != null && !mPage.audio.startsWith("http")) {
                    File file = new File(mPage.folder, JsonUtils.getFileName(mPage.audio));
                    new DeleteFileThread(file).start();
                }
                mPage.audio = null;
            }
            break;
            case R.id.action_delete_video: {
                mChanged = true;
                if (mActionDeleteVideo != null && mActionDeleteVideo.getVisibility() != View.GONE) {
                    mActionDeleteVideo.setVisibility(View.GONE);
                }
                if (mActionAddVideo != null) {
                    mActionAddVideo.setImageResource(R.drawable.ic_video_add);
                }

                if (mVideoName != null) {
                    mVideoName.setText(null);
                }
                // Same rule as for audio, applied to video.
                if (mPage.video != null && !mPage.video.startsWith("http")) {
                    File file = new File(mPage.folder, JsonUtils.getFileName(mPage.video));
                    new DeleteFileThread(file).start();
                }
                mPage.video = null;
            }
            break;
        }

    }

    @Override
    public void initPage(Courseware.Page page) {
        Log.e("rk", "init page: " + page.toString());

        // Fields are copied into the layout's own mPage rather than keeping the given object.
        mPage.folder = page.folder;
        mPage.order = page.order;
        // uuid is copied only when order is 1 and page.uuid is non-null; otherwise mPage.uuid keeps its earlier
        // value.
        if (page.order == 1 && page.uuid != null) {
            mPage.uuid = page.uuid;
        }
        mPage.title = page.title;
        mPage.content = page.content;
        // Appends rather than replaces, so this expects mPage.images to start empty; page.images must be
        // non-null.
        mPage.images.addAll(page.images);
        mPage.audio = page.audio;
        mPage.video = page.video;

        // A null title or content leaves the EditText as it was.
        if (mPage.title != null) {
            mPageTitle.setText(mPage.title);
        }
        if (mPage.content != null) {
            mPageContent.setText(mPage.content);
        }
        // An empty image list leaves mImages and the gallery untouched rather than clearing them.
        if (mPage.images != null && mPage.images.size() > 0) {
            mImages.clear();
            mImages.addAll(mPage.images);
            mGalleryAdapter.notifyDataSetChanged();
        }
        // The audio UI switches to the added state only for a non-empty value; null or empty
        // leaves the buttons as they were.
        if (mPage.audio != null && mPage.audio.length() > 0) {
            mActionAddAudio.setImageResource(R.drawable.ic_audio_added);
            if (mActionDeleteAudio != null && mActionDeleteAudio.getVisibility() != View.VISIBLE) {
                mActionDeleteAudio.setVisibility(View.VISIBLE);
            }
            if (mAudioName != null) {
                mAudioName.setText(JsonUtils.getFileName(mPage.audio));
            }
        }
        if (mPage.video != null && mPage.video.length() > 0) {
            mActionAddVideo.setImageResource(R.drawable.ic_video_added);
            if (mActionDeleteVideo != null && mActionDeleteVideo.getVisibility() != View.VISIBLE) {
                mActionDeleteVideo.setVisibility(View.VISIBLE);
            }
            if (mVideoName != null) {
                mVideoName.setText(JsonUtils.getFileName(mPage.video));
            }
        }
        // Set last so that the setText calls above are not counted as changes.
        mInited = true;
    }

    @Override
    public Courseware.Page getPage() {
        // The text is trimmed, so leading and trailing spaces are not kept.
        if (mPageTitle != null) {
            String title = mPageTitle.getText().toString().trim();
            mPage.title = title;
        }
        // mPage.images is replaced by the gallery's list, picking up images added through
        // updateImages or refreshImages.
        mPage.images.clear();
        mPage.images.addAll(mImages);
        if (mPageContent != null) {
            String content = mPageContent.getText().toString().trim();
            mPage.content = content;
        }
        Log.e("rk", "getPage: " + mPage.toString());

        // The layout's own mPage is returned rather than a copy, so later edits here show through
        // to the caller.
        return mPage;
    }

    public void updateImages(ArrayList<String> snapshots) {
        // Appends to the current images and flags the page as holding local images; mChanged is
        // not set here.
        mImages.addAll(snapshots);
        mGalleryAdapter.notifyDataSetChanged();
        mPage.localImage = true;
    }

    @Override
    public void addAudio(String audioName, String audioPath) {
        // The name drives only the buttons and the path drives only the data, so a name alone
        // switches the icon without storing anything, and mAudioName is not updated here.
        if (audioName != null) {
            if (mActionAddAudio != null) {
                mActionAddAudio.setImageResource(R.drawable.ic_audio_added);
            }
            if (mActionDeleteAudio != null && mActionDeleteAudio.getVisibility() != View.VISIBLE) {
                mActionDeleteAudio.setVisibility(View.VISIBLE);
            }
        }
        if (audioPath != null) {
            // A previous local audio file is deleted before being replaced, with the same http
            // rule as onClick; dirty and mChanged then mark the page.
            if (mPage.audio != null && !mPage.audio.startsWith("http")) {
                File file = new File(mPage.folder, JsonUtils.getFileName(mPage.audio));
                new DeleteFileThread(file).start();
            }
            mPage.audio = audioPath;
            mPage.dirty = true;
            mChanged = true;
        }
    }

    @Override
    public void addVideo(String videoName, String videoPath) {
        if (videoName != null) {
            if (mActionAddVideo != null) {
                mActionAddVideo.setImageResource(R.drawable.ic_video_added);
            }
            if (mActionDeleteVideo != null && mActionDeleteVideo.getVisibility() != View.VISIBLE) {
                mActionDeleteVideo.setVisibility(View.VISIBLE);
            }
        }
        if (videoPath != null) {
            // Same replacement rule as addAudio, applied to video.
            if (mPage.video != null && !mPage.video.startsWith("http")) {
                File file = new File(mPage.folder, JsonUtils.getFileName(mPage.video));
                new DeleteFileThread(file).start();
            }
            // The video path is stored, and flag and mChanged are set on the page and the layout.
            mPage.video = videoPath;
            mPage.flag = true;
            mChanged = true;
        }
    }

    @Override
    public void displayImage(String imagePath, String thumbPath) {
    }

    @Override
    public void refreshImages(ArrayList<String> imagesPath) {
        // Replaces the whole image list, unlike updateImages, which appends, and leaves mChanged
        // and localImage unchanged.
        mImages.clear();
        mImages.addAll(imagesPath);
        mGalleryAdapter.notifyDataSetChanged();
    }

}
