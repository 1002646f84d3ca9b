/*
 * An item decoration for a RecyclerView whose onDrawOver runs after the children are drawn. It
 * reads two dimension resources through the stored Context and works out a line width, then visits
 * every child except the last and reads its layout params.
 */
package com.lorletro.ovrhead.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorletro.ovrhead.R;

public class RecyclerViewDecorator extends RecyclerView.ItemDecoration {

    Context mContext;

    public RecyclerViewDecorator(Context context) {
        this.mContext = context;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        float leftMargin = mContext.getResources().getDimension(R.dimen.list_left_margin);
        float lineWidth;
        // Line width is the parent width minus both margins, e.g. a 1080px parent with a 72px left
        // margin and a 16px horizontal margin gives 992px.
        lineWidth = parent.getWidth() - leftMargin - mContext.getResources().getDimension(R.dimen.activity_horizontal_margin);

        final int childCount = parent.getChildCount();
        // The loop stops before the last child, so with 5 children it visits indexes 0 to 3.
        for (int i = 0; i < childCount - 1; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        }
    }

}
