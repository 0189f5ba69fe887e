/*
 * Lists the area entries from DataManager.getAreaMap() sorted by pinyin, with letter headers, a
 * search box and a side letter bar, and returns the tapped entry to the caller. initCountryData
 * fills baseDataList with the full sorted set and copies it into dataList. The adapter, header
 * decoration and getPositionForSection all read dataList, which updateListView replaces on each
 * search and then refreshes. Tapping a row puts its key and value in the result Intent and
 * finishes.
 */
package com.drasalin.elock.activity.main.other;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.util.DensityUtil;
import com.base.util.ResourceUtil;
import com.base.util.character.CharacterComparator;
import com.base.util.character.CharacterParserUtil;
import com.base.util.character.CharacterQuerySort;
import com.base.util.character.CharacterSortModel;
import com.base.widgets.SideBar;
import com.base.widgets.StatusBarUtil;
import com.base.widgets.recyclerView.StickyDecoration;
import com.base.widgets.recyclerView.listener.GroupListener;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 
 * 国家地区 
 */
public class Activity_Country extends MyBaseActivity {
    /** Item数据 */
	public RecyclerView.Adapter mAdapter;
	/**
	 * Found in initView; initData then gives it a layout manager, the header decoration and the
	 * adapter.
	 */
	RecyclerView mRecyclerView;
    
