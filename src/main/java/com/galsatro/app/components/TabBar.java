/*
 * Lays out four TabItems from a layout in a row and keeps one of them highlighted. A tap maps the
 * item's view id to a position from 0 to 3 and calls setActive. setActive clears all four
 * highlights, lights one, and notifies the listener. Calling setActive from code also notifies the
 * listener.
 */
package com.galsatro.app.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.galsatro.app.R;

public class TabBar extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "TabBar";
    private final TabItem homeItem;
    private final TabItem shopItem;
    private final TabItem helpItem;
    private final TabItem myItem;
    /**
     * Starts at 0, but no tab is highlighted until setActive is called, because each TabItem
     * starts inactive.
     */
    private int currentPos = 0;

    public TabBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.layout_tab, this, true);
        homeItem = findViewById(R.id.tab_item_home);
        shopItem = findViewById(R.id.tab_item_shop);
        helpItem = findViewById(R.id.tab_item_help);
        myItem = findViewById(R.id.tab_item_user);
        homeItem.setOnClickListener(this);
        shopItem.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        myItem.setOnClickListener(this);
    }

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(TabItem target, int pos);
    }


    private void triggerItemClick(TabItem target, int pos) {
        // Without a listener a selection only changes the highlight.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(target, pos);
        }
    }

    public int getActive() {
        return currentPos;
    }

    @Override
    public void onClick(View v) {
        // Taps from views with other ids change nothing.
        int id = v.getId();
        if (id == R.id.tab_item_home) {
            setActive(0);
        } else if (id == R.id.tab_item_shop) {
            setActive(1);

        } else if (id == R.id.tab_item_help) {
            setActive(2);

        } else if (id == R.id.tab_item_user) {
            setActive(3);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setActive(int pos) {
        // Any value is stored as given, while the default branch lights the user tab and reports
        // 3; e.g. setActive(7) stores 7 but notifies with position 3.
        currentPos = pos;
        // All items are cleared first so exactly one ends up active. Picking the current tab again
        // still notifies the listener.
        homeItem.setActive(false);
        shopItem.setActive(false);
        helpItem.setActive(false);
        myItem.setActive(false);
        switch (pos) {
            case 0: {
                homeItem.setActive(true);
                triggerItemClick(homeItem, 0);
                break;
            }
            case 1: {
                shopItem.setActive(true);
                triggerItemClick(shopItem, 1);
                break;
            }
            case 2: {
                helpItem.setActive(true);
                triggerItemClick(helpItem, 2);
                break;
            }
            default: {
                myItem.setActive(true);
                triggerItemClick(myItem, 3);
                break;
            }
        }
    }
}
