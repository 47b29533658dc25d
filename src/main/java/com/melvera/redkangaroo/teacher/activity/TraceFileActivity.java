/*
 * Lists the files of the trace directory in an expandable list: each group row shows a file's
 * name, modification time and size, and its single child row holds view and delete buttons.
 * LoadFilesTask scans the directory off the main thread and then copies the names into files, the
 * list the adapter reads; ClearLogTask deletes the directory's files and empties that list. A
 * FileEventNotifier watching DELETE events in the directory is given TraceFileHandler, whose
 * message 112 starts a fresh load. When started with key_mode 0, tapping a row returns its file
 * name as the result instead of expanding it.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.monitor.FileEventNotifier;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;
import com.melvera.redkangaroo.teacher.view.RedKangarooExpandableListView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TraceFileActivity extends BaseFragmentActivity implements
		android.view.View.OnClickListener, View.OnLongClickListener,
		ExpandableListView.OnGroupClickListener {

	/**
	 * Caches a row's views in the row's tag, so recycled rows skip findViewById.
	 */
	private static final class ItemHolder {
		public TextView nameView;
		public TextView dateView;
		public TextView sizeView;
	}

	private static final class ActionHolder {
		Button viewButton;
		Button deleteButton;
	}

	private static final class TraceFileAdapter extends
			BaseExpandableListAdapter implements View.OnClickListener {
		private final Context context;
		private final LayoutInflater inflater;
		/**
		 * This is the activity's own files list, so its contents change there and show up here
		 * after notifyDataSetChanged.
		 */
		private final ArrayList<String> fileNames;
		private final File directory;

		public TraceFileAdapter(Context context, ArrayList<String> fileNames) {
			this.context = context;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.fileNames = fileNames;
			directory = JsonUtils.getTraceDirectory(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The action row is built from the group position alone, so no child object is needed.
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ActionHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.trace_file_action,
						parent, false);
				holder = new ActionHolder();
				holder.viewButton = (Button) convertView
						.findViewById(R.id.action_view);
				holder.deleteButton = (Button) convertView
						.findViewById(R.id.action_delete);
				convertView.setTag(holder);
			} else {
				holder = (ActionHolder) convertView.getTag();
			}
			// Tags are reset on every bind because a recycled row may have belonged to another
			// group; onClick reads them back.
			holder.viewButton.setTag(Integer.valueOf(groupPosition));
			holder.viewButton.setOnClickListener(this);

			holder.deleteButton.setTag(Integer.valueOf(groupPosition));
			holder.deleteButton.setOnClickListener(this);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Every group has exactly one child, the action row.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return fileNames.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return fileNames.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids come from the file name's hash, so a file keeps its id when a reload returns
			// names in a different order.
			return fileNames.get(groupPosition).hashCode();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.trace_file_item, parent, false);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.date);
				holder.sizeView = (TextView) convertView
						.findViewById(R.id.size);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			String fileName = fileNames.get(groupPosition);
			holder.nameView.setText(fileName);

			// A file deleted since the scan shows "unknown" for date and size instead of stale
			// values.
			File file = new File(directory, fileName);
			if (file.exists() && file.isFile()) {
				holder.dateView.setText(TimeUtils.formatDateTime(file.lastModified()));
				holder.sizeView.setText(JsonUtils.formatFileSize(file.length()));
			} else {
				holder.dateView.setText(R.string.unknown);
				holder.sizeView.setText(R.string.unknown);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public void onClick(View view) {
			// The button's tag holds the group position set in getChildView.
			int groupPosition = ((Integer) view.getTag()).intValue();
			String fileName = fileNames.get(groupPosition);

			switch (view.getId()) {
			case R.id.action_view:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(context, TraceFileDetailActivity.class);
				intent.putExtra("key_file_name", fileName);
				context.startActivity(intent);
				break;
			case R.id.action_delete:
				// The list is not edited here; the deletion is reported through the file observer
				// to the activity's handler, whose message 112 reloads the list.
				File file = new File(directory, fileName);
				if (file.exists() && file.isFile()) {
					file.delete();
					Toast.makeText(context, R.string.trace_file_deleted,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * An inner class, so it shares the activity's loading view, files, adapter and empty view.
	 */
	public final class LoadFilesTask extends AsyncTask<Void, Void, Boolean> {
		private final Context context;
		private final ArrayList<String> fileNames = new ArrayList<String>();

		public LoadFilesTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading view is inflated from the stub the first time only; later runs reuse the
			// inflated view.
			if (loadingView != null) {
				if (loadingView.getVisibility() != View.VISIBLE)
					loadingView.setVisibility(View.VISIBLE);
			} else {
				loadingView = (LinearLayout) loadingViewStub.inflate();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			File directory = JsonUtils.getTraceDirectory(context);
			if (directory.exists() && directory.isDirectory()) {
				File[] files = directory.listFiles();
				// Names are collected in a task-local list, and files is only touched on the main
				// thread in onScanFinished.
				for (File file : files) {
					fileNames.add(file.getName());
					// When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a
					// partial list is never shown.
					if (this.isCancelled())
						break;
				}
			}
			return Boolean.valueOf(true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onScanFinished(result.booleanValue());
		}

		protected void onScanFinished(boolean result) {
			if (loadingView != null && loadingView.getVisibility() != View.GONE)
				loadingView.setVisibility(View.GONE);
			if (result) {
				// The contents are replaced rather than the list reassigned, because the adapter
				// holds this same list object.
				files.clear();
				files.addAll(fileNames);
				// When the scan finds no files, the empty view is made visible.
				if (files.size() == 0 && emptyView != null
						&& emptyView.getVisibility() != View.VISIBLE)
					emptyView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (loadingView != null && loadingView.getVisibility() != View.GONE)
				loadingView.setVisibility(View.GONE);
		}
	}

	private static final class TraceFileHandler extends Handler {
		private final WeakReference<TraceFileActivity> activityRef;

		public TraceFileHandler(TraceFileActivity activity) {
			activityRef = new WeakReference<TraceFileActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TraceFileActivity activity = activityRef.get();
			if (activity == null)
				return;

			switch (msg.what) {
			// Message 112 cancels any load still running and starts a new one.
			case 112:
				activity.loadFiles();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Deletes every regular file in the trace directory and skips subdirectories. The observer is
	 * stopped first, so these deletions do not each trigger a reload. It is restarted on finish,
	 * and on cancel while this is still the current task.
	 */
	private final class ClearLogTask extends AsyncTask<Void, Void, Integer> {
		private static final int RESULT_SUCCESS = 0;
		private static final int RESULT_FAILURE = 1;

		private final File directory;

		public ClearLogTask(Context context) {
			directory = JsonUtils.getTraceDirectory(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadingView != null) {
				if (loadingView.getVisibility() != View.VISIBLE)
					loadingView.setVisibility(View.VISIBLE);
			} else if (loadingViewStub != null) {
				loadingView = (LinearLayout) loadingViewStub.inflate();
			}

			fileObserver.stopWatching();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			File[] files = directory.listFiles();
			// A null listing counts as zero files; with no files the result is failure, and
			// onDeleteFinished then leaves the list as it is.
			int length = files == null ? 0 : files.length;
			if (length <= 0)
				return Integer.valueOf(RESULT_FAILURE);

			for (int i = 0; i < length; i++) {
				// Checked before each deletion; after cancellation onPostExecute does not run, so
				// the list is not cleared.
				if (isCancelled())
					return Integer.valueOf(RESULT_FAILURE);

				File file = files[i];
				if (file.exists() && file.isFile()) {
					file.delete();
				} else {
					continue;
				}
			}

			return Integer.valueOf(RESULT_SUCCESS);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onDeleteFinished(result.intValue());
		}

		protected void onDeleteFinished(int result) {
			if (loadingView != null && loadingView.getVisibility() != View.GONE)
				loadingView.setVisibility(View.GONE);
			// Watching resumes only after all deletions, so the whole clear produces no reload.
			fileObserver.startWatching();
			switch (result) {
			case RESULT_SUCCESS:
				// The list is cleared directly, since no reload will follow while the observer was
				// stopped.
				files.clear();
				if (files.size() == 0 && emptyView != null
						&& emptyView.getVisibility() != View.VISIBLE)
					emptyView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (loadingView != null && loadingView.getVisibility() != View.GONE)
				loadingView.setVisibility(View.GONE);
			// Example: tapping clear twice cancels task A, then B's execute runs its onPreExecute
			// and stops the observer; A's onCancelled runs later with clearTask already B, so it
			// leaves the observer stopped for B. After onDestroy, clearTask is null and no
			// observer is restarted.
			if (clearTask == this)
				fileObserver.startWatching();
		}
	}

	private ImageButton backButton;
	private ImageButton clearLogButton;
	private RedKangarooExpandableListView traceFileList;
	private ViewStub loadingViewStub;
	private LinearLayout loadingView;
	private LinearLayout emptyView;

	private TraceFileAdapter adapter;
	/**
	 * Shared with the adapter; only replaced in place on the main thread.
	 */
	private final ArrayList<String> files = new ArrayList<String>();
	private FileEventNotifier fileObserver;

	private TraceFileHandler handler;
	private LoadFilesTask loadTask;
	private ClearLogTask clearTask;

	/**
	 * -1 unless the intent sets key_mode; only 0 makes a row tap pick a file.
	 */
	private int mode = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.trace_file);

		// default result
		this.setResult(RESULT_CANCELED);

		handler = new TraceFileHandler(this);

		backButton = (ImageButton) this.findViewById(R.id.action_back);
		backButton.setOnClickListener(this);

		clearLogButton = (ImageButton) this.findViewById(R.id.action_clear_log);
		clearLogButton.setOnClickListener(this);
		clearLogButton.setOnLongClickListener(this);

		traceFileList = (RedKangarooExpandableListView) this
				.findViewById(R.id.trace_file_list);
		adapter = new TraceFileAdapter(this, files);
		traceFileList.setAdapter(adapter);
		traceFileList.setOnGroupClickListener(this);

		loadingViewStub = (ViewStub) this.findViewById(R.id.loading_view_stub);
		emptyView = (LinearLayout) this.findViewById(R.id.empty_view);

		// If the canonical path fails, folder stays null and no observer is created.
		String folder = null;
		try {
			folder = JsonUtils.getTraceDirectory(this).getCanonicalPath();
		} catch (IOException e) {
		}
		if (folder != null) {
			fileObserver = new FileEventNotifier(folder,
					FileObserver.DELETE, handler);
			fileObserver.startWatching();
		}

		Intent intent = this.getIntent();
		if (intent != null)
			mode = intent.getIntExtra("key_mode", -1);

		loadFiles();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopped first so later deletions no longer post reload messages.
		fileObserver.stopWatching();
		if (loadTask != null && !loadTask.isCancelled())
			loadTask.cancel(true);
		if (clearTask != null && !clearTask.isCancelled())
			clearTask.cancel(true);
		// Cleared so a cancelled clear task does not restart the observer once the activity is
		// gone.
		clearTask = null;
	}

	private final void loadFiles() {
		// Only the newest load may replace the list; an older one still running is cancelled.
		if (loadTask != null && !loadTask.isCancelled())
			loadTask.cancel(true);

		loadTask = new LoadFilesTask(this);
		loadTask.execute();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_back:
			this.finish();
			break;
		case R.id.action_clear_log:
			// A clear still running is cancelled; see ClearLogTask.onCancelled for how the
			// observer is handed over.
			if (clearTask != null && !clearTask.isCancelled())
				clearTask.cancel(true);

			clearTask = new ClearLogTask(this);
			clearTask.execute();
			break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		JsonUtils.showTooltip(this, view);
		// Returning true consumes the long press, so lifting the finger does not run
		// onClick.
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		boolean handled = false;
		// In other modes, returning false lets the list expand the group to show its action row.
		if (mode == 0) {
			Intent data = new Intent();
			data.putExtra("key_file_name", files.get(groupPosition));

			this.setResult(RESULT_OK, data);
			this.finish();
			handled = true;
		}

		return handled;
	}
}
