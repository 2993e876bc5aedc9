/*
 * Supplies a list view with one newly inflated menu row per MenuM entry, taking the row count from
 * the list size and filling each row's title, icon and background from the entry at that position.
 * getItem and getItemId both hand back the position itself rather than the entry. A static helper
 * separately reports whether the screen size class is large or extra-large.
 */
package com.veldavan.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.StrictMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavan.android.R;
import com.veldavan.android.ui.models.MenuM;

import java.util.List;

public class AdapterMenu extends BaseAdapter {
    private Activity activity;
    private List<MenuM> data;
    /**
     * Static, so each constructor call replaces the inflater shared by every AdapterMenu instance.
     */
    private static LayoutInflater inflater = null;

    public AdapterMenu(Activity a, List<MenuM> menuArray) {
        activity = a;
        data = menuArray;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the boxed position, not the MenuM, so callers must index data themselves.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row on every call and never reuses convertView. Position 5 gets a bold title
     * and every other row a normal one.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getHeight();
        // On API 9 and above, replaces the calling thread's StrictMode policy with one that
        // permits all operations before the row is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        View vi = inflater.inflate(R.layout.menu_items, null);
        TextView tx_title = (TextView) vi.findViewById(R.id.tx_title); // title
        RelativeLayout calendar_button = (RelativeLayout) vi.findViewById(R.id.calendar_button);
        if (position == 5) {
            tx_title.setTypeface(null, Typeface.BOLD);
        } else {
            tx_title.setTypeface(null, Typeface.NORMAL);
        }
        // getType() must not return null here, or equals throws; rows whose type is "negrita" get
        // the first colour and all others the second.
        if (data.get(position).getType().equals("negrita")) {
            calendar_button.setBackgroundColor(Color.parseColor("#fdb1d9"));
        } else {
            calendar_button.setBackgroundColor(Color.parseColor("#00ffe6fa"));
        }
        ImageView calendar_icon = (ImageView) vi.findViewById(R.id.calendar_icon);
        tx_title.setText(data.get(position).name);
        // getSelect() is used as a drawable resource id for the icon background.
        calendar_icon.setBackgroundResource(data.get(position).getSelect());
        return vi;
    }

    public static boolean isTablet(Context context) {
        // Both the extra-large and the large size class count as a tablet.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        // Masks the size bits out of screenLayout, so a small or normal screen returns false and
        // only the two largest classes return true.
        return (xlarge || large);
    }
}
