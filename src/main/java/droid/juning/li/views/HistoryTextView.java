/*
 * An AutoCompleteTextView that stores what the user entered in a private SharedPreferences file,
 * as one comma-joined string under a key, and offers those entries in its drop-down. Every
 * constructor calls setup with the package name, "history" and 10. setup loads the stored string
 * into mHistory and installs an adapter that reads mHistory directly. saveCurrent writes the
 * current text into the stored string and reloads mHistory. The view registers itself as its own
 * focus listener, so gaining focus opens the drop-down, and it forwards focus events to any
 * listener set from outside.
 */
package droid.juning.li.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 具备历史记录储存的<code>AutoCompleteTextView</code>
 */
public class HistoryTextView extends AutoCompleteTextView implements OnFocusChangeListener {
	
	/**
	 * 默认的记录键值
	 */
	private static final String DEFAULT_KEY = "history";	
	/**
	 * 默认的记录个数
	 */
	private static final int DEFAULT_RECORD_LIMIT = 10;	
	/**
	 * Records are joined with this on write and split on it when read, so a record that contains a
	 * comma comes back as two records.
	 */
	private static final String SPERATOR = ",";
	
	/**
	 * Caps how many records write keeps, so each save drops everything past this count.
	 */
	private int mRecordLimit;
	private String mFile;
	private String mKey;
	/**
	 * Rows of the drop-down, in stored order. It is refilled by loadHistory and emptied by
	 * loadHistoryInfo, and the adapter reads it on every call.
	 */
	private ArrayList<String> mHistory = new ArrayList<String>();
	/**
	 * Holds the outside focus listener, because this view always keeps the superclass listener
	 * slot for itself.
	 */
	private OnFocusChangeListener mFocusListener;

	
	public HistoryTextView(Context context) {
		super(context);
		init();
	}

