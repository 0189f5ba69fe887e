/*
 * Shows the saved contacts from DataManager as a pinyin-sorted list with letter headers, a search
 * box and a side letter bar. The user can pick a contact, delete one or add one. initCountryData
 * rebuilds baseDataList, the full sorted set, and a fresh dataList copy. The adapter, sticky
 * headers and getPositionForSection all read dataList; updateListView swaps it and refreshes the
 * adapter. Tapping a row returns its two fields through setResult and finishes. Long-pressing a
 * row asks for confirmation and then deletes it, and the title bar's right button opens
 * Dialog_AddAddress; both end with a full reload.
 */
package com.drasalin.elock.activity.main.other;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.util.AndroidUtil;
import com.base.util.DensityUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.util.character.CharacterComparator;
import com.base.util.character.CharacterParserUtil;
import com.base.util.character.CharacterQuerySort;
import com.base.util.character.CharacterSortModel;
import com.base.widgets.SideBar;
import com.base.widgets.StatusBarUtil;
import com.base.widgets.recyclerView.StickyDecoration;
import com.base.widgets.recyclerView.listener.GroupListener;
import com.drasalin.elock.R;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_Confirmation;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 
 * 通讯录 
 */
public class Activity_AddressBook extends MyBaseActivity implements View.OnClickListener {

	/**
	 * Built in initData; getPositionForSection and updateListView call it, so they can only run
	 * after initData.
	 */
	public RecyclerView.Adapter mAdapter;
	RecyclerView mRecyclerView;

	private TextView dialog;
	private SideBar sideBar;
	/**
	 * Rows on screen: a separate copy of baseDataList after a reload, a search result, or
	 * baseDataList itself after the search box is emptied.
	 */
	private List<CharacterSortModel> dataList = new ArrayList<>();
	/**
	 * Full sorted contact set, cleared and refilled by initCountryData; every search filters this
	 * list rather than dataList.
	 */
	private List<CharacterSortModel> baseDataList = new ArrayList<>();
	private EditText country_edt_search;
    
