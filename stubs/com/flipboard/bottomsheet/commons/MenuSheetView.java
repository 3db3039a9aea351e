// Stand-in for Flipboard's bottomsheet library (not served): a titled list of menu entries for a bottom sheet.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Shows the visible items of an inflated menu, one row each, and reports the clicked item.
 */
public class MenuSheetView extends LinearLayout {

    public enum MenuType {
        LIST, GRID
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener mListener;
    private final int mPadding;

    /**
     * Only the list layout is drawn; GRID is shown as a list too.
     */
    public MenuSheetView(Context context, MenuType menuType, int titleRes, OnMenuItemClickListener listener) {
        super(context);
        mListener = listener;
        mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        TextView title = createRow();
        title.setText(titleRes);
        title.setAlpha(0.6f);
        addView(title);
    }

    public void inflateMenu(int menuRes) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                TextView row = createRow();
                row.setText(item.getTitle());
                row.setEnabled(item.isEnabled());
                row.setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.onMenuItemClick(item);
                    }
                });
                addView(row);
            }
        }
    }

    private TextView createRow() {
        TextView row = new TextView(getContext());
        row.setPadding(mPadding, mPadding, mPadding, mPadding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return row;
    }
}