	public HistoryTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HistoryTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setup(getContext().getPackageName(), DEFAULT_KEY, DEFAULT_RECORD_LIMIT);
	}
	
	/**
	 * The file and key must be set before loadHistory reads them. The adapter is created
	 * afterwards, so its first getCount already sees the loaded list.
	 */
	public void setup(String file, String key, int limit) {
		mFile = file;
		mKey = key;
		mRecordLimit = limit;
		setOnFocusChangeListener(this);
		loadHistory();
		setAdapter(new HistoryAdapter(getContext()));
	}
    /**
     * Rereads the stored string rather than using mHistory. For example, stored "b,a" and typed "
     * c " give [c,b,a] and then "c,b,a". Typing "a" leaves "b,a" unchanged, because an existing
     * record is not moved to the front.
     */
    public void saveCurrent() {
    	String history = getText().toString().trim();
    	if (!TextUtils.isEmpty(history)) {
            SharedPreferences sp = getContext().getSharedPreferences(mFile, Context.MODE_PRIVATE);
            Editor editor = sp.edit();
            String historyStr = sp.getString(mKey, "");
            ArrayList<String> historyVals = read(historyStr);
            if (!historyVals.contains(history)) {
            	historyVals.add(0, history);
            }
            editor.putString(mKey, write(historyVals)).commit();
    		loadHistory();
    	}
    }
    
    /**
     * Trims each piece and drops empty pieces and later duplicates, so "a, b,,a" becomes [a, b].
     * An empty or null string yields an empty list.
     */
    private ArrayList<String> read(String historyStr) {
    	ArrayList<String> list = new ArrayList<String>();
    	if (!TextUtils.isEmpty(historyStr)) {
	        String[] array = historyStr.split(SPERATOR);
	        for (String val : array) {
	            String trimmedVal = val.trim();
	            if (!TextUtils.isEmpty(trimmedVal) && !list.contains(trimmedVal)) {
	            	list.add(trimmedVal);
	            }
	        }
    	}
    	return list;
    }
    /**
     * With limit 2, [c,b,a] becomes "c,b". The first item is always written, even when the limit
     * is below 1. Only the items after it are trimmed.
     */
    private String write(ArrayList<String> list) {
    	String s = "";
    	if (list != null && list.size() > 0) {
    		StringBuilder sb = new StringBuilder();
    		sb.append(list.get(0));
            if (list.size() > 1) {
            	int count = list.size() > mRecordLimit ? mRecordLimit : list.size();
            	for (int index = 1; index < count; index++) {
            		sb.append(SPERATOR).append(list.get(index).trim());
                }
            }
            s = sb.toString();
    	}
    	return s;
    }

    /**
     * Unlike read, this keeps pieces untrimmed and does not drop duplicates. Clearing first stops
     * repeated calls from piling up entries.
     */
    public void loadHistory() {
        SharedPreferences sp = getContext().getSharedPreferences(mFile, Context.MODE_PRIVATE);
        String historyStr = sp.getString(mKey, null);
        mHistory.clear();
        if (!TextUtils.isEmpty(historyStr)) {
            String[] historyArray = historyStr.split(SPERATOR);
            if (historyArray.length > 0) {
            	for (int i = 0; i < historyArray.length; i++) {
            		mHistory.add(historyArray[i]);
				}
            }
        }
        // A drop-down that is showing is told that its rows changed.
        if (getAdapter() != null) {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    }
    
    /**
     * Applies the same settings as setup and returns only the first stored record, or "" when none
     * is stored. It leaves mHistory empty, so the new adapter shows no rows until loadHistory or
     * saveCurrent runs.
     */
    public String loadHistoryInfo(String file, String key, int limit) {
		mFile = file;
		mKey = key;
		mRecordLimit = limit;
		setOnFocusChangeListener(this);
		SharedPreferences sp = getContext().getSharedPreferences(mFile, Context.MODE_PRIVATE);
        String historyStr = sp.getString(mKey, null);
        mHistory.clear();
        String info = "";
        if (!TextUtils.isEmpty(historyStr)) {
            String[] historyArray = historyStr.split(SPERATOR);
            if (historyArray.length > 0) {
            	info = historyArray[0];
            }
        }
		setAdapter(new HistoryAdapter(getContext()));
    	return info;
    }
    
    /**
     * When the file or key differs from this view's own, the reload just reads back the unchanged
     * records.
     */
    public void delete(String file, String key) {
    	HistoryTextView.delete(getContext(), file, key);
        loadHistory();
    }
    /**
     * 移除指定文件/键值的浏览记录
     * @param context
     * @param file	历史文件名称
     * @param key	指定删除的键值，为空则删除该文件中的所有键值
     */
    public static void delete(Context context, String file, String key) {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        if (TextUtils.isEmpty(key)) {
        	editor.clear().commit();
        } else {
        	editor.remove(key).commit();
        }
    }
    
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		// A null argument, or this view, never replaces a stored outside listener, so the
		// self-registration in setup keeps an earlier listener.
		super.setOnFocusChangeListener(this);
		if (l != null && l != this) {
			mFocusListener = l;
		}
	}	

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// Showing the list on focus offers the history before anything is typed.
			showDropDown();
		}
		if (mFocusListener != null) {
			mFocusListener.onFocusChange(v, hasFocus);
		}
	}
	
	private class HistoryAdapter extends BaseAdapter implements Filterable {
		private int minItemHeight;
		private LayoutInflater inflater;
		
		private HistoryAdapter(Context context) {
			super();
			this.inflater = LayoutInflater.from(context);
			int eachDp = 48; /* 每项48dp */
			float scale = context.getResources().getDisplayMetrics().density;
			// Converts 48dp to pixels, for example a density of 2.0 gives 96 px.
			minItemHeight = (int) (scale * eachDp);
		}
		
		@Override
		public int getCount() {
			return mHistory.size();
		}
	
		@Override
		public String getItem(int position) {
			return mHistory.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v;
			// Rows are built in code and reused when a convertView is passed in. The text size is
			// in sp, and the padding is in raw pixels.
			if (convertView == null) {
				v = new TextView(inflater.getContext());
				v.setMinHeight(minItemHeight);
				v.setTextColor(Color.BLACK);
				v.setTextSize(16);
				v.setPadding(16, 0, 16, 0);
				v.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				v = (TextView) convertView;
			}
			v.setText(getItem(position));
			return v;
		}

		@Override
		public Filter getFilter() {
			return mFilter;
		}
		private Filter mFilter = new Filter() {
			
			// Because nothing is written back, the matches are discarded and the drop-down keeps
			// showing all of mHistory.
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// 结果不回写，列表始终显示全部历史记录
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				ArrayList<String> v = new ArrayList<String>();
				for (String record : mHistory) {
					// An empty constraint matches nothing. Matching is a case-sensitive substring
					// test on mHistory.
					if (!TextUtils.isEmpty(constraint) && record.contains(constraint)) {
						v.add(record);
					}
				}
				filterResults.values = v;
				filterResults.count = v.size();
				return filterResults;
			}
		};
	}

}
