/*
 * Lists license device rows, each showing a device id and a deactivate button. Button taps are
 * forwarded to the registered IListAdapterListener with the adapter and the row's position.
 */
package com.evberel.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evberel.helper.LicenseDeviceRowItem;
import com.evberel.signature_sdk.R;

import java.util.List;

public class LicenseListAdapter extends ArrayAdapter<LicenseDeviceRowItem> {

    private Context context;
    /**
     * The click handler calls this without a null check, so it must be set before any deactivate
     * button is tapped.
     */
    private IListAdapterListener listener;

    public LicenseListAdapter(Context context, int resId,
                              List<LicenseDeviceRowItem> objects) {
        super(context, resId, objects);
        this.context = context;
    }

    public void setListAdapterListener(IListAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LicenseDeviceRowItem rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final DeviceRowHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dialog_license_row_item, null);
            holder = new DeviceRowHolder();
            holder.deviceIdText = (TextView) convertView.findViewById(R.id.deviceIDtxt);
            holder.deactivateButton = (Button) convertView.findViewById(R.id.btnDeactivate);

            convertView.setTag(holder);

            // One listener per inflated row; it reads the position from the button's tag instead
            // of capturing it, because the row is later recycled for other positions.
            holder.deactivateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    listener.onDeactivateSelected(LicenseListAdapter.this, position);
                }
            });
        } else
            holder = (DeviceRowHolder) convertView.getTag();

        // The tag is refreshed on every bind, so a row first built for position 0 and reused for
        // position 7 reports 7.
        holder.deactivateButton.setTag(position);
        holder.deviceIdText.setText(rowItem.getdeviceId());
        holder.deactivateButton.setText(context.getString(R.string.deactivate));

        return convertView;
    }

    /**
     * Caches the row's views as the row tag to skip repeated lookups.
     */
    final class DeviceRowHolder {

        TextView deviceIdText;
        Button deactivateButton;

    }
}
