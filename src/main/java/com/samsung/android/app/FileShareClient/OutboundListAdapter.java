/*
 * Renders one row per Receiver of an Outbound and owns the dialogs the outbound screen opens. It
 * works on the list returned by outbound.getReceiverList(), so addItem and removeItem change that
 * list and refresh the rows. Each row swaps between a progress layout, for receivers that are
 * sending, and a status layout for every other state. Only one dialog is tracked in mAlertDialog,
 * and each show method dismisses the previous dialog before creating its own.
 */
package com.samsung.android.app.FileShareClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class OutboundListAdapter extends BaseAdapter {
    private static final String TAGClass = "OutboundListAdapter";
    private LayoutInflater mInflator;
    private ArrayList<Receiver> mItemList;
    private Context mContext;
    /**
     * The most recently shown dialog; dismissDialog closes it when the fragment finishes or opens
     * another dialog.
     */
    private AlertDialog mAlertDialog = null;
    
    public OutboundListAdapter(Context context, Outbound outbound){
        mContext = context;
        mInflator = LayoutInflater.from(context);
        mItemList = outbound.getReceiverList();
    }
    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    /**
     * Every row reports id 0, so rows are identified only by position.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    public void addItem(Receiver r){
        mItemList.add(r);
        notifyDataSetChanged();
    }
    
    /**
     * A negative index is ignored; an index at or past the size still throws from
     * ArrayList.remove.
     */
    public void removeItem(int index){
    	if(index >= 0){
	    	mItemList.remove(index);
	        notifyDataSetChanged();
    	}
    }
    
    /**
     * Reuses a recycled row through the ViewHolder kept in its tag. The count is shown 1-based:
     * currentCount 2 of totalCount 5 shows "3/5".
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        Receiver receiver = mItemList.get(position);
        
    	int currentCount = receiver.getCurrentCount();
		int totalCount = receiver.getTotalCount();

        // New rows are inflated once and their child views are looked up and cached; recycled rows
        // skip the lookups.
        if (convertView == null) {
        	holder = new ViewHolder();

        	convertView = mInflator.inflate(R.layout.outbound_list_item_adapter, parent, false);
        	holder.completeLayout = (LinearLayout)convertView.findViewById(R.id.item_complete);
        	holder.progressLayout = (LinearLayout)convertView.findViewById(R.id.item_progress);
            holder.progressSenderName = (TextView)convertView.findViewById(R.id.receiverName_textView1);           
    		holder.fileName = (TextView)convertView.findViewById(R.id.fileName_textview);
            holder.count = (TextView) convertView.findViewById(R.id.count_textView);
            holder.rate = (TextView) convertView.findViewById(R.id.progressRate_textView);
            holder.progress = (ProgressBar)convertView.findViewById(R.id.upload_progressBar);
            holder.deviceType = (ImageView) convertView.findViewById(R.id.device_type_imageView);
 		    holder.uploadImage = (ImageView) convertView.findViewById(R.id.outbound_uploadicon_imageView);
            holder.completeSenderName = (TextView) convertView.findViewById(R.id.receiverName_textView2);
            holder.info = (TextView) convertView.findViewById(R.id.transferInfo_textView);
            holder.progressItem = (ProgressBar)convertView.findViewById(R.id.connecting_progress);
            
 		    convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        /* Sending... */
 		if(receiver.getStatus() == Receiver.STATUS_PROGRESS) {
 			/* Change View Visibility*/
 			holder.completeLayout.setVisibility(ViewGroup.GONE);
 		    holder.progressLayout.setVisibility(ViewGroup.VISIBLE);

            /* Set device image */
 		    holder.uploadImage.setImageResource(receiver.getDeviceTypeIcon());
 		    
 		    /* Set Sending Device Name */
 		    holder.progressSenderName.setText(receiver.getDeviceName());
 		    
            /* Set File Name */
            if(holder.fileName != null) {
            	// Guarded because this id may be absent from the row layout, in which case the
            	// file name is simply not shown.
            	holder.fileName.setText(" / "+ receiver.getTranferFileName());    
            }
            
            /* Set Transfer Count */
            holder.count.setText(String.format("%d/%d", (currentCount+1), totalCount) ); 
            
            /* Set Transfer Rate */
            holder.rate.setText(String.format("%d%%", receiver.getProgress() ));
            
            /* Set Progressbar Rate */
            holder.progress.setProgress(receiver.getProgress());

          /* Not sending */
        } else { 
            /* Change View Visibility*/
 			holder.completeLayout.setVisibility(ViewGroup.VISIBLE);
 		    holder.progressLayout.setVisibility(ViewGroup.GONE);

            if (convertView != null) {
            	/* Set device image */
            	holder.deviceType.setImageResource(receiver.getDeviceTypeIcon());

            	holder.completeSenderName.setText(receiver.getDeviceName());
                // For a cancelled or failed receiver the remainder totalCount - currentCount is
                // reported. For example, 3 of 5 fills pd_sent with 3 and pd_cancelled or pd_failed
                // with 2. The spinner is shown only while connecting, connected or searched.
                switch(receiver.getStatus()){
                case Receiver.STATUS_CANCELLED:
                    holder.info.setText(mContext.getString(R.string.pd_sent, currentCount) + " / "+ mContext.getString(R.string.pd_cancelled, (totalCount - currentCount)));
                    holder.progressItem.setVisibility(ViewGroup.GONE);
                	break;
                case Receiver.STATUS_FAILED:
                    holder.info.setText(mContext.getString(R.string.pd_sent, currentCount) + " / " + mContext.getString(R.string.pd_failed, (totalCount - currentCount)));
                    holder.progressItem.setVisibility(ViewGroup.GONE);
                	break;
                case Receiver.STATUS_COMPLETED:
                	holder.info.setText(mContext.getString(R.string.pd_sent, currentCount));
                    holder.progressItem.setVisibility(ViewGroup.GONE);
                	break;
                case Receiver.STATUS_CONNECTING:
                	holder.info.setText(mContext.getString(R.string.connecting));
                    holder.progressItem.setVisibility(ViewGroup.VISIBLE);
                	break;
                case Receiver.STATUS_CONNECTED:
                case Receiver.STATUS_SEARCHED:
                	holder.info.setText(mContext.getString(R.string.connected));
                    holder.progressItem.setVisibility(ViewGroup.VISIBLE);
                	break;
                case Receiver.STATUS_ERROR:
                	// Both ERROR_CONNECT_FAIL and ERROR_UNKNOWN show the same "connection failed"
                	// text; only a missing service gets its own message.
                	if(receiver.getErrorCause() == Receiver.ERROR_CONNECT_FAIL) {
                    	holder.info.setText(mContext.getString(R.string.connection_failed));
                	} else if((receiver.getErrorCause() == Receiver.ERROR_SVC_NOT_FOUND)){
                    	holder.info.setText(mContext.getString(R.string.file_share_service_not_available));
                	} else if(receiver.getErrorCause() == Receiver.ERROR_UNKNOWN) {
                		holder.info.setText(mContext.getString(R.string.connection_failed));
                	} else {
                		// A recycled row would otherwise keep another receiver's text.
                		holder.info.setText("");
                	}
                	holder.progressItem.setVisibility(ViewGroup.GONE);
                	break;
                default:
                	// Any status not handled above shows its raw number, such as "error = 9".
                	holder.info.setText("error = " + receiver.getStatus());
                	holder.progressItem.setVisibility(ViewGroup.GONE);
                	break;

                }
            }
        }

        return convertView;
    }
    
    /**
     * Caches the child views of one row so getView does not look them up again on each bind.
     */
    static class ViewHolder {
        LinearLayout completeLayout;
        LinearLayout progressLayout;
        TextView completeSenderName;
        TextView progressSenderName;
        TextView fileName;
        TextView count;
        TextView rate;
        TextView info;
    	ImageView deviceType;
        ImageView uploadImage;
        ProgressBar progress;
        ProgressBar progressItem;
    }
	
    public void dismissDialog() {
		if(mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}
    
	/**
	 * Lists each file name in a dialog. Up to 5 files go into the first scroll view and 6 or more
	 * into the second. For example, 5 files use dialogLinearLayout1 and 6 use dialogLinearLayout2.
	 * The title is the stored state text once the transfer is complete, otherwise "sending files".
	 */
	public void showSendFileListDialog(ArrayList<File> fileList, boolean bCompleted, String currentStateText) {
		dismissDialog();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.outbound_filelist_dialog, null);

		LinearLayout listLayout;

		if (fileList.size() < 6) {
			layout.findViewById(R.id.dialogScrollView1).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.dialogScrollView2).setVisibility(View.GONE);
			listLayout = (LinearLayout) layout.findViewById(R.id.dialogLinearLayout1);
		} else {
			layout.findViewById(R.id.dialogScrollView2).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.dialogScrollView1).setVisibility(View.GONE);
			listLayout = (LinearLayout) layout.findViewById(R.id.dialogLinearLayout2);
		}

		for (File file : fileList) {
			TextView tv = (TextView) inflater.inflate( R.layout.receiver_list_dialog_item, null);
			tv.setText(file.getName());
			// Gives manual pressed feedback: the pressed background appears on down and goes back
			// to transparent on up or cancel. Returning true consumes every touch.
			tv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					DLog.d(TAGClass, "onTouch", "" + event.getActionMasked() );
					
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						view.setSelected(true);
						view.setBackgroundResource(R.drawable.tw_list_pressed);
					} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL){
						view.setSelected(false);
						view.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
					}
					return true;
				}
			});

			listLayout.addView(tv);

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(layout);

		if (bCompleted) {
			builder.setTitle(currentStateText);
		} else {
			builder.setTitle(mContext.getString(R.string.sending_files));
		}

		builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	/**
	 * With a null outbound nothing is shown; OK cancels every receiver of the outbound, and Cancel
	 * only closes the dialog.
	 */
	public void showCancelAllConfirmDialog(final Outbound outbound) {

		if(outbound != null) {
			dismissDialog();
			mAlertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.cancel_all_transfer).setMessage(R.string.all_file_transfers_will_be_canceled).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					DLog.d(TAGClass, "showCancelAllConfirmDialog", "Cancel all clicked");
					/* Make sure all outbounds are canceled */
					outbound.cancelAll();

				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {

				}
			}).create();

			mAlertDialog.show();
		}
	}

	/**
	 * OK cancels the outbound's notification, tagged "FileShareClient" with id outbound id * 2 +
	 * 1, so id 3 uses 7. When a service is given, it lowers ClientService.mNotiCnt and destroys
	 * the outbound. It then finishes the screen, so mContext must be an Activity for the cast to
	 * succeed.
	 */
	public void showClearHistoryConfirmDialog(final Outbound outbound, final ClientService clientService) {
		if(outbound != null) {
			dismissDialog();
			mAlertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.clear_history).setMessage(R.string.your_outgoing_transfer_history_will_be_cleared).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					DLog.d(TAGClass, "showClearHistoryConfirmDialog", "Clear History");

					NotificationManager notiMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					if( outbound != null){
						notiMgr.cancel("FileShareClient", (outbound.getId()*2)+1);
						if (clientService != null){
							ClientService.mNotiCnt--;
							clientService.destroyOutbound(outbound.getId());
						}
					}
					((Activity) mContext).finish();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {

				}
			}).create();

			mAlertDialog.show();
		}
	}
}
