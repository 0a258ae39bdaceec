package app.checklist.ui;

import k.n.a.e_2;

/**
 * Callback that ignores both success and failure, so errors passed to it go unseen.
 */
public class EmptyCallback implements e_2 {
    @Override
    public void b() {

    }

    @Override
    public void a(Exception e) {

    }
    public EmptyCallback(TowerDetailViewHolder holder) {

    }
}
