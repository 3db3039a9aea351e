// Stand-in for the AndroidSwipeLayout library (not served): keeps which recycler rows are swiped open.
package com.daimajia.swipe.implments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Open rows are remembered by position, so a recycled row shows the state of the row it now
 * holds.
 */
public class SwipeItemRecyclerMangerImpl implements SwipeItemMangerInterface {
    private final RecyclerView.Adapter mAdapter;
    private final SwipeAdapterInterface mSwipeAdapter;
    private Attributes.Mode mMode = Attributes.Mode.Single;
    private final Set<Integer> mOpenPositions = new HashSet<>();
    private final Set<SwipeLayout> mShownLayouts = new HashSet<>();

    public SwipeItemRecyclerMangerImpl(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        mSwipeAdapter = (SwipeAdapterInterface) adapter;
    }

    /**
     * Attaches the row's SwipeLayout to this manager and restores its open state.
     */
    public void bindView(View view, final int position) {
        SwipeLayout layout = (SwipeLayout) view.findViewById(mSwipeAdapter.getSwipeLayoutResourceId(position));
        if (layout == null) {
            return;
        }
        mShownLayouts.add(layout);
        layout.setTag(position);
        // setSwipeListener replaces the layout's single listener, so a listener the app set on
        // this row is lost; the library adds its own listener alongside any others.
        layout.setSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                Object tag = swipeLayout.getTag();
                if (mMode == Attributes.Mode.Single) {
                    closeAllExcept(swipeLayout);
                    mOpenPositions.clear();
                }
                if (tag instanceof Integer) {
                    mOpenPositions.add((Integer) tag);
                }
            }

            @Override
            public void onClose(SwipeLayout swipeLayout) {
                mOpenPositions.remove(swipeLayout.getTag());
            }
        });
        if (mOpenPositions.contains(position)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    @Override
    public void openItem(int position) {
        if (mMode == Attributes.Mode.Single) {
            mOpenPositions.clear();
        }
        mOpenPositions.add(position);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void closeItem(int position) {
        mOpenPositions.remove(position);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        for (SwipeLayout shown : mShownLayouts) {
            if (shown != layout) {
                shown.close(true);
            }
        }
    }

    @Override
    public void closeAllItems() {
        mOpenPositions.clear();
        for (SwipeLayout shown : mShownLayouts) {
            shown.close(true);
        }
    }

    @Override
    public List<Integer> getOpenItems() {
        return new ArrayList<>(mOpenPositions);
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        List<SwipeLayout> open = new ArrayList<>();
        for (SwipeLayout shown : mShownLayouts) {
            if (shown.isOpen()) {
                open.add(shown);
            }
        }
        return open;
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        mShownLayouts.remove(layout);
        mOpenPositions.remove(layout.getTag());
    }

    @Override
    public boolean isOpen(int position) {
        return mOpenPositions.contains(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return mMode;
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        mMode = mode;
        mOpenPositions.clear();
    }
}
