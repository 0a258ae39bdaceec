/*
 * Holds the views of one expandable group row: title, icon, a direction arrow and three status
 * buttons, each looked up once when the holder is made. On expanding and collapsing, the arrow
 * turns half a turn around its centre over 300 ms.
 */
package app.checklist.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.norvarix.tmf.R;

public class GroupViewHolder extends app.expandable.holder.GroupViewHolder {

    public ImageView arrow;
    public ImageView icon;
    public TextView title;
    public AppCompatButton ignoredButton, completedButton, pendingButton;

    public GroupViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.list_item_genre_name);
        arrow = (ImageView) itemView.findViewById(R.id.list_item_genre_arrow);
        icon = (ImageView) itemView.findViewById(R.id.list_item_genre_icon);
        ignoredButton = (AppCompatButton) itemView.findViewById(R.id.ignored);
        pendingButton = (AppCompatButton) itemView.findViewById(R.id.pending);
        completedButton = (AppCompatButton) itemView.findViewById(R.id.completed);
    }

    @Override
    public void onExpanded() {
        animateExpand();
    }

    @Override
    public void onCollapsed() {
        animateCollapse();
    }

    /**
     * Rotates from 180 to 360 degrees about the view's centre, with the pivot at 0.5 and 0.5 of
     * its own size. fillAfter keeps the final angle after the animation ends, so the arrow stays
     * turned.
     */
    private void animateExpand() {
        RotateAnimation rotate =
                new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrow.setAnimation(rotate);
    }

    /**
     * The reverse of animateExpand, turning from 360 back to 180 degrees, so repeated toggles
     * alternate between the two resting angles.
     */
    private void animateCollapse() {
        RotateAnimation rotate =
                new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrow.setAnimation(rotate);
    }
}
