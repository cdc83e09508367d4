/*
 * Row models for a settings list. ItemAdapter hands each position to a ListItem, whose final
 * getView reuses a recycled row only when its tagged holder was built for the same layout ID.
 * Otherwise getView inflates a fresh row and creates a holder through the subclass. It then binds
 * the item's data into that holder. Each item remembers the holder from its latest bind, so
 * setters such as setTextColor or setOnDrawableId store the value for later binds and also change
 * an already shown row at once. Every concrete row type here reports isEnabled false, and
 * DetailItem takes taps through its own click listener instead.
 */
package com.obmelio.jp.bleapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.view.widget.CustomSwitch;
import com.obmelio.pioneer.scsapp.R;

import java.util.List;

/**
 * SettingListViewの設定定義群です.
 */
public interface ListItems {
	
	//--------------------------------------------------
	// SwitchItem
	//--------------------------------------------------
	/**
	 * ON/OFFを設定するクラスです.（トグルスイッチ付き）
	 */
	public abstract class SwitchItem extends ListItem<SwitchHolder>{
		/** タイトルテキスト. */
		private final String title;
		/** スイッチの状態. */
		private boolean checked;
		/** イベント. */
		private CustomSwitch.OnCheckedChangeListener listener;
		/** 外枠イラストIDへのIndex. */
		private Integer onDrawableId = null;
		
		/**
		 * コンストラクタ.
		 * @param title スイッチの項目名.
		 * @param checked スイッチのチェック.
		 * @param listener イベント.
		 */
		public SwitchItem(String title, boolean checked, CustomSwitch.OnCheckedChangeListener listener){
			this.title = title;
			this.checked = checked;
			// The caller's listener is wrapped so that each toggle also updates checked; a later
			// rebind of a recycled row then shows the last state the user chose rather than the
			// constructor value.
			this.listener = new CustomSwitch.OnCheckedChangeListener() {
				@Override public void onCheckedChanged(CustomSwitch toggle, boolean on) {
					SwitchItem.this.checked = on;
					listener.onCheckedChanged(toggle, on);
				}
			};
		}
		
		@Override
		protected SwitchHolder createHolder(View view){
			return createSwitchHolder(view);
		}
		
		/**
		 * 外枠イラストの指定をします.
		 * @param res イラストリソースId.
		 */
		public void setOnDrawableId(int res) {
			onDrawableId = res;
			
			// getHolder is null until the first getView, so before that the drawable is only
			// stored and applied by bindSwitch.
			if (getHolder() != null) {
				getHolder().toggle.setOnDrawable(ResourceProvider.getInstance().getDrawable(res));
			}
		}
		
		/**
		 * SwitchHolder にレイアウトデータをバインドします.
		 * @param holder Switchホルダー
		 * @param view View
		 */
		protected void bindSwitch(SwitchHolder holder, View view){
			
			holder.titleLabel.setText(title);
			holder.toggle.setOnCheckedChangeListener(listener);
			// The listener is attached before the state is set, and checked comes from the field,
			// which the wrapped listener keeps current.
			holder.toggle.setCheckedImmediately(checked);
			if (onDrawableId != null) {
				holder.toggle.setOnDrawable(ResourceProvider.getInstance().getDrawable(onDrawableId));
			}
		}
		@Override
		protected void bindHolder(SwitchHolder holder, View view){
			bindSwitch(holder, view);
		}
		
		/**
		 * ViewID と SwitchHolder クラスをバインドします.
		 * @param view View
		 * @return SwitchHolderクラス
		 */
		protected SwitchHolder createSwitchHolder(View view){
			
			SwitchHolder holder = new SwitchHolder();
			holder.titleLabel = (TextView)view.findViewById(R.id.title_label);
			holder.toggle = (CustomSwitch)view.findViewById(R.id.setting_switch);
			return holder;
		}
		/**
		 * 選択不可
		 */
		@Override
		public boolean isEnabled(){
			// Returning false makes ItemAdapter.isEnabled false for this row, so the list does not
			// treat it as selectable.
			return false;
		}
		
