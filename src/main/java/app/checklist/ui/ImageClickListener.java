/*
 * Click handler for one row of an AttachmentAdapter. When the row's type value is the string 1, it
 * opens an ImageDialogFragment that shows the row's path. The row index is fixed when the handler
 * is created, and the row map is looked up again in the adapter's items list on each click.
 */
package app.checklist.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageClickListener implements View.OnClickListener{

    public final AttachmentAdapter owner;
    public final int i;
    public ImageClickListener(AttachmentAdapter attachmentAdapter,int i){
        this.owner = attachmentAdapter;
        this.i = i;
    }

    @Override
    public void onClick(View view) {
        AttachmentAdapter holder = owner;
        int position = i;
        ArrayList arrayList = holder.items;
        // Rows whose type is anything other than the string 1 are skipped, so clicking them does
        // nothing.
        if(((HashMap) arrayList.get(position)).get("type").equals("1")){
            AttachmentAdapter attachmentAdapter = holder;
            Context context = attachmentAdapter.context;
            ImageDialogFragment imageDialogFragment = new ImageDialogFragment();
            // Requires the adapter's context to be an AppCompatActivity. Any other kind of context
            // makes this cast throw a ClassCastException.
            FragmentManager fm = ((AppCompatActivity) owner.context).getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Bundle args = new Bundle();
            int position1 = i;
            ArrayList arrayList1 = owner.items;
            // The fragment receives the row's path under the argument key url, set before show so
            // it is present when the fragment starts.
            args.putString("url", (String)((HashMap) arrayList1.get(position1)).get("path"));
            imageDialogFragment.setArguments(args);
            int STYLE_NORMAL = ImageDialogFragment.DEFAULT_STYLE;
            imageDialogFragment.show(ft, "FullScreenImageViewDialog");
        }
    }
}
