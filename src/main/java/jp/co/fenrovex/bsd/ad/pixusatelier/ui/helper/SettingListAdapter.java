package jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;

/**
 * Setting list array adapter. Manages 2 texts labels per row.
 *
 */
public class SettingListAdapter extends BaseAdapter {

    /** Inflater */
    private LayoutInflater inflater;
    /** Text layout */
    private int layoutResId;
    /** Single (first) text for each of the rows */
    private Map<Integer, String> primaryTexts;
    /** Double (2nd) text for each of the rows */
    private Map<Integer, String> secondaryTexts;

    /**
     * Constructor
     *
     * @param context   context
     * @param isText    derived from text view or not
     */
    public SettingListAdapter(Context context, boolean isText) {
        inflater = LayoutInflater.from(context);

        primaryTexts = new HashMap<Integer, String>();
        secondaryTexts = new HashMap<Integer, String>();

        /** Layout resource */
        layoutResId = isText ? R.layout.list_item_setting_text :
                R.layout.list_item_setting_button;
    }

    /**
     * Refresh data list
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Sets the second text in a specified target row.
     *
     * @param index target row index
     * @param text new text to add
     */
    public void setSecondaryText(int index, String text) {
        // Replaces any text already at that index; call refresh() to redraw.
        secondaryTexts.put(index, text);
    }

    /**
     * Binds text labels to a specified view holder.
     *
     * @param position  for position in the list
     * @param holder    for view container
     */
    public void bindViewHolder(int position, ViewHolder holder) {
        // A null text hides the label with GONE, so the row collapses instead of showing an empty
        // line.
        if (primaryTexts.get(position) == null) {
            /** Hide text when data text is not set */
            holder.primaryLabel.setVisibility(View.GONE);
        } else {
            holder.primaryLabel.setVisibility(View.VISIBLE);
            /** First text */
            holder.primaryLabel.setText(primaryTexts.get(position));
        }

        if (secondaryTexts.get(position) == null) {
            /** Hide text when data text is not set  */
            holder.secondaryLabel.setVisibility(View.GONE);
        } else {
            holder.secondaryLabel.setVisibility(View.VISIBLE);
            /** 2nd text */
            holder.secondaryLabel.setText(secondaryTexts.get(position));
        }
    }

    /**
     * Adds a new item.
     *
     * @param icon          icon for row
     * @param primaryText   first row
     * @param secondarytext second row
     */
    public void addItem(Bitmap icon, String primaryText,
                        String secondarytext) {
        addItem(icon, primaryText, null, secondarytext, null);
    }

    /**
     * Adds a new item. Only the first and second texts are stored.
     *
     * @param icon          icon for row
     * @param primaryText   first row
     * @param subText       sub text
     * @param secondaryText   second row
     * @param arrowResId    arrow icon resource id
     */
    public void addItem(Bitmap icon, String primaryText,
                        String subText, String secondaryText, Integer arrowResId) {
        // Keyed by the current size, so rows are numbered 0..n-1 in insertion order. icon, subText
        // and arrowResId are ignored.
        primaryTexts.put(primaryTexts.size(), primaryText);
        // Keyed by this map's own size, so it matches primaryTexts only while setSecondaryText
        // targets existing rows.
        secondaryTexts.put(secondaryTexts.size(), secondaryText);
    }

    @Override
    public int getCount() {
        // The row count follows primaryTexts only.
        return primaryTexts.size();
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself, not row data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The holder is kept in the view tag so recycled rows skip findViewById.
        if (convertView == null) {
            /** Create new instance */
            convertView = inflater.inflate(layoutResId, null);

            holder = new ViewHolder();

            /** First text label */
            holder.primaryLabel = (TextView) convertView.findViewById(R.id.large);
            /** 2nd text label */
            holder.secondaryLabel = (TextView) convertView.findViewById(R.id.small);
            /** Keep view holder */
            convertView.setTag(holder);
        } else {
            /** Get view holder */
            holder = (ViewHolder) convertView.getTag();
        }

        bindViewHolder(position, holder);
        return convertView;
    }

    /**
     * Container which holds two text views.
     */
    static class ViewHolder {
        /** Primary text */
        TextView primaryLabel;
        /** Secondary text */
        TextView secondaryLabel;
    }
}
