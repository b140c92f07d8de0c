/*
 * Fills a list view with device names taken from a caller-supplied list and puts an icon beside
 * each name, chosen by which brand substring the name contains. All eight icons are decoded once
 * in the constructor and shared by every row. Rows are recycled through a holder object stored as
 * the view's tag. The list is held by reference, so changes to it appear once the view is redrawn.
 */
package com.telverel.galaxysender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {	
	private LayoutInflater mInflater;
	private List<String> items;
	private Bitmap mIconMobiShow;
	private Bitmap mIconClickshare;
	private Bitmap mIconWePresent;
	private Bitmap mIconWivia;
	private Bitmap mIconWPS;
	private Bitmap mIconPCtoTV;
	private Bitmap mIconMcTiVia;
	private Bitmap mIconReceiver;

	/**
	 * Decoding every bitmap here means getView only assigns already-decoded images and never
	 * decodes per row.
	 */
	public DeviceListAdapter(Context context, List<String> itemList) {

		mInflater = LayoutInflater.from(context);
		items = itemList;
		mIconMobiShow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mobishow);
		mIconClickshare = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_clickshare);
		mIconWePresent = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wepresent);
		mIconWivia = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wivia);
		mIconWPS = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wps);
		mIconPCtoTV = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_pctotv);
		mIconMcTiVia = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mactivia);
		mIconReceiver = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_receiver);	
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The id is just the position, so an id follows the slot, not the device, when the list is
	 * reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A fresh row is inflated and its two child views are cached in a holder only when no recycled
	 * view is given. A recycled row reuses the holder from its tag, so both text and icon must be
	 * set on every call to overwrite the old row's content.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.file_row, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}	
		
		// The first matching branch wins, so a name containing both "MobiShow" and "WPS" gets the
		// MobiShow icon.
		if(items.get(position).indexOf("MobiShow")>=0){
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconMobiShow);
		}else if(items.get(position).indexOf("ClickShare")>=0){
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconClickshare);
		}else if(items.get(position).indexOf("wePresent")>=0 || items.get(position).indexOf("WiPG")>=0){
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconWePresent);
		}else if(items.get(position).indexOf("wivia")>=0){
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconWivia);			
		}else if(items.get(position).indexOf("McTiVia")>=0){
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconMcTiVia);			
		}else if(items.get(position).indexOf("PCtoTV")>=0){
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconPCtoTV);			
		}else if(items.get(position).indexOf("WPS")>=0) {
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconWPS);	
		}else{
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconReceiver);	
		}
		return convertView;
	}

	

	/**
	 * Caches the row's two child views so they are looked up once per inflated row.
	 */
	private class ViewHolder {
		TextView text;
		ImageView icon;
	}
};
