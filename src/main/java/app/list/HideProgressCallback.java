package app.list;

/**
 * Image load callback that hides the holder's loading bar on success and on failure alike.
 */
public class HideProgressCallback implements k.n.a.e_2 {
    public final ServiceAdapter.Holder holder;

    /**
     * The adapter argument is ignored; only the holder is kept.
     */
    public HideProgressCallback(ServiceAdapter serviceAdapter, ServiceAdapter.Holder holder) {
        this.holder = holder;
    }

    @Override
    public void b() {
        this.holder.loadingBar.setVisibility(8);
    }

    @Override
    public void a(Exception e) {
        this.holder.loadingBar.setVisibility(8);
    }
}