    Dialog_AddAddress mDialog_AddAddress;
	// 当前选中的联系人
	String countryName = null;
	/**
	 * Set from the tapped or long-pressed row; the delete confirmation reads countryNumber only
	 * when confirmed, so it removes the last long-pressed row.
	 */
	String countryNumber = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this, R.layout.activity_address_book);
	}

	/** 标题栏 */
	@Override
	protected void setActionBar() {
		StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
		((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.contacts);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnRight).setOnClickListener(this);
		((ImageView)findViewById(R.id.imgRight)).setImageDrawable(ResourceUtil.getDrawable(R.drawable.addgroup_icon));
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
		// Loaded before the decoration and adapter are built, so the first layout already has rows
		// and group names to draw.
		initCountryData();
		// 分组显示
		StickyDecoration decoration = StickyDecoration.Builder
				.init(new GroupListener() {
					@Override
					public String getGroupName(int position) {
						//获取群组名
						if(dataList.size() > position && position > -1) {
							// The row's sortLetters is its header text; positions outside dataList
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
		// Only the extra "type" equal to "grid" gives a 3-column grid, and the decoration gets
		// that grid through resetSpan; a missing or different value gives a vertical list.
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
			// One click listener and one long-click listener serve every row; each finds its row
			// through the view tag set in onBindViewHolder.
			AdapterClick mAdapterClick = new AdapterClick();
			AdapterLongClick mAdapterLongClick = new AdapterLongClick();
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				View mView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.activity_city_item_recycler_view, parent, false);
				return new Activity_AddressBook.Holder(mView);
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				Holder _holder = (Activity_AddressBook.Holder)holder;

				_holder.country_name.setText(dataList.get(position).getKey());
				_holder.country_number.setText(dataList.get(position).getValue());
				// The tag holds the adapter position at bind time, and the listeners use it as an
				// index into the current dataList.
				_holder.item.setTag(position);
				_holder.item.setOnClickListener(mAdapterClick);
				_holder.item.setOnLongClickListener(mAdapterLongClick);
				
			}

			@Override
			public int getItemCount() {
				return dataList.size();
			}
			
			//普通点击事件
			private class AdapterClick implements View.OnClickListener{

				@Override
				public void onClick(View v) {
					countryName = dataList.get((Integer) v.getTag()).getKey();
					countryNumber = dataList.get((Integer) v.getTag()).getValue();
					Intent _intent = new Intent();
					_intent.putExtra("userNickName", countryName);
					_intent.putExtra("userName", countryNumber);
					// Returns the row's key as "userNickName" and its value as "userName" with
					// RESULT_OK, then finish hands control back to the caller.
					setResult(RESULT_OK, _intent);
					finish();
				}
			}
			
			// 长按删除联系人
			private class AdapterLongClick implements View.OnLongClickListener{

				@Override
				public boolean onLongClick(final View v) {
					countryName = dataList.get((Integer) v.getTag()).getKey();
					countryNumber = dataList.get((Integer) v.getTag()).getValue();
					
					new Dialog_A_Confirmation(mContext, new DialogListener() {
						
						@Override
						public void onConfirm(Integer requestCode, Object obj) {
							// Deletes by the row's value, then reloads from DataManager; the list
							// shown afterwards is the full set, whatever text is still in the
							// search box.
							DataManager.removeAddressBooks(countryNumber);
							initCountryData();
							updateListView(dataList);
						}
						
						@Override
						public void onCancel(Integer requestCode) {
							
						}
					}).show(getString(R.string.delete), null);
					
					// Returning true consumes the long press, so the row's normal click does not
					// also fire and close the screen.
					return true;
				}
			}
			
		};
		mRecyclerView.setAdapter(mAdapter);
	}

	/** 根据首字母查找位置 */
	public int getPositionForSection(int section) {
		// Returns the index of the first row whose uppercased sortLetters starts with section, or
		// -1 if none does; section 42 returns 0 with no search. Example: with sortLetters "A",
		// "A", "B", section 'B' gives 2.
		int ret = -1;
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

	/** 点击事件 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnBack:{
				finish();
			}break;
			case R.id.btnRight:{	
				mDialog_AddAddress = new Dialog_AddAddress(mContext, new DialogListener() {
					
					@Override
					public void onConfirm(Integer requestCode, Object obj) {
						String[] _dataArr = (String[]) obj;
						// An empty second field is stored as "-": input ("123", "") is saved as
						// ("123", "-").
						_dataArr[1] = (StringUtil.isEmptyString(_dataArr[1])) ? "-" : _dataArr[1];
						// The first field (the number) goes in as the key; rows with an empty key
						// are skipped when loading.
						DataManager.setAddressBooks(_dataArr[0], _dataArr[1]);
						// Hides the soft keyboard before the list is rebuilt.
						AndroidUtil.hiddenInput(getCurrentActivity());
						// Reload then refresh, so the new contact appears in sorted position in
						// the full list.
						initCountryData();
						updateListView(dataList);
					}
					
					@Override
					public void onCancel(Integer requestCode) {
						
					}
				});
				mDialog_AddAddress.show(getString(R.string.addContact), null);
			}break;
		}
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

			@Override
			public void afterTextChanged(Editable s) {
				String filterStr = country_edt_search.getText().toString();
				if(filterStr.length() > 0) {
					// Filters the full set each time, so deleting characters widens the results
					// again.
					List<CharacterSortModel> containList = CharacterQuerySort.search(filterStr, baseDataList);
					updateListView((ArrayList<CharacterSortModel>) containList);
				} else {
					// dataList becomes the same object as baseDataList here until the next search
					// or reload.
					updateListView(baseDataList);
				}
				mRecyclerView.scrollToPosition(0);
				LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
				// GridLayoutManager extends LinearLayoutManager, so this cast holds in both modes;
				// offset 0 puts the first row at the very top.
				layoutManager.scrollToPositionWithOffset(0, 0);
			}
		});
		/** 右侧a-z */
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{
			@Override
			public void onTouchingLetterChanged(String s)
			{
				// Only the first character of the touched letter is used to find the target row.
				int position = getPositionForSection(s.charAt(0));
				mRecyclerView.scrollToPosition(position);
				LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
				layoutManager.scrollToPositionWithOffset(position, 0);
			}
		});
	}
	
	/**
	 * 替换展示的数据并刷新列表
	 */
	public void updateListView(List<CharacterSortModel> countries) {
		// null shows an empty list, since getItemCount then returns 0.
		if(countries == null) {
			dataList = new ArrayList<>();
		} else {
			dataList = countries;
		}
		// A full refresh is used because the whole list object may have been replaced.
		mAdapter.notifyDataSetChanged();
	}

	/** 加载通讯录数据并按拼音排序 */
	private void initCountryData() {
		// A fresh list rather than clear(), so dataList ends up a separate copy even if it was
		// baseDataList, which is cleared on the next line.
		dataList = new ArrayList<>();
		baseDataList.clear();
		CharacterParserUtil characterParser = new CharacterParserUtil();
		
		Map<String, String> map = DataManager.getAddressBooks();
		
		// Entries with an empty key are skipped; each other entry becomes a model of (stored
		// value, key, pinyin of the value).
		for(String key: map.keySet()) {
			if(StringUtil.isEmptyString(key)) {
				continue;
			}
			String country = map.get(key);
			// The pinyin of the stored value is what the model is built with for sorting and
			// searching.
			String pinyin = characterParser.getSelling(country);
			CharacterSortModel countryModel = new CharacterSortModel(country, key, pinyin);
			baseDataList.add(countryModel);
		}
		Collections.sort(baseDataList, new CharacterComparator());
		dataList.addAll(baseDataList);
	}
	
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
	
	
	// 添加联系人弹出框
	public class Dialog_AddAddress extends Dialog implements android.view.View.OnClickListener{
		/**
		 * Two-field input dialog; on confirm it hands the listener a String array of the trimmed
		 * field texts, first field at index 0.
		 */
		private TextView textTitle;
		// 按键
		private View btnConfirm,btnCancel;
		// 传进来和传回去的int类型, 不用可忽略
		private Integer requestCode;
		// 点击按钮给使用者的监听器
		private DialogListener mDialogListener;
		EditText editText1,editText2;
		public Dialog_AddAddress(Context context, DialogListener listener) {
			super(context, R.style.LoadingDialog);
			// Uses the dialog's own themed context to inflate the layout.
			init(getContext());
			setBtnListener(listener);
		}
		
		private void init(Context context){

			View view =  LayoutInflater.from(context).inflate(R.layout.dialog_add_address_book, null);

			textTitle = (TextView)view.findViewById(R.id.textTitle);

			btnConfirm = view.findViewById(R.id.btnConfirm);
			btnCancel = view.findViewById(R.id.btnCancel);
			editText1 = (EditText)view.findViewById(R.id.editText1);
			editText2 = (EditText)view.findViewById(R.id.editText2);
			
			btnConfirm.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			
			setContentView(view);
			
			// Set after setContentView: the window wraps its content, loses decor padding and is
			// centred.
			WindowManager.LayoutParams params = this.getWindow().getAttributes();
			
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			
			getWindow().getDecorView().setPadding(0, 0, 0, 0);

			getWindow().setAttributes(params);

			getWindow().setGravity(Gravity.CENTER);
		}

		@Override
		public void show() {
			// The no-argument show clears both the title and requestCode.
			requestCode = null;
			textTitle.setText("");	
			AndroidUtil.lastEditText(editText1);
			// 延时弹出软键盘
			AndroidUtil.showInput(getContext(), 300);
			super.show();
		}

		public void show(String title, Integer requestCode) {
			// The given requestCode is passed back unchanged to onConfirm or onCancel.
			this.requestCode = requestCode;
			textTitle.setText(title);
			
			AndroidUtil.lastEditText(editText1);
			// 延时弹出软键盘
			AndroidUtil.showInput(getContext(), 300);
			super.show();
		}

		public void show(int title, Integer requestCode) {
			this.requestCode = requestCode;
			textTitle.setText(title);
			
			AndroidUtil.lastEditText(editText1);
			// 延时弹出软键盘
			AndroidUtil.showInput(getContext(), 300);
			super.show();
		}
		
		/**
		 * 设置按钮监听器
		 */
		public void setBtnListener(DialogListener listener) {
			this.mDialogListener = listener;
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnCancel:
				if(mDialogListener != null) {
					mDialogListener.onCancel(requestCode);
				}
				dismiss();
				break;
			case R.id.btnConfirm:
				if(mDialogListener != null) {
					// The listener runs before dismiss, so it still sees the requestCode given to
					// show.
					mDialogListener.onConfirm(requestCode, new String[]{
							editText1.getText().toString().trim(), 
							editText2.getText().toString().trim()
					});
				}
				dismiss();
				break;
			}
		}

		@Override
		public void dismiss() {
			// Cleared so the next show starts from null unless one is passed.
			requestCode = null;
			super.dismiss();
		}
	}
}
