/*
 * Binds each SelectionHolder in the list to a row that shows a thumbnail decoded from the holder's
 * file path, along with its title. Rows are inflated once and then reused through the convertView
 * recycling of ArrayAdapter.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.SelectionHolder;

public class TextAreaAdapter extends ArrayAdapter<SelectionHolder> {

	private LayoutInflater inflater;
	private Context context;

	/** コンストラクタ. */
	public TextAreaAdapter(Context context, int textViewResourceId, List<SelectionHolder> objects) {
		super(context, textViewResourceId, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SelectionHolder holder = getItem(position);

		// Only a fresh row is inflated. A recycled row already has its thumbnail and title
		// children, so only their contents are replaced below.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.content_data, null);
		}

		ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
		// The file is decoded on every bind, on the calling thread. decodeFile returns null for an
		// unreadable path, and a null bitmap clears the recycled row's old image.
		Bitmap bitmap = BitmapFactory.decodeFile(holder.getThumbnailUrl());
		thumbnail.setImageBitmap(bitmap);

		TextView text = (TextView) convertView.findViewById(R.id.title);
		text.setText(holder.getTitle());
		// getDimension already returns pixels, so the unit must be COMPLEX_UNIT_PX or the size
		// would be scaled twice.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.gpro_middle));

		return convertView;
	}

}
