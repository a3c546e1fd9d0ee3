/*
 * Shows NewsItems as rows with a type label, title, date and a new-or-read marker. Read state
 * lives in NewsDatabase, which each method opens and closes within the same call.
 */
package jp.melnerex.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Comparator;

import jp.melnerex.R;

public class NewsItemAdapter extends ArrayAdapter<NewsItem> {
	
	private LayoutInflater _inflater = null;
	private int _latestNewsId = 0;
	
	public NewsItemAdapter(Context context) {
		super(context, R.layout.news_item);
		_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setLatestNewsId(int id) {
		_latestNewsId = id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Reuses a recycled row when one is passed in.
		if (view == null) {
			view = _inflater.inflate(R.layout.news_item, null);
		}
		TextView type = (TextView) view.findViewById(R.id.newsTextViewType);
		TextView text = (TextView) view.findViewById(R.id.newsTextViewText);
		TextView date = (TextView) view.findViewById(R.id.newsTextViewDate);
		ImageView image = (ImageView) view.findViewById(R.id.newsImageViewNew);
		
		NewsItem item = getItem(position);
		
		int stringId = NewsItem.type2StringId(item.getType());
		int drawableId = R.drawable.news_array;
		
		// check read news.
		NewsDatabase db = new NewsDatabase(getContext());
		if (!db.isReadNews(item.getId())) {
			drawableId = R.drawable.news_new;
		}
		db.close();
		
		type.setText(stringId);
		type.setTextColor(getContext().getResources().getColor(NewsItem.type2ColorId(item.getType())));
		text.setText(item.getTitle());
		date.setText(item.getDate());
		image.setImageResource(drawableId);
		
		return view;
	}
	
	/**
	 * is new article, return true.
	 */
	public boolean addReadNews(int id) {
		// Returns true only the first time an id is recorded.
		boolean newArticle = false;
		
		NewsDatabase db = new NewsDatabase(getContext());
		if (!db.isReadNews(id)) {
			db.addReadNews(id);
			newArticle = true;
		}
		db.close();
		
		return newArticle;
	}
	
	public boolean isReadNews(int id) {
		boolean isRead = false;
		
		NewsDatabase db = new NewsDatabase(getContext());
		if (db.isReadNews(id)) {
			isRead = true;
		}
		db.close();
		
		return isRead;
	}
	
	public void sort() {
		Debug.log("news item sort");
		sort(new ItemComparator());
	}
	
	private class ItemComparator implements Comparator<NewsItem> {

		@Override
		public int compare(NewsItem lhs, NewsItem rhs) {
			// Compares whole days since the epoch, newest first. Same-day items compare equal and
			// keep their order. Example: items three days apart give ±3.
			final long DAY = 1000 * 60 * 60 * 24;
			return (int) (rhs.getDateLong() / DAY - lhs.getDateLong() / DAY);
		}
		
	}
}
