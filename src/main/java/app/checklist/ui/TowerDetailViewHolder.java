/*
 * Holds the views of one child row in the expandable checklist: unit, description, status, serial
 * number, icon and location layout. They are found once when the holder is created, so binding
 * code can set them directly.
 */
package app.checklist.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvarix.tmf.R;

import app.expandable.holder.ChildViewHolder;

public class TowerDetailViewHolder extends ChildViewHolder {

    public ImageView icon;
    public RelativeLayout locationLayout;
    public TextView description, serialNumber, status, unit;

    public TowerDetailViewHolder(View itemView) {
        super(itemView);
        unit = itemView.findViewById(R.id.unit);
        description = itemView.findViewById(R.id.desc);
        status = itemView.findViewById(R.id.status);
        locationLayout = itemView.findViewById(R.id.linearLocation);
        icon = itemView.findViewById(R.id.icon);
        serialNumber = itemView.findViewById(R.id.SN);
    }
}
