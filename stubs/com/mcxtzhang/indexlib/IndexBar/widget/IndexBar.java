/*
 * Stand-in for the IndexBar view of the indexlib library (com.mcxtzhang), which no registry
 * serves: only the members this app calls. The app keeps the bar hidden, so this view only keeps
 * the values it is given and draws nothing.
 */
package com.mcxtzhang.indexlib.IndexBar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

public class IndexBar extends View {
    private TextView mPressedShowTextView;
    private boolean isNeedRealIndex;
    private LinearLayoutManager mLayoutManager;
    private List<?> mSourceDatas;

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexBar setmPressedShowTextView(TextView pressedShowTextView) {
        mPressedShowTextView = pressedShowTextView;
        return this;
    }

    public IndexBar setNeedRealIndex(boolean needRealIndex) {
        isNeedRealIndex = needRealIndex;
        return this;
    }

    public IndexBar setmLayoutManager(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        return this;
    }

    public IndexBar setmSourceDatas(List<?> sourceDatas) {
        mSourceDatas = sourceDatas;
        return this;
    }
}
