/*
 * Shows one tab cell: an icon and a label inflated from a layout, with active and normal icon and
 * text color pairs read from XML attributes. setActive swaps between the two pairs, and the cell
 * starts in the normal look. A tap on the inner content is passed to the click listener set on the
 * cell itself, which is how a parent sees the tap with the cell's own id.
 */
package com.galsatro.app.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galsatro.app.R;

import unnamed.DisplayUtils;

public class TabItem extends LinearLayout {

    private final String TAG = TabItem.class.getSimpleName();
    private final TextView itemName;
    private LinearLayout itemContent;
    private final Context context;
    private final ImageView itemIconView;
    private int activateIconResId;
    private int normalIconResId;
    private int activateTextColorId;
    private int normalTextColorId;

    public TabItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_tab_item, this, true);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabItem);
        itemIconView = findViewById(R.id.ivItemIcon);
        itemName = findViewById(R.id.tvItemName);
        itemContent = findViewById(R.id.tab_item_content);
        itemContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // callOnClick calls the listener set on this TabItem, so the parent receives this
                // item as the clicked view rather than the inner content.
                callOnClick();
            }
        });
        if (typedArray != null) {
            // Both icons fall back to help_icon, so a missing attribute gives the same icon in
            // both looks.
            activateIconResId = typedArray.getResourceId(R.styleable.TabItem_item_activate_icon, R.drawable.help_icon);
            normalIconResId = typedArray.getResourceId(R.styleable.TabItem_item_normal_icon, R.drawable.help_icon);
            CharSequence itemText = typedArray.getString(R.styleable.TabItem_item_text);
            // These fields hold resolved color values, not resource ids. Both default to the brand
            // color, so without attributes the label looks the same active or not.
            activateTextColorId = typedArray.getColor(R.styleable.TabItem_item_text_activate_color, getResources().getColor(R.color.colorPrimaryBrand));
            normalTextColorId = typedArray.getColor(R.styleable.TabItem_item_text_norma_color, getResources().getColor(R.color.colorPrimaryBrand));
            itemName.setText(itemText);
            // Read in pixels, default 20 px, then passed through px2sp because the one-argument
            // setTextSize takes sp units.
            float itemTextSize = typedArray.getDimension(R.styleable.TabItem_item_text_size, 20);
            itemName.setTextSize(px2sp(itemTextSize));
            typedArray.recycle();
        }
        // Every item starts in the normal look; TabBar lights one only when setActive is called.
        setActive(false);

    }

    public int px2sp(float pxValue) {
        return DisplayUtils.px2sp(context, pxValue);
    }

    public void setActive(boolean isActive) {
        // Icon and text color always change together, so the two pairs stay in step.
        if (isActive) {
            itemIconView.setImageResource(activateIconResId);
            itemName.setTextColor(activateTextColorId);
        } else {
            itemIconView.setImageResource(normalIconResId);
            itemName.setTextColor(normalTextColorId);
        }
    }


}
