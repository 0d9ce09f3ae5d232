/*
 * Shows how sending files to one receiver of an outbound transfer is going, and lets the user
 * resend failed files or cancel a pending connection. setIdInformation must run before
 * setClientService, because the ids it stores pick the outbound and receiver and it creates the
 * resend list. setClientService also needs the views that onActivityCreated looks up, since it
 * registers this fragment with the Receiver and draws the first status. Later Receiver callbacks
 * reach updateStatus, which posts a redraw to the main looper, and each redraw reports a menu
 * state to the host listener. A resend goes from group lookup to a confirm dialog, then a hotspot
 * check, then a new resend outbound, and then the activity finishes.
 */
package com.samsung.android.app.FileShareClient;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Implementing Receiver.IReceiverInfoListener is what lets the Receiver call updateStatus once
 * setListener() has registered this fragment.
 */
public class ReceiverFragment extends Fragment implements Receiver.IReceiverInfoListener {

	private static final String TAGClass = "ReceiverFragment";

	/**
	 * Menu-state codes. showStatus picks one for each receiver status, stores it in mbEnableResend
	 * and passes it to notifyReceiverMenuChanged.
	 */
	public static final int ENABLE_CANCEL_CONNECTION = 1; 
	public static final int DISABLE_RESEND_FAILED_FILES = 2; 
	public static final int ENABLE_RESEND_FAILED_FILES = 3; 
	public static final int DISABLE_ALL_MENUITEMS = 4;

	private ListView mFileList;
	private ReceiverListAdapter mCustomAdapter;

	private LinearLayout mProgressLayout;
	private LinearLayout mCompleteLayout;
	private TextView mCurrentTransferDeviceTextView;
	private TextView mCurrentFileInfoTextView;
	private TextView mCurrentFileSizeTextView;
	private TextView mCountTextView;
	private TextView mRateTextView;
	private TextView mInfoTextView;
	private TextView mCurrentStateTextView;
	private TextView mTotalSizeTextView;
	private ProgressBar mProgressBar;
	private ProgressBar mProgressItem;


	/**
	 * Both stay null until setClientService finds the outbound. Most methods below dereference
	 * them without a check, so they must not run before that.
	 */
	private Outbound mOutbound = null;
	private Receiver mReceiver = null; 

	private ReceiverFragmentListener mListener;

	/**
	 * Created by setIdInformation. The resend methods append the chosen files to it before handing
	 * it to createResendOutbound.
	 */
	private ArrayList<File> mResendFilelist = null;

	private int mOutboundId = -1;
	/**
	 * Used as an index into the outbound's receiver list, not as a lookup key.
	 */
	private int mReceiverId = -1;
	/**
	 * Holds the file index of the pending resend between dialog creation and the button press. -1
	 * means resend every unsent file.
	 */
	private int mResendIndex = -1; 
	private int mbEnableResend = 0;
	private boolean mbReqFileStatusUpdate = false;

