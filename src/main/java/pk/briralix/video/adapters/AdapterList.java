/*
 * Binds a list of string maps, one per video with the keys title, publishedAt, duration and url,
 * to rows inflated from adapter_list. Each bind first sets the three texts, then queues a Volley
 * ImageRequest for the thumbnail on the one app-wide queue from MySingleton; the response listener
 * later sets the bitmap on the same holder. The owner keeps filling the shared list and notifies
 * the adapter. Header support is switched off by returning -1 ids and a null header holder.
 */
package pk.briralix.video.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import pk.briralix.video.R;
import pk.briralix.video.utils.MySingleton;

/**
 * Rows of videos: thumbnail, title, channel name (kept under "publishedAt") and duration.
 */
public class AdapterList extends UltimateViewAdapter<AdapterList.ViewHolder> {

    private final Context mContext;
    /**
     * Held by reference, not copied: rows that the owner adds to this list appear once it notifies
     * the adapter.
     */
    private final ArrayList<HashMap<String, String>> mDataList;

    public AdapterList(Context context, ArrayList<HashMap<String, String>> list) {
        mContext = context;
        mDataList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_list, parent, false));
    }

    @Override
    public ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The load-more footer, when there is one, has no data
        if (position >= mDataList.size()) return;

        HashMap<String, String> item = mDataList.get(position);
        holder.lblTitle.setText(item.get("title"));
        holder.lblChannelName.setText(item.get("publishedAt"));
        holder.lblDuration.setText(item.get("duration"));
        // Clears the thumbnail left on a recycled row so the previous video's image doesn't show
        // while the new one downloads.
        holder.imgThumbnail.setImageBitmap(null);
        // Max width and height of 0 mean Volley decodes the image at its full size; RGB_565 takes
        // 2 bytes per pixel instead of 4, so a 320x180 image takes 115,200 bytes rather than
        // 230,400. With a null error listener a failed download leaves the row with no image.
        MySingleton.getInstance(mContext).getRequestQueue().add(new ImageRequest(item.get("url"),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        holder.imgThumbnail.setImageBitmap(bitmap);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, null));
    }

    @Override
    public int getAdapterItemCount() {
        // Only data rows count here; a position at or past this count is the load-more footer,
        // which onBindViewHolder skips.
        return mDataList.size();
    }

    @Override
    public long generateHeaderId(int position) {
        // Returns -1 for every position and, together with the null holder below, asks for no
        // header rows.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    /**
     * Looks up the four views once per inflated row, so rebinding a recycled row doesn't call
     * findViewById again.
     */
    public static class ViewHolder extends UltimateRecyclerviewViewHolder {
        ImageView imgThumbnail;
        TextView lblTitle;
        TextView lblChannelName;
        TextView lblDuration;

        public ViewHolder(View view) {
            super(view);
            imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
            lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            lblChannelName = (TextView) view.findViewById(R.id.lblChannelName);
            lblDuration = (TextView) view.findViewById(R.id.lblDuration);
        }
    }
}
