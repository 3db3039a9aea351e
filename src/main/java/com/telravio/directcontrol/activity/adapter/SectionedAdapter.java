/*
 * Base RecyclerView adapter over a list of SectionData entries, each marked as header or content
 * by mType. Creation and binding are routed by that type to hooks: subclasses must supply content
 * holders and binding and may override the header hooks. Click listeners are attached when holders
 * are created. Under a GridLayoutManager, header rows span the full width. Each mutator changes
 * mData and then sends the matching notify call.
 */
package com.telravio.directcontrol.activity.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter<T extends SectionedAdapter.SectionData>
        extends RecyclerView.Adapter {
    public static final int SECTION_CONTENT = 0;
    public static final int SECTION_HEADER = 1;

    protected Context mContext;
    protected List<T> mData = new ArrayList<>();

    public SectionedAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        SectionData section = mData.get(position);
        // A null entry is treated as content.
        return section == null ? SECTION_CONTENT : section.mType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The default getHeaderViewHolder returns null, so a subclass whose data holds header
        // entries has to override it.
        if (viewType == SECTION_HEADER) {
            holder = getHeaderViewHolder(parent);
        } else {
            holder = getContentViewHolder(parent);
        }

        // The listener is read when the holder is created, so holders created before
        // setOnItemClickListener get no click handling; the inner check covers a listener cleared
        // later.
        if (mItemClickListener != null) {
            RecyclerView.ViewHolder finalHolder = holder;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        // The position is looked up at click time, so a click reaches the entry
                        // now shown even after inserts or removals; a holder with no position (-1)
                        // gives null and the click is ignored.
                        T section = getItem(finalHolder);
                        if (section != null) {
                            mItemClickListener.onItemClick(section);
                        }
                    }
                }
            });
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == SECTION_HEADER) {
            onBindHeaderView(holder, position);
        } else {
            onBindContentView(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The layout manager is read when the adapter is attached, so it has to be set on the
        // RecyclerView first. Example: with span count 3 a header takes 3 spans and a content row
        // 1.
        if (null != layoutManager && layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayout = (GridLayoutManager) layoutManager;
            gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    T section = getItem(position);
                    return section != null && section.mType == SECTION_HEADER ?
                            gridLayout.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Bounds-checked: out-of-range positions give null instead of throwing, unlike getData(int).
     */
    public T getItem(int position) {
        return mData != null && position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    public T getItem(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        return mData != null && position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    /**
     * Uses equals on the entries; SectionData does not override it, so plain SectionData entries
     * are matched by identity.
     */
    public int getPosition(T section) {
        return mData.indexOf(section);
    }

    protected RecyclerView.ViewHolder getHeaderViewHolder(ViewGroup parent) {
        return null;
    }

    protected void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {
    }

    protected abstract RecyclerView.ViewHolder getContentViewHolder(ViewGroup parent);

    protected abstract void onBindContentView(RecyclerView.ViewHolder holder, int position);

    public List<T> getData() {
        return mData;
    }

    public T getData(int position) {
        return mData.get(position);
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the passed list are not
     * seen; getData() returns that live internal list.
     */
    public void setData(List<T> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public void set(int position, T element) {
        mData.set(position, element);
        notifyItemChanged(position);
    }

    public void add(int position, T item) {
        mData.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Removes the first matching entry and returns false when it is absent.
     */
    public boolean remove(T item) {
        boolean result;
        int position = getPosition(item);
        if (position >= 0) {
            remove(position);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public void remove(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
    }

    public void removeAll() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mItemClickListener = l;
    }

    OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(SectionData section);
    }

    public static class SectionData<V> {
        public int mType;
        /**
         * The payload that subclasses cast according to mType.
         */
        public V mValue;

        public SectionData(V value) {
            this(SECTION_CONTENT, value);
        }

        public SectionData(int type, V value) {
            mType = type;
            mValue = value;
        }
    }
}
