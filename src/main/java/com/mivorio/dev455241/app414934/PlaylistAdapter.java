/*
 * RecyclerView adapter that shows a Playlist row by row. Binding fills the title, falling back to
 * the URL, and a description that is hidden when empty. It also fills a status label looked up by
 * track URL in cacheStatus, and the highlight for the current index. StatusReceiver ties its
 * broadcast registration to the RecyclerView's window attachment. Each broadcast updates
 * cacheStatus and redraws the rows whose URL matches. updatePlaylist swaps the list and redraws
 * everything, while the URL-keyed statuses carry over.
 */
package com.mivorio.dev455241.app414934;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * One row per track of a playlist, in the row layout given (its row_title and row_description
 * views are filled), with the current track marked. A tap goes to the RowClickListener; a
 * long-press opens a context menu that the RowContextListener fills, followed for a track that can
 * be cached by the cache and player actions (groups 11 to 19, the row position as item id).
 * While its list is on screen it hears AudioCacheService's STATUS_CHANGE broadcasts and shows each
 * track's last cache status in the row's row_status view.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface RowClickListener
    {
        void onPlaylistItemClick(int position);
    }

    public interface RowContextListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Index i becomes menu group 11 + i, so download-and-play is group 11 and delete-download is
     * group 19; reordering this array changes the groups that handlers see.
     */
    private static final int[] CACHE_ACTIONS = {
            R.string.audio_context_menu_download_play, R.string.audio_context_menu_download,
            R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_play,
            R.string.audio_context_menu_resume, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
            R.string.audio_context_menu_restart, R.string.audio_context_menu_delete_download};

    private final Context context;
    private final RowClickListener clickListener;
    private final RowContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * Indexed by CacheStatus ordinal, so the array order must follow the enum's declaration order.
     */
    private final String[] statusLabels;
    private Playlist playlist;
    /**
     * Keyed by URL, so rows sharing a URL share a status, and the map outlives a playlist swap.
     */
    private final HashMap<String, CacheItem.CacheStatus> cacheStatus = new HashMap<String, CacheItem.CacheStatus>();
    private final StatusReceiver statusReceiver = new StatusReceiver();

    public PlaylistAdapter(Context context, RowClickListener clickListener, RowContextListener contextListener,
                           Playlist playlist, int rowLayoutRes)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        this.statusLabels = context.getResources().getStringArray(R.array.cache_status_labels);
    }

    void updatePlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A full redraw, since rows may no longer line up with the old positions.
        notifyDataSetChanged();
    }

    /** The track at a position, or null. */
    AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);

        if (holder.title != null)
        {
            // An empty or null title falls back to the URL.
            holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        }
        if (holder.description != null)
        {
            holder.description.setText(item.desc);
            holder.description.setVisibility(item.desc != null && item.desc.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.status != null)
        {
            CacheItem.CacheStatus status = cacheStatus.get(item.url);
            // With no broadcast yet for this URL the label is empty and the view is hidden.
            String label = status != null ? statusLabels[status.ordinal()] : "";
            holder.status.setText(label);
            holder.status.setVisibility(label.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // A current index of -1 highlights no row.
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        // Resource 0 clears the background; both states are set on every bind because a recycled
        // holder keeps the last row's state.
        holder.itemView.setBackgroundResource(current ? R.color.audio_row_current : 0);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        // The listener covers later attach and detach events. The immediate call covers a list
        // that is already on screen, and the registered flag makes a second call harmless.
        recyclerView.addOnAttachStateChangeListener(statusReceiver);

        if (recyclerView.isAttachedToWindow())
        {
            statusReceiver.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        recyclerView.removeOnAttachStateChangeListener(statusReceiver);
        // Unregisters when the adapter leaves the list, even if the list is still on screen.
        statusReceiver.onViewDetachedFromWindow(recyclerView);
    }

    /**
     * Registered while the list is attached to its window; redraws the rows of a track whose
     * status changed.
     */
    class StatusReceiver extends BroadcastReceiver implements View.OnAttachStateChangeListener
    {
        /**
         * Prefix of the FILE and STATUS extras read below.
         */
        private static final String EXTRA = "com.mivorio.dev455241.app414934.extra.";
        private boolean registered;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String uri = intent.getStringExtra(EXTRA + "FILE");
            // STATUS must name a CacheStatus constant, since valueOf throws otherwise. URLs that
            // are not in this playlist are stored too.
            cacheStatus.put(uri, CacheItem.CacheStatus.valueOf(intent.getStringExtra(EXTRA + "STATUS")));

            for (int i = 0; i < getItemCount(); i++)
            {
                if (uri.equals(getItem(i).url))
                {
                    // Every row with the URL is redrawn, so duplicate tracks all update.
                    notifyItemChanged(i);
                }
            }
        }

        @Override
        public void onViewAttachedToWindow(View view)
        {
            // The flag keeps registration and unregistration paired across repeated attach and
            // detach calls.
            if (!registered)
            {
                IntentFilter filter = new IntentFilter("com.mivorio.dev455241.app414934.AudioCache.broadcast.STATUS_CHANGE");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                AudioCacheService.registerLocalReceiver(context, this, filter);
                registered = true;
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view)
        {
            if (registered)
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so the flag guards it.
                context.unregisterReceiver(this);
                registered = false;
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row)
        {
            super(row);
            // Any of these may be null when the row layout lacks the id; onBindViewHolder checks
            // each one.
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (clickListener != null)
            {
                // getAdapterPosition can be -1 (NO_POSITION) while the list is being updated, and
                // it is passed on as is.
                clickListener.onPlaylistItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();

            if (contextListener != null)
            {
                // The listener's own items come first, and the cache actions are appended after
                // them.
                contextListener.onCreateTrackContextMenu(menu, position);
            }
            AudioItem item = getItem(position);

            // A track that can be cached also gets the cache and player actions, groups 11 to 19
            if (item != null && item.isDownloadable())
            {
                for (int i = 0; i < CACHE_ACTIONS.length; i++)
                {
                    // The item id carries the row position so the selection handler can find the
                    // track, while the group names the action.
                    menu.add(11 + i, position, Menu.NONE, CACHE_ACTIONS[i]);
                }
            }
        }
    }
}