		@Override
		public void onSelected() {
		}
	}
	/**
	 * SwitchItem の ItemHolder クラスです.
	 */
	class SwitchHolder extends ItemHolder{
		/** スイッチ */
		CustomSwitch toggle;
		/** タイトルラベル */
		TextView titleLabel;
	}
	
	
	//--------------------------------------------------
	// ExplainItem
	//--------------------------------------------------
	/**
	 * 説明文クラスです.
	 */
	public abstract class ExplainItem extends ListItem<ExplainHolder> {
		/** 説明文テキスト */
		private final String text;
		
		/**
		 * コンストラクタ.
		 * @param text 説明文テキスト.
		 */
		public ExplainItem(String text){
			this.text = text;
		}
		
		@Override
		protected ExplainHolder createHolder(View view){
			return createExplainHolder(view);
		}
		
		/**
		 * ExplainHolderに説明文データをバインドします.
		 * @param holder Explainホルダー
		 * @param view View
		 */
		protected void bindExplain(ExplainHolder holder, View view) {
			if(holder.explainLabel != null){
				// A null text is shown as an empty string, so a reused row never keeps the
				// previous item's explanation.
				holder.explainLabel.setText(text != null ? text : "");
			}
		}
		
		@Override
		protected void bindHolder(ExplainHolder holder, View view){
			bindExplain(holder, view);
		}
		
		/**
		 * ViewID と ExplainHolder クラスをバインドします.
		 * @param view View
		 * @return ExplainHolderクラス
		 */
		protected ExplainHolder createExplainHolder(View view){
			
			ExplainHolder holder = new ExplainHolder();
			holder.explainLabel = (TextView)view.findViewById(R.id.explain_label);
			return holder;
		}
		
		/**
		 * 選択不可
		 */
		@Override
		public boolean isEnabled(){
			return false;
		}

		@Override
		public void onSelected() {
		}
	}
	/**
	 * ExplainItem の ItemHolder クラスです.
	 */
	class ExplainHolder extends ItemHolder{
		/** 説明ラベル */
		TextView explainLabel;
	}
	
	
	//--------------------------------------------------
	// TitleItem
	//--------------------------------------------------
	/**
	 * セクションのタイトルクラスです.
	 * 
	 * 「デバイス情報」など選択不可の文字列を保持.
	 */
	public abstract class TitleItem extends ListItem<TitleHolder> {
		/** タイトルテキスト */
		private final String title;
		/** テキストの色 */
		private Integer textColor = null;
		
		/**
		 * コンストラクタ.
		 * @param title 項目名.
		 */
		public TitleItem(String title){
			this.title = title;
		}
		
		@Override
		protected TitleHolder createHolder(View view){
			return createTitleHolder(view);
		}
		
		/**
		 * テキストカラーを設定します.
		 * @param color テキストカラー
		 */
		public void setTextColor(int color) {
			textColor = color;
			
			if (getHolder() != null) {
				getHolder().titleLabel.setTextColor(color);
			}
		}
		
		/**
		 * TitleHolderにタイトルデータをバインドします.
		 * @param holder Titleホルダー
		 * @param view View
		 */
		protected void bindTitle(TitleHolder holder, View view) {
			// A null or empty title hides the label with GONE, so the row takes no space for it;
			// any other title makes it VISIBLE again, which matters when a recycled row had it
			// hidden.
			if (title != null && title.length() > 0) {
				holder.titleLabel.setVisibility(View.VISIBLE);
				holder.titleLabel.setText(title);
			} else {
				holder.titleLabel.setVisibility(View.GONE);
			}
			
			// A null textColor means no colour was set, and the label keeps whatever colour it
			// already has.
			if (textColor != null) {
				holder.titleLabel.setTextColor(textColor);
			}
		}
		
		@Override
		protected void bindHolder(TitleHolder holder, View view){
			bindTitle(holder, view);
		}
		
		/**
		 * ViewID と TitleHolder クラスをバインドします.
		 * @param view View
		 * @return TitleHolderクラス
		 */
		protected TitleHolder createTitleHolder(View view){
			
			TitleHolder holder = new TitleHolder();
			holder.titleLabel = (TextView)view.findViewById(R.id.title_label);
			return holder;
		}
		
		/**
		 * 選択不可
		 */
		@Override
		public boolean isEnabled(){
			return false;
		}

