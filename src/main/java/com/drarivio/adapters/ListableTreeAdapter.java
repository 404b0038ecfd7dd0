/*
 * Backs a list view with a flat list of Listable items. mCurrentList is what the list shows.
 * setList replaces it and orders it with the first item as comparator unless sorting is disabled.
 * onClick drills down by swapping in an item's children. getView binds the title, summary and icon
 * through a cached ViewHolder and the ImageLoader. ArrayFilter matches titles by prefix against
 * the snapshot mOriginalValues, which setList and onClick refresh once a filter has run. Section,
 * scroll and pinned-header callbacks return fixed values.
 */
package com.drarivio.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.drarivio.base.R;
import com.drarivio.entity.Image;
import com.drarivio.misc.ImageLoader;
import com.drarivio.widget.DrarivioImageView;
import com.drarivio.widget.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListableTreeAdapter extends BaseAdapter implements Filterable,AbsListView.OnScrollListener,SectionIndexer,PinnedHeaderListView.PinnedHeaderAdapter{
	
	protected final String TAG = ListableTreeAdapter.class.getSimpleName(); 
	
    /**
     * Each item is also its own Comparator. setList orders the whole list with the first item's
     * compare, so all items must compare consistently with one another.
     */
    public interface Listable extends Comparator<Listable>, Parcelable{
    	public Listable[] getChildren();
    	public String getTitle();
    	public String getSummary();
    	public Image getIcon();
    	public int getDefaultIconId();
    	public long getId();
    }

	/**
	 * getList returns this same instance, so a caller that changes it changes the displayed rows
	 * without a notify.
	 */
	private final List<Listable> mCurrentList = new ArrayList<Listable>();
    private int mLayoutId;
    private Context mContext;
    /**
     * 0 means no default icon. Any other value is the fallback drawable for rows whose icon has no
     * default resource.
     */
    private int mDefaultImageResource=0;
    private ImageLoader mLoader;
    
    public ListableTreeAdapter(Context context, int layout, ArrayList<Listable> list, ImageLoader loader) {
        mLayoutId = layout;
        mContext = context;
        mLoader = loader;
        setList(list);
    }
    
    public ListableTreeAdapter(Context context, int layout, Listable[] list, ImageLoader loader) {
        mLayoutId = layout;
        mContext = context;
        mLoader = loader;
        setList(list);
    }
    
    public void setDefaultImageResource(int resource){
    	mDefaultImageResource = resource;
    }
    

    /**
     * The array is copied into a new ArrayList and passed to the List overload. null clears the
     * rows and the snapshot.
     */
    public void setList(Listable[] list) {
    	if(list != null){
    		ArrayList<Listable> tlist = new ArrayList<Listable>(Arrays.asList(list));
    		setList(tlist);
	    } else {
	    	mCurrentList.clear();
	    	refreshFilterSnapshot();
	    	notifyDataSetChanged();
	    }
    }
    
    /**
     * Example: three items with sorting enabled leads to sort(item0), which orders mCurrentList
     * and notifies. One item, or sorting disabled, notifies directly. The snapshot is refreshed
     * last, so it holds the sorted order.
     */
    public void setList(List<? extends Listable> list) {
    	mCurrentList.clear();
    	if(list != null) mCurrentList.addAll(list);
    	if(list != null && list.size() > 1 && !mDisableSort){
    		sort(list.get(0));
    	}
    	else {
    		notifyDataSetChanged();
    	}
    	refreshFilterSnapshot();
    }
    
    /**
     * An empty adapter takes the setList path, with sorting and a snapshot refresh. Otherwise
     * items are appended in the given order, without sorting.
     */
    public void addItems(Listable[] list){
    	if(mCurrentList == null || mCurrentList.size() == 0){
    		setList(list);
    	} else {
    		for(int i = 0;i< list.length;i++){
    			mCurrentList.add(list[i]);
    		}
    		notifyDataSetChanged();
    	}
    }
    
    public void addItem(Listable item){
    	mCurrentList.add(item);
    	notifyDataSetChanged();
    }

    public int getCount() {
        return mCurrentList.size();
    }

    public Object getItem(int position) {
        return mCurrentList.get(position);
    }
    
    /**
     * Same result as getItem, typed as Listable.
     */
    public Listable getListable(int posistion) {
        return mCurrentList.get(posistion);
    }
    
    

    /**
     * The same ids let getView decide whether a recycled row is already bound.
     */
    public long getItemId(int position) {
        return mCurrentList.get(position).getId();
    }
    
    public Context getContext(){
    	return mContext;
    }
    

	public List<Listable> getList() {
		return mCurrentList;
	}


	/**
	 * A recycled row whose stored id equals the item's id is returned as is. Two different items
	 * with the same id would therefore show the first one's content.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Boolean viewSet = false;
		ViewHolder holder;
		
		// A convertView without a tag is not reused. A fresh row is inflated instead.
		if(convertView!=null && convertView.getTag()!=null){
			holder = (ViewHolder)convertView.getTag();
			// A recycled view already bound to this item needs no rebinding
			viewSet = checkViewAlreadySet(convertView, holder, position);
			if(viewSet) return convertView;
		} else {
			Log.d(TAG, "inflating view");

			LayoutInflater inflater= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Passing the parent with attachToRoot false gives the row the parent's layout params
			// without adding it to the parent.
			convertView = inflater.inflate(mLayoutId, parent, false);
			holder = new ViewHolder();
			
			// Any of these can be null when the row layout lacks the id. Each binding step below
			// checks for null.
			holder.view = (DrarivioImageView) convertView.findViewById(R.id.list_item_icon);
			holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
			holder.summary = (TextView) convertView.findViewById(R.id.list_item_summary);
			convertView.setTag(holder);
		}
		
		String title;
		String summary;
		Image icon;
		
		
		title = mCurrentList.get(position).getTitle();
		summary = mCurrentList.get(position).getSummary();
		icon = mCurrentList.get(position).getIcon();
		// The id is stored so the next reuse of this row for the same item can skip rebinding.
		holder.id = mCurrentList.get(position).getId();
		
		if(title != null){
			if(holder.title != null){
				holder.title.setText(title);
				holder.title.setVisibility(View.VISIBLE);
			}
		} else {
			if(holder.title != null){
				holder.title.setVisibility(View.GONE);
			}
		}
		if(summary != null){
			if(holder.summary != null){
				holder.summary.setText(summary);
				holder.summary.setVisibility(View.VISIBLE);
			}
		} else {
			if(holder.summary != null){
				holder.summary.setVisibility(View.GONE);
			}
		}
		
		// An empty Image is created so that a row whose item has no icon still shows the adapter's
		// default drawable.
		if (icon == null && mDefaultImageResource != 0){
			icon = new Image(0, 0, null);
		}
		if (icon != null){
			if(holder.view != null){
				
				// Example: the icon's default is 0 and the adapter default is set, so the adapter
				// default is applied. A negative default is treated like 0.
				if(icon.getDefaultResource() <= 0 && mDefaultImageResource != 0){
					icon.setDefaultResource(mDefaultImageResource);	
				}
				// Clearing the bitmap stops a recycled row from showing the previous item's image.
				if(icon.getDefaultResource() <= 0){
					holder.view.setImageBitmap(null);	
				} else {
					holder.view.setImageResource(icon.getDefaultResource());
				}
				// A remote load happens only when a URL exists. The Image is attached first
				// because loadImage is given just the view.
				if(icon.getUrl() != null){
					holder.view.setDrarivioImage(icon);
					mLoader.loadImage(holder.view, null);
				}
				holder.view.setVisibility(View.VISIBLE);
			}
		} else {
			if(holder.view != null){
				holder.view.setVisibility(View.GONE);
			}
		}
		
        return convertView;
	}

	/**
	 * final keeps this reuse test fixed for subclasses such as CouponAdapter.
	 */
	protected final boolean checkViewAlreadySet(View convertView, ViewHolder holder, int position){
		return holder.id == mCurrentList.get(position).getId();
	}
	
	protected class ViewHolder {
		long id;
		TextView title;
		TextView summary;
		DrarivioImageView view;
	}


	/**
	 * Collections.sort is stable, so items that compare equal keep their relative order.
	 */
	public void sort(Comparator<? super Listable> comparator) {
		Collections.sort(mCurrentList,comparator);
		notifyDataSetChanged();
	}

	/**
	 * Only later setList calls are affected; the current order is left unchanged.
	 */
	public void setDisableSort(boolean disableSort) {
		mDisableSort = disableSort;
	}

	private boolean mDisableSort=false;
	
	/**
	 * Returns true after drilling in. The children replace all rows unsorted, and the snapshot is
	 * refreshed. null children return false and leave the list as it was. An empty children array
	 * empties the list and still returns true.
	 */
	public boolean onClick(int pos) {
		Listable[] children = mCurrentList.get(pos).getChildren();
		if(children != null){
			mCurrentList.clear();
			mCurrentList.addAll(Arrays.asList(children));
			refreshFilterSnapshot();
			notifyDataSetChanged();
			return true;
		}
		return false;
	}

	/**
	 * Guards swaps of the snapshot between filtering, which runs on the Filter's worker thread,
	 * and list updates.
	 */
	private final Object mLock = new Object();
	private ArrayFilter mFilter;
	/**
	 * Stays null until the first filter runs, so adapters that never filter never copy their list.
	 */
	private ArrayList<Listable> mOriginalValues;

	/**
	 * Only an existing snapshot is replaced, which keeps it in step with the new rows after
	 * filtering has started.
	 */
	private void refreshFilterSnapshot() {
		synchronized (mLock) {
			if (mOriginalValues != null) {
				mOriginalValues = new ArrayList<Listable>(mCurrentList);
			}
		}
	}
	
	@Override
	public Filter getFilter() {
		if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
	}

	/**
	 * performFiltering runs on a background thread. publishResults runs on the UI thread and is
	 * the only place results touch mCurrentList.
	 */
	private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The snapshot is taken on the first filter. Later setList or onClick changes
            // replace it with the new data.
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<Listable>(mCurrentList);
                }
            }

            // An empty prefix restores the whole snapshot, returned as an array.
            if (prefix == null || prefix.length() ==0) {
                synchronized (mLock) {
                    Listable[] list = mOriginalValues.toArray(new Listable[mOriginalValues.size()]);
                    results.values = list;
                    results.count = list.length;
                }
            } else {
                // Every title must be non-null here. Example: the prefix " Ca" becomes "ca". The
                // title "Blue Cafe" fails the whole-text test, but its word "cafe" matches, so the
                // item is kept.
                String prefixString = prefix.toString().toLowerCase().trim();

                ArrayList<Listable> values = mOriginalValues;
                int count = values.size();

                ArrayList<Listable> newValues = new ArrayList<Listable>(count);

                for (int i = 0; i < count; i++) {
                    Listable value = values.get(i);
                    String valueText = value.getTitle().toLowerCase().trim();

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        // Splitting on single spaces is word matching. A whitespace-only prefix
                        // trims to "", which every title starts with, so all items are kept.
                        final String[] words = valueText.split(" ");
                        final int wordCount = words.length;

                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * The two branches return different shapes: an array for an empty prefix and an ArrayList
         * for a match, so both are handled.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	mCurrentList.clear();
        	
        	if(results.values instanceof ArrayList<?>){
        		mCurrentList.addAll((ArrayList<Listable>) results.values);
        	} else if(results.values instanceof Listable[]){
        		mCurrentList.addAll(Arrays.asList((Listable[])results.values));
        	}
            // When nothing matches, the data is invalidated rather than merely changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

	/**
	 * Sectioning is not provided: every position maps to section 0, and getSections returns null.
	 */
	@Override
	public int getPositionForSection(int section) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Scroll events are accepted and ignored.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Header state 0 is returned for every position, and configurePinnedHeader does nothing.
	 */
	@Override
	public int getPinnedHeaderState(int position) {
		return 0;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {	
		
	}

}
