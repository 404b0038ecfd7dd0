/*
 * The list is its own scroll listener and keeps a hidden progress bar as its footer. When
 * scrolling nears the end it sets a loading flag, shows the footer and calls onLoadMore once; no
 * further call happens until doneLoading clears the flag and hides the footer.
 */
package com.drarivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/** 
* A ListView which allows for detecting when a user has scrolled near 
* the end of the list to ease loading "more" items. 
*/ 
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener { 

   public interface LoadMoreListener { 
       public void onLoadMore(); 
   }

   private LoadMoreListener mLoadMoreListener; 
   private View mLoadingView; 
   /**
    * Guards against repeated onLoadMore calls while a load is in progress.
    */
   private boolean mLoading; 

   public LoadMoreListView(Context context) { 
       super(context); 
       init(context); 
   } 

   public LoadMoreListView(Context context, AttributeSet attrs) { 
       super(context, attrs); 
       init(context); 
   } 

   public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) { 
       super(context, attrs, defStyle); 
       init(context); 
   } 

   private void init(Context context) { 
       // Calls the superclass directly because this class's own setOnScrollListener throws.
       super.setOnScrollListener(this); 
       mLoadingView = new ProgressBar(context);
       mLoadingView.setVisibility(View.GONE);
       addFooterView(mLoadingView);
   } 

   public void setLoadMoreListener(LoadMoreListener l) { 
       mLoadMoreListener = l; 
       doneLoading();
   } 

   @Override 
   public void setOnScrollListener(AbsListView.OnScrollListener l) { 
       // Refused so the internal listener that drives loading cannot be replaced.
       throw new UnsupportedOperationException(); 
   } 

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, 
        int visibleItemCount, int totalItemCount) { 
        // The footer counts toward totalItemCount. Example: with 20 items, first visible 12 and 6
        // visible, 18 >= 18 fires; with only the footer present the count is 1 and nothing fires.
        if(mLoadMoreListener != null && !mLoading && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 2) && totalItemCount > 1) { 
            mLoading = true; 
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadMoreListener.onLoadMore(); 
       } 
   } 

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) { 
   } 

   public void doneLoading() { 
	   mLoading = false; 
       mLoadingView.setVisibility(View.GONE);
   } 

}