		@Override
		public void onSelected() {
		}
	}
	/**
	 * TitleItem の ItemHolder クラスです.
	 */
	class TitleHolder extends ItemHolder{
		/** タイトルラベル */
		TextView titleLabel;
	}
	
	
	//--------------------------------------------------
	// DetailItem
	//--------------------------------------------------
	/**
	 * タイトル、データ、詳細情報があるクラスです.
	 * 
	 * 「このアプリについて」など選択可能.
	 */
	public abstract class DetailItem extends ListItem<DetailHolder>{
		/** タイトルテキスト. */
		private final String titleText;
		/** データテキスト. */
		private final String dataText;
		/** テキストの色 */
		private Integer textColor = null;
		/** タッチ時のアクション. */
		private final ClickAction clickAction;
		
		/**
		 * コンストラクタ.
		 * @param titleText タイトルテキスト.
		 * @param dataText データテキスト.
		 * @param clickAction タッチ時のアクション.
		 */
		public DetailItem(String titleText,  String dataText, ClickAction clickAction){
			this.titleText = titleText;
			this.dataText = dataText;
			this.clickAction = clickAction;
		}
		
		@Override
		protected DetailHolder createHolder(View view){
			return createDetailHolder(view);
		}
		
		/**
		 * テキストカラーを設定します.
		 * @param color テキストカラー
		 */
		public void setTextColor(int color) {
			textColor = color;
			
			// Each label is checked separately because createDetailHolder may find no data_label
			// or dive_image in a given layout; findViewById then yields null.
			if (getHolder() != null && getHolder().titleLabel != null) {
				getHolder().titleLabel.setTextColor(color);
			}
			if (getHolder() != null && getHolder().dataLabel != null) {
				getHolder().dataLabel.setTextColor(color);
			}
		}
		
		/**
		 * フレームにイベントとデータをバインドします.
		 * @param holder フレームホルダー
		 * @param view View
		 */
		protected void bindDetail(DetailHolder holder, View view) {
			
			// Taps go through the row view's own click listener, since isEnabled is false and the
			// list itself does not select the row.
			if (clickAction != null) {
				view.setOnClickListener(new View.OnClickListener(){
					@Override public void onClick(View view){
						clickAction.perform();
					}
				});
			} else {
				// The listener is cleared and the row made unclickable so that a recycled view
				// does not keep the previous item's action.
				view.setOnClickListener(null);
				view.setClickable(false);
			}
			
			if(holder.titleLabel != null){
				holder.titleLabel.setText(titleText != null ? titleText: "");
			}
			if(holder.dataLabel != null){
				holder.dataLabel.setText(dataText != null ? dataText: "");
			}
			if (holder.arrowImage != null) {
				// INVISIBLE rather than GONE keeps the arrow's space, so rows with and without an
				// action line up.
				holder.arrowImage.setVisibility(clickAction != null ? View.VISIBLE: View.INVISIBLE);
			}
			
			// As in TitleItem, a null colour leaves both labels with the colour they already have.
			if (textColor != null) {
				if (holder.titleLabel != null) {
					holder.titleLabel.setTextColor(textColor);
				}
				if (holder.dataLabel != null) {
					holder.dataLabel.setTextColor(textColor);
				}
			}
		}
		
		@Override
		protected void bindHolder(DetailHolder holder, View view){
			bindDetail(holder, view);
		}
		
		/**
		 * ViewID と DetailHolder クラスをバインドします.
		 * @param view View
		 * @return DetailHolderクラス
		 */
		protected DetailHolder createDetailHolder(View view){
			
			DetailHolder holder = new DetailHolder();
			holder.titleLabel = (TextView)view.findViewById(R.id.title_label);
			holder.dataLabel  = (TextView)view.findViewById(R.id.data_label);
			holder.arrowImage = (ImageView)view.findViewById(R.id.dive_image);
			
			return holder;
		}
		
		/**
		 * 選択不可
		 */
		@Override
		public boolean isEnabled(){
			return false;
		}

		@Override
		public void onSelected() {
		}
	}
	/**
	 * DetailItem の ItemHolder クラスです.
	 */
	class DetailHolder extends ItemHolder{
		/** タイトルラベル */
		TextView titleLabel;
		/** データラベル */
		TextView dataLabel;
		/** 詳細アロー */
		ImageView arrowImage;
	}
	
