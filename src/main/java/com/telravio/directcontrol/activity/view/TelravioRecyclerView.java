/*
 * A RecyclerView that can lay items out in a grid whose column count follows the available width
 * and add fixed spacing around items. It swaps itself with optional empty and loading views as the
 * adapter's item count changes. Column width and spacings come from XML attributes or
 * setColumnWidth, and the grid manager recomputes its span count and centring padding during
 * layout. An observer registered on the current adapter calls updateView whenever items change,
 * and showLoadingView or hideLoadingView set the flag that updateView reads.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.telravio.directcontrol.R;

public class TelravioRecyclerView extends RecyclerView {
    private Context mContext;
    private View mEmptyView;
    private View mLoadingView;

    // Recyclerview columnWidth, verticalSpacing, horizontalSpacing
    private int mColumnWidth;

    private int mVerticalSpacing;
    private int mHorizontalSpacing;

    private int mPaddingBottom;
    private int mPaddingTop;

    private boolean mShowLoadingView = false;

    public TelravioRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public TelravioRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TelravioRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Without attributes, no grid manager or spacing is set up. The original top and bottom
     * padding are saved afterwards, because the grid manager later overwrites padding and reuses
     * these values.
     */
    public void init(Context context, AttributeSet attrs) {
        mContext = context;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.TelravioRecyclerView);
            mColumnWidth = typedArray.getDimensionPixelSize(R.styleable.TelravioRecyclerView_colWidth, 0);
            mVerticalSpacing = typedArray.getDimensionPixelSize(R.styleable.TelravioRecyclerView_verticalSpacing, 0);
            mHorizontalSpacing = typedArray.getDimensionPixelSize(R.styleable.TelravioRecyclerView_horizontalSpacing, 0);
            typedArray.recycle();

            if (mColumnWidth > 0) {
                setFixWidthLayoutManager();
            }

            if (mVerticalSpacing > 0 || mHorizontalSpacing > 0) {
                setSpacingDecoration();
            }
        }

        mPaddingBottom = getPaddingBottom();
        mPaddingTop = getPaddingTop();
    }

    //setup grid layout manager based on width
    private void setFixWidthLayoutManager() {
        // Starts with one span; the real count is set on the first layout.
        LayoutManager layoutManager = new GridLayoutManager(mContext, 1) {
            private int mLastViewWidth = -1;

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                int viewWidth;
                // In horizontal orientation the height plays the role of the width.
                if(getOrientation() == GridLayoutManager.VERTICAL) {
                    viewWidth = getWidth();
                } else {
                    viewWidth = getHeight();
                }

                int columnWidthWithPadding = mColumnWidth + mHorizontalSpacing;
                // Example: width 1080, column 300 and spacing 20 give 320 per column and 3 spans;
                // a view narrower than one column still gets 1 span.
                int spanCount = Math.max(1, viewWidth / columnWidthWithPadding);
                // Padding is recomputed only when the span count or width changes, not on every layout.
                if (getSpanCount() != spanCount || viewWidth != mLastViewWidth) {
                    mLastViewWidth = viewWidth;
                    setSpanCount(spanCount);

                    // The space left after the columns and the gaps between them, split evenly as
                    // padding. With the numbers above, 1080 - (960 - 20) = 140, so 70 px on each
                    // side.
                    int spacing = viewWidth - (spanCount * columnWidthWithPadding - mHorizontalSpacing);
                    int sp = spacing / 2;
                    if(getOrientation() == GridLayoutManager.VERTICAL) {
                        TelravioRecyclerView.this.setPadding(sp, mPaddingTop, sp, mPaddingBottom);
                    } else {
                        // Horizontally, the saved top and bottom padding go to left and right, and
                        // the centring padding goes to top and bottom.
                        TelravioRecyclerView.this.setPadding(mPaddingTop, sp, mPaddingBottom, sp);
                    }
                }

                // Runs after the span count is updated, so children are laid out with the new
                // count.
                super.onLayoutChildren(recycler, state);
            }
        };
        setLayoutManager(layoutManager);
    }

    // setup spacing for each item
    private void setSpacingDecoration() {
        // Each item gets half the horizontal spacing on both sides, so neighbours end up the full
        // spacing apart, plus the vertical spacing below it.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                int spacing = mHorizontalSpacing / 2;
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.bottom = mVerticalSpacing;
            }
        });
    }

    /**
     * Replaces any current layout manager with a new grid manager; a zero size leaves the layout
     * manager as it is.
     */
    public void setColumnWidth(@DimenRes int dimen) {
        mColumnWidth = getResources().getDimensionPixelSize(dimen);
        if (mColumnWidth > 0) {
            setFixWidthLayoutManager();
        }
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
    }

    public void setLoadingView(View loadingView) {
        mLoadingView = loadingView;
    }

    /**
     * Moves the observer from the old adapter to the new one before handing it to the superclass,
     * so only the current adapter triggers updateView.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mDataObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
        }

        super.setAdapter(adapter);

        updateView();
    }

    public void showLoadingView() {
        mShowLoadingView = true;
        updateView();
    }

    public void hideLoadingView() {
        mShowLoadingView = false;
        updateView();
    }

    /**
     * Without an adapter nothing changes. isEmptyData is true when the adapter has at least one
     * item, and the list itself is shown only then.
     */
    public void updateView() {
        if (getAdapter() != null) {
            boolean isEmptyData = (getAdapter().getItemCount() > 0);

            if (mLoadingView != null) {
                boolean showLoading = !isEmptyData && mShowLoadingView;
                mLoadingView.setVisibility(showLoading ? View.VISIBLE : View.GONE);
                // Once items arrive the loading flag is dropped, so a later empty list shows the
                // empty view unless showLoadingView is called again.
                mShowLoadingView = showLoading;
            }

            if (mEmptyView != null) {
                // empty view will only show when no data and not loading
                boolean showEmptyView = !isEmptyData &&
                        (mLoadingView == null || mLoadingView.getVisibility() != View.VISIBLE);
                mEmptyView.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
            }

            setVisibility(isEmptyData ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only change, insert and remove notifications refresh the view.
     */
    private AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            updateView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);

            updateView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);

            updateView();
        }
    };
}
