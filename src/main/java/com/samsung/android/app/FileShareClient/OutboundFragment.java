/*
 * Shows the progress and outcome of one outbound transfer and passes user actions on to the
 * hosting activity. The host hands in an intent through setIntent or setNewIntent and a
 * ClientService through setClientService. Once the service is present, getOutbound looks up the
 * Outbound by id, builds an OutboundListAdapter over its receivers and registers this fragment as
 * its listener. The Outbound then reports through updateReciver, readyFilelist, completed,
 * Invalidate and OutboundFinish. The listener is cleared before switching to another outbound or
 * leaving, so stale callbacks stop reaching this fragment.
 */
package com.samsung.android.app.FileShareClient;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class OutboundFragment extends Fragment implements Outbound.IOutboundListener {
	private static final String TAGClass = "OutboundFragments";
	private TextView mCurrentStateTextView;
	private TextView mTotalSizeTextView;
	private TextView mFilelistTextView;
	private LinearLayout mSendLayout;
	private TextView mRateTextView;
	private ProgressBar mProgress;

	private ListView mListView;
	private OutboundListAdapter mCustomAdapter;
	private ClientService mClientService = null;
	
	private OutboundFagmentListener mListener;
	
	private ArrayList<File> mSendFileList = null;
	
	private Intent mIntent =  null;
	private Outbound mOutbound = null;
	/**
	 * Stays -1 until an intent carries an id; setIntent finishes the activity when the extra holds
	 * a negative id.
	 */
	private int mOutboundId = -1;
	private boolean mbCompleted = false;
	/**
	 * Only read and cleared in setClientService: when true there, getOutbound runs once.
	 */
	private boolean mbGetOutbound = false;
	/**
	 * Records a request to stop the foreground service that came before the service was attached;
	 * setClientService or setNewIntent carries it out and clears it.
	 */
	private boolean mbStopForegroundService = false;
	/**
	 * True only after readyFilelist found a non-empty file list. It gates list clicks, the
	 * file-list dialog and the automatic opening of a single receiver.
	 */
	private boolean mbReadyFileList = false;
	/**
	 * Holds the Outbound's state string so the file-list dialog can use it as its title once the
	 * transfer is complete.
	 */
	private String mCurrentStateText = "";

	public static interface OutboundFagmentListener {
		void startReceiverFragment( int outboundID, int position);
		void notifyOutboundMenuChanged(boolean enableMenu);
	}

	final Handler mUiHandler = new Handler();
	
	/**
	 * Averages the progress of all receivers with integer division. For example, 40 and 71 give
	 * 111 / 2 = 55, shown as "55%".
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			
			/* Notify adapter for internal data set changed */
			mCustomAdapter.notifyDataSetChanged();
			
			if(mOutbound != null){
				int progress = 0;
				
				ArrayList<Receiver> receiverList = mOutbound.getReceiverList();
				for(Receiver receiver : receiverList) {
					progress += receiver.getProgress();
				}
				
				progress = progress / mOutbound.getReceiverList().size();
				mProgress.setProgress(progress);
				mRateTextView.setText(String.format( "%d%%", progress));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.outbound_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		DLog.v(TAGClass, "onActivityCreated", "");
		super.onActivityCreated(savedInstanceState);
		mListView = (ListView) getActivity().findViewById(R.id.item_progress);
		mCurrentStateTextView = (TextView)getActivity().findViewById(R.id.totalstatus_textview);
		mTotalSizeTextView = (TextView)getActivity().findViewById(R.id.totalsize_textView);
		mFilelistTextView = (TextView)getActivity().findViewById(R.id.fileName_textview);
		mSendLayout = (LinearLayout) getActivity().findViewById(R.id.outbound_status_layout);
		mRateTextView = (TextView) getActivity().findViewById(R.id.outbound_progressRate_textView);
		mProgress = (ProgressBar) getActivity().findViewById(R.id.outbound_upload_progressBar);

		// A row position maps straight to a receiver index, since the adapter lists the Outbound's
		// receivers in order.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mbReadyFileList){
					mListener.startReceiverFragment(mOutboundId, position);
				}
			}
		});
		
		mSendLayout.setFocusable(true);
		mSendLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mbReadyFileList){
					mCustomAdapter.showSendFileListDialog(mSendFileList, mbCompleted, mCurrentStateText);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DLog.v(TAGClass, "onDestroy", "");
	}
	
	public void onBackPressed(){
		DLog.v(TAGClass, "onBackPressed", "");
		if(mOutbound != null){
			mOutbound.setListener(null);
		}
	}
	
	/**
	 * Detaches from any previous Outbound first, so two outbounds never drive this screen at once.
	 * If the service no longer knows the id, it removes the notification, shows a toast and closes
	 * the activity.
	 */
	private void getOutbound(){
		DLog.v(TAGClass, "getOutbound", "" + mOutboundId);

		if(mOutbound != null){
			mOutbound.setListener(null);
		}

		mOutbound = mClientService.getOutbound(mOutboundId);
		if (mOutbound == null) {
			DLog.e(TAGClass, "getOutbound", "getOutbound is null!!");
			mClientService.DeleteNotificationBar();
			Toast.makeText(getActivity(), getString(R.string.file_share_service_not_available), Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else {
			mbCompleted = mOutbound.isComplete();
			// Reset here so clicks stay disabled until readyFilelist confirms a non-empty file
			// list.
			mbReadyFileList = false;
			
			mCurrentStateText = mOutbound.getCurrentStateString();

			mCustomAdapter = new OutboundListAdapter(getActivity(), mOutbound);
			mListView.setAdapter(mCustomAdapter);

			readyFilelist();

			// With one receiver the overview is skipped and that receiver's screen opens at once,
			// but only when the file list is ready.
			if(mListView.getCount() == 1){
				DLog.i(TAGClass, "getOutbound", "Single Mode");
				if(mbReadyFileList){
					mListener.startReceiverFragment( mOutboundId, 0);
				}
			}
				
			// Registered last so callbacks only arrive once the adapter and texts are in place.
			mOutbound.setListener(OutboundFragment.this);
		}
	}
	
	public void setListener(OutboundFagmentListener listener) {
		mListener = listener;
	}
	
	/**
	 * Replays the stored intent through setNewIntent, which is what fetches the Outbound for
	 * result and progress actions. setIntent must have run first, because setNewIntent reads
	 * mIntent's action.
	 */
	public void setClientService(ClientService clientService){
		mClientService = clientService;

		setNewIntent(mIntent);
		
		if(mbStopForegroundService){
			mClientService.stopOutboundForeground();
			mbStopForegroundService = false;
		}
		
		if(mbGetOutbound){
			getOutbound();
			mbGetOutbound = false;
		}
	}
	
	/**
	 * Takes the id from the "outboundId" extra, which defaults to 0. A result action marks the
	 * transfer complete before any Outbound is fetched.
	 */
	public void setIntent(Intent intent){
		mIntent =  intent;
		String action = mIntent.getAction();
		if ( action.contains(Outbound.SEND_RESULT) || action.contains(Outbound.SEND_PROGRESS)){
			mOutboundId = mIntent.getIntExtra("outboundId", 0);
			if (mOutboundId < 0) {
				DLog.e(TAGClass, "setIntent", "onActivityCreated : Index is invalid");
				getActivity().finish();
				return;
			}
			
			if (action.contains(Outbound.SEND_RESULT)) {
				mbCompleted = true;
			}
		}
		
		if ( action.contains(Outbound.SEND_RESULT)) {
			DLog.d(TAGClass, "setIntent", "mNotiCnt [" + ClientService.mNotiCnt + "]");
			// When no notifications remain, the foreground service is stopped now or, without a
			// service, deferred through mbStopForegroundService.
			if (ClientService.mNotiCnt == 0) {
				if(mClientService != null){
					mClientService.stopOutboundForeground();
				} else {
					mbStopForegroundService = true;
				}
			}
		}
	}
	
	/**
	 * For result and progress actions it switches to the intent's id, detaches the old Outbound
	 * when the id changes, and fetches again. Any other action only closes the activity, and only
	 * after requestFinish has flagged the Outbound.
	 */
	public void setNewIntent(Intent intent){
		mIntent =  intent;
		String action = mIntent.getAction();
		DLog.d(TAGClass, "setNewIntent", "mIntent["+mIntent.getAction()+"]");
	    int outboundId = mIntent.getIntExtra("outboundId", 0);

		if (action.contains(Outbound.SEND_RESULT) || action.contains(Outbound.SEND_PROGRESS)){
			if (outboundId != mOutboundId ) {
				mOutboundId = outboundId;
				if(mOutbound != null && mClientService != null){
					mOutbound.setListener(null);
				}
			}
			
			if (mClientService == null) {
				DLog.e(TAGClass, "setNewIntent", "mClientService is null!!");
				getActivity().finish();
			} else {
				getOutbound();
				if(mbStopForegroundService){
					mClientService.stopOutboundForeground();
					mbStopForegroundService = false;
				}
			}
		} else if(mOutbound != null && mOutbound.getReqFinish()){
			// The flag is cleared before finishing so a later intent does not close the screen
			// again.
			mOutbound.setReqFinish(false);
			getActivity().finish();
		}
	}
	
	/**
	 * Only marks the Outbound; the actual finish happens on the next intent that is neither a
	 * result nor a progress action.
	 */
	public void requestFinish(){
		if(mOutbound != null){
			mOutbound.setReqFinish(true);
		}
	}
	
	public void onCancelAllMenuClicked() {
		mCustomAdapter.showCancelAllConfirmDialog( mOutbound);
	}

	public void onClearHistoryMenuClicked() {
		mCustomAdapter.showClearHistoryConfirmDialog( mOutbound, mClientService);
	}

	public boolean getCompleted() {
		return mbCompleted;
	}

	public void setStopForegroundService(boolean bStopForegroundService) {
		mbStopForegroundService = bStopForegroundService;
	}
	
	/**
	 * May be called off the UI thread. A short-lived thread posts mUpdateResults to mUiHandler,
	 * which is bound to the looper of the thread that built this fragment, so views are touched
	 * there.
	 */
	@Override
	public void updateReciver() {
		Thread mUiThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mUiHandler.post(mUpdateResults);
			}
		});

		mUiThread.start();	
	}
	
	@Override
	public void completed() {
		DLog.d(TAGClass, "completed", "");

		/* "SENDING FILES..." -> Current State */
		mCurrentStateText = mOutbound.getCurrentStateString();
		mCurrentStateTextView.setText(mCurrentStateText);
		
		/* "Sending files.." -> "Failed to Generate Data" */
		if(mSendFileList == null) {
			mFilelistTextView.setText(R.string.failed_to_generate_data);
		} 
		
		/* Progressbar -> GONE */
		mProgress.setVisibility(ViewGroup.GONE);
		mRateTextView.setVisibility(ViewGroup.GONE);
		mListener.notifyOutboundMenuChanged(true);
		mCustomAdapter.dismissDialog();

		mbCompleted = true;
	}
	
	/**
	 * There are three outcomes. With no list yet it shows "checking" or, once complete, "failed".
	 * If the text view is missing it only logs. Otherwise it shows the summary and the total bytes
	 * times the receiver count, so 33 MB sent to 3 receivers shows 99 MB. For example, 4 files
	 * show the first name plus "3 more".
	 */
	@Override
	public void readyFilelist() {	
		mSendFileList = mOutbound.getFileArrayList();
		if (mSendFileList == null) {
			DLog.d(TAGClass, "readyFilelist", "mSendFileList == null");

			mCurrentStateTextView.setText(R.string.sending_files);
			/* "Sending files.." -> "Failed to Generate Data" */
			if (mbCompleted){
				mFilelistTextView.setText(R.string.failed_to_generate_data);
			} else {
				mFilelistTextView.setText(R.string.checking_files_to_send_ing);
			}
			mTotalSizeTextView.setVisibility(ViewGroup.GONE);
			mbReadyFileList = false;
			
		} else if (mFilelistTextView == null) {
			DLog.e(TAGClass, "readyFilelist", "mFilelistTextView == null");

		} else {
			/* Make fileListText (first file name and count of the others) */
			if (mSendFileList.size() > 0) {
				String fileListText = mSendFileList.get(0).getName();
				mbReadyFileList = true;
				if (mSendFileList.size() > 1) {
					mFilelistTextView.setText(getString(R.string.ps_and_pd_more, fileListText, mSendFileList.size() - 1));
				} else {
					mFilelistTextView.setText(fileListText);
				}
			}

			/* Make Total File Size 33MB -> Total Size * Receiver Size */
			mTotalSizeTextView.setText("("+ getString(R.string.total) + " : "+ FileManager.getConvertSize(mOutbound.getTotalSize() * mOutbound.getReceiverList().size()) + ")");
		
			/* "Total" -> Current State */
			if(mbCompleted){
				// Completed transfers show the final state and enable the menu; running ones keep
				// it disabled.
				mCurrentStateTextView.setText(mCurrentStateText);
				mProgress.setVisibility(ViewGroup.GONE);
				mRateTextView.setVisibility(ViewGroup.GONE);
				mListener.notifyOutboundMenuChanged(true);
				mCustomAdapter.dismissDialog();
			} else {
				mListener.notifyOutboundMenuChanged(false);
				/* "Total" -> "Sending files... */
				mCurrentStateTextView.setText(getString(R.string.sending_files));
			}
		}
	}
	
	/**
	 * When asked, it first removes the Outbound from the service, then closes the activity and
	 * stops listening.
	 */
	@Override
	public void Invalidate(boolean bRemoveOutbound) {
		DLog.d(TAGClass, "Invalidate", "");

		if(bRemoveOutbound && mClientService != null && mOutbound != null){
			mClientService.destroyOutbound(mOutbound.getId());
		}
	
		getActivity().finish();
		if(mOutbound != null){
			mOutbound.setListener(null);
		}
	}
	
	@Override
	public void OutboundFinish() {
		DLog.d(TAGClass, "OutboundFinish", "");
		if(getActivity() != null){
			getActivity().finish();
		}
		mOutbound.setListener(null);
	}
}