	//--------------------------------------------------
	// ClickAction
	//--------------------------------------------------
	/**
	 * DetailItemのタッチイベント処理です.
	 */
	interface ClickAction{
		/**
		 * タッチイベントです.
		 */
		void perform();
	}
	
	
	//--------------------------------------------------
	// ItemAdapter
	//--------------------------------------------------
	/**
	 * アイテムの表示を管理します.
	 */
	class ItemAdapter extends BaseAdapter {
		/** 子Viewの設定 */
		private LayoutInflater inflater;
		/** 実際に表示される各項目のクラス */
		private List<ListItem> items;
		
		/**
		 * コンストラクタ.
		 * @param context コンテキスト
		 * @param items 項目群
		 */
		public ItemAdapter(Context context, List<ListItem> items){
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The list is kept by reference, not copied; getCount and getView read it on each
			// call.
			this.items = items;
		}
		
		@Override
		public int getCount(){
			return items.size();
		}
		
		@Override
		public Object getItem(int position){
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position){
			// Positions double as IDs, so an ID changes when items are inserted or removed before
			// it.
			return position;
		}
		
		/**
		 * Returning false makes the list ask isEnabled(position), which defers to each item.
		 */
		@Override
		public boolean areAllItemsEnabled(){
			// 項目ごとの isEnabled で判定させるため false
			return false;
		}
		
		@Override
		public boolean isEnabled(int position){
			return items.get(position).isEnabled();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// The item does its own view recycling; the adapter passes only the inflater, the
			// recycled view and the position.
			return items.get(position).getView(inflater, convertView, position);
		}
	}
	
	
	//--------------------------------------------------
	// ListItem(ラッパー)
	//--------------------------------------------------
	/**
	 * リストアイテムの基底クラスです.
	 */
	abstract class ListItem<CLASS extends ItemHolder>{
		
		/** アイテムホルダ. */
		private CLASS holder;
		
		/**
		 * ビューIDの設定.
		 * @return layout ID
		 */
		protected abstract int getLayoutId();
	
		/**
		 * ViewIDよりViewを取得します.
		 * @param inflater 子Viewの設定
		 * @param convertView Adapterから返されたView
		 * @param position アイテム位置
		 * @return 呼び出し先のView.
		 */
		public final View getView(LayoutInflater inflater, View convertView, int position) {
			
			// convertView may be null on first display, or may be a row built earlier for a
			// different item type.
			View view = convertView;
			ItemHolder holder = null;
			
			if (view != null) {
				holder = (ItemHolder)view.getTag();
			}
			
			// The holder's viewType stores the layout ID it was built for. Reuse requires a match,
			// for example a TitleItem row tagged with the title layout ID is reused for another
			// TitleItem. A DetailItem with a different layout ID inflates a new row instead.
			if (holder == null || holder.viewType != getLayoutId()) {
				view = inflater.inflate(getLayoutId(), null);
				holder = createHolder(view);
				holder.viewType = getLayoutId();
				view.setTag(holder);
			}
			
			this.holder = (CLASS)holder;
			bindHolder((CLASS)holder, view);
			
			return view;
		}
		
		/**
		 * ViewID と ItemHolder クラスをバインドします.
		 * @param view View
		 * @return ItemHolderクラス
		 */
		protected abstract CLASS createHolder(View view);
		
		/**
		 * Holder にデータをバインドします.
		 * @param holder ホルダー
		 * @param view View
		 */
		protected abstract void bindHolder(CLASS holder, View view);
		
		/**
		 * アイテムフォルダを返します.
		 */
		protected CLASS getHolder(){
			// Returns the holder from the most recent getView, or null if the item has never been
			// bound.
			return holder;
		}
		
		/**
		 * アイテムが有効かを返します.
		 * デフォルトは無効とする.
		 * @return 有効な場合 true.
		 */
		public boolean isEnabled(){
			// Default for subclasses that don't override; every row type in this interface
			// overrides it and also returns false.
			return false;
		}
		
		/**
		 * アイテムが選択/タッチされた時の通知です.
		 */
		public void onSelected() {
		}
	}
	
	
	//--------------------------------------------------
	// ItemHolder
	//--------------------------------------------------
	/**
	 * ラッパーのメンバークラス.
	 */
	public abstract class ItemHolder{
		/** アイテムタイプを表す ID */
		public int viewType;
	}
}
