/*
 * Shows one notice taken from intent extras: the title, time, author and content go straight into
 * four text views. The close icon and the cancel button both just finish the activity. A missing
 * or empty title ends the activity before any view is looked up.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;

public class NoticeDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton closeButton;
    private Button cancelButton;
    private TextView titleView;
    private TextView authorView;
    private TextView contentView;
    private TextView timeView;

    private String noticeTitle;
    private String noticeAuthor;
    private String noticeContent;
    private String noticeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail);
        Intent intent = getIntent();
        if (intent != null) {
            noticeTitle = intent.getStringExtra("key_notice_title");
            noticeTime = intent.getStringExtra("key_notice_time");
            noticeAuthor = intent.getStringExtra("key_notice_author");
            noticeContent = intent.getStringExtra("key_notice_content");
        }

        // Returning here skips all view setup. Null author, time or content are still accepted,
        // and TextView shows a null text as empty.
        if (noticeTitle == null || noticeTitle.length() == 0) {
            finish();
            return;
        }
        closeButton = (ImageButton) findViewById(R.id.action_close_notice);
        cancelButton = (Button) findViewById(R.id.action_cancel);
        closeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.notice_title);
        titleView.setText(noticeTitle);
        contentView = (TextView) findViewById(R.id.notice_content);
        contentView.setText(noticeContent);
        authorView = (TextView) findViewById(R.id.notice_author);
        authorView.setText(noticeAuthor);
        timeView = (TextView) findViewById(R.id.notice_time);
        timeView.setText(noticeTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Both buttons close the screen the same way, and no result is set for the caller.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_close_notice:
                finish();
                break;
            case R.id.action_cancel:
                finish();
                break;
            default:

                break;
        }
    }
}
