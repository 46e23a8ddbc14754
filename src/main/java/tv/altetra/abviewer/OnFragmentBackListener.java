/*
 * Callback for a fragment to handle a back press and return a boolean from onBack.
 */
package tv.altetra.abviewer;

public interface OnFragmentBackListener {

    public boolean onBack();
}