	private TextView dialog;
	private SideBar sideBar;
	// 展示的Item数据
	private List<CharacterSortModel> dataList = new ArrayList<>();
	// 填充数据
	private List<CharacterSortModel> baseDataList = new ArrayList<>();
	private EditText country_edt_search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this, R.layout.activity_city);
	}

	/** 标题栏 */
	@Override
	protected void setActionBar() {
		StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
		((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.countryRegion);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** 初始化视图 */
	@Override
	protected void initView() {
		mRecyclerView = (RecyclerView)findViewById(R.id.rv);
		dialog = (TextView)findViewById(R.id.country_dialog);
		sideBar = (SideBar)findViewById(R.id.country_sidebar);
		country_edt_search = (EditText)findViewById(R.id.country_et_search);
	}

	@Override
	protected void initData() {
		sideBar.setTextView(dialog);
		initCountryData();
		// 分组显示
		StickyDecoration decoration = StickyDecoration.Builder
				.init(new GroupListener() {
					@Override
					public String getGroupName(int position) {
						//获取群组名
						if(dataList.size() > position && position > -1) {
							// The header text for a row is its sortLetters; out-of-range positions
							// get null.
							return dataList.get(position).sortLetters;
						}
						return null;
					}
				}).setGroupBackground(ResourceUtil.getColor(R.color.baseGray_bg))
				  .setGroupHeight(DensityUtil.dip2px(this, 25))
				  .setDivideColor(ResourceUtil.getColor(R.color.baseGray_bg))
				  .setDivideHeight(DensityUtil.dip2px(this, 1))
				  .setGroupTextColor(ResourceUtil.getColor(R.color.baseBlack))
				  .setGroupTextSize(DensityUtil.sp2px(this, 12))
				  .setTextSideMargin(DensityUtil.dip2px(this, 10))
				  .build();
		
       RecyclerView.LayoutManager layoutManager;
		// Only "grid" gives a 3-column grid with resetSpan applied to the decoration; anything
		// else, including no extra, gives a vertical list.
		String type = getIntent().getStringExtra("type");
		// 网格显示
		if(TextUtils.equals(type, "grid")) {
			// 创建GridLayoutManager
			layoutManager = new GridLayoutManager(this, 3);
			// 重新设置一下Span
			decoration.resetSpan(mRecyclerView, ((GridLayoutManager)layoutManager));
		}else {
		    layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
	    }

		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.addItemDecoration(decoration);
		mAdapter = new RecyclerView.Adapter() {
			AdapterClick mAdapterClick = new AdapterClick();
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				View mView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.activity_city_item_recycler_view, parent, false);
				return new Holder(mView);
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				Holder _holder = (Holder)holder;

				_holder.country_name.setText(dataList.get(position).getKey());
				_holder.country_number.setText(dataList.get(position).getValue());
				// Stores the bind-time position so the shared click listener can index dataList.
				_holder.item.setTag(position);
				_holder.item.setOnClickListener(mAdapterClick);
				
			}

			@Override
			public int getItemCount() {
				return dataList.size();
			}
			
			private class AdapterClick implements View.OnClickListener{

				@Override
				public void onClick(View v) {
					Intent _intent = new Intent();
					// The row's key goes out as "countryName" and its value as "countryNumber"
					// with RESULT_OK.
					_intent.putExtra("countryName", dataList.get(((Integer) v.getTag())).getKey());
					_intent.putExtra("countryNumber", dataList.get(((Integer) v.getTag())).getValue());
					setResult(RESULT_OK, _intent);
					finish();
				}
				
			}
			
		};
		mRecyclerView.setAdapter(mAdapter);      
	}

	/** 根据首字母查找位置 */
	public int getPositionForSection(int section) {
		int ret = -1;
		// Section 42 returns 0 without scanning; otherwise the first row whose uppercased
		// sortLetters starts with section is returned, or -1. Example: rows "C", "D", "D" and
		// section 'D' give 1.
		if(section == 42) {
			return 0;
		}
		for(int i = 0; i < mAdapter.getItemCount(); i++) {
			if(dataList.get(i).sortLetters.toUpperCase(Locale.CHINESE).charAt(0) == section) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/** 设置监听器 */
	@Override
	protected void setListener() {
		/** 搜索框 */
		country_edt_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@SuppressWarnings("unchecked")
			@Override
			public void afterTextChanged(Editable s) {
				String filterStr = country_edt_search.getText().toString();
				if(filterStr.length() > 0) {
					// The query always runs over the full set, not over the rows currently shown.
					List<CharacterSortModel> containList = CharacterQuerySort.search(filterStr, baseDataList);
					updateListView((ArrayList<CharacterSortModel>) containList);
				} else {
					// dataList becomes baseDataList itself until the next non-empty search.
					updateListView(baseDataList);
				}
				mRecyclerView.scrollToPosition(0);
				LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
				// The cast also holds in grid mode because GridLayoutManager extends
				// LinearLayoutManager.
				layoutManager.scrollToPositionWithOffset(0, 0);
			}
		});
		/** 右侧a-z */
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{
			@Override
			public void onTouchingLetterChanged(String s)
			{
				// The first character of the touched letter is looked up, and the list scrolls so
				// that row sits at the top.
				int position = getPositionForSection(s.charAt(0));
				mRecyclerView.scrollToPosition(position);
				LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
				layoutManager.scrollToPositionWithOffset(position, 0);
			}
		});
	}

	/** 加载国家地区数据并按拼音排序 */
	private void initCountryData() {
		baseDataList.clear();
		// Cleared in place; this runs from initData, before any search has replaced dataList.
		dataList.clear();
		CharacterParserUtil characterParser = new CharacterParserUtil();
		
		Set keySet = DataManager.getAreaMap().keySet();
		for(Object obj: keySet) {
			// Keys are turned into strings with toString and the matching value is cast to String.
			String key = obj.toString();
			String country = (String) DataManager.getAreaMap().get(key);
			String pinyin = characterParser.getSelling(country);
			// Each entry becomes a model of (area value, key, pinyin of the value).
			CharacterSortModel countryModel = new CharacterSortModel(country, key, pinyin);
			baseDataList.add(countryModel);
		}
		// Sorted once here, and the sorted set is then copied into dataList for display.
		Collections.sort(baseDataList, new CharacterComparator());
		dataList.addAll(baseDataList);
	}
	
	/**
	 * 替换展示的数据并刷新列表
	 */
	public void updateListView(List<CharacterSortModel> countries) {
		// null shows an empty list rather than keeping the old rows.
		if(countries == null) {
			dataList = new ArrayList<>();
		} else {
			dataList = countries;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Caches the name, number and clickable item views of one row layout.
	 */
	static class Holder extends RecyclerView.ViewHolder {
		TextView country_name;
		TextView country_number;
		View item;
		public Holder(@NonNull View itemView) {
			super(itemView);
			country_name = (TextView)itemView.findViewById(R.id.country_name);
			country_number = (TextView)itemView.findViewById(R.id.country_number);
			item = (View)itemView.findViewById(R.id.item);
		}
	}

}
