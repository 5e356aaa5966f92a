/**
 * Callback taking a dialog's ColorTextPanel and a key code.
 */
public interface ResultCallback {

    public abstract void onDialogResult(ColorTextPanel panel, int keyCode);
}
