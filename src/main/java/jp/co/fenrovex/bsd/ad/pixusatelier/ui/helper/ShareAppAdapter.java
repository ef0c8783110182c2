package jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * Share application menu list array adapter
 *
 */
public class ShareAppAdapter extends ArrayAdapter<ResolveInfo> {

    /** Inflater */
    private LayoutInflater inflater;
    /** Apps list */
    private List<ResolveInfo> apps;
    /** Package manager to retrieve app icon */
    PackageManager pm;

    /**
     * Constructor
     *
     * @param context   context
     * @param apps      list of apps
     */
    public ShareAppAdapter(Context context, List<ResolveInfo> apps) {
        // Resource id 0 because getView always inflates its own row layout.
        super(context, 0, apps);
        /** Create inflater */
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.apps = apps;
        /** Get package manager */
        pm = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            /** Inflate new view */
            convertView = this.inflater.inflate(R.layout.list_item_select_app, null);
        }

        // A failure loading an icon or label is only logged, and the row is returned partly
        // filled.
        try {
            /** App icon */
            ImageView icon = (ImageView) convertView.findViewById(R.id.share_icon);
            /** App name*/
            TextView name = (TextView) convertView.findViewById(R.id.share_name);

            /** Set icon and label for each of the applications */
            icon.setImageDrawable(this.apps.get(position).loadIcon(pm));
            name.setText(this.apps.get(position).loadLabel(pm));
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return convertView;
    }
}
