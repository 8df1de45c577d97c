package com.bravenix.degung.terbaik.terlengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's rows, title and description, with the current track's title in bold. A
 * click and a long press go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId)
    {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the AudioItem at a position, or null if there is none
     */
    public Object getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    /**
     * Adds a row's playback and download items to its context menu, under the group ids that the
     * screens' onContextItemSelected handles, with the row's position as item id: 14 play (15 when
     * the track is downloaded), 16 pause, 17 stop, 18 play from the beginning, and for a
     * downloadable track, once the cache service is bound, 11 download and play, 12 download, 13
     * cancel download or 19 delete the downloaded file.
     *
     * @param current   true if the service holds this row's playlist and the row is its current track
     * @param state     the service's state
     * @param cacheItem the cache's record of the track, or null while the cache service is not bound
     */
    static void addPlaybackItems(ContextMenu menu, int position, AudioItem item, boolean current,
            AudioService.PlaybackState state, CacheItem cacheItem)
    {
        boolean downloaded = (cacheItem != null) && cacheItem.locked;
        boolean active = current && (state != AudioService.PlaybackState.Stopped);
        if (active && (state == AudioService.PlaybackState.Playing))
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        else
        {
            menu.add(downloaded ? 15 : 14, position, 0,
                    downloaded ? R.string.audio_context_menu_play_downloaded : R.string.audio_context_menu_play);
        }

        if (active)
        {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_beginning);
        }

        if ((cacheItem != null) && item.isDownloadable())
        {
            if (downloaded)
            {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            else if ((cacheItem.state == CacheItem.CacheState.QUEUED)
                    || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
            {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
