/*
 * Supplies playlist rows, each with an image and a title, to an Android list widget. The adapter
 * works directly on the list passed to its constructor, so clear and addPlaylists change that same
 * list and then notify the widget. getView inflates cell_list_playlist only when no recycled view
 * is passed in and keeps the child views in a ViewHolder as the row's tag.
 */
package com.garronia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.appa4d79a7fca7fa46ad62e034ea95d4265c4d35359.R;
import com.garronia.application.MyApplication;
import com.garronia.point.Playlist;

import java.util.List;

/**
 *         Playlist List Adapter
 */
public class PlaylistAdapter extends BaseAdapter
{

	private static class ViewHolder {
		NetworkImageView image;
		TextView title;
		ProgressBar progressBar;
	}

    private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
	private LayoutInflater inflater;
	private Context context;
	private List<Playlist> items;

	/**
	 * The list is kept as given, not copied, so later clear and addPlaylists calls change the
	 * caller's list too.
	 */
	public PlaylistAdapter(Context context, List<Playlist> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public Playlist getPlaylist(int position) {
		return items.get(position);
	}


	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public void addPlaylists(List<Playlist> playlists) {
		items.addAll(playlists);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return getPlaylist(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_list_playlist, parent, false);
			holder = new ViewHolder();
			holder.image = (NetworkImageView) convertView.findViewById(R.id.imgView);
			holder.title = (TextView) convertView.findViewById(R.id.txtView);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.progressBar.setVisibility(View.GONE);

		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// For a fresh row this attaches the holder, so recycled views find it through getTag; for
		// a recycled row it stores the same holder again.
		convertView.setTag(holder);

		Playlist item = items.get(position);
		holder.title.setText(item.title);

		// Without an image, the null URL clears any image left from a recycled row and shows the
		// placeholder.
		if(item.image != null){
			holder.image.setImageUrl(item.image.url, imageLoader);
		} else {
			holder.image.setDefaultImageResId(R.drawable.noimage_3column);
			holder.image.setImageUrl(null, imageLoader);
		}

		return convertView;
	}

	
	
}
