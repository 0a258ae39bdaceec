/*
 * Forwards a view click to CategorySearchDialog.handleItemClick, casting the stored owner, target
 * and action to the dialog, search item and item action. A wrong stored type fails with
 * ClassCastException only when the click happens. Modes 0 and 1 take identical paths.
 */
package unnamed;

import android.view.View;

import ui.search.dialog.CategorySearchDialog;
import ui.search.view.SearchItem;

public final class DispatchingClickListener implements View.OnClickListener {

  public final int mode;
  public final Object owner;
  public final Object target;
  public final Object action;

  public DispatchingClickListener(int mode, Object owner, Object target, Object action) {
    this.mode = mode;
    this.owner = owner;
    this.target = target;
    this.action = action;
  }

  @Override
  public final void onClick(View view) {
    int currentMode = this.mode;
    if (currentMode != 0) {
      if (currentMode == 1) {
        CategorySearchDialog.handleItemClick((CategorySearchDialog) this.owner, (SearchItem) this.target, (CategorySearchDialog.ItemAction) this.action);
        return;
      }
      // Any mode other than 0 or 1 ends in a NullPointerException.
      throw null;
    }
    CategorySearchDialog.handleItemClick((CategorySearchDialog) this.owner, (SearchItem) this.target, (CategorySearchDialog.ItemAction) this.action);
  }
}
