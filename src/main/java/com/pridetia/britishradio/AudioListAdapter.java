package com.pridetia.britishradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the entries of a playlist, one row each in the station's row layout (its R.id.row_title,
 * R.id.row_description and R.id.row_current views). The row of the playlist's current entry is
 * marked: it is activated and shows its current-entry marker. A tap on a row and a long press (its
 * context menu) go to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist (or the same one, changed) in the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, which is also how a change of the current entry moves the marker.
        notifyDataSetChanged();
    }

    /** The entry at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Read at bind time, so a new current index shows only once rows are rebound.
        boolean current = (playlist != null) && (playlist.getCurrentIndex() == position);

        if (holder.title != null) {
            // Every view is set on each bind, because recycled holders keep the previous row's
            // values otherwise.
            holder.title.setText((item != null) ? item.title : null);
        }

        if (holder.description != null) {
            String description = (item != null) ? item.description : null;

            holder.description.setText(description);
            // An empty description collapses its view so the row has no blank line.
            holder.description.setVisibility(((description != null) && (description.length() > 0)) ? View.VISIBLE : View.GONE);
        }

        holder.itemView.setActivated(current);

        if (holder.currentMarker != null) {
            // INVISIBLE keeps the marker's space, so rows line up whether or not they are current.
            holder.currentMarker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View currentMarker;

        ViewHolder(View itemView) {
            super(itemView);

            // Any of the three views may be missing from the row layout; onBindViewHolder checks
            // each for null.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            currentMarker = itemView.findViewById(R.id.row_current);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition() is NO_POSITION (-1) while the row is being removed or the
                // data changed before layout. The listener receives that value as it is.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
