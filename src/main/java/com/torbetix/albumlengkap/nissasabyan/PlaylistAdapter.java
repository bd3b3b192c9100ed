package com.torbetix.albumlengkap.nissasabyan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and a status line with the play state of
 * the current track and the cache state from the cache service's current map. A tap goes to the
 * row listener; a long press opens the row's context menu, which the context listener fills and
 * this adapter ends with the download and playback items (groups 11-19, item id = position) the
 * row's state allows. While attached to its list it redraws the rows on each status change the
 * cache service broadcasts.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface PlaylistRowListener
	{
		void onTrackRowSelected(int position);
	}

	public interface PlaylistContextListener
	{
		void onCreateRowContextMenu(ContextMenu menu, int position);
	}

	/** The cache file the screens make current on the cache service. */
	static final String CACHE_FILE_NAME = "audio_cache.dat";

	private final Context context;
	private final PlaylistRowListener rowListener;
	private final PlaylistContextListener contextListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			notifyDataSetChanged();
		}
	};

	public PlaylistAdapter(Context context, PlaylistRowListener rowListener, PlaylistContextListener contextListener, Playlist playlist, int rowLayoutRes)
	{
		this.context = context;
		this.rowListener = rowListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		IntentFilter filter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(cacheStatusReceiver, filter);
	}

	@Override public void onDetachedFromRecyclerView(RecyclerView recyclerView)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheStatusReceiver);
	}

	/** Null when there is no item at position. */
	public AudioItem getItem(int position)
	{
		return (playlist != null) ? playlist.get(position) : null;
	}

	@Override public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText((item != null) ? item.title : "");
		holder.description.setText((item != null) ? item.description : "");

		StringBuilder status = new StringBuilder();
		AudioService.State state = playState(position);
		if (state == AudioService.State.Playing) { status.append(context.getString(R.string.row_status_playing)); }
		else if (state == AudioService.State.Paused) { status.append(context.getString(R.string.row_status_paused)); }
		else if (state == AudioService.State.Preparing) { status.append(context.getString(R.string.row_status_preparing)); }

		CacheItem cacheItem = cacheItem(item);
		int cacheText = 0;
		if (cacheItem.cached || (cacheItem.status == CacheItem.Status.DOWNLOADED)) { cacheText = R.string.row_status_downloaded; }
		else if (cacheItem.status == CacheItem.Status.DOWNLOADING) { cacheText = R.string.row_status_downloading; }
		else if (cacheItem.status == CacheItem.Status.QUEUED) { cacheText = R.string.row_status_queued; }
		if (cacheText != 0)
		{
			if (status.length() > 0) { status.append(" · "); }
			status.append(context.getString(cacheText));
		}

		holder.status.setText(status);
		holder.status.setVisibility((status.length() > 0) ? View.VISIBLE : View.GONE);
	}

	/** The player state of the row when it is the playlist's current track, else Stopped. */
	private AudioService.State playState(int position)
	{
		if ((playlist != null) && playlist.isCurrentTrack(position) && (playlist.playerState != null))
		{
			return playlist.playerState;
		}
		return AudioService.State.Stopped;
	}

	/** The item's entry in the cache service's current map; an empty one when it has none. */
	private static CacheItem cacheItem(AudioItem item)
	{
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
		if ((map != null) && (item != null) && (item.url != null))
		{
			return map.getItem(item.url);
		}
		return CacheItem.empty();
	}

	/**
	 * Adds the items whose handlers can act on the row: download (and play) for a downloadable
	 * file neither downloaded nor on its way, cancel while queued or downloading, delete when
	 * downloaded; play for a row that is not the active track (playing, paused or preparing),
	 * play from the start, stop and reset position for the active one, pause while it plays;
	 * reset position also for a row with a stored position.
	 */
	private void addRowItems(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		if (item == null) { return; }

		CacheItem cacheItem = cacheItem(item);
		boolean downloaded = cacheItem.cached || (cacheItem.status == CacheItem.Status.DOWNLOADED);
		boolean downloading = (cacheItem.status == CacheItem.Status.DOWNLOADING) || (cacheItem.status == CacheItem.Status.QUEUED);
		AudioService.State state = playState(position);
		boolean active = (state != AudioService.State.Stopped);

		if (item.isDownloadable() && !downloaded && !downloading)
		{
			menu.add(11, position, 0, R.string.row_menu_download_and_play);
			menu.add(12, position, 0, R.string.row_menu_download);
		}
		if (downloading) { menu.add(13, position, 0, R.string.row_menu_cancel_download); }
		if (!active) { menu.add(14, position, 0, R.string.row_menu_play); }
		else { menu.add(15, position, 0, R.string.row_menu_play_from_start); }
		if (state == AudioService.State.Playing) { menu.add(16, position, 0, R.string.row_menu_pause); }
		if (active) { menu.add(17, position, 0, R.string.row_menu_stop); }
		if (active || (cacheItem.position > 0)) { menu.add(18, position, 0, R.string.row_menu_reset_position); }
		if (downloaded) { menu.add(19, position, 0, R.string.row_menu_delete_download); }
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title, description, status;

		RowHolder(View itemView)
		{
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			status = (TextView) itemView.findViewById(R.id.row_status);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override public void onClick(View v)
		{
			rowListener.onTrackRowSelected(getAdapterPosition());
		}

		@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION) { return; }
			contextListener.onCreateRowContextMenu(menu, position);
			addRowItems(menu, position);
		}
	}
}
