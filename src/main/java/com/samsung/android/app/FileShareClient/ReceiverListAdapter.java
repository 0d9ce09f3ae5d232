/*
 * Shows one row per file with its thumbnail or icon, name, optional size and a status text,
 * reading each row's status by position from the Receiver. The list comes from the Receiver's
 * getFileArrayList, so list index and Receiver status index must refer to the same file. Media
 * thumbnails are requested from a ThumbnailManager, which fills the ImageView later on a
 * background task. addItem and removeItem change the list and call notifyDataSetChanged so the
 * view rebinds its rows.
 */
package com.samsung.android.app.FileShareClient;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ReceiverListAdapter extends BaseAdapter {
    private ArrayList<File> mItemList; 
    private Context mContext;
    private LayoutInflater mInflator;
    private Receiver mReceiver;
    private ThumbnailManager mThumbnailer;

    /**
     * getView needs the receiver, context and thumbnailer, and this constructor sets none of them,
     * so only an adapter made with the two-argument constructor can build rows.
     */
    public ReceiverListAdapter(Context context) {
        mInflator = LayoutInflater.from(context);
        mItemList = new ArrayList<File>();
    }

    /**
     * The thumbnailer made here lives as long as the adapter, so its cache and purge timer are
     * shared by all rows.
     */
    public ReceiverListAdapter(Context context, Receiver receiver) {
        mContext = context;
        mInflator = LayoutInflater.from(mContext);
        mReceiver = receiver;
        mItemList = mReceiver.getFileArrayList();
        mThumbnailer = new ThumbnailManager(mContext);
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void addItem(File file) {
        mItemList.add(file);
        notifyDataSetChanged();
    }

    /**
     * A negative index is ignored; an index past the end throws from ArrayList.remove.
     */
    public void removeItem(int index) {
        if(index >= 0) {
            mItemList.remove(index);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        File file = mItemList.get(position);
        String path = file.getAbsolutePath();

        if (convertView == null) {
            holder = new ViewHolder();
            // Passing parent with false takes layout parameters from the list without attaching
            // the row, which the list view does itself.
            convertView = mInflator.inflate(R.layout.receiver_list_item_adapter, parent, false);

            holder.thumbnailView = (ImageView)convertView.findViewById(R.id.thumbNail_imageView);
            holder.videoThumbnailPlayView = (ImageView)convertView.findViewById(R.id.videoThumbnail_imageView);
            holder.thumbnailBorder = (ImageView)convertView.findViewById(R.id.border_imageView);
            holder.fileName = (TextView)convertView.findViewById(R.id.listAdapter_fileName_textView);
            holder.fileSize = (TextView)convertView.findViewById(R.id.listAdapter_fileSize_textView);
            holder.fileStatus = (TextView)convertView.findViewById(R.id.listAdapter_fileStatus_textView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Both overlays are reset first because a recycled row may still show them from the file
        // it showed before.
        holder.videoThumbnailPlayView.setVisibility(View.GONE);
        holder.thumbnailBorder.setVisibility(View.GONE);

        // Cancelled and failed files get the fixed failure image whatever their type, so no
        // thumbnail load is started for them.
        if (mReceiver.getFileStatus(position) == Receiver.FILE_STATUS_CANCELLED || mReceiver.getFileStatus(position) == Receiver.FILE_STATUS_FAILED) { 
            BitmapDrawable thumbnailDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.fileshare_failed_thumb);
            holder.thumbnailView.setImageDrawable(thumbnailDrawable);
        } else {
            if(FileTypeManager.isMediaFileType(path) == true) {
                // The image may arrive later; until the background load records a result, isBroken
                // returns true, so the border stays hidden until the row is bound again.
                mThumbnailer.getBitmap(path, holder.thumbnailView);

                if (mThumbnailer.isBroken(path) == false) {
                    holder.thumbnailBorder.setVisibility(View.VISIBLE);
                }

                if (FileTypeManager.isVideoFileType(path, mContext) == true) {
                    holder.videoThumbnailPlayView.setVisibility(View.VISIBLE);
                }
            } else {
                // Non-media files only show the icon that FileTypeManager picks for the path.
                BitmapDrawable thumbnailDrawable = (BitmapDrawable) mContext.getResources().getDrawable(FileTypeManager.getIcon(path));
                holder.thumbnailView.setImageDrawable(thumbnailDrawable);
            }
        }

        holder.fileName.setText(file.getName());
        // Size is hidden by default and shown only for sent rows.
        holder.fileSize.setVisibility(View.GONE);

        // Any other value leaves the status text of the recycled row unchanged.
        switch (mReceiver.getFileStatus(position)) {
        case Receiver.FILE_STATUS_WAITING:
            holder.fileStatus.setText(R.string.wating_to_be_sent);
            break;
        case Receiver.FILE_STATUS_SENDING:
            holder.fileStatus.setText(R.string.sending);
            break;
        case Receiver.FILE_STATUS_SENT:
            // Sent rows are the only ones that can show a size, taken from the file's current
            // length on disk.
            if(FileManager.getConvertSize(file.length()) == "Zero") {
                holder.fileSize.setVisibility(View.GONE);
            } else {
                holder.fileSize.setText(FileManager.getConvertSize(file.length()));
                holder.fileSize.setVisibility(View.VISIBLE);
            }
            holder.fileStatus.setText(R.string.sent);
            break;
        case Receiver.FILE_STATUS_CANCELLED:
            holder.fileStatus.setText(R.string.sending_cancelled);
            break;
        case Receiver.FILE_STATUS_FAILED:
            holder.fileStatus.setText(R.string.failed);
            break;
        }
        return convertView;
    }

    /**
     * Holds the child views found once per inflated row, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        ImageView thumbnailView;
        ImageView videoThumbnailPlayView;
        ImageView thumbnailBorder;
        TextView fileName;
        TextView fileSize;
        TextView fileStatus;
    }
}
