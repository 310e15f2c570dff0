/*
 * Shows a fixed list of wallpaper category names. Tapping a row stores the chosen name in the
 * application-wide GlobalValue object and opens AcvCategory. initData fills the names and works
 * out row image sizes from screenWidth before initView attaches the adapter, which reads those
 * names. A selection listener moves a visible selector marker from the previously selected row
 * view to the new one, using preConvertView to remember the last row.
 */
package com.hd.desktop.mermaid.acv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.desktop.mermaid.GlobalValue;
import com.hd.desktop.mermaid.R;

public class AcvCategories extends AcvBase {

	MyAdapter adapter;
	ListView listView;
	
	String[] categoriesNames;
	int[]    categoriesImages;
	int categoryImageWidth;
	int categoryImageHeight;
	
	/**
	 * Holds the last row view given to onItemSelected so its selector can be hidden when the
	 * selection moves.
	 */
	View preConvertView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acv_categories);
		
		/*Initial Data*/
		initData();
		/*Initial View*/
		initView();
	}
	
	void initView(){
		listView = (ListView)this.findViewById(R.id.categoriesList);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setSelector(R.drawable.list_press);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemSelectedListener(onItemSelectedListener);
	}
	
	void initData(){
		categoriesNames = new String[] {
				"3D Wallpapers",
				
				"Abstract Wallpapers",
				"Aircrafts & Planes Wallpapers",
				"Animals Wallpapers",
				"Anime & Animated Wallpapers",
				
				"Brands Wallpapers",
				
				"Cars Wallpapers",
				"Cities Wallpapers",
				"Computers Wallpapers",
				
				"Design Wallpapers",
				"Digital Art Wallpapers",
				
				"Fantasy Wallpapers",
				"Female Celebrities Wallpapers",
				"Food & Drink Wallpapers",
				"Funny Wallpapers",
				
				"Games Wallpapers",
				
				"Holidays Wallpapers",
				
				"iPhone & iPad Wallpapers",
				
				"Love Wallpapers",
				
				"Male Celebrities Wallpapers",
				"Minimalistic Wallpapers",
				"Motorcycles Wallpapers",
				"Movies Wallpapers",
				"Music Wallpapers",
				
				"Nature Wallpapers",
				
				"Others Wallpapers",
				
				"Sports Wallpapers",
				"Supermodel Girls Wallpapers",
				
				"World & Travel Wallpapers"
		};
		
		// Sizes are scaled from a 640-pixel-wide base with a 120-pixel row height; for example, a
		// screen 480 wide gives a rate of 0.75 and a height of 90.
		float rate = (float)screenWidth / (float)640;
		categoryImageWidth  = screenWidth;
		categoryImageHeight = (int)(120 * rate);
	
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View convertView,
				int position, long arg3) {
			// The position indexes categoriesNames directly, which matches the adapter because
			// getItem and getCount use the same array.
			String categoryName = categoriesNames[position];
			if(categoryName != null){
				// The intent carries no extras; the category name is handed over through the
				// application object instead.
				Intent intent = new Intent(AcvCategories.this, AcvCategory.class);
				GlobalValue globalValue = (GlobalValue)getApplicationContext();
				globalValue.setCategoryName(categoryName);
				AcvCategories.this.startActivity(intent);	
			}
		}
		
	};
	
	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> parent, View convertView, int position,
				long id) {
			// The old row's selector is hidden before the new view is remembered, so at most the
			// current row view shows its marker.
			if(preConvertView != null){
				ViewHolder preViewHolder = (ViewHolder)preConvertView.getTag();
				if(preViewHolder != null){
					preViewHolder.selector.setVisibility(View.GONE);
				}
			}
			preConvertView = convertView;
			if(convertView != null){
				ViewHolder viewHolder = (ViewHolder)convertView.getTag();
				if(viewHolder != null){
					viewHolder.selector.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	};

	class MyAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return categoriesNames.length;
		}

		@Override
		public Object getItem(int position) {
			return categoriesNames[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup arg2){
			ViewHolder viewHolder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(AcvCategories.this).inflate(R.layout.adp_categories, null);
				viewHolder = new ViewHolder();
				viewHolder.txt = (TextView)convertView.findViewById(R.id.categories_name);
				viewHolder.selector = (ImageView)convertView.findViewById(R.id.selector);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			if(viewHolder != null){
				viewHolder.txt.setText(categoriesNames[pos]);
				// The tag is set on every bind so that a recycled row gives back its holder
				// through getTag.
				convertView.setTag(viewHolder);
			}
			return convertView;
		}	
	}
	
	class ViewHolder {
		TextView  txt;
		ImageView selector;
	}
}