	private ClientService mClientService = null;
	/**
	 * One dialog slot shared by every popup. Each show method does nothing if a dialog is already
	 * showing, so only one popup is visible at a time.
	 */
	private AlertDialog mAlertDialog = null;
	/**
	 * True while the cancel-connection confirm may be open, so a later STATUS_FAILED can close it.
	 */
	private boolean mAlertvalue = false;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, and its views are later found through the
		// activity rather than through this returned view.
		return inflater.inflate(R.layout.receiver_fragment, null);

	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The lookups go through the activity, so the fragment's layout must already be attached
		// to the activity's view tree by this point.
		mProgressLayout = (LinearLayout) getActivity().findViewById(R.id.receiver_item_progress);
		mCurrentTransferDeviceTextView = (TextView) getActivity().findViewById(R.id.receiver_currentFileName_textView1);
		mCurrentFileInfoTextView = (TextView) getActivity().findViewById(R.id.receiver_currentFileName_textInfo1);
		mCurrentFileSizeTextView = (TextView) getActivity().findViewById(R.id.receiver_currentFileName_textInfo2);
		mCountTextView = (TextView) getActivity().findViewById(R.id.receiver_count_textView);
		mRateTextView = (TextView) getActivity().findViewById(R.id.receiver_progressRate_textView);
		mProgressBar = (ProgressBar) getActivity().findViewById(R.id.receiver_upload_progressBar);
		mCompleteLayout = (LinearLayout) getActivity().findViewById(R.id.receiver_item_complete);
		mCurrentStateTextView = (TextView) getActivity().findViewById(R.id.receiver_currentFileName_textView2);
		mInfoTextView = (TextView) getActivity().findViewById(R.id.receiver_transferInfo_textView);
		mTotalSizeTextView = (TextView) getActivity().findViewById(R.id.totalsize_text); 
		mProgressItem = (ProgressBar)  getActivity().findViewById(R.id.receiver_connecting_progress);

	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		// Dismissing on pause means the isShowing checks fail afterwards, so the next request
		// builds a fresh dialog.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops the Receiver from calling updateStatus on a fragment that is going
		// away.
		if(mReceiver != null)
			mReceiver.setInfoListener(null);
	}
	/**
	 * The resend methods also call this before finishing the activity, so that no further status
	 * callbacks reach this fragment.
	 */
	public void onBackPressed(){
		DLog.v(TAGClass, "onBackPressed", "");
		if(mReceiver != null)
			mReceiver.setInfoListener(null);
	}
	private void setListener() { 
		mReceiver.setInfoListener(this);
	}

	/**
	 * Runs on the main thread, from setClientService and from mUpdateResults. The progress layout
	 * is shown for STATUS_PROGRESS, and the complete layout with a per-status info line for any
	 * other status.
	 */
	private void showStatus() {
		int currentCount = mReceiver.getCurrentCount();
		int totalCount = mReceiver.getTotalCount();
		setMenuVisibility(false);
		if (mReceiver.getStatus() == Receiver.STATUS_PROGRESS) {
			mProgressLayout.setVisibility(View.VISIBLE);
			mCompleteLayout.setVisibility(View.GONE);
			// Once every file has been counted, the device-name line keeps whatever text it last
			// had.
			if(currentCount != totalCount)
				mCurrentTransferDeviceTextView.setText(mReceiver.getDeviceName());
			// With 3 files, the label is the first file's name plus a count of 2 more.
			if (mReceiver.getTotalCount() > 1) 
				mCurrentFileInfoTextView.setText(getString(R.string.ps_and_pd_more,mReceiver.getFileArrayList().get(0).getName(), mReceiver.getTotalCount()-1));
			else
				mCurrentFileInfoTextView.setText(mReceiver.getFileArrayList().get(0).getName());
			mCurrentFileSizeTextView.setText("(" + getString(R.string.total) + ":" +FileManager.getConvertSize(mOutbound.getTotalSize()) + ")");
			// currentCount is taken as the number of files already done, so the file in flight is
			// one higher. With 1 of 3 done, the label reads "2/3".
			mCountTextView.setText(String.format(
					"%d/%d", currentCount + 1, totalCount)); 			
			mRateTextView.setText(String.format("%d%%", mReceiver.getProgress()));
			mProgressBar.setProgress(mReceiver.getProgress());
			mbEnableResend = DISABLE_RESEND_FAILED_FILES;
			if (mListener != null) {
				mListener.notifyReceiverMenuChanged(mbEnableResend);
			}
		} else {
			mCompleteLayout.setVisibility(View.VISIBLE);
			mProgressLayout.setVisibility(View.GONE);
			String currentState;
			// The headline depends only on counts. The connecting, connected and searched states
			// replace it with the device name in the switch below.
			if (currentCount == 0) {
				currentState = getActivity().getString(R.string.failed_to_send_file);
			} else if (currentCount == totalCount) {
				if (mReceiver.getFileArrayList().size() > 1)  
                    currentState =getActivity().getString(R.string.files_sent_to_ps, mReceiver.getDeviceName());          
                else  
                    currentState =getActivity().getString(R.string.file_sent_to_ps, mReceiver.getDeviceName()); 				
			} else {
				currentState = getActivity().getString(R.string.failed_to_send_some_files);
			}
			mCurrentStateTextView.setText(currentState);
			// Each branch sets the info text and the spinner, and chooses the menu state that is
			// reported after the switch.
			switch (mReceiver.getStatus()) {
			case Receiver.STATUS_ERROR:
				// Other error causes leave the info text as it was.
				if(mReceiver.getErrorCause() == Receiver.ERROR_CONNECT_FAIL) {
					mInfoTextView.setText(getString(R.string.guide_to_connect_to_device));
					mInfoTextView.setSingleLine(false);
				}
				else if(mReceiver.getErrorCause() == Receiver.ERROR_SVC_NOT_FOUND) {
					mInfoTextView.setText(getString(R.string.file_share_service_not_available));
				} else if(mReceiver.getErrorCause() == Receiver.ERROR_UNKNOWN) {
					mInfoTextView.setText(getString(R.string.connection_failed));
				}
				mProgressItem.setVisibility(View.GONE);
				mbEnableResend = ENABLE_RESEND_FAILED_FILES;
				break;
			case Receiver.STATUS_CONNECTING:
				mInfoTextView.setText(getString(R.string.connecting));
				mProgressItem.setVisibility(View.VISIBLE);
				mCurrentStateTextView.setText(mReceiver.getDeviceName());
				mbEnableResend = ENABLE_CANCEL_CONNECTION;
				break;
			case Receiver.STATUS_CONNECTED:
			case Receiver.STATUS_SEARCHED:
				mInfoTextView.setText(getString(R.string.connected));
				mProgressItem.setVisibility(View.VISIBLE);
				mCurrentStateTextView.setText(mReceiver.getDeviceName());
				mbEnableResend = DISABLE_RESEND_FAILED_FILES;
				break;
			case Receiver.STATUS_FAILED:
				// With 2 of 5 sent, the sent string gets 2 and the failed string gets 3.
				mInfoTextView.setText(getString(R.string.pd_sent,currentCount) + " / " +getString(R.string.pd_failed,totalCount-currentCount));				
				mTotalSizeTextView.setText("(" + getString(R.string.total) +" : " + FileManager.getConvertSize(mOutbound.getTotalSize()) + ")");
				mProgressItem.setVisibility(View.GONE);
				mbEnableResend = ENABLE_RESEND_FAILED_FILES;
				// A failure that arrives while the cancel-connection confirm is open closes that
				// dialog, since there is nothing left to cancel.
				if(mAlertvalue == true)
					RemoveCancelConnectionConfirmDialog();
				break;
			case Receiver.STATUS_COMPLETED:
				mInfoTextView.setText(getString(R.string.pd_sent,mReceiver.getTotalCount()));
				mTotalSizeTextView.setText("(" + getString(R.string.total) +" : " + FileManager.getConvertSize(mOutbound.getTotalSize()) + ")");
				mProgressItem.setVisibility(View.GONE);
				// A full success leaves nothing to cancel or resend, so every menu item is turned
				// off.
				mbEnableResend = DISABLE_ALL_MENUITEMS;
				break;
			case Receiver.STATUS_CANCELLED:
				mInfoTextView.setText(getString(R.string.pd_sent,currentCount) + " / " +getString(R.string.pd_cancelled,totalCount-currentCount));				
				mTotalSizeTextView.setText("(" + getString(R.string.total) +" : " + FileManager.getConvertSize(mOutbound.getTotalSize()) + ")");
				mProgressItem.setVisibility(View.GONE);
				mbEnableResend = ENABLE_RESEND_FAILED_FILES;
				break;
			default: 
				// An unknown status shows its raw number rather than a translated message.
				mInfoTextView.setText("error = " + mReceiver.getStatus());
				mProgressItem.setVisibility(View.GONE);
				mbEnableResend = DISABLE_RESEND_FAILED_FILES;
				break;
			}
			if (mListener != null) {
				mListener.notifyReceiverMenuChanged(mbEnableResend);	
			} 
			
		}
	}

	/**
	 * Tapping a sent file shows its details. A failed or cancelled file starts the resend flow for
	 * that file. Other statuses do nothing.
	 */
	private void showFileList() {
		// Called once per setClientService. Later refreshes only call notifyDataSetChanged on this
		// adapter, which reads straight from mReceiver.
		mFileList = (ListView) getActivity().findViewById(R.id.sendingFiles_listView);
		mCustomAdapter = new ReceiverListAdapter(getActivity(), mReceiver);
		mFileList.setAdapter(mCustomAdapter);
		mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list position doubles as the index into the receiver's file list and its
				// per-file status.
				int status = mReceiver.getFileStatus(position);
				if (status == Receiver.FILE_STATUS_SENT) {
					showFileDetailDialog(position);	
				} else if ((status == Receiver.FILE_STATUS_CANCELLED || status == Receiver.FILE_STATUS_FAILED)){
					// The dialog appears only after the asynchronous group lookup finishes.
					checkCurrentReceiverConnection(position);
				}
			}
		});
	}


	/**
	 * Builds a details popup for one sent file, from a freshly inflated layout that shows name,
	 * type and size.
	 */
	private void showFileDetailDialog(int index) {
		LinearLayout layout = (LinearLayout)((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.receiver_list_dialog_layout, null);
		TextView FileNameTextView = (TextView) layout.findViewById(R.id.dialog_item_fileName);
		TextView FileTypeTextView = (TextView) layout.findViewById(R.id.dialog_item_filetype);
		TextView FileSizeTextView = (TextView) layout.findViewById(R.id.dialog_item_filesize);

		File file = mReceiver.getFileArrayList().get(index);
		String filename = getString(R.string.file_ps, file.getName());
		String filetype = getString(R.string.file_type_ps, FileTypeManager.getDescription(file.getAbsolutePath()));
		FileNameTextView.setText(filename);
		FileTypeTextView.setText(filetype);
		// When the converted size equals the string "Zero", the size row is left blank and only a
		// log line is written.
		if(FileManager.getConvertSize(file.length()) == "Zero"){
			DLog.d(TAGClass,"showFileDetailDialog","file.length == Zero");
		}else{
			String filesize = getString(R.string.file_size_pd, FileManager.getConvertSize(file.length()));
			FileSizeTextView.setText(filesize);
		}
		// Another dialog is already up, so this request is dropped rather than stacked.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			DLog.i(TAGClass, "showFileDetailDialog",	"mAlertDialg is null or mAlertDialog is showing");
		} else {
			mAlertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.file_details)
			.setView(layout)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				} 
			}) 
			.create();
			mAlertDialog.show();
		}
	}

	/**
	 * The OK button cancels every receiver of the outbound and then the outbound's connect
	 * attempt. The message is chosen by receiver count, and stays null if the list is empty.
	 */
	private void showCancelConnectionConfirmDialog() {   
		// This flag lets the STATUS_FAILED branch of showStatus close this dialog. The negative
		// button and RemoveCancelConnectionConfirmDialog clear it.
		mAlertvalue = true;
		final ArrayList<Receiver> mReceiverList= mOutbound.getReceiverList();
		if (mAlertDialog != null && mAlertDialog.isShowing()) { 
			DLog.i(TAGClass, "showCancelConnectionConfirmDialog_MultiReceiver",	"mAlertDialg is null or mAlertDialog is showing");
		} else {	

			String message = null;
			if(mReceiverList.size() == 1)
				message = getString(R.string.cancel_connection_popup);
			else if (mReceiverList.size() > 1) 
				message = getString(R.string.cancel_connection_popup_multiple);
		
			mAlertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.cancel_connection)
			.setMessage(message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					DLog.d(TAGClass, "showCancelConnectionConfirmDialog", "cancel Connection clicked");
					// This loop variable hides the field, so every receiver in the outbound list
					// is cancelled, not just the one on screen.
					for(Receiver mReceiver: mReceiverList)
						mReceiver.cancel();
					mOutbound.cancel_connect();
				} 
			}) 
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					mAlertvalue = false;
					return;
				} 
			})
			.create();
			mAlertDialog.show();
		}
	}

	/**
	 * The flag is cleared only when a dialog was actually showing, and whatever dialog sits in
	 * mAlertDialog is the one dismissed.
	 */
	private void RemoveCancelConnectionConfirmDialog() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) { 
			DLog.i(TAGClass, "showCancelConnectionConfirmDialog_MultiReceiver",	"mAlertDialg is null or mAlertDialog is showing");
			mAlertDialog.dismiss();
			mAlertvalue = false;
		}
	}

	/**
	 * When a reconnect is needed and Wi-Fi Direct is already connected, the dialog warns that
	 * current devices will be disconnected. Otherwise it uses the plain file name and a failure
	 * message.
	 */
	private void showResendConfirmDialog(final boolean reqReconnect, int index) {

		String filename;
		String message;
		if (reqReconnect && Utils.isWifiP2pConnected(getActivity().getApplicationContext())) {
			filename = getString(R.string.file_ps, mReceiver.getFileArrayList()
					.get(index).getName());
			message = getString(R.string.to_resend_failed_files_to_ps_currently_connected_devices_will_be_disconnected, mReceiver.getDeviceName());
		} else {
			filename = mReceiver.getFileArrayList().get(index).getName();
			message = getString(R.string.failed_to_send_the_file);
		}
		// Stored in a field because the Retry button's listener reads mResendIndex rather than the
		// parameter.
		mResendIndex = index;
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			DLog.i(TAGClass, "showResendConfirmDialog",	"mAlertDialg is null or mAlertDialog is showing");
		} else {
			DLog.d(TAGClass, "showResendConfirmDialog", "");
			mAlertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(filename)
			.setMessage(message)
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					checkCurrentConnection(reqReconnect, mResendIndex);
				} 
			}) 
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
				} 
			}) 
			.create();
			mAlertDialog.show();
		}
	}

	/**
	 * Same flow as showResendConfirmDialog but for all unsent files. The menu path passes index
	 * -1, which checkCurrentConnection routes to SendAllFailedFiles.
	 */
	private void showResendAllConfirmDialog(final boolean reqReconnect, int index) {

		String message;
		if (reqReconnect && Utils.isWifiP2pConnected(getActivity().getApplicationContext())) {
			message = getString(R.string.to_resend_failed_files_to_ps_currently_connected_devices_will_be_disconnected, mReceiver.getDeviceName());
		} else {
			message = getString(R.string.resend_failed_files_to_device, mReceiver.getDeviceName());
		}
		mResendIndex = index;
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			DLog.i(TAGClass, "showResendAllConfirmDialog",	"mAlertDialg is null or mAlertDialog is showing");
		} else {
			DLog.d(TAGClass, "showResendAllConfirmDialog", "");
			mAlertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.resend_failed_files)
			.setMessage(message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					checkCurrentConnection(reqReconnect, mResendIndex);
				} 
			}) 
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
				} 
			}) 
			.create();
			mAlertDialog.show();
		}
	}	
	/**
	 * Told to the user when a resend is blocked because the mobile hotspot is on. The text variant
	 * depends on the device's sales-code system property.
	 */
	private void showCannotSendFile() {
		String message;

		if("USC".equals(SystemProperties.get("ro.csc.sales_code"))){
			message = getString(R.string.hotspot_already_turn_on_usc);	
		}

		else{
			message = getString(R.string.hotspot_alreay_turn_on);	
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			DLog.i(TAGClass, "showCannotSendFile",	"mAlertDialg is null or mAlertDialog is showing");
		} else {
			mAlertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.wifi_direct)
			.setMessage(message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int which){ 
				}
			})
			.create();
			mAlertDialog.show();
		}
	}

	/**
	 * Runs from a confirm button. A hotspot that is on blocks the resend and replaces the confirm
	 * with a notice. Otherwise a non-negative index resends one file and -1 resends all unsent
	 * files.
	 */
	private void checkCurrentConnection(boolean reqReconnect, int index) {
		DLog.d(TAGClass,	"checkCurrentConnection", "");
		if ( true == checkMobileAP()) {
			DLog.d(TAGClass,	"checkCurrentConnection", "checkMobileAP is TRUE");
			// Called from a confirm dialog's button, which is still showing until after onClick.
			mAlertDialog.dismiss();
			showCannotSendFile();
		}
		else {
			DLog.d(TAGClass,	"checkCurrentConnection", "checkMobileAP is FALSE");
			if (index >= 0) { 
				sendFailedFile(reqReconnect, index);
			} else { 
				SendAllFailedFiles(reqReconnect);
			}
		}
	}

	/**
	 * Calls WifiManager's isWifiApEnabled through reflection. A missing method or a failed call
	 * falls through to false, which lets the resend go ahead.
	 */
	public boolean checkMobileAP() {
		DLog.d(TAGClass,	"checkMobileAP", "");
		try {
			final WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
			final Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
			try {
				if( true == (Boolean) method.invoke(wifiManager)) {
					DLog.w(TAGClass,	"checkMobileAP -", "HOTSPOT Enabled");
					return true;  
				}
			} catch(IllegalArgumentException exception) {
				exception.printStackTrace();
			} catch (IllegalAccessException exception) {
				exception.printStackTrace();
			} catch (InvocationTargetException exception) {
				exception.printStackTrace();
			}
		} catch (NoSuchMethodException exception) {
			DLog.e(TAGClass,"checkMobileAP : NoSuchMethodException :", exception.toString());
		}
		return false;
	}

	/**
	 * Files from getCurrentCount() to the end of the list are the unsent ones. With 5 files and 2
	 * done, indexes 2, 3 and 4 are queued.
	 */
	private void SendAllFailedFiles(Boolean connection) {
		DLog.d(TAGClass, "SendAllFailedFiles",	"All failed files Resend clicked, Need to reconnect? " + connection);
		mResendIndex = mReceiver.getCurrentCount();	
		if (connection) {  

			WifiP2pManager wifiP2pManager = (WifiP2pManager)getActivity().getSystemService(Context.WIFI_P2P_SERVICE);
			// A new P2P channel is opened for each call, and the removeGroup result is only
			// logged.
			WifiP2pManager.Channel p2pChannel = wifiP2pManager.initialize(getActivity(), getActivity().getMainLooper(), null);
			wifiP2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
				@Override
				public void onFailure(int reason) {
					DLog.d(TAGClass, "showResendAllConfirmDialog", "remove group fail " + reason);
				}
				@Override
				public void onSuccess() {
					DLog.d(TAGClass, "showResendAllConfirmDialog", "remove group success");
				}  
			});
			// The device is marked CONNECTING at once, without waiting for the removeGroup
			// callback.
			mReceiver.getP2pDeviceInfo().setConnectStatus(P2pDeviceInfo.CONNECTING);
		}
		for (int i = mResendIndex ; i < mReceiver.getFileArrayList().size() ; i++) {
			DLog.d(TAGClass, "SendAllFailedFiles", "SendAllFailedFiles : failed file name:  " + mReceiver.getFileArrayList().get(i).getName());
			mResendFilelist.add(mReceiver.getFileArrayList().get(i));
		}
		mClientService.createResendOutbound(mResendFilelist, mReceiver);
		// Detaching before finish keeps Receiver callbacks away from the closing screen, while the
		// new resend outbound carries on in ClientService.
		onBackPressed();
		getActivity().finish();
	}

	/**
	 * Single-file version of SendAllFailedFiles. It drops the P2P group if a reconnect is needed,
	 * queues the file at index, starts the resend outbound and closes the screen.
	 */
	private void sendFailedFile(boolean connection, int index) {
		DLog.d(TAGClass, "sendFailedFile", "Resend clicked, Need to reconnect? " + connection);
		mResendIndex = index;
		if (connection) { 

			WifiP2pManager wifiP2pManager = (WifiP2pManager)getActivity().getSystemService(Context.WIFI_P2P_SERVICE);
			WifiP2pManager.Channel p2pChannel = wifiP2pManager.initialize(getActivity(), getActivity().getMainLooper(), null);
			wifiP2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
				@Override
				public void onFailure(int reason) {
					DLog.d(TAGClass, "sendFailedFile", "remove group fail " + reason);
				}
				@Override
				public void onSuccess() {
					DLog.d(TAGClass, "sendFailedFile", "remove group success");
				}  
			}); 
			mReceiver.getP2pDeviceInfo().setConnectStatus(P2pDeviceInfo.CONNECTING);
		}
		File file = mReceiver.getFileArrayList().get(mResendIndex);
		mResendFilelist.add(file);
		mClientService.createResendOutbound(mResendFilelist, mReceiver);
		onBackPressed();
		getActivity().finish();
	}

	/**
	 * Asks Wi-Fi Direct for the current group, and skips the reconnect only if this receiver's MAC
	 * is already in it. When this device owns the group, the clients are checked; otherwise the
	 * owner is checked. A null group means a reconnect is needed.
	 */
	private void checkCurrentReceiverConnection(final int index) {
		DLog.d(TAGClass, "checkCurrentReceiverConnection", "");

		WifiP2pManager wifiP2pManager = (WifiP2pManager)getActivity().getSystemService(Context.WIFI_P2P_SERVICE);
		WifiP2pManager.Channel p2pChannel = wifiP2pManager.initialize(getActivity(), getActivity().getMainLooper(), null);
		// The callback runs on the main looper passed to initialize, so it can build dialogs
		// directly.
		wifiP2pManager.requestGroupInfo(p2pChannel, new WifiP2pManager.GroupInfoListener() {
			@Override
			public void onGroupInfoAvailable(WifiP2pGroup group) {
				boolean reqReconnect = true;
				if(group != null) { 
					if (group.isGroupOwner()) {
						for (WifiP2pDevice device : group.getClientList()) {
							if (mReceiver.isMyMacAddress(device.deviceAddress)) {
								reqReconnect = false;
								DLog.d(TAGClass, "checkCurrentReceiverConnection",	"group.isGroupOwner");
							}
						}
					} else {
						if (mReceiver.isMyMacAddress(group.getOwner().deviceAddress)) {
							reqReconnect = false;
						}
						DLog.d(TAGClass, "checkCurrentReceiverConnection",	"group.isNotGroupOwner");
					}
				} 
				DLog.d(TAGClass, "checkCurrentReceiverConnection",	"reqReconnect : " + reqReconnect);
				// index -1 comes from onResendAllMenuClicked and leads to the resend-all confirm.
				if (index >= 0) {
					showResendConfirmDialog(reqReconnect, index);
				} else {
					showResendAllConfirmDialog(reqReconnect, index);
				}
			}
		});
	}

	/**
	 * Host hook that receives the menu state after every showStatus.
	 */
	public void setListener(ReceiverFragmentListener receiverFragmentListener) {
		mListener = receiverFragmentListener;
	}
	/**
	 * Returns the last menu state showStatus chose, so the host can rebuild its menu on demand.
	 */
	public int getEnableResend() {
		return mbEnableResend;
	}
	public interface ReceiverFragmentListener {
		void notifyReceiverMenuChanged(int menuState);
	}
	/**
	 * Must precede setClientService. Each call also replaces the resend list with an empty one.
	 */
	public void setIdInformation(int outboundId, int receiverId) {
		mOutboundId = outboundId;
		mReceiverId = receiverId;
		mResendFilelist  = new ArrayList<File>();
	}

	/**
	 * If no outbound matches the stored id, nothing is drawn and the fragment never registers for
	 * updates. Otherwise it registers with the receiver, draws the status and builds the file
	 * list, in that order.
	 */
	public void setClientService(ClientService clientService) {
		mClientService = clientService;
		mOutbound = mClientService.getOutbound(mOutboundId);
		if (mOutbound == null) {
			DLog.d(TAGClass, "showResendAllConfirmDialog", "setClientService: mOutbound is null.");
		} else {
			mReceiver = mOutbound.getReceiverList().get(mReceiverId);
			mAlertvalue = false;
			setListener();
			showStatus();
			showFileList();
		}
	}
	public void onCancelConnectMenuClicked() {
		DLog.d(TAGClass, "onCancelConnectMenuClicked", "");
		showCancelConnectionConfirmDialog();
	}

	public void onCancelTransferMenuClicked() {
		DLog.d(TAGClass, "onCancelTransferMenuClicked", "");
		// Cancels only this receiver, unlike the cancel-connection confirm, which cancels all of
		// them.
		if(mReceiver != null) 
			mReceiver.cancel();
	}

	public void onResendAllMenuClicked() {
		checkCurrentReceiverConnection(-1);
	}

	/**
	 * The Receiver may call this off the main thread. The short-lived thread only posts
	 * mUpdateResults, which then runs on mUiHandler's looper.
	 */
	@Override	
	public void updateStatus(boolean reqFileStatusUpdate) {
		// A request stays set until the posted runnable has refreshed the list.
		mbReqFileStatusUpdate |= reqFileStatusUpdate;
		Thread mUiThread = new Thread(new Runnable() {
			public void run() {
				mUiHandler.post(mUpdateResults);
			}
		});
		mUiThread.start();
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 */
	final Handler mUiHandler = new Handler();		
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// Exceptions are printed and swallowed. If showStatus throws, the pending list-refresh
			// flag stays set for the next run.
			try {	
				showStatus();
				if (mbReqFileStatusUpdate) {
					mCustomAdapter.notifyDataSetChanged();
					mbReqFileStatusUpdate = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
