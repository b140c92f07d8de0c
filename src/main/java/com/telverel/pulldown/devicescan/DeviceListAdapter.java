/*
 * Backs a list of receivers, showing each as "SSID (IP)" with an icon picked by substrings of the
 * SSID and a text color taken from the full list's existence flag. Two lists are kept:
 * original_items holds the full set and items holds the rows on screen. setList fills both, and
 * the filter rebuilds items from original_items by SSID. Each row has a favorite button, created
 * hidden, whose state is read and written as a database row keyed by IP and SSID through get,
 * insert and update. After each write the registered listener is told. removeItem deletes that row
 * and drops the entry from both lists.
 */
package com.telverel.pulldown.devicescan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.galaxysender.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter implements Filterable {
    private LayoutInflater mInflater;
    /**
     * Rows currently displayed; positions passed to getView, getItem and removeItem index this
     * list.
     */
    private ArrayList<ReceiverHolder> items;
    /**
     * Full, unfiltered set; the filter, isExist and removeItem read it.
     */
    private ArrayList<ReceiverHolder> original_items;
    private Context m_Context = null;
    private Bitmap mIconCrestron;
    private Bitmap mIconMobiShow;
    private Bitmap mIconClickshare;
    private Bitmap mIconWePresent;
    private Bitmap mIconWivia;
    private Bitmap mIconWPS;
    private Bitmap mIconMacTiVia;
    private Bitmap mIconReceiver;
    private String AppName = "";
    private Filter mFilter = null;

    /**
     * Passed in by the caller; no code in this adapter opens or closes it.
     */
    SQLiteDatabase m_ReceiverDB = null;
    OnFavoriteSelectedListener m_FavoriteListener = null;
    boolean itemEnable = true;

    /**
     * Both lists are fresh copies, so later changes to the caller's list show only after setList.
     * Icons are decoded once here so getView can reuse them for every row.
     */
    public DeviceListAdapter(Context context, ArrayList<ReceiverHolder> it, SQLiteDatabase ReceiverDB) {
        mInflater = LayoutInflater.from(context);
        m_Context = context;
        items = new ArrayList<ReceiverHolder>();
        items.addAll(it);

        original_items = new ArrayList<ReceiverHolder>();
        original_items.addAll(it);

        mIconMobiShow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mobishow);
        mIconClickshare = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_clickshare);
        mIconWePresent = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wepresent);
        mIconWivia = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wivia);
        mIconWPS = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wps);
        mIconMacTiVia = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mactivia);
        mIconReceiver = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_receiver);
        AppName = context.getString(R.string.app_name);
        m_ReceiverDB = ReceiverDB;

        mFilter = new DeviceFilter();
    }

    /**
     * Contents are replaced in place, so the filter and publishResults keep working on the same
     * list objects. Any active filter is dropped and every entry is shown. A null argument makes
     * addAll throw.
     */
    public void setList(ArrayList<ReceiverHolder> it) {
        if (items != null) {
            items.clear();
            items.addAll(it);
        }
        if (original_items != null) {
            original_items.clear();
            original_items.addAll(it);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter the rows on
     * screen.
     */
    public ArrayList<ReceiverHolder> getList() {
        return items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The position serves as the id, so ids shift whenever filtering or removal moves rows.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean isEnabled(int position) {
        Log.i("jordan", "isEnabled position = " + position);
        return (super.isEnabled(position));
    }

    /**
     * The holder shown at position is removed from both lists, so a filter narrowing items does
     * not matter. The database row is deleted first. Any failure is logged and the lists stay as
     * they were from that point on.
     */
    public void removeItem(int position) {
        try {
            String ip = items.get(position).getIP();
            String ssid = items.get(position).getSSID();
            delete(ip, ssid);
            // items.remove(position) returns the holder, and original_items then removes the first
            // entry equal to it.
            original_items.remove(items.remove(position));
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AWSENDER", "DeviceLisAdapter::removeItem" + e);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ReceiverHolder receiverHolder_Item = items.get(position);
        ViewHolder holder;

        // Only a new view has its children looked up; they are stored in a ViewHolder tag that
        // recycled views reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.device_item, null);
            convertView.setBackgroundResource(R.drawable.list_item_back);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.IB_Favorite = (ImageButton) convertView.findViewById(R.id.ib_favorite);

            try {
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            } catch (Exception e1) {
                Log.e("AWSENDER", e1.toString());
            }
            if (holder.IB_Favorite != null) {
                holder.IB_Favorite.setVisibility(View.GONE);
                // The listener reads holder1.ip and holder1.ssid when clicked, not when created.
                // Once the view is recycled and rebound, a click therefore acts on the row bound
                // most recently.
                final ViewHolder holder1 = holder;
                holder.IB_Favorite.setOnClickListener(
                        new View.OnClickListener() {

                            public void onClick(View v) {
                                try {
                                    String ssid = holder1.ssid;
                                    String ip = holder1.ip;
                                    Log.i("AWSENDER", "DeviceListAdapter::ip = " + ip + " ssid = " + ssid);
                                    // The button state is flipped first, and favorite is taken
                                    // from the new state: selected gives 1, otherwise 0.
                                    v.setSelected(!v.isSelected());
                                    // The cursor only shows whether a row for this IP and SSID
                                    // already exists.
                                    Cursor c = get(new String[]{DBHelper.FIELD_IP}, ip, ssid);

                                    int favorite = v.isSelected() ? 1 : 0;
                                    // An existing row has just its favorite column changed. A
                                    // missing row is created with last and counter both 0.
                                    if (c.getCount() != 0 && c != null) {
                                        ContentValues cv = new ContentValues();
                                        cv.put(DBHelper.FIELD_FAVORITE, favorite);
                                        update(cv, ip, ssid);
                                    } else {
                                        insert(ip, ssid, favorite, 0, 0);
                                    }

                                    if (c != null)
                                        c.close();

                                    if (m_FavoriteListener != null) {
                                        m_FavoriteListener.onFavoriteSelected();
                                    }

                                } catch (Exception e) {
                                    Log.e("AWSENDER", "DeviceListAdapter ::" + e);
                                }
                            }
                        });
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry becomes an empty bold line with no icon and the favorite button hidden.
        if (receiverHolder_Item == null) {
            holder.text.setSingleLine(false);
            holder.text.setTextSize(16);
            holder.text.setText("");
            holder.text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            holder.icon.setImageBitmap(null);
            holder.icon.setVisibility(View.GONE);
            if (holder.IB_Favorite != null)
                holder.IB_Favorite.setVisibility(View.GONE);
        } else {
            // These fields are stored so the shared click listener acts on the row bound here.
            holder.ip = receiverHolder_Item.getIP();
            holder.ssid = receiverHolder_Item.getSSID();
            // Each bind queries the database once for this row's favorite flag.
            if (holder.IB_Favorite != null) {
                if (isFavorite(holder.ip, holder.ssid)) {
                    holder.IB_Favorite.setSelected(true);
                } else {
                    holder.IB_Favorite.setSelected(false);
                }
            }
            // Rows not found in the full list, or whose isExist() is false, are shown in gray.
            if (isExist(holder.ip, holder.ssid) == false) {
                holder.text.setTextColor(Color.GRAY);
            } else {
                holder.text.setTextColor(Color.WHITE);
            }

            // The app name check comes before any SSID test, and after it the first matching
            // substring wins. For example "ClickShare-WPS" gets the ClickShare icon because that
            // test comes before WPS. Matching is case-sensitive, so "Wivia" falls through to the
            // generic receiver icon.
            if (AppName.toLowerCase().contains("airmedia")) {
                holder.icon.setImageBitmap(mIconCrestron);
            } else if (holder.ssid.contains("MobiShow")) {
                holder.icon.setImageBitmap(mIconMobiShow);
            } else if (holder.ssid.contains("ClickShare")) {
                holder.icon.setImageBitmap(mIconClickshare);
            } else if (holder.ssid.contains("wePresent") || holder.ssid.contains("WiPG")) {
                holder.icon.setImageBitmap(mIconWePresent);
            } else if (holder.ssid.contains("wivia")) {
                holder.icon.setImageBitmap(mIconWivia);
            } else if (holder.ssid.contains("McTiVia")) {
                holder.icon.setImageBitmap(mIconMacTiVia);
            } else if (holder.ssid.contains("WPS")) {
                holder.icon.setImageBitmap(mIconWPS);
            } else {
                holder.icon.setImageBitmap(mIconReceiver);
            }

            String text = holder.ssid + " (" + holder.ip + ")";
            holder.text.setText(text);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView text;
        ImageButton IB_Favorite;
        ImageView icon;
        String ip = "";
        String ssid = "";
    }

    /**
     * Apostrophes are removed so the lookup matches rows written by insert, which removes them the
     * same way. The query is distinct and the cursor is moved to its first row, so callers can
     * read column 0 at once. On any exception the error is logged and null is returned.
     * String.valueOf turns a null ip into the text "null".
     */
    public Cursor get(String[] column, String ip, String ssid) throws SQLException {
        try {
            Cursor mCursor = null;
            if (ssid.contains("'")) {
                ssid = ssid.replace("'", "");
            }
            String where = DBHelper.FIELD_IP + " = ? and " + DBHelper.FIELD_SSID + " = ?";
            mCursor = m_ReceiverDB.query(true, DBHelper._TableName,
                    column, where, new String[]{String.valueOf(ip), ssid},
                    null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }

            return mCursor;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AWSENDER", "DeviceListAdapter::get()" + e);
        }
        return null;
    }

    /**
     * An SSID such as "Room's TV" is stored as "Rooms TV". The row id returned by
     * SQLiteDatabase.insert is ignored, so a duplicate key leaves the table unchanged without any
     * sign to the caller.
     */
    public void insert(String ip, String ssid, int favorite, long currentTime, int logincount) {
        if (ssid.contains("'")) {
            ssid = ssid.replace("'", "");
        }
        ContentValues cv = new ContentValues();
        cv.put(DBHelper.FIELD_IP, ip);
        cv.put(DBHelper.FIELD_SSID, ssid);
        cv.put(DBHelper.FIELD_FAVORITE, favorite);
        cv.put(DBHelper.FIELD_LAST, currentTime);
        cv.put(DBHelper.FIELD_COUNTER, logincount);
        m_ReceiverDB.insert(DBHelper._TableName, null, cv);
    }

    /**
     * Zero deleted rows is logged as a failure. This happens, for example, for a receiver whose
     * favorite button was never pressed, since no row was ever written for it.
     */
    public void delete(String ip, String ssid) {
        if (ssid.contains("'")) {
            ssid = ssid.replace("'", "");
        }
        String where = DBHelper.FIELD_IP + " = ? and " + DBHelper.FIELD_SSID + " = ?";
        int ret = m_ReceiverDB.delete(DBHelper._TableName, where, new String[]{String.valueOf(ip), ssid});
        if (ret > 0) {
            Log.i("AWSENDER", "DeviceListAdapter:: delete data success");
        } else {
            Log.e("AWSENDER", "DeviceListAdapter:: delete data fail");
        }
    }

    /**
     * cv may hold any subset of columns, and only the row matching both IP and SSID is changed.
     * Zero matched rows is logged as a failure.
     */
    public void update(ContentValues cv, String ip, String ssid) {
        if (ssid.contains("'")) {
            ssid = ssid.replace("'", "");
        }
        String where = DBHelper.FIELD_IP + " = ? and " + DBHelper.FIELD_SSID + " = ?";
        int ret = m_ReceiverDB.update(DBHelper._TableName, cv, where, new String[]{String.valueOf(ip), ssid});
        if (ret > 0) {
            Log.i("AWSENDER", "DeviceListAdapter:: update data success");
        } else {
            Log.e("AWSENDER", "DeviceListAdapter:: update data fail");
        }
    }

    /**
     * Called after each favorite toggle, once its database write has been made.
     */
    public interface OnFavoriteSelectedListener {
        void onFavoriteSelected();
    }

    /**
     * One filter instance, created in the constructor, is reused for every request.
     */
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new DeviceFilter();
        }
        return mFilter;
    }

    private class DeviceFilter extends Filter {

        /**
         * Runs on the filter's worker thread. Matching is a case-insensitive substring test on
         * SSID; null entries and empty SSIDs never match. An empty or null constraint returns
         * original_items itself rather than a copy.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint is lowercased once and each SSID is lowercased before the contains
            // test. For example "click" matches both "ClickShare-01" and "myclickshare".
            if (constraint != null)
                constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            ArrayList<ReceiverHolder> receiverList = new ArrayList<ReceiverHolder>();
            if (constraint != null && constraint.toString().length() > 0) {
                int l = original_items.size();
                for (int i = 0; i < l; i++) {
                    // An exception on one entry is logged and skipped, and the remaining entries
                    // are still checked.
                    try {

                        ReceiverHolder receiverHolder = original_items.get(i);
                        String receiver_ssid = "";
                        if (receiverHolder != null)
                            receiver_ssid = receiverHolder.getSSID();
                        if (receiver_ssid.length() > 0) {
                            receiver_ssid = receiver_ssid.toLowerCase();
                            if (receiver_ssid.contains(constraint)) {
                                receiverList.add(receiverHolder);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("AWSENDER", "DeviceListAdapter " + e);
                    }
                }
                result.count = receiverList.size();
                result.values = receiverList;
            } else {
                synchronized (this) {
                    result.values = original_items;
                    result.count = original_items.size();
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread. The result is copied element by element into items, so items
         * stays a separate list even when results.values is original_items itself.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            @SuppressWarnings("unchecked")
            ArrayList<ReceiverHolder> receiverList = (ArrayList<ReceiverHolder>) results.values;
            notifyDataSetChanged();
            items.clear();
            for (int i = 0; i < receiverList.size(); i++) {
                items.add(receiverList.get(i));
            }
            notifyDataSetInvalidated();
        }
    }

    /**
     * Returns true only when a row exists and its favorite value is nonzero. A missing row, a null
     * cursor or an exception all give false, and the cursor is closed in every case.
     */
    public boolean isFavorite(String ip, String ssid) {
        if (ssid.contains("'")) {
            ssid = ssid.replace("'", "");
        }
        Cursor c = null;
        try {
            c = this.get(new String[]{DBHelper.FIELD_FAVORITE}, ip, ssid);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0) != 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AWSENDER", "DeviceListAdapter::isFavorite()" + e);
        } finally {
            if (c != null)
                c.close();
        }
        return false;
    }

    /**
     * Searches the full list for an exact, case-sensitive IP and SSID match, and the first match
     * decides; null entries match nothing. Unlike the database methods, the SSID is compared with
     * apostrophes kept.
     */
    public boolean isExist(String ip, String ssid) {

        for (int i = 0; i < original_items.size(); i++) {
            if (original_items.get(i) == null)
                continue;
            String tempSSID = original_items.get(i).getSSID();
            if (original_items.get(i).getIP().equals(ip)) {
                if (tempSSID.equals(ssid)) {
                    // The holder's own flag decides the result, so an entry present in the full
                    // list can still be shown in gray.
                    return original_items.get(i).isExist();
                }
            }
        }

        return false;
    }

    public void setItemEnable(boolean enable) {
        itemEnable = enable;
    }

    /**
     * Only one listener is kept; a new one replaces the last, and null stops notifications.
     */
    public void setOnFavoriteSelectedListener(OnFavoriteSelectedListener listener) {
        m_FavoriteListener = listener;
    }
}
