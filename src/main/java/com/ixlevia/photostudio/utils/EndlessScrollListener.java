/*
 * Turns RecyclerView scroll events into two callbacks: a downward scroll while the last adapter
 * position is visible reports that the end was reached, and any other scroll reports a scroll up.
 * Only a LinearLayoutManager or a subclass such as GridLayoutManager is handled. Other layout
 * managers are ignored.
 */
package com.ixlevia.photostudio.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class EndlessScrollListener extends RecyclerView.OnScrollListener {
    
    private OnEndReachedListener listener;
    
    public EndlessScrollListener(OnEndReachedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dX, int dY) {

         super.onScrolled(recyclerView, dX, dY);
         
         RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
         
         if (!(layoutManager instanceof LinearLayoutManager)) {
             return ;
         }
         LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
         int totalItemCount = linearLayoutManager.getItemCount();
         int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
         
         if (listener == null) {
             return;
         }
         
         if (dY > 0) {
             // The pre-decrement turns the count into the last index, e.g. 20 items fire when
             // position 19 is visible; this repeats on every further downward event while the end
             // stays visible.
             if (--totalItemCount == lastVisibleItem) {
                 listener.onEndReached();
             }
         } else {
             // Any event with dY of zero or less lands here, including purely horizontal scrolls.
             listener.onScrolledUp();
         }
    }

    public interface OnEndReachedListener {
        
        void onScrolledUp();

        void onEndReached();
        
    }

}
